/*
 * Starts the external program named by the setting "advancephase_command" as a child process in
 * the project's folder, then watches for it to end. The constructor only takes the project and
 * boot() reads the setting each time it runs, so a changed command takes effect on the next boot.
 * The callback given to setOnClosed is passed the process after the exit has been logged; boot()
 * may be called more than once, and each call starts its own process.
 */
package jalvazo.advancephase;

import jalvazo.com.env.Environments;
import jalvazo.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Boots the external program this class is named for on a project folder. Its command line comes
 * from the setting "advancephase_command"; the project folder is added as the last argument.
 */
public class AdvancePHASE {

    private static final String PROP_COMMAND = "advancephase_command";

    private Project project;

    private Consumer<Process> onClosed;

    public AdvancePHASE(Project project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
        this.onClosed = null;
    }

    /**
     * Called, off the FX thread, with the process when it has ended.
     */
    public void setOnClosed(Consumer<Process> onClosed) {
        this.onClosed = onClosed;
    }

    /**
     * @return false when no command is set or the process does not start
     */
    public boolean boot() {
        // A missing value and a value of only spaces are both treated as "no command", so the
        // method returns false and starts nothing.
        String command = Environments.getProp().getProperty(PROP_COMMAND, null);
        command = command == null ? null : command.trim();
        if (command == null || command.isEmpty()) {
            System.out.println("[AdvancePHASE] no command is set: " + PROP_COMMAND);
            return false;
        }

        // The command is split on runs of whitespace, so no single argument can contain a space:
        // "python3 -m phase" becomes [python3, -m, phase, <absolute project path>].
        List<String> commands = new ArrayList<String>(Arrays.asList(command.split("\\s+")));
        commands.add(this.project.getDirectory().getAbsolutePath());

        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(commands);
            builder.directory(this.project.getDirectory());
            // The child writes straight to this JVM's own console descriptors, not through
            // whatever System.out has been replaced with.
            builder.inheritIO();
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        System.out.println("[AdvancePHASE] booted: " + String.join(" ", commands));

        // The callback is captured at boot time, so calling setOnClosed after boot() only affects
        // later boots.
        Consumer<Process> onClosed = this.onClosed;
        // onExit completes on a thread other than the caller's, so the log line and the callback
        // run there once the process has ended.
        process.onExit().thenAccept(process_ -> {
            System.out.println("[AdvancePHASE] closed: exit " + process_.exitValue());
            if (onClosed != null) {
                onClosed.accept(process_);
            }
        });

        return true;
    }
}
