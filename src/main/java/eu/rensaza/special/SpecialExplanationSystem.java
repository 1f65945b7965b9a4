/*
 * Loads an ontology document, attaches a HermiT or structural reasoner and a Manchester or
 * extended DL renderer, and builds a Manchester-syntax parser that resolves entity short names
 * across the imports closure. Policy comparison is delegated to a PolicyComparator created at the
 * end of construction, which receives this object's ontology and reasoner; policy strings are
 * parsed by that comparator's own parser. The same reasoner drives the hierarchy views, which are
 * printed as '+'-indented text or built as a JavaFX TreeItem tree, both walking direct subclasses
 * down from owl:Thing. main runs the whole path from loading to a plain-text report.
 */
package eu.rensaza.special;

import java.io.File;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.varia.NullAppender;
import org.dllearner.utilities.owl.DLSyntaxObjectRendererExt;
import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.OWLEntityChecker;
import org.semanticweb.owlapi.expression.ShortFormEntityChecker;
import org.semanticweb.owlapi.io.OWLObjectRenderer;
import org.semanticweb.owlapi.manchestersyntax.renderer.ManchesterOWLSyntaxOWLObjectRendererImpl;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.structural.StructuralReasonerFactory;
import org.semanticweb.owlapi.util.BidirectionalShortFormProvider;
import org.semanticweb.owlapi.util.BidirectionalShortFormProviderAdapter;
import org.semanticweb.owlapi.util.ShortFormProvider;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;
import org.semanticweb.owlapi.util.mansyntax.ManchesterOWLSyntaxParser;

/**
 * this is a class that loads an ontology and performs some manipulation,
 * analysis and explanatory operations
 */
public class SpecialExplanationSystem {
    private OWLOntology ontology;
    /**
     * Ontology IRI declared inside the loaded document, which can differ from the document
     * location that getOntologyIRI reports.
     */
    private IRI ontologyIri;

    /**
     * One manager per instance; the ontology, the data factory and the comparator's manager all
     * come from it.
     */
    private OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    private OWLDataFactory dataFactory = manager.getOWLDataFactory();
    /**
     * Assigned in the constructor by setHermitReasoner or setStructuralReasoner before the
     * comparator is created.
     */
    private OWLReasoner reasoner;
    private ManchesterOWLSyntaxParser parser;
    private OWLObjectRenderer renderer;

    private PolicyComparator pc;

    /**
     * Stays null when the constructor receives null; refreshPolicyComparator then falls back to
     * defaultRolesToCompare.
     */
    private String[] rolesToCompare;

    /**
     * Role keys handed to PolicyComparator, which needs a filler for every one of them in both
     * policies and otherwise throws MalformedPolicyException. Because the array is public and
     * mutable, edits to it are seen by any comparator holding it.
     */
    public static String[] defaultRolesToCompare = { "HASDATA", "HASPROCESSING", "HASPURPOSE", "HASRECIPIENT",
            "HASLOCATION", "DURATION" };

    public enum Reasoners {
        HERMIT,
        STRUCTURAL
    }

    public enum Renderers {
        MANCHESTER,
        DESCRIPTION_LOGIC_EXTENDED
    }

    /**
     * Default constructor
     * 
     * @param ontologyIri:     the IRI representing the path or the location of the
     *                         ontology file
     * @param reasoner:        a supported Reasoners enumeration
     * @param renderer:        a supported Renderers enumeration
     * @param rolesToCompare:  roles that policies must contain in order to be
     *                         comparable (all must be defined in the ontology)
     *                         istead, if null is passed as parameter it will use
     *                         the defaultRolesToCompare
     * @throws OWLOntologyCreationException
     */
    public SpecialExplanationSystem(IRI ontologyIri, Reasoners reasoner, Renderers renderer, String[] rolesToCompare)
            throws OWLOntologyCreationException {
        // Loading can throw OWLOntologyCreationException, which propagates before the parser,
        // reasoner or comparator exist.
        this.ontology = manager.loadOntologyFromOntologyDocument(ontologyIri);
        // Stays null when the loaded ontology declares no ontology IRI.
        this.ontologyIri = ontology.getOntologyID().getOntologyIRI().orElse(null);

        this.parser = OWLManager.createManchesterParser();
        parser.setDefaultOntology(ontology);

        // Short forms over the whole imports closure let parsed strings name entities by short
        // name, such as Authorization or hasData in main.
        ShortFormProvider shortFormProvider = new SimpleShortFormProvider();
        BidirectionalShortFormProvider bidiShortFormProvider = new BidirectionalShortFormProviderAdapter(manager,
                ontology.importsClosure().collect(Collectors.toSet()), shortFormProvider);
        OWLEntityChecker entityChecker = new ShortFormEntityChecker(bidiShortFormProvider);

        parser.setOWLEntityChecker(entityChecker);

        // The field keeps the argument as given, null included, while the reassignment below
        // changes only the local parameter that is passed to the comparator at the end.
        this.rolesToCompare = rolesToCompare;
        if (rolesToCompare == null) {
            rolesToCompare = defaultRolesToCompare;
        }

        // The reasoner has to be chosen before the comparator is built, because PolicyComparator
        // receives this.reasoner at construction and keeps it.
        switch (reasoner) {
            case HERMIT:
                setHermitReasoner();
                break;
            case STRUCTURAL:
                setStructuralReasoner();
                break;
            default:
                setHermitReasoner();
                break;
        }

        // The renderer serves only the display methods and the report reader in main; the
        // comparator does not use it.
        switch (renderer) {
            case MANCHESTER:
                setManchesterRenderer();
                break;
            case DESCRIPTION_LOGIC_EXTENDED:
                setDLRendererExt();
                break;
            default:
                setManchesterRenderer();
                break;
        }

        this.pc = new PolicyComparator(ontology, this.reasoner, rolesToCompare);
    }

