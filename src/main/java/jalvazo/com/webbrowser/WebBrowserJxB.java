package jalvazo.com.webbrowser;

import jalvazo.com.jxbrowser.JxBrowserDriver;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.concurrent.Worker.State;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A web browser on JavaFX WebView: the page, with a field above it whose text is handed to the
 * material search. A link to a file that the saving-file converter names a place for is saved
 * there. A page whose certificate fails is loaded again when JxBrowserDriver accepts the host.
 */
public class WebBrowserJxB {

	private static Function<String, File> savingFileConverter = null;

	private static Consumer<String> searchingMaterial = null;

	/**
	 * Given a file name (the last part of a link), gives the file to save it as, or null to not
	 * save it.
	 */
	public static synchronized void setSavingFileConverter(Function<String, File> savingFileConverter) {
		WebBrowserJxB.savingFileConverter = savingFileConverter;
	}

	/**
	 * Receives the text of the search field.
	 */
	public static synchronized void setSearchingMaterial(Consumer<String> searchingMaterial) {
		WebBrowserJxB.searchingMaterial = searchingMaterial;
	}

	private static synchronized Function<String, File> getSavingFileConverter() {
		return savingFileConverter;
	}

	private static synchronized Consumer<String> getSearchingMaterial() {
		return searchingMaterial;
	}

	private WebView webView;

	private BorderPane basePane;

	/**
	 * Shows the url in the given view (a new one if null). Call it on the FX thread.
	 */
	public WebBrowserJxB(WebView webView, String url) {
		this.webView = webView == null ? new WebView() : webView;

		WebEngine engine = this.webView.getEngine();
		engine.locationProperty().addListener((o, oldLocation, location) -> this.saveFile(location));
		engine.getLoadWorker().stateProperty().addListener((o, oldState, state) -> {
			if (state == State.FAILED) {
				this.onFailed(engine);
			}
		});

		TextField searchField = new TextField();
		searchField.setPromptText("Search materials (e.g. Si, TiO2)");
		Button searchButton = new Button("Search");
		searchField.setOnAction(event -> this.searchMaterial(searchField.getText()));
		searchButton.setOnAction(event -> this.searchMaterial(searchField.getText()));
		HBox.setHgrow(searchField, Priority.ALWAYS);
		HBox searchBox = new HBox(4.0, searchField, searchButton);
		searchBox.setPadding(new Insets(4.0));

		this.basePane = new BorderPane(this.webView);
		this.basePane.setTop(searchBox);

		url = url == null ? null : url.trim();
		if (url != null && !url.isEmpty()) {
			engine.load(url);
		}
	}

	public Node getNode() {
		return this.basePane;
	}

	public void load(String url) {
		url = url == null ? null : url.trim();
		if (url != null && !url.isEmpty()) {
			this.webView.getEngine().load(url);
		}
	}

	private void searchMaterial(String text) {
		Consumer<String> consumer = getSearchingMaterial();
		if (consumer != null) {
			consumer.accept(text);
		}
	}

	/**
	 * Saves the file at the location in the background when the converter gives a place for its
	 * name.
	 */
	private void saveFile(String location) {
		Function<String, File> converter = getSavingFileConverter();
		if (converter == null || location == null || location.isEmpty()) {
			return;
		}

		File file;
		try {
			String path = new URI(location).getPath();
			String name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
			file = name == null || name.isEmpty() ? null : converter.apply(name);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if (file == null) {
			return;
		}

		Thread thread = new Thread(() -> {
			try (InputStream input = new URL(location).openStream()) {
				File parent = file.getParentFile();
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}
				Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("[Browser] saved " + file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A failed certificate is put to JxBrowserDriver off the FX thread; if accepted, the page is
	 * loaded again.
	 */
	private void onFailed(WebEngine engine) {
		Throwable exception = engine.getLoadWorker().getException();
		String message = exception == null ? null : exception.getMessage();
		String location = engine.getLocation();
		if (message == null || !message.contains("SSL") || location == null) {
			return;
		}

		Thread thread = new Thread(() -> {
			String host = null;
			try {
				host = new URI(location).getHost();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (JxBrowserDriver.acceptCertificate(host)) {
				Platform.runLater(() -> engine.load(location));
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
