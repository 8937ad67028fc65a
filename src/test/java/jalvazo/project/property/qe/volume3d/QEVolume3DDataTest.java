package jalvazo.project.property.qe.volume3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QEVolume3DDataTest {

    private static final double BOHR = 0.529177210903;

    @TempDir
    File directory;

    /**
     * A cube in Bohr whose negative atom count adds an orbital line: the values run with the third
     * axis fastest and the points are converted to Angstrom; a word among the values is refused.
     */
    @Test
    void readsCubeFile() throws IOException {
        String header = "cube\ntest\n -1 1.0 0.0 0.0\n 2 1.0 0.0 0.0\n 1 0.0 1.0 0.0\n 3 0.0 0.0 1.0\n"
                + " 1 1.0 0.0 0.0 0.0\n 1 7\n";
        File file = new File(this.directory, "wfc.cube");
        Files.writeString(file.toPath(), header + "0.0 1.0 2.0 3.0 4.0\n-5.0E+00\n");

        double[][] points = new QEVolume3DData(file).listPoints(4.5);
        assertEquals(1, points.length);
        assertArrayEquals(new double[] { 2.0 * BOHR, 0.0, 2.0 * BOHR, -5.0 }, points[0], 1.0e-9);
        assertEquals(6, new QEVolume3DData(file).listPoints(0.0).length);

        Files.writeString(file.toPath(), header + "0.0 1.0 x 3.0 4.0 5.0\n");
        assertThrows(IOException.class, () -> new QEVolume3DData(file));
    }
}
