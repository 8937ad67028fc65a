/*
 * Checks that WaveFunctionsRendererList writes its settings to a JSON file and reads them back. It
 * checks the band index added by the subclass, the fallback to defaults for keys absent from the
 * file, and that an array file is refused without touching the current settings.
 */
package jalvazo.app.project.viewer.result.volume3d.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvazo.app.project.viewer.result.qe.volume3d.WaveFunctionsRendererList;
import javafx.scene.paint.Color;

class Volume3DRendererListTest {

    @TempDir
    File directory;

    /**
     * The settings of a list and of its subclass come back from the file, a missing one takes its
     * default; a file that is not a list is refused and leaves the list as it was.
     */
    @Test
    void roundTripsFile() throws IOException {
        File file = new File(this.directory, "volume3d.json");
        WaveFunctionsRendererList written = new WaveFunctionsRendererList();
        // The band index is the field the subclass adds on top of the base list's settings.
        written.setBandIndex(3);
        written.writeFile(file);

        WaveFunctionsRendererList read = new WaveFunctionsRendererList();
        read.readFile(file);
        assertEquals(3, read.getBandIndex());

        Files.writeString(file.toPath(), "{\"isovalue\": 0.2, \"negativeColor\": \"#00FF00\"}");
        read.readFile(file);
        // read held 3 from the previous read, so a key missing from the file resets to its
        // default, -1, instead of keeping the old value.
        assertEquals(-1, read.getBandIndex());
        assertEquals(0.2, read.getIsovalue());
        assertEquals(Color.web("#FF8C00"), read.getPositiveColor());
        // "#00FF00" is read as a web colour and equals Color.LIME.
        assertEquals(Color.LIME, read.getNegativeColor());

        Files.writeString(file.toPath(), "[1, 2]");
        // A JSON array is refused with IOException, and the isovalue read earlier (0.2) is still
        // in place.
        assertThrows(IOException.class, () -> read.readFile(file));
        assertEquals(0.2, read.getIsovalue());
    }
}
