package jalvazo.project.property.qe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The QE results of a project folder, told by its file qe.properties (read at each call, so a
 * finished calculation is seen): wfc_band_min and wfc_band_max give the bands whose wave functions
 * are kept as cube files.
 */
public class QEProjectProperty {

    public static final String PROPERTY_FILE = "qe.properties";

    private static final String BAND_MIN_KEY = "wfc_band_min";

    private static final String BAND_MAX_KEY = "wfc_band_max";

    private File directory;

    public QEProjectProperty(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException("directory is null.");
        }

        this.directory = directory;
    }

    public File getDirectory() {
        return this.directory;
    }

    /**
     * @return the status of the wave functions; null when the project has none
     */
    public QEProjectVolume3DWfcStatus getVolume3DWfcStatus() {
        File file = new File(this.directory, PROPERTY_FILE);
        if (!file.isFile()) {
            return null;
        }

        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        String bandMin = properties.getProperty(BAND_MIN_KEY);
        String bandMax = properties.getProperty(BAND_MAX_KEY);
        bandMin = bandMin == null ? null : bandMin.trim();
        bandMax = bandMax == null ? null : bandMax.trim();
        if (bandMin == null || bandMin.isEmpty() || bandMax == null || bandMax.isEmpty()) {
            return null;
        }

        try {
            return new QEProjectVolume3DWfcStatus(Integer.parseInt(bandMin), Integer.parseInt(bandMax));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
