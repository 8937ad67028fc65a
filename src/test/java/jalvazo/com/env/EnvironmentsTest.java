/*
 * Checks that a second program instance sharing the same home directory leaves the settings file
 * alone. The test changes a setting in this instance and reads the file's text. It then launches
 * main in a child JVM with the same home and classpath, and compares the file after that process
 * exits.
 */
package jalvazo.com.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jalvazo.com.duplex.DuplexMonitor;

class EnvironmentsTest {

	/**
	 * A second instance on the same home: it changes a setting (one that nothing reads).
	 */
	public static void main(String[] args) {
		Environments.getProp().setProperty("second_instance", true);
	}

	/**
	 * While this instance runs, a second one on the same home leaves the settings file as it is.
	 */
	@Test
	void secondInstanceDoesNotSave() throws Exception {
		// This instance must be the first, not a duplicate, for the comparison to mean anything.
		assertFalse(DuplexMonitor.getInstance().mayDuplex());
		Environments.getProp().setProperty("max_cpus", 0);
		Path file = Path.of(Environments.getSystemPathRegular(), "jalvazo.properties");
		String text = Files.readString(file);

		// Reuses this JVM's executable (or "java"), home and classpath to run main; the child's
		// output is discarded.
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
				EnvironmentsTest.class.getName()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Exit code 0 shows the child ran main without failing.
		assertEquals(0, process.waitFor());
		assertEquals(text, Files.readString(file));
	}
}
