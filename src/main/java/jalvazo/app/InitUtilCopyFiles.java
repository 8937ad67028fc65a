/*
 * Copies each regular file of the working directory's "pseudos" folder into the pseudopotential
 * folder named by the settings, creating that folder when needed. At the end it logs how many
 * copies succeeded.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;

import java.io.File;

/**
 * Copies the pseudopotentials that come with the program (the folder "pseudos" in the working
 * directory) into the pseudopotential folder of the settings, keeping the files already there.
 */
final class InitUtilCopyFiles {

    private static final String PSEUDOS_DIR = "pseudos";

    private InitUtilCopyFiles() {
    }

    static void copyFiles() {
        // listFiles returns null when "pseudos" is missing or is not a folder, and the filter
        // skips subfolders, so nested files are never copied.
        File[] srcFiles = new File(PSEUDOS_DIR).listFiles(File::isFile);
        if (srcFiles == null || srcFiles.length < 1) {
            return;
        }

        File dstDir = new File(Environments.getFilePaths().getPseudosPath());
        // mkdirs creates any missing parent folders too; when that fails nothing is copied.
        if (!dstDir.isDirectory() && !dstDir.mkdirs()) {
            System.out.println("[CopyFiles] cannot make " + dstDir.getPath());
            return;
        }

        int numCopied = 0;
        for (File srcFile : srcFiles) {
            try {
                // Only copies for which copyFile returns true are counted. An exception on one
                // file is printed and the loop goes on with the next file.
                if (FileTools.copyFile(srcFile, new File(dstDir, srcFile.getName()), false)) {
                    numCopied++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println("[CopyFiles] " + numCopied + " pseudopotential(s) copied to " + dstDir.getPath());
    }
}
