/*
 * Opens a JavaFX window that shows the result of comparing two OWL policy expressions. display
 * loads the layout, and initResult asks the SpecialExplanationSystem for a FullReport and shows
 * its overall compliance as a coloured circle and a message. The report is walked as a two-level
 * list of business layers holding comparison logs, through two ListIterators that the four
 * arrow-button handlers move. currentComparisonLog is the one piece of state every field update
 * reads, and setSpecial must be called before display.
 */
package controller;

import com.jfoenix.controls.JFXButton;

import eu.rensaza.special.BusinessLayer;
import eu.rensaza.special.ComparisonLog;
import eu.rensaza.special.ComplianceLevel;
import eu.rensaza.special.FullReport;
import eu.rensaza.special.SpecialExplanationSystem;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObject;

/**
 * Fxml Controller Class
 */
public class ResultController implements Initializable {

    @FXML
    private JFXButton business_prevPolicy_button;
    @FXML
    private JFXButton business_nextPolicy_button;
    @FXML
    private TextField businessPolicy_dataField;
    @FXML
    private TextField businessPolicy_processingField;
    @FXML
    private TextField businessPolicy_purposeField;
    @FXML
    private TextField businessPolicy_recipientField;
    @FXML
    private TextField businessPolicy_locationField;
    @FXML
    private TextField businessPolicy_durationField;
    @FXML
    private JFXButton subject_prevPolicy_button;
    @FXML
    private JFXButton subject_nextPolicy_button;
    @FXML
    private TextField subjectPolicy_dataField;
    @FXML
    private TextField subjectPolicy_processingField;
    @FXML
    private TextField subjectPolicy_purposeField;
    @FXML
    private TextField subjectPolicy_recipientField;
    @FXML
    private TextField subjectPolicy_locationField;
    @FXML
    private TextField subjectPolicy_durationField;
    @FXML
    private TextField correction_dataField;
    @FXML
    private TextField correction_purposeField;
    @FXML
    private TextField correction_locationField;
    @FXML
    private TextField correction_processingField;
    @FXML
    private TextField correction_recipientField;
    @FXML
    private TextField correction_durationField;
    @FXML
    private Circle result_color;
    @FXML
    private TextField result_text;
    @FXML
    private Circle data_color;
    @FXML
    private Circle purpose_color;
    @FXML
    private Circle location_color;
    @FXML
    private Circle processing_color;
    @FXML
    private Circle recipient_color;
    @FXML
    private Circle duration_color;
    /**
     * Window created by display and closed there again if filling it fails.
     */
    private Stage stage;

    /**
     * Does both the comparison and the rendering of most expressions, so it must be set before
     * display runs.
     */
    private SpecialExplanationSystem special;
    private GUIHelper guiHelper;
    /**
     * Report of the last comparison; only its overall level and its iterator are read here.
     */
    private FullReport report;
    /**
     * Cursor over the report's business layers, created fresh by initResult and moved only by the
     * two business arrow handlers.
     */
    private ListIterator<BusinessLayer> businessIterator;
    private BusinessLayer currentBusiness;
    /**
     * Cursor over the comparison logs of currentBusiness; it is replaced by a new iterator
     * whenever the business layer changes.
     */
    private ListIterator<ComparisonLog> consentIterator;
    /**
     * The log whose fillers, per-role levels and corrections the view currently shows;
     * updateFields reads nothing else.
     */
    private ComparisonLog currentComparisonLog;
    private boolean lastDirectionLeft = false;
    private boolean lastDirectionRight = false;

    /**
     * Builds the result window from FXMLResult.fxml with this instance as controller, fills it
     * from a fresh comparison and shows it. setSpecial must be called first, since initResult uses
     * special. If filling throws, the window is closed and never shown, and the exception goes on
     * to the caller.
     */
    public Node display(OWLClassExpression businessPolicy, OWLClassExpression subjectPolicy) {

        // The layout is looked up from the classpath root, and setController must come before load
        // so that the @FXML fields are injected into this instance before initResult uses them.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getClassLoader().getResource("FXMLResult.fxml"));
        fxmlLoader.setController(this);
        Parent root = null;
        try {
            root = fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is only logged, and root then stays null.
            System.err.println("IOException start: " + ex.getMessage());
        }
        stage = new Stage();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle("Compare result");
        stage.setResizable(true);

        try {
            initResult(businessPolicy, subjectPolicy);
            stage.show();
        } catch (Exception ex) {
            stage.close();
            throw ex;
        }

        return root;
    }

