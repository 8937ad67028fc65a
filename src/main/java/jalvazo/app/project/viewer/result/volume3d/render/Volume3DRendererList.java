/*
 * Holds the isovalue and the two colours as strings, so Gson can write them, together with any
 * subclass fields, to a pretty-printed JSON file and read them back. Reading parses the file into
 * a new object of the concrete class. It then copies that object's settings over this one through
 * copyOnReadingFile, which subclasses can extend to cover their own fields.
 */
package jalvazo.app.project.viewer.result.volume3d.render;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import javafx.scene.paint.Color;

/**
 * How a volume is drawn: the grid points whose absolute value is the isovalue or more, in the
 * positive or the negative colour. Kept in the project as a JSON file holding the fields of the
 * concrete list.
 */
public abstract class Volume3DRendererList {

    private static final double DEF_ISOVALUE = 0.05;

    private static final String DEF_POSITIVE_COLOR = "#FF8C00";

    private static final String DEF_NEGATIVE_COLOR = "#1E90FF";

    private double isovalue;

    /**
     * Kept as a web colour string and parsed on each get, so the JSON holds text. A string that
     * Color.web cannot parse fails only when the colour is fetched.
     */
    private String positiveColor;

    private String negativeColor;

    protected Volume3DRendererList() {
        this.isovalue = DEF_ISOVALUE;
        this.positiveColor = DEF_POSITIVE_COLOR;
        this.negativeColor = DEF_NEGATIVE_COLOR;
    }

    public double getIsovalue() {
        return this.isovalue;
    }

    public Color getPositiveColor() {
        return Color.web(this.positiveColor);
    }

    public Color getNegativeColor() {
        return Color.web(this.negativeColor);
    }

    /**
     * Takes the settings of the list read from a file.
     */
    protected void copyOnReadingFile(Volume3DRendererList obj) {
        // A null object, as Gson returns for an empty file, leaves all settings unchanged.
        if (obj == null) {
            return;
        }

        this.isovalue = obj.isovalue;
        this.positiveColor = obj.positiveColor;
        this.negativeColor = obj.negativeColor;
    }

    /**
     * Takes the settings kept in the file (written by writeFile of the same kind of list); a
     * setting the file lacks takes its default.
     */
    public void readFile(File file) throws IOException {
        if (file == null) {
            return;
        }

        try (Reader reader = new FileReader(file)) {
            // getClass makes Gson build the concrete subclass, so its fields are read as well.
            this.copyOnReadingFile(new Gson().fromJson(reader, this.getClass()));
        } catch (JsonParseException e) {
            // Parse errors become IOExceptions, so callers handle only one kind of failure.
            throw new IOException("not a renderer file: " + file.getPath(), e);
        }
    }

    public void writeFile(File file) throws IOException {
        if (file == null) {
            return;
        }

        try (Writer writer = new FileWriter(file)) {
            // Gson writes the fields of the runtime class and of this base class.
            new GsonBuilder().setPrettyPrinting().create().toJson(this, writer);
        }
    }
}
