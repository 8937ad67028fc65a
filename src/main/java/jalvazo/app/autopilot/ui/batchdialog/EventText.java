/*
 * A row of the batch table. The index is fixed at construction, while the text starts null and is
 * set later from within the package.
 */
package jalvazo.app.autopilot.ui.batchdialog;

/**
 * A row of the batch table: the 1-based place of an event and its text. The table reads both
 * through their getters by name.
 */
public final class EventText {

    private int index;

    private String text;

    EventText(int index) {
        this.index = index;
        this.text = null;
    }

    public int getIndex() {
        return this.index;
    }

    public String getText() {
        return this.text;
    }

    void setText(String text) {
        this.text = text;
    }
}
