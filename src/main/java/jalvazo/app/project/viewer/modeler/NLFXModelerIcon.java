/*
 * Builds a gray stack of labels, 2 px apart, that is sized to its content and ignores the mouse so
 * that clicks go through to what lies beneath.
 */
package jalvazo.app.project.viewer.modeler;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The name of a modeler, laid over its viewer: a title and an optional subtitle below it.
 */
public class NLFXModelerIcon extends VBox {

    private static final String TITLE_STYLE = "-fx-font-size: 1.6em; -fx-font-weight: bold; -fx-text-fill: gray;";

    private static final String SUBTITLE_STYLE = "-fx-font-size: 1.1em; -fx-text-fill: gray;";

    public NLFXModelerIcon(String title, String subtitle) {
        super(2.0);

        // After trimming, a blank subtitle counts as absent below. A null title becomes an empty
        // label, so the title label always exists.
        title = title == null ? null : title.trim();
        subtitle = subtitle == null ? null : subtitle.trim();

        this.setMouseTransparent(true);
        // Using USE_PREF_SIZE as the maximum keeps the box from stretching to fill its parent.
        this.setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        this.setStyle("-fx-padding: 8;");

        Label titleLabel = new Label(title == null ? "" : title);
        titleLabel.setStyle(TITLE_STYLE);
        this.getChildren().add(titleLabel);

        if (subtitle != null && !subtitle.isEmpty()) {
            Label subtitleLabel = new Label(subtitle);
            subtitleLabel.setStyle(SUBTITLE_STYLE);
            this.getChildren().add(subtitleLabel);
        }
    }
}
