/*
 * Builds a usage-policy class expression in a JavaFX tab from six checkbox trees (data, purpose,
 * processing, location, duration, recipient) and two day-count fields. display loads the FXML with
 * this instance as controller, and FXMLLoader then calls initialize. initialize fills each tree
 * from the GUIHelper and attaches a mouse-release handler to every checkbox node. Each handler
 * collects the labels of all selected boxes in its tree, joins them with " and ", and writes the
 * result into the matching text field. The duration tree and the min/max day fields disable each
 * other, so either a duration class or a day range is entered. generateSimpleUsagePolicyAsString
 * then reads only the text fields and nests their contents into one expression string.
 */
package controller;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeView;
import com.jfoenix.validation.NumberValidator;
import com.jfoenix.validation.RequiredFieldValidator;

import eu.rensaza.special.SpecialExplanationSystem;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;

/**
 * The text fields are the real input to policy generation: handlers overwrite them on each click,
 * but the user may also type into them, and generation never looks at the trees themselves.
 */
public class PolicyBuilderTabController implements Initializable {
    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_dataContainer;

    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_purposeContainer;

    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_processingContainer;

    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_locationContainer;

    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_durationContainer;

    @FXML
    private JFXTreeView<JFXCheckBox> policyBuilder_recipientContainer;

    @FXML
    private TitledPane dataTitledPane;

    @FXML
    private TitledPane durationTitledPane;

    @FXML
    private Accordion accordion;

    @FXML
    private JFXTextField dataField;

    @FXML
    private JFXTextField purposeField;

    @FXML
    private JFXTextField processingField;

    @FXML
    private JFXTextField recipientField;

    @FXML
    private JFXTextField locationField;

    @FXML
    private JFXTextField durationField;

    @FXML
    private JFXTextField minDurationField;

    @FXML
    private JFXTextField maxDurationField;

    private SpecialExplanationSystem special;
    private GUIHelper guiHelper;

    private final LinkedList<JFXTreeView<JFXCheckBox>> treeViewList = new LinkedList<>();

    public Node display() {
        // Both setters must run before this call, because load() calls initialize(), which reads
        // guiHelper at once. The checkbox handlers fill the fields in Manchester syntax, whatever
        // the main window's renderer, since submit parses them as such. setController must also
        // come before load() so the FXML fields are injected into this instance.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("FXMLPolicyBuilder_Tab.fxml"));
        fxmlLoader.setController(this);

        // root stays null if loading fails, so callers receive null and the error is only printed
        // to standard error.
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            System.err.println("IOException start: " + ex.getMessage());
        }
        return root;

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setValidators();
        // Opens the accordion on the data pane, so the data hierarchy is the first tree shown.
        accordion.setExpandedPane(dataTitledPane);

        // Each pair below installs one of the six trees; the handlers read the roots back through
        // getRoot() but are attached to the nodes of these roots, so a tree whose root is replaced
        // later has no handlers.
        TreeItem<JFXCheckBox> dataRoot = guiHelper.getDataHierarchy_Checkbox();
        policyBuilder_dataContainer.setRoot(dataRoot);

        TreeItem<JFXCheckBox> purposeRoot = guiHelper.getPurposeHierarchy_Checkbox();
        policyBuilder_purposeContainer.setRoot(purposeRoot);

        TreeItem<JFXCheckBox> processingRoot = guiHelper.getProcessingHierarchy_Checkbox();
        policyBuilder_processingContainer.setRoot(processingRoot);

        TreeItem<JFXCheckBox> locationRoot = guiHelper.getLocationHierarchy_Checkbox();
        policyBuilder_locationContainer.setRoot(locationRoot);

        TreeItem<JFXCheckBox> durationRoot = guiHelper.getDurationHierarchy_Checkbox();
        policyBuilder_durationContainer.setRoot(durationRoot);

