/*
 * Finds a band's wave-function cube file in a project folder and parses it into a QEVolume3DData.
 * It gives null, not an exception, whenever the file is absent or cannot be read.
 */
package jalvazo.project.property.qe.volume3d;

import java.io.File;
import java.io.IOException;

/**
 * The volume data of a QE project folder: the wave function of band n is the cube file wfc_n.cube.
 */
public class QEProjectVolume3D {

    private static final String WFC_PREFIX = "wfc_";

    private static final String CUBE_SUFFIX = ".cube";

    private File directory;

    public QEProjectVolume3D(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        this.directory = directory;
    }

    /**
     * @return the band's data; null when its file is missing or unreadable
     */
    public QEVolume3DData getWfcVolume3DData(int band) {
        // Band 3 maps to wfc_3.cube directly under the folder; isFile also turns away a directory
        // that has that name.
        File file = new File(this.directory, WFC_PREFIX + band + CUBE_SUFFIX);
        if (!file.isFile()) {
            return null;
        }

        try {
            return new QEVolume3DData(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
