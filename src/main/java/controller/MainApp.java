/*
 * JavaFX entry point that builds the main window from an FXML layout on the class path and shows
 * it.
 */
package controller;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the desktop program: the main window, driven by MainFrameController.
 */
public class MainApp extends Application {

	@Override
	public void start(Stage stage) throws Exception {
		// A class-loader lookup treats the name as relative to the class-path root, not to the
		// controller package.
		Parent root = FXMLLoader.load(getClass().getClassLoader().getResource("FXMLMainFrame.fxml"));
		stage.setScene(new Scene(root));
		stage.setTitle("Special Privacy");
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