        TreeItem<JFXCheckBox> recipientRoot = guiHelper.getRecipientHierarchy_Checkbox();
        policyBuilder_recipientContainer.setRoot(recipientRoot);

        // Example: with the boxes "Email" and "Address" selected, the field becomes "Address and
        // Email"; clearing every box in the tree writes the empty string. The other five handlers
        // follow the same pattern.
        EventHandler<MouseEvent> dataHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_dataContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                if (fillerValue != null && !fillerValue.isEmpty()) {
                    dataField.setText(fillerValue);
                } else if (fillerValue.isEmpty()) {
                    dataField.setText("");
                }
            }
        };
        // Attaches the handler to every node of the tree, the root included.
        applyHandlerToCheckboxesNodes(policyBuilder_dataContainer.getRoot(), dataHandler);

        EventHandler<MouseEvent> purposeHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_purposeContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                if (fillerValue != null && !fillerValue.isEmpty()) {
                    purposeField.setText(fillerValue);
                } else if (fillerValue.isEmpty()) {
                    purposeField.setText("");
                }
            }
        };
        applyHandlerToCheckboxesNodes(policyBuilder_purposeContainer.getRoot(), purposeHandler);

        EventHandler<MouseEvent> processingHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_processingContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                if (fillerValue != null && !fillerValue.isEmpty()) {
                    processingField.setText(fillerValue);
                } else if (fillerValue.isEmpty()) {
                    processingField.setText("");
                }
            }
        };
        applyHandlerToCheckboxesNodes(policyBuilder_processingContainer.getRoot(), processingHandler);

        EventHandler<MouseEvent> locationHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_locationContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                if (fillerValue != null && !fillerValue.isEmpty()) {
                    locationField.setText(fillerValue);
                } else if (fillerValue.isEmpty()) {
                    locationField.setText("");
                }
            }
        };
        applyHandlerToCheckboxesNodes(policyBuilder_locationContainer.getRoot(), locationHandler);

        EventHandler<MouseEvent> durationHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_durationContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                // Writes only while durationField is enabled; when a min or max day value is
                // present, the field is disabled and checking a box changes nothing. Clearing all
                // boxes still takes the else branch, which empties the field and re-enables
                // min/max.
                if (fillerValue != null && !fillerValue.isEmpty() && !durationField.isDisabled()) {
                    durationField.setText(fillerValue);

                    // While a duration class is chosen, the day-range fields are locked;
                    // makeDurationConcept would ignore the range anyway, because a non-empty
                    // durationField takes precedence.
                    minDurationField.setDisable(true);
                    maxDurationField.setDisable(true);
                } else if (fillerValue.isEmpty()) {
                    durationField.setText("");

                    minDurationField.setDisable(false);
                    maxDurationField.setDisable(false);
                }
            }
        };
        applyHandlerToCheckboxesNodes(policyBuilder_durationContainer.getRoot(), durationHandler);

        EventHandler<MouseEvent> recipientHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                Set<String> checked = getTreeCheckedCheckboxes(policyBuilder_recipientContainer.getRoot());
                String fillerValue = checkedCheckboxesAsString(checked);

                if (fillerValue != null && !fillerValue.isEmpty()) {
                    recipientField.setText(fillerValue);
                } else if (fillerValue.isEmpty()) {
                    recipientField.setText("");
                }
            }
        };
        applyHandlerToCheckboxesNodes(policyBuilder_recipientContainer.getRoot(), recipientHandler);

        // Any text in either day field, even a single space, disables the duration field and its
        // titled pane; both must be empty to re-enable them. Example: min "1" and max "" gives
        // disabled; deleting the "1" re-enables.
        minDurationField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> obs, String oldText, String newText) {
                String minDuration = newText;

                if (minDuration.isEmpty() && maxDurationField.getText().isEmpty()) { // Enable Duration Control
                    durationField.setDisable(false);
                    durationTitledPane.setDisable(false);
                } else { // Disable Duration Control
                    durationField.setDisable(true);
                    durationTitledPane.setDisable(true);
                }
            }
        });

        // Mirrors the min listener with the roles swapped; both listeners are needed because each
        // fires only for its own field.
        maxDurationField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> obs, String oldText, String newText) {
                String maxDuration = newText;

                if (maxDuration.isEmpty() && minDurationField.getText().isEmpty()) { // Enable Duration Control
                    durationField.setDisable(false);
                    durationTitledPane.setDisable(false);
                } else { // Disable Duration Control
                    durationField.setDisable(true);
                    durationTitledPane.setDisable(true);
                }
            }
        });
    }

    /**
     * Walks the tree depth-first. setOnMouseReleased replaces any earlier release handler on a
     * checkbox, so running this twice on the same tree still leaves one handler per box.
     */
    private void applyHandlerToCheckboxesNodes(TreeItem<JFXCheckBox> root, EventHandler<MouseEvent> onclickDataCheckbox) {
        if (root == null) { return; }

        root.valueProperty().getValue().setOnMouseReleased(onclickDataCheckbox);
        root.getChildren().forEach(child -> applyHandlerToCheckboxesNodes(child, onclickDataCheckbox));
    }


    /** Get Set of CHECKED CheckBoxes as String from JFXTreeView. */
    private static Set<String> getTreeCheckedCheckboxes(TreeItem<JFXCheckBox> root) {
        // The TreeSet sorts labels alphabetically and merges duplicates, so two boxes with the
        // same text contribute once. For a null root the helper's return is ignored and an empty
        // set comes back.
        Set<String> checked = new TreeSet<>();
        getTreeCheckedCheckboxes(root, checked);
        return checked;
    }

    /** Helper for {@link PolicyBuilderTabController#getTreeCheckedCheckboxes} method. */
    private static Set<String> getTreeCheckedCheckboxes(TreeItem<JFXCheckBox> root, Set<String> checked) {
        // Results accumulate in the shared checked set; the return value only matters to the
        // wrapper, which discards it.
        if (root == null) { return null; }
        if (root.getValue().isSelected()) {
            checked.add(root.getValue().getText());
        }
        for (TreeItem<JFXCheckBox> child : root.getChildren()) {
            getTreeCheckedCheckboxes(child, checked);
        }

        return checked;
    }

    /**
     * Joins in the set's iteration order, which is sorted for a TreeSet: {"A", "B", "C"} gives "A
     * and B and C". A null or empty set gives "".
     */
    private static String checkedCheckboxesAsString(Set<String> checked) {
        if (checked != null && !checked.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            checked.forEach(value -> {
                if (sb.length() == 0) {
                    sb.append(value);
                } else {
                    sb.append(" and " + value);
                }
            });

            return sb.toString();
        }
        return "";
    }

    /**
     * Clears only the six concept fields; min/max keep their text, so the duration pane stays
     * disabled if they held values.
     */
    private void clearAllFields() {
        dataField.clear();
        processingField.clear();
        purposeField.clear();
        locationField.clear();
        durationField.clear();
        recipientField.clear();
    }

    private void setValidators() {
        // A single required-field validator instance is shared by all eight fields. JFoenix
        // validators report only when validate() is called on a field, which this class does not
        // do itself; the getters let callers run them.
        RequiredFieldValidator validator = new RequiredFieldValidator();
        NumberValidator numValidator = new NumberValidator();

        validator.setMessage("No Input Given");
        numValidator.setMessage("Number Required");

        dataField.getValidators().add(validator);
        purposeField.getValidators().add(validator);
        processingField.getValidators().add(validator);
        recipientField.getValidators().add(validator);
        locationField.getValidators().add(validator);
        durationField.getValidators().add(validator);

        minDurationField.getValidators().add(validator);
        maxDurationField.getValidators().add(validator);

        // The day fields also get the number check, since their text is placed unquoted into the
        // numeric range of the duration concept.
        minDurationField.getValidators().add(numValidator);
        maxDurationField.getValidators().add(numValidator);
    }

    /** Create a Policy using Objects in the text fields and return it as a string. */
    public String generateSimpleUsagePolicyAsString() {
        // Example: data "A", processing "B", purpose "C", recipient "D", location "E", no duration
        // class, min "1" and max "30" give "(Authorization and hasData some (A) and hasProcessing
        // some (B) and hasPurpose some (C) and hasRecipient some (D) and hasStorage some
        // (hasLocation some (E) and durationInDays some xsd:positiveInteger[>= 1, <= 30]) )".
        StringBuilder sb = new StringBuilder();

        sb.append("(")
                .append(makeAuthorizationConcept())
                .append(" and ");

        // Field text is inserted verbatim, so an empty field yields "hasData some ()". The order
        // below puts processing before purpose, unlike the field declarations.
        String concept = makeDataConcept(dataField.getText());
        sb.append(concept).append(" and ");

        concept = makeProcessingConcept(processingField.getText());
        sb.append(concept).append(" and ");

        concept = makePurposeConcept(purposeField.getText());
        sb.append(concept).append(" and ");

        concept = makeRecipientConcept(recipientField.getText());
        // Location and duration are nested inside hasStorage some (...), so they constrain the
        // storage, not the authorization directly.
        sb.append(concept).append(" and hasStorage some (");

        concept = makeLocationConcept(locationField.getText());
        sb.append(concept).append(" and ");

        concept = makeDurationConcept(durationField.getText(), minDurationField.getText(), maxDurationField.getText());
        // This closes the hasStorage group and leaves a space before the outer closing
        // parenthesis.
        sb.append(concept).append(") ");

        sb.append(")");

        return sb.toString();
    }

    private static String makeAuthorizationConcept() {
        return "Authorization";
    }

    private static String makeDataConcept(String filler) {
        return String.format("hasData some (%s)", filler);
    }

    private static String makePurposeConcept(String filler) {
        return String.format("hasPurpose some (%s)", filler);
    }

    private static String makeProcessingConcept(String filler) {
        return String.format("hasProcessing some (%s)", filler);
    }

    private static String makeRecipientConcept(String filler) {
        return String.format("hasRecipient some (%s)", filler);
    }

    private static String makeLocationConcept(String filler) {
        return String.format("hasLocation some (%s)", filler);
    }

    private static String makeDurationConcept(String hasDuration, String minDurationInDays, String maxDurationInDays) {
        String result;

        // A non-empty duration class wins over the range. Otherwise the min and max text go
        // straight into the bounds, so an empty min gives "[>= , <= 30]".
        if (hasDuration != null && !hasDuration.isEmpty()) {
            result = String.format("hasDuration some (%s)", hasDuration);
        } else {
            result = String.format("durationInDays some xsd:positiveInteger[>= %s, <= %s]", minDurationInDays, maxDurationInDays);
        }

        return result;
    }

    public void setSpecial(SpecialExplanationSystem special) {
        this.special = special;
    }

    public void setGUIHelper(GUIHelper helper) {
        this.guiHelper = helper;
    }

    /**
     * The getters return the live FXML-injected controls, which are null until display() has
     * loaded the layout.
     */
    public JFXTextField getDataField() {
        return dataField;
    }

    public JFXTextField getPurposeField() {
        return purposeField;
    }

    public JFXTextField getProcessingField() {
        return processingField;
    }

    public JFXTextField getLocationField() {
        return locationField;
    }

    public JFXTextField getDurationField() {
        return durationField;
    }

    public JFXTextField getRecipientField() {
        return recipientField;
    }

    public JFXTextField getMinDurationField() {
        return minDurationField;
    }

    public JFXTextField getMaxDurationField() {
        return maxDurationField;
    }
}
