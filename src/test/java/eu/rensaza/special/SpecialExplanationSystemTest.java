/*
 * Tests the comparison engine directly, without the GUI, against one SpecialExplanationSystem that
 * is loaded once and shared by every test. policy and days build Manchester-syntax authorization
 * expressions, and they are public so the desktop test can reuse them. compareUsagePolicies
 * returns a FullReport of business layers, each holding comparison logs. compare takes the first
 * log of the first layer, corrections renders a field's corrections as text, and output captures
 * what the demo and the plain-text reader print.
 */
package eu.rensaza.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

import org.dllearner.utilities.owl.DLSyntaxObjectRendererExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.OWLObject;

public class SpecialExplanationSystemTest {

    private static final String ONTOLOGY = "policies/ontologia-test-figli-XML.owl";
    /**
     * Created once in load and shared, so a test that changes its renderer must use its own
     * instance, as the rendering test does.
     */
    private static SpecialExplanationSystem ses;

    @BeforeAll
    static void load() throws Exception {
        ses = new SpecialExplanationSystem(ONTOLOGY, SpecialExplanationSystem.Reasoners.HERMIT,
                SpecialExplanationSystem.Renderers.MANCHESTER);
    }

    /**
     * For example, policy("Financial") gives "Authorization and hasData some (Financial) and
     * hasPurpose some (AnyPurpose) and hasProcessing some (AnyProcessing) and hasRecipient some
     * (AnyRecipient) and hasStorage some (hasLocation some (AnyLocation) and durationInDays some
     * xsd:positiveInteger[>= 10, <= 25])". The duration is inserted without parentheses, so it may
     * be a day range or a hasDuration restriction.
     */
    public static String policy(String data, String purpose, String location, String duration) {
        return "Authorization and hasData some (" + data + ") and hasPurpose some (" + purpose
                + ") and hasProcessing some (AnyProcessing) and hasRecipient some (AnyRecipient)"
                + " and hasStorage some (hasLocation some (" + location + ") and " + duration + ")";
    }

    /**
     * For example, days(">= 6", "<= 30") gives "durationInDays some xsd:positiveInteger[>= 6, <=
     * 30]".
     */
    public static String days(String min, String max) {
        return "durationInDays some xsd:positiveInteger[" + min + ", " + max + "]";
    }

    public static String policy(String data) {
        return policy(data, "AnyPurpose", "AnyLocation", days(">= 10", "<= 25"));
    }

    /** The one comparison of two single-fragment policies. */
    private static ComparisonLog compare(String business, String consent) {
        return ses.compareUsagePolicies(business, consent).iterator().next().iterator().next();
    }

    private static Set<String> corrections(ComparisonLog log, String field) {
        Set<OWLObject> set = log.getConceptCorrections(field);
        // A field without corrections gives null, mapped to an empty set so tests can compare with
        // Set.of(). Whitespace is collapsed because the renderer may break lines.
        return set == null ? Set.of()
                : set.stream().map(c -> new ManchesterOWLSyntaxOWLObjectRendererImpl().render(c).replaceAll("\\s+", " "))
                        .collect(Collectors.toSet());
    }

    private static String output(Runnable run) {
        // System.out is restored in finally, even if run throws. The buffer is UTF-8 so DL symbols
        // such as ∃ and ⊓ survive the round trip.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void demoPrintsInfoHierarchyAndTheComparisonOfItsPolicies() {
        String out = output(() -> {
            try {
                SpecialExplanationSystem.main(new String[0]);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped and surface as a
                // test error.
                throw new IllegalStateException(e);
            }
        });
        assertTrue(out.contains("Ontology id: OntologyID(OntologyIRI(<http://www.privacy-project.example/ontologia-test-figli>)"));
        // Each hierarchy level adds two plus signs: Thing, then the roots, then classes such as
        // Financial and MarketResearch.
        assertTrue(out.contains("\n Thing\n"));
        for (String root : List.of("AnyData", "AnyPurpose", "AnyProcessing", "AnyRecipient", "AnyLocation", "AnyDuration")) {
            assertTrue(out.contains("\n++ " + root + "\n"), root);
        }
        assertTrue(out.contains("\n++++ Financial\n") && out.contains("\n++++++ MarketResearch\n"));
        assertTrue(out.contains("Criticality level found: NOTCOMPLIANT_UNKNOWNCORRECTION"));
        assertTrue(out.contains("Incompatibility level: NOTCOMPLIANT_CORRECTABLE"));
        // Each field line gives its incompatibility level and its correction in DL syntax.
        assertTrue(out.contains("[DURATION] - (Incompatibility: NOTCOMPLIANT_CORRECTABLE) - correction: [∃ durationInDays.(integer[≥ 10, ≤ 25])]"));
        assertTrue(out.contains("[HASDATA] - (Incompatibility: NOTCOMPLIANT_UNKNOWNCORRECTION) - correction: [Financial ⊓ Government]"));
    }

