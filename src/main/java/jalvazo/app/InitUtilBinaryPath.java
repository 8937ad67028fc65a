/*
 * Appends this OS's bundled native-binary folder to the system property "jna.library.path". The
 * property is changed only when the OS is recognised and the folder exists, so it must run before
 * any native library is loaded.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;

import java.io.File;

/**
 * Adds the folder of the native binaries that come with the program for this OS (exec.LINUX,
 * exec.WIN, exec.MAC) to JNA's library path, so its libraries are found before native calls load
 * them.
 */
final class InitUtilBinaryPath {

    private static final String JNA_PATH = "jna.library.path";

    private InitUtilBinaryPath() {
    }

    static void setBinaryPath() {
        String dirName = null;
        if (Environments.isWindows()) {
            dirName = "exec.WIN";
        } else if (Environments.isLinux()) {
            dirName = "exec.LINUX";
        } else if (Environments.isMac()) {
            dirName = "exec.MAC";
        } else {
            // On an OS that is none of the three, the property is left as it is.
            return;
        }

        // On macOS the Application Support location is preferred, as for the other bundled files.
        File directory = Environments.isMac() ? Environments.getMacOS().getApplicationSupportDirectory(dirName) : null;
        // When no Application Support folder is given (always the case off macOS), the name is
        // resolved against the working directory.
        if (directory == null) {
            directory = new File(dirName);
        }

        if (!directory.isDirectory()) {
            return;
        }

        String path = directory.getAbsolutePath();
        String jnaPath = System.getProperty(JNA_PATH);
        jnaPath = jnaPath == null ? null : jnaPath.trim();
        // Entries already set stay first: an existing "/opt/lib" on Linux becomes "/opt/lib" +
        // File.pathSeparator + "<working dir>/exec.LINUX", while an unset or blank value is
        // replaced by the folder alone.
        System.setProperty(JNA_PATH, jnaPath == null || jnaPath.isEmpty() ? path : jnaPath + File.pathSeparator + path);
        System.out.println("[BinaryPath] " + JNA_PATH + ": " + System.getProperty(JNA_PATH));
    }
}
