/*
 * Drives the main window. Loading an ontology from a file or an IRI creates the shared
 * SpecialExplanationSystem and a GUIHelper around it, fills the info tab and unlocks the info and
 * policy tabs, which stay disabled until a load succeeds. On the policy tab, a business policy and
 * a consent policy are each read from an OWL file, shown as rendered content and kept as class
 * expressions. When both path fields are filled, the compare button is enabled and hands both
 * policies to a ResultController. The renderer combo redraws whichever policies are held, and the
 * create button opens a PolicyBuilderController window that shares the same special and helper.
 */
package controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXTreeView;

import eu.rensaza.special.SpecialExplanationSystem;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;

/**
 * FXML Controller class
 *
 */
public class MainFrameController implements Initializable {

	@FXML
	private StackPane stackPane;

	@FXML
	private TabPane tabPane;

	@FXML
	private MenuItem menu_file_close;

	@FXML
	private MenuItem menu_ontology_loadFromFile;

	@FXML
	private MenuItem menu_ontology_loadFromIRI;

	@FXML
	private MenuItem menu_help_about;

	@FXML
	private Tab tab_info;

	@FXML
	private JFXTreeView<String> tab_info_ontologyHierarchy;

	@FXML
	private JFXTextField tab_info_ontologyIri;

	@FXML
	private JFXTextField tab_info_ontologyId;

	@FXML
	private Tab tab_policy;

	@FXML
	private WebView tab_policy_businessWebView;

	@FXML
	private JFXButton tab_policy_businessBtn;

	@FXML
	private WebView tab_policy_consentWebView;

	@FXML
	private JFXButton tab_policy_consentBtn;

	@FXML
	private JFXComboBox<String> tab_policy_renderCombo;

	@FXML
	private JFXTextField businessPolicyPath;

	@FXML
	private JFXTextField consentPolicyPath;

	@FXML
	private JFXButton tab_policy_createNewPolicyBtn;

	@FXML
	private JFXButton tab_policy_comparePoliciesBtn;

	/**
	 * Window of this controller, captured in the load handlers; the policy-tab handlers pass it as
	 * the dialog owner, and those tabs are enabled only after a load has set it.
	 */
	private Stage stage;

	private SpecialExplanationSystem special;
	private GUIHelper guiHelper;

	/**
	 * Controllers of the most recently opened builder and result windows; each button press
	 * replaces them with new instances.
	 */
	private PolicyBuilderController pbc = null;
	private ResultController rc = null;

	/**
	 * Policies last read from files, kept so that a renderer change can redraw them; null until a
	 * file with an anonymous definition is loaded.
	 */
	private OWLClassExpression businessPolicy = null;
	private OWLClassExpression consentPolicy = null;

	private String wrongOntologyError = "The selected ontology is not valid. Please select a valid ontology.";
	private String wrongPolicyError = "The selected policy is not valid. Please select a valid ontology.";
	private String aboutString = "This application makes you create and compare GDPR Usage Policies. For more informations visit https://www.privacy-project.example";
	private String headerError = "Error";
	private String headerInfo = "Info";

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The tabs stay disabled until an ontology loads, so the policy handlers never run while
		// special or guiHelper is still null.
		lockPanels();

