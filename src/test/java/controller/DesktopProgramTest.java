/*
 * Drives the real main window through TestFX, clicking menus and buttons as a user would and
 * reading controls back by their ids. Each test gets a freshly loaded window and controller from
 * start. Loading the ontology by IRI gives the controller its SpecialExplanationSystem.
 * loadOntology then reads that object out by reflection and puts a ChosenFiles helper into the
 * guiHelper field, so file dialogs return queued files and Submit's policy is captured rather than
 * saved. Policies come from the policy and days builders of SpecialExplanationSystemTest and are
 * written to temporary OWL files by policyFile. Web views are checked by polling their rendered
 * page text until it matches.
 */
package controller;

import static eu.rensaza.special.SpecialExplanationSystemTest.days;
import static eu.rensaza.special.SpecialExplanationSystemTest.policy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTreeView;

import eu.rensaza.special.SpecialExplanationSystem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class DesktopProgramTest {

    /**
     * The relative path is resolved against the working directory, so the tests only find the
     * ontology when run from a directory holding policies/.
     */
    private static final String ONTOLOGY_IRI = new File("policies/ontologia-test-figli-XML.owl").toURI().toString();
    /**
     * shown compares whole label texts, so this must match the controller's dialog text exactly.
     */
    private static final String ONTOLOGY_ERROR = "The selected ontology is not valid. Please select a valid ontology.";

    /**
     * The controller that this test's FXMLLoader created; the reflective field reads and writes go
     * to this instance.
     */
    private MainFrameController controller;
    /**
     * Set only by loadOntology and null before it, so tests that touch helper.files must load an
     * ontology first.
     */
    private ChosenFiles helper;
    private FxRobot robot;

    /** Takes the place of the native file dialogs: hands out prepared files, keeps what Submit would save. */
    static class ChosenFiles extends GUIHelper {
        /**
         * Answers successive open-dialog calls first in, first out; poll returns null once the
         * queue is empty.
         */
        final Deque<File> files = new ArrayDeque<>();
        /**
         * Stays null until a Submit reaches saveToFile, which lets the builder test prove that a
         * rejected Submit saved nothing.
         */
        String saved;

        ChosenFiles(SpecialExplanationSystem special) {
            super(special);
        }

        @Override
        public File openOntologyFile(Stage stage) {
            return files.poll();
        }

        @Override
        public boolean saveToFile(Stage stage, String policy) {
            saved = policy;
            // Every save reports true and nothing is written to disk.
            return true;
        }
    }

    @Start
    void start(Stage stage) throws Exception {
        // The loader is kept as an instance because getController only returns the controller
        // after load has run on that same loader.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("FXMLMainFrame.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.show();
        controller = loader.getController();
        robot = new FxRobot();
    }

    /**
     * getDeclaredField finds only fields declared by MainFrameController itself, not inherited
     * ones. setAccessible opens the private ones, and a renamed field fails the test with
     * NoSuchFieldException.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = MainFrameController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The generic return is an unchecked cast, so asking for the wrong node type fails with
     * ClassCastException where the result is used.
     */
    private <T extends Node> T node(String id) {
        return robot.lookup(id).query();
    }

    private String text(String id) {
        return this.<TextInputControl>node(id).getText();
    }

    /**
     * tryQuery yields an Optional, so an absent or hidden label gives false instead of throwing,
     * which lets the same check prove a dialog is gone.
     */
    private boolean shown(String label) {
        return robot.lookup((Node n) -> n instanceof Label && ((Label) n).getText().equals(label))
                .match(NodeQueryUtils.isVisible()).tryQuery().isPresent();
    }

    private void closeDialog(String label) throws TimeoutException {
        // The dialog grows in from its centre: click only once its button stands at full size.
        Node ok = robot.lookup("OK").query();
        // getMxx of the local-to-scene transform is the horizontal scale, which reaches 1 only
        // when the button is fully grown. Both waits throw TimeoutException after 5 seconds.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> ok.getLocalToSceneTransform().getMxx() == 1);
        robot.clickOn(ok);
        // Waiting until the label is hidden keeps the next lookup from finding the old dialog's OK
        // or text.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !shown(label));
    }

    private void loadFromIri(String iri) {
        robot.clickOn("Ontology").clickOn("Load from IRI");
        // The query returns the first match, the text field inside the open dialog pane.
        TextField input = robot.lookup(".dialog-pane .text-field").query();
        // interact runs the change on the JavaFX thread, where controls must be changed.
        robot.interact(() -> input.setText(iri));
        // Only confirms the dialog; whether it loaded or showed the error is checked by the
        // caller.
        robot.clickOn("OK");
    }

    /**
     * The order matters: the system is read only after the load, the helper wraps that system, and
     * the Policy tab is clicked last.
     */
    private SpecialExplanationSystem loadOntology() throws Exception {
        loadFromIri(ONTOLOGY_IRI);
        // Casts whatever the controller holds in special; a different type fails here with
        // ClassCastException.
        SpecialExplanationSystem special = (SpecialExplanationSystem) field("special").get(controller);
        helper = new ChosenFiles(special);
        field("guiHelper").set(controller, helper);
        robot.clickOn("Policy");
        return special;
    }

    /** Writes a policy the way the builder saves it: an ontology holding one equivalent-class definition. */
    private static File policyFile(SpecialExplanationSystem special, String policy) throws Exception {
        OWLDataFactory df = special.getDataFactory();
        // The ontology is created without an IRI and holds one axiom that makes class Test
        // equivalent to the parsed policy. A policy that does not parse fails before any file
        // exists.
        OWLOntology ontology = special.getManager().createOntology(Set.<OWLAxiom>of(df.getOWLEquivalentClassesAxiom(
                df.getOWLClass("http://generated-policy.eu/Test"), special.parseStringToCE(policy))));
        File file = File.createTempFile("policy", ".owl");
        // The temporary file is removed when the JVM exits, not after the test.
        file.deleteOnExit();
        special.getManager().saveOntology(ontology, IRI.create(file));
        // Dropping the ontology from the manager leaves it holding what it held before the call,
        // and the file stays the only copy of the policy.
        special.getManager().removeOntology(ontology);
        return file;
    }

    /**
     * Queue order decides the roles: the first file answers Business policy and the second answers
     * Consent policy.
     */
    private void compare(String business, String consent) throws Exception {
        SpecialExplanationSystem special = loadOntology();
        helper.files.add(policyFile(special, business));
        helper.files.add(policyFile(special, consent));
        robot.clickOn("Business policy").clickOn("Consent policy").clickOn("Compare");
    }

    private void assertWebView(String id, String expected) throws TimeoutException {
        WebView view = node(id);
        // executeScript must run on the JavaFX thread, so each poll goes through asyncFx and
        // blocks on get. A missing body, as before the page loads, gives an empty string.
        // Whitespace runs are collapsed because rendered HTML breaks text across lines; polling
        // stops after 10 seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(() -> String.valueOf(
                view.getEngine().executeScript("document.body ? document.body.textContent : ''"))).get()
                .replaceAll("\\s+", " ").contains(expected));
    }

    @Test
    void startOpensTheMainWindowWithBothTabsLocked() throws Exception {
        // The stage is created and started on the JavaFX thread, as JavaFX requires, using a
        // separate stage from the @Start one.
        Stage stage = WaitForAsyncUtils.asyncFx(() -> {
            Stage own = new Stage();
            new MainApp().start(own);
            return own;
        }).get();
        assertTrue(stage.isShowing());
        TabPane tabs = (TabPane) stage.getScene().lookup("#tabPane");
        // Before any ontology is loaded, every tab in the pane must be disabled.
        assertTrue(tabs.getTabs().stream().allMatch(Tab::isDisable));
        // Closed so the extra window does not outlive the test.
        robot.interact(stage::close);
    }

    @Test
    void loadFromIriFillsTheInfoTabAndUnlocksBothTabs() {
        loadFromIri(ONTOLOGY_IRI);
        // The info tab shows the IRI exactly as typed, while the id field only has to contain the
        // ontology's own IRI.
        assertEquals(ONTOLOGY_IRI, text("#tab_info_ontologyIri"));
        assertTrue(text("#tab_info_ontologyId").contains("http://www.privacy-project.example/ontologia-test-figli"));
        TreeItem<String> root = this.<JFXTreeView<String>>node("#tab_info_ontologyHierarchy").getRoot();
        assertEquals("Thing", root.getValue());
        // The hierarchy root is Thing, and the count must match the test ontology's top-level
        // classes.
        assertEquals(7, root.getChildren().size());
        // A successful load enables every tab, the Policy tab among them.
        assertFalse(this.<TabPane>node("#tabPane").getTabs().stream().anyMatch(Tab::isDisable));
    }

    @Test
    void anIriThatLoadsNoOntologyShowsTheErrorAndCancelChangesNothing() throws Exception {
        // An input that loads nothing and a readable file that is not an ontology must both
        // produce the same error dialog.
        loadFromIri("not an iri");
        assertTrue(shown(ONTOLOGY_ERROR));
        closeDialog(ONTOLOGY_ERROR);
        loadFromIri(new File("README.md").toURI().toString());
        assertTrue(shown(ONTOLOGY_ERROR));
        closeDialog(ONTOLOGY_ERROR);

        // Cancelling the dialog must neither raise the error nor unlock the tabs or fill the IRI
        // field.
        robot.clickOn("Ontology").clickOn("Load from IRI").clickOn("Cancel");
        assertFalse(shown(ONTOLOGY_ERROR));
        assertTrue(this.<TabPane>node("#tabPane").getTabs().stream().allMatch(Tab::isDisable));
        assertEquals("", text("#tab_info_ontologyIri"));
    }

    @Test
    void aboutShowsItsDialog() {
        robot.clickOn("Help").clickOn("About");
        assertTrue(shown("This application makes you create and compare GDPR Usage Policies. For more informations visit https://www.privacy-project.example"));
    }

    /**
     * Covers the business and consent choices, the compare button's enabling, switching the
     * syntax, reloading an edited file, and keeping the syntax across a new load.
     */
    @Test
    void policyTabShowsBothPoliciesInTheChosenSyntax() throws Exception {
        SpecialExplanationSystem special = loadOntology();
        File business = policyFile(special, policy("Financial and Government"));
        File consent = policyFile(special, policy("Financial"));
        helper.files.add(business);
        helper.files.add(consent);

        robot.clickOn("Business policy");
        // The path field shows the file's absolute path.
        assertEquals(business.getAbsolutePath(), text("#businessPolicyPath"));
        // Compare stays disabled while only the business policy is chosen.
        assertTrue(this.<ButtonBase>node("#tab_policy_comparePoliciesBtn").isDisabled());
        robot.clickOn("Consent policy");
        assertEquals(consent.getAbsolutePath(), text("#consentPolicyPath"));
        assertFalse(this.<ButtonBase>node("#tab_policy_comparePoliciesBtn").isDisabled());
        assertWebView("#tab_policy_businessWebView", "hasData some (Financial and Government)");
        assertWebView("#tab_policy_consentWebView", "hasData some Financial");

        ComboBox<String> renderer = node("#tab_policy_renderCombo");
        // Selecting a renderer re-renders both views. The consent check looks at the duration
        // part, where xsd:positiveInteger shows as positiveInteger with ≥ and ≤ bounds.
        robot.interact(() -> renderer.getSelectionModel().select("DL"));
        assertWebView("#tab_policy_businessWebView", "∃ hasData.(Financial ⊓ Government)");
        assertWebView("#tab_policy_consentWebView", "∃ durationInDays.(positiveInteger[≥ 10, ≤ 25])");
        robot.interact(() -> renderer.getSelectionModel().select("Manchester"));
        assertWebView("#tab_policy_consentWebView", "hasData some Financial");

        // the business file, edited and loaded again
        Files.writeString(business.toPath(), Files.readString(business.toPath()).replace("#Government", "#Health"));
        // The same File object is queued again, so the new view text shows the file is read afresh
        // on each choice.
        helper.files.add(business);
        robot.clickOn("Business policy");
        assertWebView("#tab_policy_businessWebView", "hasData some (Financial and Health)");

        // a newly loaded ontology keeps the chosen syntax
        robot.interact(() -> renderer.getSelectionModel().select("DL"));
        // The second load gets a new helper, so only the consent file is queued for it.
        loadOntology();
        helper.files.add(consent);
        robot.clickOn("Consent policy");
        assertWebView("#tab_policy_consentWebView", "∃ hasData.Financial");
    }

    private JFXCheckBox checkbox(String label) {
        // Matches check boxes by their whole label text.
        return robot.lookup((Node n) -> n instanceof JFXCheckBox && ((JFXCheckBox) n).getText().equals(label)).query();
    }

    private static void fill(Tab tab, String id, String value) {
        ((TextInputControl) tab.getContent().lookup(id)).setText(value);
    }

    @Test
    void builderFillsFieldsFromItsTreesAndSubmitsTheUnionOfItsTabs() throws Exception {
        SpecialExplanationSystem special = loadOntology();
        // the fields stay in Manchester syntax, which Submit parses, whatever the chosen renderer
        robot.interact(() -> this.<ComboBox<String>>node("#tab_policy_renderCombo").getSelectionModel().select("DL"));
        // A new builder opens with a single tab, P_1.
        robot.clickOn("Create new policy");
        JFXTabPane tabs = node("#policyBuilder_tabPane");
        assertEquals(List.of("P_1"), tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
        for (String field : List.of("data", "purpose", "processing", "recipient", "location", "duration")) {
            JFXTreeView<JFXCheckBox> tree = node("#policyBuilder_" + field + "Container");
            // Each tree root is Any followed by the capitalised field name, so data gives AnyData.
            assertEquals("Any" + Character.toUpperCase(field.charAt(0)) + field.substring(1), tree.getRoot().getValue().getText());
        }

        robot.clickOn(checkbox("Government")).clickOn(checkbox("Financial"));
        assertEquals("Financial and Government", text("#dataField"));
        // Unchecking both classes empties the data field again.
        robot.clickOn(checkbox("Government")).clickOn(checkbox("Financial"));
        assertEquals("", text("#dataField"));

        // The pause lets the titled pane finish expanding before its check box is clicked.
        robot.clickOn("#durationTitledPane").sleep(1, TimeUnit.SECONDS).clickOn(checkbox("ShortTerm"));
        assertEquals("ShortTerm", text("#durationField"));
        // Choosing a duration class disables both range fields, and unchecking it enables them
        // again.
        assertTrue(node("#minDurationField").isDisabled() && node("#maxDurationField").isDisabled());
        robot.clickOn(checkbox("ShortTerm"));
        assertFalse(node("#minDurationField").isDisabled());
        robot.clickOn("#maxDurationField").write("25").clickOn("#minDurationField").write("10");
        // Typing a range disables the class field and its pane, and with the minimum cleared one
        // bound alone keeps them disabled.
        assertTrue(node("#durationField").isDisabled() && node("#durationTitledPane").isDisabled());
        robot.interact(() -> this.<TextInputControl>node("#minDurationField").clear());
        assertTrue(node("#durationField").isDisabled());

        robot.clickOn("Submit");
        assertTrue(shown("Please fill all fields."));
        // The incomplete tab is styled red and nothing reaches saveToFile.
        assertTrue(tabs.getTabs().get(0).getStyle().contains("red"));
        assertNull(helper.saved);
        closeDialog("Please fill all fields.");

        // Two additions give P_1, P_2 and P_3. Removing the selected second tab leaves P_1 and
        // P_3, since the remaining names are not renumbered.
        robot.clickOn("Add policy").clickOn("Add policy");
        robot.interact(() -> tabs.getSelectionModel().select(1));
        robot.clickOn("Remove policy");
        assertEquals(List.of("P_1", "P_3"), tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
        robot.interact(() -> {
            // Every tab gets the same purpose, processing, recipient, location and 10 to 25 day
            // range; only the data differs per tab.
            for (Tab tab : tabs.getTabs()) {
                fill(tab, "#purposeField", "AnyPurpose");
                fill(tab, "#processingField", "AnyProcessing");
                fill(tab, "#recipientField", "AnyRecipient");
                fill(tab, "#locationField", "AnyLocation");
                fill(tab, "#minDurationField", "10");
                fill(tab, "#maxDurationField", "25");
            }
            fill(tabs.getTabs().get(0), "#dataField", "Financial and Government");
            fill(tabs.getTabs().get(1), "#dataField", "Health");
        });
        robot.clickOn("Submit");
        // A successful Submit closes the builder window.
        assertFalse(tabs.getScene().getWindow().isShowing());
        assertTrue(helper.saved.contains("hasData some (Financial and Government)") && helper.saved.contains(" or "));
        assertTrue(helper.saved.contains("durationInDays some xsd:positiveInteger[>= 10, <= 25]"));
        // The saved text has the range written as positiveInteger facets, and it parses back into
        // exactly two disjuncts, one per remaining tab.
        assertEquals(2, special.parseStringToCE(helper.saved).asDisjunctSet().size());
    }

    private Color fill(String id) {
        // Casting to Color assumes a plain colour fill; a gradient fill would throw
        // ClassCastException.
        return (Color) this.<Circle>node(id).getFill();
    }

    @Test
    void resultShowsEveryFieldAndStepsThroughTheFragments() throws Exception {
        // The business side has a Government fragment with a 6 to 30 day range and a Health
        // fragment; the consent side has Financial and Contact fragments.
        compare("(" + policy("Government", "AnyPurpose", "AnyLocation", days(">= 6", "<= 30")) + ") or (" + policy("Health") + ")",
                "(" + policy("Financial") + ") or (" + policy("Contact") + ")");
        assertEquals(Color.ORANGE, fill("#result_color"));
        assertTrue(text("#result_text").contains("it is unknown"));
        ButtonBase businessPrev = node("#business_prevPolicy_button");
        ButtonBase businessNext = node("#business_nextPolicy_button");
        // On the first business fragment only the next button is enabled, and on the last only the
        // previous one.
        assertTrue(businessPrev.isDisabled() && !businessNext.isDisabled());
        String first = text("#businessPolicy_dataField");
        robot.clickOn(businessNext);
        assertTrue(!businessPrev.isDisabled() && businessNext.isDisabled());
        // Which fragment comes first is not fixed, so the two data values are compared as a set.
        assertEquals(Set.of("Government", "Health"), Set.of(first, text("#businessPolicy_dataField")));
        if (text("#businessPolicy_dataField").equals("Health")) {
            // Health is disjoint with Financial, so only its comparison with Contact is kept
            assertEquals("Contact", text("#subjectPolicy_dataField"));
            assertTrue(node("#subject_nextPolicy_button").isDisabled());
            robot.clickOn(businessPrev);
        }

        assertEquals("Government", text("#businessPolicy_dataField"));
        // Business durations show as From 6 to 30 days against the consent's From 10 to 25 days.
        // The correction is the consent range with a [V] prefix and a yellow marker.
        assertEquals("From 6 to 30 days", text("#businessPolicy_durationField"));
        assertEquals("From 10 to 25 days", text("#subjectPolicy_durationField"));
        assertEquals("[V] From 10 to 25 days", text("#correction_durationField"));
        assertEquals(Color.YELLOW, fill("#duration_color"));
        assertEquals(Color.ORANGE, fill("#data_color"));
        assertEquals(Color.GREEN, fill("#purpose_color"));
        // A compliant purpose shows a green marker and - as its correction.
        assertEquals("-", text("#correction_purposeField"));
        ButtonBase subjectPrev = node("#subject_prevPolicy_button");
        ButtonBase subjectNext = node("#subject_nextPolicy_button");
        assertTrue(subjectPrev.isDisabled() && !subjectNext.isDisabled());
        String consent = text("#subjectPolicy_dataField");
        String correction = text("#correction_dataField");
        // The data correction has a [?] prefix and names both Government and the shown consent
        // class.
        assertTrue(correction.startsWith("[?] ") && correction.contains("Government") && correction.contains(consent));
        robot.clickOn(subjectNext);
        assertTrue(!subjectPrev.isDisabled() && subjectNext.isDisabled());
        // Government keeps comparisons with both consent fragments, so the consent arrows step
        // between Financial and Contact.
        assertEquals(Set.of("Financial", "Contact"), Set.of(consent, text("#subjectPolicy_dataField")));
        robot.clickOn(subjectPrev);
        assertEquals(consent, text("#subjectPolicy_dataField"));
    }

    @Test
    void aPolicyThatBreaksTheRulesShowsTheErrorInsteadOfAResult() throws Exception {
        // The consent policy lacks its recipient part, so it breaks the expected form.
        compare(policy("Financial"), policy("Financial").replace(" and hasRecipient some (AnyRecipient)", ""));
        assertTrue(shown("The selected policy is not valid. Please select a valid ontology."));
    }

    @Test
    void differentDurationFormsGiveTheGreyResult() throws Exception {
        // A business duration class against a consent day range cannot be compared, so the overall
        // and per-field markers turn grey while both duration texts are still shown.
        compare(policy("Financial", "AnyPurpose", "AnyLocation", "hasDuration some ShortTerm"), policy("Financial"));
        assertEquals("Policies are in a different format, comparation is not possible.", text("#result_text"));
        assertEquals(Color.GRAY, fill("#result_color"));
        assertEquals(Color.GRAY, fill("#data_color"));
        assertEquals("ShortTerm", text("#businessPolicy_durationField"));
        assertEquals("From 10 to 25 days", text("#subjectPolicy_durationField"));
    }
}
