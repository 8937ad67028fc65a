/*
 * Builds a monospace label in a padded box and rewrites its text once a second from a JavaFX
 * timeline. The text shows heap use, the live thread count, the timer's running time, and the
 * controller's project count with the selected project's name.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;
import jalvazo.app.timer.NLFXTimer;
import jalvazo.project.Project;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * A small debug view, updated every second: memory, threads, running time and projects.
 */
public class NLFXDebugPane {

    /**
     * Bytes per mebibyte; dividing a Runtime byte count by it gives MB, e.g. 268435456 bytes gives
     * 256.0.
     */
    private static final double MB = 1024.0 * 1024.0;

    private NLFXMainController controller;

    private Label label;

    private VBox content;

    protected NLFXDebugPane(NLFXMainController controller) {
        this.controller = controller;
        this.label = new Label();
        this.label.setStyle("-fx-font-family: monospace");
        this.content = new VBox(this.label);
        this.content.setPadding(new Insets(8.0));

        // Filled once at construction so the label is not empty for the first second; nothing here
        // stops the timeline, so update keeps running every second.
        this.update();
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1.0), event -> this.update()));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void update() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap less its free part; the headroom up to maxMemory is not
        // counted.
        double used = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        // The selected project may be null, and the last line then ends after the count.
        Project project = this.controller.getSelectedProject();

        String ls = System.lineSeparator();
        this.label.setText(String.format("memory : %.1f / %.1f MB (max %.1f MB)", used, runtime.totalMemory() / MB, runtime.maxMemory() / MB) + ls
                + "threads: " + Thread.activeCount() + ls
                + "running: " + NLFXTimer.getInstance().getRunningTime() + ls
                + "projects: " + this.controller.listProjects().size() + (project == null ? "" : " (selected: " + project.getName() + ")"));
    }

    public Node getContent() {
        return this.content;
    }
}
