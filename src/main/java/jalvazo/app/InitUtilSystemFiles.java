/*
 * For each listed file name, moves the file of that name from the working directory into the
 * system folder. A name that is missing in the working directory or already present in the system
 * folder is skipped, and a failed move is printed without stopping the loop.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.io.File;
import java.nio.file.Files;

/**
 * Moves the settings file that an earlier start left in the working directory into the system
 * folder, before anything reads the settings.
 */
final class InitUtilSystemFiles {

    private static final String[] FILE_NAMES = { "jalvazo.properties" };

    private InitUtilSystemFiles() {
    }

    /**
     * A file already in the system folder is kept, and the one in the working directory is left.
     */
    static void moveSystemFiles() {
        File directory = new File(Environments.getSystemPathRegular());
        for (String fileName : FILE_NAMES) {
            File srcFile = new File(fileName);
            File dstFile = new File(directory, fileName);
            // Files.move with no options fails when the target exists, so the existing-target case
            // is checked first and the copy in the working directory is left untouched.
            if (!srcFile.isFile() || dstFile.exists()) {
                continue;
            }

            try {
                Files.move(srcFile.toPath(), dstFile.toPath());
                System.out.println("[SystemFiles] moved " + srcFile.getAbsolutePath() + " to " + dstFile.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