    /**
     * Left empty because the policies to show are only known once display passes them to
     * initResult.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void initResult(OWLClassExpression businessPolicy, OWLClassExpression subjectPolicy) {

        // Make the comparison
        report = special.compareUsagePolicies(businessPolicy, subjectPolicy);
        // The forward handler is then called with a null event to step onto the first business
        // layer and its first log. That call sets currentComparisonLog, which updateFields below
        // depends on.
        businessIterator = report.iterator();

        // Init UI
        business_nextPolicy_pressed(null);

        // Display final compliance result
        Color resultColor = Color.GRAY;
        String resultText = "";
        // The overall level picks one colour and message. Gray and an empty text remain if the
        // level matches none of the five cases, and the INCOMPATIBLEPOLICIES branch is last, so it
        // falls out of the switch without a break.
        switch (report.getComplianceLevel()) {
            case COMPLIANT: {
                resultColor = Color.GREEN;
                resultText = "Policies are compliant, further consent is not required.";
                break;
            }
            case NOTCOMPLIANT_CORRECTABLE: {
                resultColor = Color.YELLOW;
                resultText = "Policies are not compliant. A possible correction does exist and it is showed below: correct company policy or ask for a new consent.";
                break;
            }
            case NOTCOMPLIANT_UNKNOWNCORRECTION: {
                resultColor = Color.ORANGE;
                resultText = "Policies are not compliant. If a possible correction exists, it is unknown. Please ask a human operator for help, or ask for a new consent.";
                break;
            }
            case NOTCOMPLIANT_NOTCORRECTABLE: {
                resultColor = Color.RED;
                resultText = "Policies are not compliant and no corrections are possible. Company have to ask for a new consent.";
                break;
            }
            case INCOMPATIBLEPOLICIES: {
                resultColor = Color.GRAY;
                resultText = "Policies are in a different format, comparation is not possible.";
            }
        }
        result_color.setFill(resultColor);
        result_color.setStroke(Color.BLACK);
        result_text.setText(resultText);

        // Initialize Fields
        updateFields();
    }

    /**
     * Redraws the six role rows (data, processing, purpose, recipient, location, duration) from
     * currentComparisonLog. Role keys are passed as strings to the log's lookups, and the duration
     * row uses DURATION with no HAS prefix.
     */
    private void updateFields() {
        getFillerAndUpdateTextField_Business("HASDATA", businessPolicy_dataField);
        getFillerAndUpdateTextField_Business("HASPROCESSING", businessPolicy_processingField);
        getFillerAndUpdateTextField_Business("HASPURPOSE", businessPolicy_purposeField);
        getFillerAndUpdateTextField_Business("HASRECIPIENT", businessPolicy_recipientField);
        getFillerAndUpdateTextField_Business("HASLOCATION", businessPolicy_locationField);
        getFillerAndUpdateTextField_Business("DURATION", businessPolicy_durationField);

        getFillerAndUpdateTextField_Consent("HASDATA", subjectPolicy_dataField);
        getFillerAndUpdateTextField_Consent("HASPROCESSING", subjectPolicy_processingField);
        getFillerAndUpdateTextField_Consent("HASPURPOSE", subjectPolicy_purposeField);
        getFillerAndUpdateTextField_Consent("HASRECIPIENT", subjectPolicy_recipientField);
        getFillerAndUpdateTextField_Consent("HASLOCATION", subjectPolicy_locationField);
        getFillerAndUpdateTextField_Consent("DURATION", subjectPolicy_durationField);

        // A log whose own level is INCOMPATIBLEPOLICIES gets no per-role lookups; instead, every
        // role circle is filled gray.
        if (currentComparisonLog.getComplianceLevel() != ComplianceLevel.INCOMPATIBLEPOLICIES) {
            updatePartialResult("HASDATA", data_color, correction_dataField);
            updatePartialResult("HASPROCESSING", processing_color, correction_processingField);
            updatePartialResult("HASPURPOSE", purpose_color, correction_purposeField);
            updatePartialResult("HASRECIPIENT", recipient_color, correction_recipientField);
            updatePartialResult("HASLOCATION", location_color, correction_locationField);
            updatePartialResult("DURATION", duration_color, correction_durationField);
        } else {
            Color color = Color.GRAY;
            data_color.setFill(color);
            processing_color.setFill(color);
            purpose_color.setFill(color);
            recipient_color.setFill(color);
            location_color.setFill(color);
            duration_color.setFill(color);
        }
    }