		tab_policy_renderCombo.getItems().addAll("Manchester", "DL");
		// Selecting Manchester first matches the renderer that rendererTypeChanged applies right
		// after each load.
		tab_policy_renderCombo.getSelectionModel().selectFirst();
	}

	private void setInitialState() {
		lockPanels();
		tabPane.getSelectionModel().select(0);
	}

	@FXML
	private void menu_ontology_loadFromFile_pressed() {
		// The window is taken from a scene node because this controller is not given its stage.
		this.stage = (Stage) this.tab_info_ontologyId.getScene().getWindow();
		FileChooser fileChooser = new FileChooser();
		File file;

		// Set FileChooser
		fileChooser.setTitle("Load ontology...");
		fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));

		// Show load file dialog
		file = fileChooser.showOpenDialog(stage);
		if (file == null) {
			return;
		}
		// IRI.create(File) turns the chosen path into a file IRI, so both menu entries can share
		// loadOntology.
		loadOntology(IRI.create(file));
	}

	@FXML
	private void menu_ontology_loadFromIRI_pressed() {
		this.stage = (Stage) this.tab_info_ontologyId.getScene().getWindow();
		TextInputDialog iriDialog = new TextInputDialog();
		iriDialog.setTitle("Load ontology...");
		iriDialog.setHeaderText("Ontology IRI");
		iriDialog.initOwner(stage);

		// Cancelling returns an empty value, so the ontology already loaded stays active.
		iriDialog.showAndWait().ifPresent(iri -> loadOntology(IRI.create(iri.trim())));
	}

	/**
	 * Replaces the whole working state from the given IRI and refreshes the info tab. On any
	 * failure it locks the panels, returns to the first tab and shows the ontology error.
	 */
	private void loadOntology(IRI iri) {
		try {
			// Every successful load replaces special and builds a new GUIHelper bound to it. The new
			// special then takes the renderer chosen in the combo.
			this.special = new SpecialExplanationSystem(iri, SpecialExplanationSystem.Reasoners.HERMIT,
					SpecialExplanationSystem.Renderers.MANCHESTER);
			this.guiHelper = new GUIHelper(this.special);
			// Also redraws any policies read earlier, using the new special, so they stay on
			// screen across ontology loads.
			rendererTypeChanged();

			unlockPanels();
			setInfo();
			setTreeView();
		} catch (OWLOntologyCreationException oce) {
			System.err.println("Ontology loading error: " + oce.getMessage());
			// Locking the tabs keeps the user out of panels whose contents may no longer match a
			// loaded ontology.
			setInitialState();
			dialog(headerError, wrongOntologyError);
		} catch (Exception ex) {
			System.err.println("Ontology loading error: " + ex.getMessage());
			setInitialState();
			dialog(headerError, wrongOntologyError);
		}
	}

	@FXML
	private void menu_help_about_pressed() {
		dialog(headerInfo, aboutString);
	}

	/**
	 * Shows the message as an overlay inside stackPane rather than in a separate window; its OK
	 * button closes it.
	 */
	private void dialog(String title, String message) {
		JFXDialogLayout layout = new JFXDialogLayout();
		layout.setHeading(new Text(title));
		layout.setBody(new Label(message));

		JFXDialog dialog = new JFXDialog(stackPane, layout, JFXDialog.DialogTransition.CENTER);

		JFXButton button = new JFXButton("OK");
		button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				dialog.close();
			}
		});

		layout.setActions(button);

		dialog.show();
	}

	private void lockPanels() {
		this.tab_info.setDisable(true);
		this.tab_policy.setDisable(true);
	}

	private void unlockPanels() {
		this.tab_info.setDisable(false);
		this.tab_policy.setDisable(false);
	}

	private void setInfo() {
		this.tab_info_ontologyIri.setText(this.special.getOntologyIRI());
		this.tab_info_ontologyId.setText(this.special.getOntologyId());
	}

	private void setTreeView() {
		TreeItem<String> root = this.special.getHierarchyAsTreeItem_String();
		this.tab_info_ontologyHierarchy.setRoot(root);
	}

	/**
	 * Reads a business policy from a user-chosen OWL file. A cancelled dialog, or a file with no
	 * anonymous equivalent-class expression, leaves the current policy and view unchanged; a load
	 * failure shows the policy error.
	 */
	@FXML
	private void tab_policy_business_pressed() {
		OWLClassExpression exp = null;
		File file = null;

		try {
			file = this.guiHelper.openOntologyFile(stage);

			if (file != null) {
				// The policy file is loaded into the same manager as the main ontology, and removed
				// once its policy is read, so the file can be loaded again.
				OWLOntology ontology = this.special.getManager().loadOntologyFromOntologyDocument(IRI.create(file));
				exp = GUIHelper.extractPolicy(ontology);
				this.special.getManager().removeOntology(ontology);
			}

			if (exp != null) {
				this.businessPolicy = exp;

				String stringExp = this.special.displayExpression(exp);
				this.tab_policy_businessWebView.getEngine().loadContent(stringExp);
				// The path field is written here only after a policy was extracted, so a filled
				// path field means that side's policy has been read.
				this.businessPolicyPath.setText(file.getAbsolutePath());

				// The compare button is enabled only when both path fields hold text, which
				// happens once each side has loaded a policy.
				if (!this.businessPolicyPath.getText().isEmpty() && !this.consentPolicyPath.getText().isEmpty()) {
					this.tab_policy_comparePoliciesBtn.setDisable(false);
				}
			}
		} catch (OWLOntologyCreationException ex) {
			dialog(headerError, wrongPolicyError);
		}
	}

	/**
	 * Mirrors the business handler for the consent side, writing consentPolicy, its own web view
	 * and its own path field.
	 */
	@FXML
	private void tab_policy_consent_pressed() {
		OWLClassExpression exp = null;
		File file = null;

		try {
			file = this.guiHelper.openOntologyFile(this.stage);

			if (file != null) {
				OWLOntology ontology = this.special.getManager().loadOntologyFromOntologyDocument(IRI.create(file));
				exp = GUIHelper.extractPolicy(ontology);
				this.special.getManager().removeOntology(ontology);
			}

			if (exp != null) {
				this.consentPolicy = exp;

				String stringExp = this.special.displayExpression(exp);
				this.tab_policy_consentWebView.getEngine().loadContent(stringExp);
				this.consentPolicyPath.setText(file.getAbsolutePath());

				if (!this.businessPolicyPath.getText().isEmpty() && !this.consentPolicyPath.getText().isEmpty()) {
					this.tab_policy_comparePoliciesBtn.setDisable(false);
				}
			}
		} catch (OWLOntologyCreationException ex) {
			dialog(headerError, wrongPolicyError);
		}
	}

	@FXML
	private void rendererTypeChanged() {
		// Combo values are matched in lower case, so "Manchester" and "DL" reach the two cases;
		// any other value leaves the renderer as it was.
		switch (this.tab_policy_renderCombo.getValue().toLowerCase()) {
		case "manchester":
			this.special.setManchesterRenderer();
			break;

		case "dl":
			this.special.setDLRendererExt();
			break;

		default:
			System.out.println("Unhandled render type!");
			break;
		}

		// Redraws each held policy so that both views match the renderer just chosen.
		if (this.businessPolicy != null) {
			String stringExp = this.special.displayExpression(this.businessPolicy);
			this.tab_policy_businessWebView.getEngine().loadContent(stringExp);
		}

		if (this.consentPolicy != null) {
			String stringExp = this.special.displayExpression(this.consentPolicy);
			this.tab_policy_consentWebView.getEngine().loadContent(stringExp);
		}
	}

	@FXML
	private void tab_policy_createNewPolicy_pressed() {
		// Each press builds a new builder window. Special and helper must be set before display,
		// because loading its FXML runs initialize, which creates the first policy tab with them.
		this.pbc = new PolicyBuilderController();
		this.pbc.setSpecial(special);
		this.pbc.setGUIHelper(guiHelper);

		this.pbc.setparent(this);

		this.pbc.display();
	}

	@FXML
	private void tab_policy_comparePolicies_pressed() {
		// Does nothing unless both policies have been read.
		if (this.businessPolicy != null && this.consentPolicy != null) {
			rc = new ResultController();
			rc.setSpecial(this.special);
			rc.setGUIHelper(this.guiHelper);

			try {
				rc.display(this.businessPolicy, this.consentPolicy);
			} catch (RuntimeException ex) {
				System.err.println("Comparison error: " + ex.getMessage());
				dialog(headerError, wrongPolicyError);
			}
		}
	}

	@FXML
	private void menu_file_close_pressed() {
		Platform.exit();
	}
}
