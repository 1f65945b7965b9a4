/*
 * Runs a separate window where a usage policy is assembled from one or more tabs. Each tab is
 * backed by a PolicyBuilderTabController that supplies its own form and turns its selections into
 * a policy string. The FXML is loaded once with this object as controller, and that load calls
 * initialize, which adds the first tab, so setSpecial and setGUIHelper must be called before
 * display. On submit, every tab's fields are validated, the tab strings are joined as a
 * disjunction and GUIHelper.saveToFile writes them; the window closes only after a successful
 * save.
 */
package controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTabPane;

import eu.rensaza.special.SpecialExplanationSystem;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;

/**
 * FXML Controller class
 *
 */
public class PolicyBuilderController implements Initializable {

	@FXML
	private JFXTabPane policyBuilder_tabPane;

	@FXML
	private StackPane stackPane;

	private SpecialExplanationSystem special;
	private GUIHelper guiHelper;
	private SingleSelectionModel<Tab> selectionModel;

	/**
	 * Maps each open tab to the controller that owns its form; a tab and its entry are added
	 * together and removed together.
	 */
	private final HashMap<Tab, PolicyBuilderTabController> pbtcMap = new HashMap<>();
	/**
	 * Only ever increases, so tab ids and titles stay unique after removals: removing P_2 out of
	 * P_1, P_2 and P_3 and then adding a tab gives P_4.
	 */
	private int cnt = 0;
	private Stage stage = null;

	private MainFrameController parentController;

	private String fillFieldError = "Please fill all fields.";
	private String saveError = "Something went wrong with the save operation.";

	public void display() {
		// The stage is built on the first call and reused afterwards, so the FXML load and
		// initialize run once per controller.
		if (this.stage == null) {
			FXMLLoader fxmlLoader = new FXMLLoader(
					this.getClass().getClassLoader().getResource("FXMLPolicyBuilder.fxml"));
			fxmlLoader.setController(this);

			Parent root = null;
			try {
				root = fxmlLoader.load();
			} catch (IOException ex) {
				System.err.println("IOException start: " + ex.getMessage());
			}

			this.stage = new Stage();

			Scene scene = new Scene(root);

			this.stage.setScene(scene);
			this.stage.setTitle("Special Privacy");
			this.stage.setResizable(true);

			this.stage.show();
		} else
			this.stage.show();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.selectionModel = this.policyBuilder_tabPane.getSelectionModel();

		// Starts the window with one tab, which is why special and guiHelper must already be set
		// at this point.
		this.policyBuilder_addPolicy_pressed();

	}

	@FXML
	private void policyBuilder_addPolicy_pressed() {
		this.cnt++;

		PolicyBuilderTabController pbtc = new PolicyBuilderTabController();
		pbtc.setSpecial(this.special);
		pbtc.setGUIHelper(this.guiHelper);

		Tab tab = new Tab();
		tab.setId("tab" + this.cnt);
		tab.setText("P_" + this.cnt);

		tab.setContent(pbtc.display());
		pbtcMap.put(tab, pbtc);

		this.policyBuilder_tabPane.getTabs().add(tab);

		this.selectionModel.selectLast();
	}

	@FXML
	private void policyBuilder_removePolicy_pressed() {
		// Keeps at least one tab, so submit always has a policy to build.
		if (this.policyBuilder_tabPane.getTabs().size() > 1) {
			Tab tab = this.selectionModel.getSelectedItem();
			this.policyBuilder_tabPane.getTabs().remove(tab);

			// Drops the selected tab's entry so that submit and validation no longer see it.
			this.pbtcMap.remove(tab, this.pbtcMap.get(tab));
		}
	}

	/**
	 * Validates every tab, then joins the tab policies with or, so two tabs giving A and B save
	 * the union "A or B". Tabs are read in HashMap key order, which need not match their order on
	 * screen. A failed save shows an error and leaves the window open.
	 */
	@FXML
	private void policyBuilder_submit_pressed() {
		boolean result = false;
		List<String> conceptList = new LinkedList<String>();

		if (!checkUnfilled()) {
			return;
		}

		for (Tab t : pbtcMap.keySet()) {
			PolicyBuilderTabController controller = pbtcMap.get(t);

			String concept = controller.generateSimpleUsagePolicyAsString();
			conceptList.add(concept);
		}

		String fullPolicy = String.join(" or ", conceptList);

		try {
			result = this.guiHelper.saveToFile(this.stage, fullPolicy);
		} catch (OWLOntologyStorageException ex) {
			this.dialog(saveError);
		} catch (OWLOntologyCreationException ex) {
			this.dialog(saveError);
		}

		if (result) {
			this.stage.close();
		}
	}

	/**
	 * Returns true only when every tab passes. Each field is validated even after an earlier
	 * failure, so every invalid field shows its mark, and each tab's title turns red or white
	 * according to its own result.
	 */
	private boolean checkUnfilled() {
		boolean check = false;
		boolean checkDialog = true;

		for (Tab t : this.pbtcMap.keySet()) {
			check = true;

			if (!this.pbtcMap.get(t).getDataField().validate()) {
				check = false;
			}
			if (!this.pbtcMap.get(t).getPurposeField().validate()) {
				check = false;
			}
			if (!this.pbtcMap.get(t).getProcessingField().validate()) {
				check = false;
			}
			if (!this.pbtcMap.get(t).getRecipientField().validate()) {
				check = false;
			}
			if (!this.pbtcMap.get(t).getLocationField().validate()) {
				check = false;
			}

			// The single duration field and the min and max pair are each checked only while
			// enabled, so only the active duration input must be filled.
			if (!this.pbtcMap.get(t).getDurationField().isDisabled()) {
				if (!this.pbtcMap.get(t).getDurationField().validate()) {
					check = false;
				}
			}

			if (!this.pbtcMap.get(t).getMinDurationField().isDisabled()) {
				if (!this.pbtcMap.get(t).getMinDurationField().validate()) {
					check = false;
				}
				if (!this.pbtcMap.get(t).getMaxDurationField().validate()) {
					check = false;
				}
			}

			if (!check) {
				t.setStyle("-tab-text-color: red;");
				checkDialog = check;
			} else {
				t.setStyle("-tab-text-color: white;");
			}
		}

		if (!checkDialog) {
			dialog(fillFieldError);
		}

		return checkDialog;
	}

	private void dialog(String message) {
		JFXDialogLayout layout = new JFXDialogLayout();
		layout.setHeading(new Text("Error"));
		layout.setBody(new Label(message));

		JFXDialog dialog = new JFXDialog(this.stackPane, layout, JFXDialog.DialogTransition.CENTER);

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

	/**
	 * Prints, depth first, the label of every selected check box in the tree: the root if
	 * selected, selected leaf children directly, and inner children through recursion.
	 */
	private void printTree(TreeItem<JFXCheckBox> root) {
		if (root.getValue().isSelected()) {
			System.out.println(root.getValue().getText());
		}

		for (TreeItem<JFXCheckBox> child : root.getChildren()) {
			if (child.getChildren().isEmpty()) {
				if (child.getValue().isSelected()) {
					System.out.println(child.getValue().getText());
				}
			} else {
				printTree(child);
			}
		}
	}

	public void setSpecial(SpecialExplanationSystem special) {
		this.special = special;
	}

	public void setGUIHelper(GUIHelper helper) {
		this.guiHelper = helper;
	}

	public void setparent(MainFrameController parent) {
		this.parentController = parent;
	}
}