    /**
     * Shows one role's verdict. The circle colour comes from the log's level for that role, and
     * the correction text comes from its correction set, marked by level. For example, a
     * NOTCOMPLIANT_CORRECTABLE role whose correction renders as X shows yellow and "[V] X", while
     * a COMPLIANT role shows green and "-" whatever the set holds.
     */
    private void updatePartialResult(String role, Circle resultCircle, TextField correctionTextField) {

        String correctionParsed = "";
        Color color = null;
        ComplianceLevel level = currentComparisonLog.getResultLevel(role);

        switch (level) {
            case COMPLIANT: {
                color = Color.GREEN;
                break;
            }
            case NOTCOMPLIANT_CORRECTABLE: {
                color = Color.YELLOW;
                break;
            }
            case NOTCOMPLIANT_UNKNOWNCORRECTION: {
                color = Color.ORANGE;
                break;
            }
            case NOTCOMPLIANT_NOTCORRECTABLE: {
                color = Color.RED;
                break;
            }
            case INCOMPATIBLEPOLICIES: {
                color = Color.GRAY;
                break;
            }
        }
        resultCircle.setFill(color);
        resultCircle.setStroke(Color.BLACK);

        // Only the first element the set's iterator yields is shown, cast to OWLClassExpression.
        // Data restrictions go through GUIHelper.constraintToString, and any other expression is
        // rendered by special.displayExpression. A null or empty set leaves the text empty.
        Set<OWLObject> correctionSet = currentComparisonLog.getConceptCorrections(role);
        if (correctionSet != null && !correctionSet.isEmpty()) {
            Iterator<OWLObject> iterator = correctionSet.iterator();
            if (iterator.hasNext()) {
                OWLClassExpression correctionExtracted = (OWLClassExpression) iterator.next();
                if (correctionExtracted instanceof OWLDataSomeValuesFrom) {
                    OWLDataSomeValuesFrom dataConstraint = (OWLDataSomeValuesFrom) correctionExtracted;
                    correctionParsed = GUIHelper.constraintToString(dataConstraint);
                } else {
                    correctionParsed = special.displayExpression(correctionExtracted);
                }
            }
        }

        // This second switch overrides or prefixes the rendered correction. COMPLIANT and
        // NOTCOMPLIANT_NOTCORRECTABLE discard it, and the other two non-compliant levels keep it
        // after "[V] " or "[?] ". INCOMPATIBLEPOLICIES keeps the bare text, which is empty when no
        // correction exists.
        switch (level) {
            case COMPLIANT: {
                correctionParsed = "-";
                break;
            }
            case NOTCOMPLIANT_CORRECTABLE: {
                correctionParsed = "[V] " + correctionParsed;
                break;
            }
            case NOTCOMPLIANT_UNKNOWNCORRECTION: {
                correctionParsed = "[?] " + correctionParsed;
                break;
            }
            case NOTCOMPLIANT_NOTCORRECTABLE: {
                correctionParsed = "[X] Not possible.";
                break;
            }
        }
        correctionTextField.setText(correctionParsed);
    }