    @Test
    void classFieldsReachEveryLevelWithTheirCorrections() {
        // A business data class narrower than the consent's is compliant and needs no data
        // correction.
        ComparisonLog log = compare(policy("Financial and Government"), policy("Financial"));
        assertEquals(ComplianceLevel.COMPLIANT, log.getComplianceLevel());
        assertEquals(Set.of(), corrections(log, "HASDATA"));

        log = compare(policy("AnyData", "Marketing", "AnyLocation", days(">= 10", "<= 25")),
                policy("AnyData", "Research", "AnyLocation", days(">= 10", "<= 25")));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_CORRECTABLE, log.getResultLevel("HASPURPOSE"));
        // Marketing against Research is correctable, with MarketResearch as the correction.
        assertEquals(Set.of("MarketResearch"), corrections(log, "HASPURPOSE"));

        log = compare(policy("AnyData", "AnyPurpose", "EU", days(">= 10", "<= 25")),
                policy("AnyData", "AnyPurpose", "Italy", days(">= 10", "<= 25")));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_CORRECTABLE, log.getResultLevel("HASLOCATION"));
        // EU against Italy is correctable, with Italy as the correction.
        assertEquals(Set.of("Italy"), corrections(log, "HASLOCATION"));

        log = compare(policy("Government"), policy("Financial"));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_UNKNOWNCORRECTION, log.getComplianceLevel());
        // Government against Financial gives an unknown correction, whose suggestion is their
        // intersection.
        assertEquals(Set.of("Financial and Government"), corrections(log, "HASDATA"));

        log = compare(policy("Health"), policy("Financial"));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE, log.getComplianceLevel());
        // Health against Financial cannot be corrected and offers no correction, while purpose
        // stays compliant, so per-field levels are kept apart from the overall level.
        assertEquals(Set.of(), corrections(log, "HASDATA"));
        assertEquals(ComplianceLevel.COMPLIANT, log.getResultLevel("HASPURPOSE"));
    }

    @Test
    void durationsCompareAsRangesOrAsClasses() {
        String consent = policy("AnyData");
        // A 6 to 30 day business range against the consent's 10 to 25 is correctable, with the
        // consent range as the correction, rendered with integer.
        ComparisonLog log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", days(">= 6", "<= 30")), consent);
        assertEquals(ComplianceLevel.NOTCOMPLIANT_CORRECTABLE, log.getResultLevel("DURATION"));
        assertEquals(Set.of("durationInDays some integer[>= 10 , <= 25]"), corrections(log, "DURATION"));
        // a range with no upper bound leaves the other side's upper bound in the correction
        log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", "durationInDays some xsd:positiveInteger[>= 6]"), consent);
        assertEquals(Set.of("durationInDays some integer[>= 10 , <= 25]"), corrections(log, "DURATION"));

        // A range inside 10 to 25, such as 12 to 20, is compliant.
        log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", days(">= 12", "<= 20")), consent);
        assertEquals(ComplianceLevel.COMPLIANT, log.getResultLevel("DURATION"));

        // A range with no overlap, such as 1 to 5, cannot be corrected.
        log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", days(">= 1", "<= 5")), consent);
        assertEquals(ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE, log.getResultLevel("DURATION"));

        // Two different duration classes cannot be corrected.
        log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", "hasDuration some ShortTerm"),
                policy("AnyData", "AnyPurpose", "AnyLocation", "hasDuration some LongTerm"));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE, log.getResultLevel("DURATION"));

        // A duration class against a day range makes the policies incompatible, and then even the
        // data field gets no level.
        log = compare(policy("AnyData", "AnyPurpose", "AnyLocation", "hasDuration some ShortTerm"), consent);
        assertEquals(ComplianceLevel.INCOMPATIBLEPOLICIES, log.getComplianceLevel());
        assertNull(log.getResultLevel("HASDATA"));
    }

    @Test
    void malformedPoliciesAreRejected() {
        // Each variant is passed as the business policy against a valid consent and must throw: no
        // Authorization, another class instead, both duration forms, no recipient, or a strict
        // lower bound.
        String good = policy("AnyData");
        String notAuthorization = good.replace("Authorization and ", "");
        String otherClass = good.replace("Authorization", "AnyData");
        String bothDurations = good.replace("durationInDays", "hasDuration some ShortTerm and durationInDays");
        String missingRecipient = good.replace(" and hasRecipient some (AnyRecipient)", "");
        String exclusiveBound = policy("AnyData", "AnyPurpose", "AnyLocation", days("> 5", "<= 30"));
        for (String bad : List.of(notAuthorization, otherClass, bothDurations, missingRecipient, exclusiveBound)) {
            assertThrows(MalformedPolicyException.class, () -> ses.compareUsagePolicies(bad, good), bad);
        }
    }

    @Test
    void aBusinessFragmentKeepsOnlyItsBestLevel() {
        // Health against Financial or Contact leaves one layer with one log: the Contact
        // comparison, at the unknown-correction level.
        FullReport report = ses.compareUsagePolicies(policy("Health"),
                "(" + policy("Financial") + ") or (" + policy("Contact") + ")");
        ListIterator<BusinessLayer> layers = report.iterator();
        BusinessLayer layer = layers.next();
        assertFalse(layers.hasNext());
        ListIterator<ComparisonLog> logs = layer.iterator();
        ComparisonLog kept = logs.next();
        assertFalse(logs.hasNext());
        // The regex strips the IRI to its local name, turning <…#Contact> into Contact.
        assertEquals("Contact", kept.getConsentRoleFiller("HASDATA").toString().replaceAll(".*#|>", ""));
        assertEquals(ComplianceLevel.NOTCOMPLIANT_UNKNOWNCORRECTION, kept.getComplianceLevel());
        assertEquals(ComplianceLevel.NOTCOMPLIANT_UNKNOWNCORRECTION, report.getComplianceLevel());

        // a compliant consent fragment ends the search for that business fragment
        report = ses.compareUsagePolicies(policy("Government"), "(" + policy("Government") + ") or (" + policy("Health") + ")");
        assertEquals(ComplianceLevel.COMPLIANT, report.getComplianceLevel());
    }

    @Test
    void reportIteratorStepsBackToTheFragmentBeforeTheShownOne() {
        // With two business fragments the report has two layers, and its iterator is checked for
        // stepping back and forth.
        FullReport report = ses.compareUsagePolicies("(" + policy("Government") + ") or (" + policy("Health") + ")",
                policy("Financial"));
        ListIterator<BusinessLayer> layers = report.iterator();
        BusinessLayer first = layers.next();
        assertFalse(layers.hasPrevious());
        BusinessLayer second = layers.next();
        assertFalse(layers.hasNext());
        assertTrue(layers.hasPrevious());
        // After two steps forward, previous returns the first layer rather than the one just
        // shown; assertSame checks it is the same object.
        assertSame(first, layers.previous());
        assertSame(second, layers.next());
        // the worse layer decides the report's level
        assertEquals(ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE, report.getComplianceLevel());
    }

    @Test
    void plainTextReaderListsCompliantFieldsOnlyWhenVerbose() {
        // Both readers print the data line; only the verbose one lists compliant fields.
        FullReport report = ses.compareUsagePolicies(policy("Government"), policy("Financial"));
        String verbose = output(() -> new PlainTextReportReader(new DLSyntaxObjectRendererExt(), true).read(report));
        String brief = output(() -> new PlainTextReportReader(new DLSyntaxObjectRendererExt(), false).read(report));
        String dataLine = "[HASDATA] - (Incompatibility: NOTCOMPLIANT_UNKNOWNCORRECTION) - correction: [Financial ⊓ Government]";
        assertTrue(verbose.contains(dataLine) && brief.contains(dataLine));
        assertTrue(verbose.contains("[HASPURPOSE] - (Incompatibility: COMPLIANT)"));
        assertFalse(brief.contains("(Incompatibility: COMPLIANT)"));
        // The brief reader still prints the list heading for the unknown-correction level.
        assertTrue(brief.contains("- Not compliant (unknown correction) list: "));
    }

    @Test
    void expressionsRenderInBothSyntaxesAndTheHierarchyBecomesATree() throws Exception {
        // the same ontology, declaring no ontology IRI
        Path anonymous = Files.createTempFile("anonymous", ".owl");
        anonymous.toFile().deleteOnExit();
        // Removing the ontology header element yields a copy with no ontology IRI.
        Files.writeString(anonymous, Files.readString(Path.of(ONTOLOGY))
                .replace("<owl:Ontology rdf:about=\"http://www.privacy-project.example/ontologia-test-figli\"/>", ""));
        SpecialExplanationSystem own = new SpecialExplanationSystem(anonymous.toString(), SpecialExplanationSystem.Reasoners.HERMIT,
                SpecialExplanationSystem.Renderers.MANCHESTER);
        assertEquals("hasData some (Financial and Government)",
                own.displayExpression("hasData some (Financial and Government)").replaceAll("\\s+", " "));
        own.setDLRendererExt();
        // After setDLRendererExt, the parsed expression renders with DL symbols.
        assertEquals("∃ hasData.(Financial ⊓ Government)", own.displayExpression(own.parseStringToCE("hasData some (Financial and Government)")));

        TreeItem<String> root = own.getHierarchyAsTreeItem_String();
        assertEquals("Thing", root.getValue());
        // The tree's top level holds seven classes; a TreeSet makes the comparison independent of
        // their order.
        Set<String> roots = root.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(new TreeSet<>(List.of("AnyData", "AnyDuration", "AnyLocation", "AnyProcessing", "AnyPurpose",
                "AnyRecipient", "Authorization")), roots);
    }
}