    /**
     * Convenient constructor that makes use of default rolesToCompare[]
     * 
     * @param ontologyIri: the IRI representing the path or the location of the
     *                     ontology file
     * @param reasoner:    a supported Reasoners enumeration
     * @param renderer:    a supported Renderers enumeration
     * @throws OWLOntologyCreationException
     */
    public SpecialExplanationSystem(IRI ontologyIri, Reasoners reasoner, Renderers renderer)
            throws OWLOntologyCreationException {
        // Passing null makes the comparator use defaultRolesToCompare while the rolesToCompare
        // field stays null.
        this(ontologyIri, reasoner, renderer, null);
    }

    /**
     * 
     * Very handy constructor that accepts the ontology file path
     * 
     * @param ontologyFilePath: the path of the ontology file
     * @param reasoner:        a supported Reasoners enumeration
     * @param renderer:        a supported Renderers enumeration
     * @throws OWLOntologyCreationException
     */
    public SpecialExplanationSystem(String ontologyFilePath, Reasoners reasoner, Renderers renderer)
            throws OWLOntologyCreationException {
        // The path becomes a file IRI, so a relative path resolves against the working directory.
        this(IRI.create(new File(ontologyFilePath)), reasoner, renderer);
    }

    public static void main(String[] args) throws OWLOntologyCreationException, OWLOntologyStorageException {

        // A NullAppender configuration silences log4j output from the libraries during the run.
        BasicConfigurator.configure(new NullAppender());

        String loadingPath = "policies/ontologia-test-figli-XML.owl";

        SpecialExplanationSystem ses = new SpecialExplanationSystem(loadingPath,
                Reasoners.HERMIT,
                Renderers.DESCRIPTION_LOGIC_EXTENDED);

        // general info and exploring ontology
        ses.printInfo();

        // The business policy is a union of two conjunctions and the consent policy a single one,
        // so each business disjunct is compared with that one consent disjunct. If the duration
        // fillers reach compareRanges, the first business range [6,30] is neither inside nor
        // disjoint from [10,25], giving NOTCOMPLIANT_CORRECTABLE, and correctRange proposes
        // max(6,10)=10 to min(30,25)=25; the second range [15,20] lies inside [10,25].
        String businessPolicyString = "( Authorization and hasData some (Financial and Government) and hasPurpose some (AnyPurpose) and hasProcessing some (AnyProcessing) and hasRecipient some (AnyRecipient) and hasStorage some (hasLocation some AnyLocation and durationInDays some xsd:positiveInteger[>= 6, <= 30])) or ( Authorization and hasData some (Government) and hasPurpose some (AnyPurpose) and hasProcessing some (AnyProcessing) and hasRecipient some (AnyRecipient) and hasStorage some (hasLocation some AnyLocation and durationInDays some xsd:positiveInteger[>= 15, <= 20]))";
        String consentPolicyString = "( Authorization and hasData some (Financial) and hasPurpose some (AnyPurpose) and hasProcessing some (AnyProcessing) and hasRecipient some (AnyRecipient) and hasStorage some (hasLocation some AnyLocation and durationInDays some xsd:positiveInteger[>= 10, <= 25])) ";

        FullReport log = ses.compareUsagePolicies(businessPolicyString, consentPolicyString);

        // Prints the report with the renderer selected at construction, here the extended DL
        // renderer.
        PlainTextReportReader ptrr = new PlainTextReportReader(ses.renderer, true);
        ptrr.read(log);

    }

    /**
     * Both strings are parsed by the comparator's parser, which is set up the same way as this
     * class's parser.
     */
    public FullReport compareUsagePolicies(String businessPolicy, String consentPolicy) {
        return pc.compareFullUsagePoliciesFromManchesterStrings(businessPolicy, consentPolicy);
    }

    public FullReport compareUsagePolicies(OWLClassExpression businessPolicy, OWLClassExpression consentPolicy) {
        return pc.compareFullUsagePolicies(businessPolicy, consentPolicy);
    }