    /**
     * Renders the business-side filler of one role into its field. It splits the same way as
     * corrections: data restrictions use GUIHelper.constraintToString, and everything else uses
     * special.displayExpression.
     */
    private void getFillerAndUpdateTextField_Business(String role, TextField textField) {

        OWLClassExpression extracted = currentComparisonLog.getBusinessRoleFiller(role);
        String parsed;

        if (extracted instanceof OWLDataSomeValuesFrom) {
            OWLDataSomeValuesFrom dataConstraint = (OWLDataSomeValuesFrom) extracted;
            parsed = GUIHelper.constraintToString(dataConstraint);
        } else {
            parsed = special.displayExpression(extracted);
        }
        textField.setText(parsed);
    }

    /**
     * Consent-side counterpart of the method above, reading getConsentRoleFiller instead of the
     * business filler.
     */
    private void getFillerAndUpdateTextField_Consent(String role, TextField textField) {
        OWLClassExpression extracted = currentComparisonLog.getConsentRoleFiller(role);
        String parsed;

        if (extracted instanceof OWLDataSomeValuesFrom) {
            OWLDataSomeValuesFrom dataConstraint = (OWLDataSomeValuesFrom) extracted;
            parsed = GUIHelper.constraintToString(dataConstraint);

        } else {
            parsed = special.displayExpression(extracted);
        }
        textField.setText(parsed);
    }

    /**
     * Must be called before display, since initResult and every rendering helper call special.
     */
    public void setSpecial(SpecialExplanationSystem special) {
        this.special = special;
    }

    public void setGUIHelper(GUIHelper helper) {
        this.guiHelper = helper;
    }

    /**
     * Steps to the next business layer and restarts consent navigation at that layer's first
     * comparison log. Button states are read from the iterators after the move, so reaching the
     * last layer disables the next button.
     */
    @FXML
    private void business_nextPolicy_pressed(ActionEvent event) {
        if (businessIterator.hasNext()) {
            currentBusiness = businessIterator.next();

            business_prevPolicy_button.setDisable(!businessIterator.hasPrevious());
            business_nextPolicy_button.setDisable(!businessIterator.hasNext());

            consentIterator = currentBusiness.iterator();

            // If the new layer has no logs, currentComparisonLog and the consent buttons keep
            // their previous values.
            if (consentIterator.hasNext()) {
                currentComparisonLog = consentIterator.next();

                subject_prevPolicy_button.setDisable(!consentIterator.hasPrevious());
                subject_nextPolicy_button.setDisable(!consentIterator.hasNext());
            }
        }
        // Runs even when no step was taken, which simply redraws the current log.
        updateFields();
    }

    /**
     * Mirror of the forward handler, stepping back with ListIterator.previous. Again it restarts
     * consent navigation at the new layer's first log.
     */
    @FXML
    private void business_prevPolicy_pressed(ActionEvent event) {
        if (businessIterator.hasPrevious()) {
            currentBusiness = businessIterator.previous();

            business_nextPolicy_button.setDisable(!businessIterator.hasNext());
            business_prevPolicy_button.setDisable(!businessIterator.hasPrevious());

            consentIterator = currentBusiness.iterator();

            if (consentIterator.hasNext()) {
                currentComparisonLog = consentIterator.next();

                subject_prevPolicy_button.setDisable(!consentIterator.hasPrevious());
                subject_nextPolicy_button.setDisable(!consentIterator.hasNext());
            }
        }
        updateFields();
    }

    /**
     * Moves only among the logs of the current business layer, since consentIterator is rebuilt on
     * every business step.
     */
    @FXML
    private void subject_nextPolicy_pressed(ActionEvent event) {
        if (consentIterator.hasNext()) {
            currentComparisonLog = consentIterator.next();

            subject_prevPolicy_button.setDisable(!consentIterator.hasPrevious());
            subject_nextPolicy_button.setDisable(!consentIterator.hasNext());
        }
        updateFields();
    }

    /**
     * Steps back among the current layer's logs. The button checks read the iterator after the
     * move, so reaching the start disables the prev button.
     */
    @FXML
    private void subject_prevPolicy_pressed(ActionEvent event) {
        if (consentIterator.hasPrevious()) {
            currentComparisonLog = consentIterator.previous();

            subject_nextPolicy_button.setDisable(!consentIterator.hasNext());
            subject_prevPolicy_button.setDisable(!consentIterator.hasPrevious());
        }
        updateFields();
    }
}
