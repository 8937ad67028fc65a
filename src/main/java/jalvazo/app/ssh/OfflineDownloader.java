/*
 * Runs one daemon thread that works through the listed jobs in order, copying each one with scp
 * into its project folder and collecting the entries that fail. After the loop it writes the
 * failed entries back to the setting, so an empty string is stored when every job succeeds. A
 * successful download also reopens the project from its folder and hands it to the main controller
 * on the FX thread.
 */
package jalvazo.app.ssh;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * Downloads the results of jobs that ran on SSH servers while the program was closed. The setting
 * "offline_jobs" lists them, separated by ';', each as "REMOTE|PROJECT_DIR": REMOTE is the job's
 * result folder as scp names it (host:path), PROJECT_DIR the local project folder. Each is fetched
 * with the system's scp (without asking for a password), then dropped from the list and its
 * project refreshed on the explorer; a failed one stays for the next start.
 */
public final class OfflineDownloader {

    private static final String PROP_OFFLINE_JOBS = "offline_jobs";

    private static OfflineDownloader instance = null;

    public static synchronized OfflineDownloader getInstance(NLFXMainController controller) {
        // A call with a different controller replaces the shared instance, so the instance always
        // refers to the latest controller.
        if (instance == null || instance.controller != controller) {
            instance = new OfflineDownloader(controller);
        }

        return instance;
    }

    private NLFXMainController controller;

    private OfflineDownloader(NLFXMainController controller) {
        this.controller = controller;
    }

    /**
     * Downloads in the background; with no job listed it ends at once.
     */
    public void start() {
        String jobs = Environments.getProp().getProperty(PROP_OFFLINE_JOBS, null);
        jobs = jobs == null ? null : jobs.trim();
        if (jobs == null || jobs.isEmpty()) {
            return;
        }

        // Split here, outside the thread, so the list is fixed before any download begins.
        String[] entries = jobs.split(";");
        Thread thread = new Thread(() -> {
            List<String> failed = new ArrayList<>();
            for (String entry : entries) {
                entry = entry == null ? null : entry.trim();
                // Blank pieces, such as those from "a|b;;c|d" or a trailing ';', are skipped and
                // not kept as failures.
                if (entry != null && !entry.isEmpty() && !this.download(entry)) {
                    failed.add(entry);
                }
            }

            Environments.getProp().setProperty(PROP_OFFLINE_JOBS, String.join(";", failed));
        });
        thread.setDaemon(true);
        thread.start();
    }

    private boolean download(String entry) {
        int index = entry.indexOf('|');
        // Only the first '|' splits the entry: "host:/res|/home/p" gives remote "host:/res" and
        // local "/home/p". An entry with no '|' is kept as failed.
        String remote = index < 0 ? null : entry.substring(0, index).trim();
        String local = index < 0 ? null : entry.substring(index + 1).trim();
        if (remote == null || remote.isEmpty() || local == null || local.isEmpty()) {
            System.out.println("[Offline] illegal job: " + entry);
            return false;
        }

        File directory = new File(local);
        // A folder that neither exists nor can be made keeps the entry as failed.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            System.out.println("[Offline] cannot make " + local);
            return false;
        }

        System.out.println("[Offline] download " + remote + " to " + local);
        try {
            // -B runs scp in batch mode so it never asks for a password, and -r copies the folder
            // recursively. inheritIO sends scp's output to this program's console, and a non-zero
            // exit keeps the entry.
            Process process = new ProcessBuilder("scp", "-B", "-r", remote, directory.getPath()).inheritIO().start();
            if (process.waitFor() != 0) {
                System.out.println("[Offline] cannot download " + remote);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // If opening or refreshing the project fails, the error is printed, but the download still
        // counts as done and the entry is dropped.
        if (this.controller != null) {
            try {
                Project project = Project.openFile(directory);
                // The refresh touches the UI, so it is posted to the FX thread from this
                // background thread.
                Platform.runLater(() -> this.controller.refreshProjectOnExplorer(project));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