    /**
     * Prints info about the loaded ontology and a plain tree of the hierarchy:
     * <ul>
     * <li> + key
     * <li> ++ subsumed_key1
     * <li> ++ subsumed_key2
     * <li> +++ subsumedOfSubsumed_key1 (if any)
     * <li> ...
     * </ul>
     */
    private void printInfo() {
        System.out.println("\n* * * INFO * * *");

        System.out.println("Ontology loaded:" + getOntologyIRI());
        System.out.println("Ontology id: " + getOntologyId() + "\n");
        System.out.println("- - Whole hierarchy: START - -");
        printHierarchy();
        System.out.println("- - Whole hierarchy: END - -\n");
    }

    public String getOntologyIRI() {
        // Reports where the ontology was loaded from, the document IRI held by the manager, not
        // the IRI declared in the ontology.
        return manager.getOntologyDocumentIRI(ontology).toString();
    }

    public String getOntologyId() {
        return ontology.getOntologyID().toString();
    }

    public OWLClassExpression parseStringToCE(String string) {
        return parser.parseClassExpression(string);
    }

    private String renderCEToString(OWLClassExpression expression) {
        return renderer.render(expression);
    }

    /**
     * Parses Manchester syntax and renders it again with the current renderer, so with the DL
     * renderer selected this converts between notations.
     */
    public String displayExpression(String expression) {
        OWLClassExpression exp = parseStringToCE(expression);
        String result = renderCEToString(exp);
        return result;
    }

    public String displayExpression(OWLClassExpression expression) {
        String result = renderCEToString(expression);
        return result;
    }

    private void setHermitReasoner() {
        // Each call creates a new reasoner; pc keeps the one it was built with until
        // refreshPolicyComparator is called.
        this.reasoner = new ReasonerFactory().createReasoner(ontology);
    }

    private void setStructuralReasoner() {
        this.reasoner = new StructuralReasonerFactory().createReasoner(ontology);
    }

    /**
     * Public so the notation can change after construction; later renderCEToString calls use the
     * new renderer.
     */
    public void setManchesterRenderer() {
        this.renderer = new ManchesterOWLSyntaxOWLObjectRendererImpl();
    }

    public void setDLRendererExt() {
        this.renderer = new DLSyntaxObjectRendererExt();

    }

    /**
     * Needed after the ontology or reasoner is replaced, since the existing comparator keeps
     * references to the ones given at its construction.
     */
    public PolicyComparator refreshPolicyComparator() {
        if (rolesToCompare != null)
            pc = new PolicyComparator(ontology, reasoner, rolesToCompare);
        else
            pc = new PolicyComparator(ontology, reasoner, defaultRolesToCompare);
        return pc;
    }

    public TreeItem<String> getHierarchyAsTreeItem_String() {
        OWLClass top = dataFactory.getOWLThing();
        // A depth limit of 1 with a start depth of 0 expands only the root; its children start
        // collapsed.
        TreeItem<String> root = getTreeItemWithChildren_String(top, 1, 0);
        return root;
    }

    public TreeItem<String> getTreeItemWithChildren_String(OWLClass node, int depthExpanded, int currentDepth) {
        // The reasoner returns Nothing as the direct subclass of leaf classes, so it is dropped
        // here and the caller skips the null result.
        if (node.isBottomEntity()) {
            return null;
        }

        TreeItem<String> current = new TreeItem<>(node.getIRI().getFragment());
        if (currentDepth < depthExpanded) {
            current.setExpanded(true);
        }

        // Only the representative of each equivalence node becomes a child, so equivalent classes
        // show up once, while a class with several direct superclasses appears under each of them.
        reasoner.getSubClasses(node, true).forEach(subClass -> {
            TreeItem<String> subTree = getTreeItemWithChildren_String(subClass.getRepresentativeElement(),
                    depthExpanded,
                    currentDepth + 1);
            if (subTree != null) {
                current.getChildren().add(subTree);
            }
        });

        return current;
    }

    /**
     * 
     * Prints a plain tree of the hierarchy
     */
    private void printHierarchy() {
        OWLClass top = dataFactory.getOWLThing();
        printClass(top, 0);
    }

    private void printClass(OWLClass cls, int indentIndex) {
        if (cls.isBottomEntity()) {
            return;
        }
        StringBuilder indentation = new StringBuilder();
        // Each level adds two '+' signs, so owl:Thing prints with none, its direct subclasses with
        // two and the next level with four.
        for (int i = 0; i < indentIndex; i++) {
            indentation.append('+');
        }
        System.out.println(indentation + " " + cls.getIRI().getFragment());
        // entities() yields every class in each node, so each equivalent class is printed with its
        // whole subtree below it.
        reasoner.getSubClasses(cls, true).entities().forEach(
                subclass -> printClass(subclass, indentIndex + 2));
    }

    public OWLOntology getOntology() {
        return ontology;
    }

    @SuppressWarnings("unused")
    private void setOntology(OWLOntology ontology) {
        this.ontology = ontology;
    }

    public OWLOntologyManager getManager() {
        return manager;
    }

    public OWLDataFactory getDataFactory() {
        return dataFactory;
    }

    public OWLReasoner getReasoner() {
        return this.reasoner;
    }

    @SuppressWarnings("unused")
    private void setReasoner(OWLReasoner reasoner) {
        this.reasoner = reasoner;
    }

}
