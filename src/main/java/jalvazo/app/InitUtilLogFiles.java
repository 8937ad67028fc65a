/*
 * Redirects System.out, System.err and the log4j root logger so that everything they write also
 * goes to "jalvazo.log" in the system folder. The file is opened for appending and is emptied only
 * when DuplexMonitor says this instance may not duplex. The nested tee stream duplicates every
 * write and flush. One PrintStream on the file is shared by all three outputs, so their lines
 * interleave in the order they are written.
 */
package jalvazo.app;

import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.env.Environments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Sends what the program prints (System.out, System.err) and logs (log4j) also to the log file in
 * the system folder, begun anew at the start of an instance that runs alone.
 */
final class InitUtilLogFiles {

    private static final String LOG_FILE = "jalvazo.log";

    /**
     * Writes to the console stream and to the log file.
     */
    private static final class TeeOutputStream extends OutputStream {

        /**
         * Kept as given, without a null check: a null stream fails on the first write.
         */
        private OutputStream console;

        private OutputStream log;

        private TeeOutputStream(OutputStream console, OutputStream log) {
            this.console = console;
            this.log = log;
        }

        @Override
        public void write(int b) throws IOException {
            // The console is always written first; if it throws, that byte is not written to the
            // log.
            this.console.write(b);
            this.log.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.console.write(b, off, len);
            this.log.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            this.console.flush();
            this.log.flush();
        }
    }

    private InitUtilLogFiles() {
    }

    static void setLogFiles() {
        File file = new File(Environments.getSystemPathRegular(), LOG_FILE);

        PrintStream log = null;
        try {
            // Lines are appended, so that a second instance adds its lines to the first's.
            FileOutputStream output = new FileOutputStream(file, true);
            // Truncating after opening in append mode empties the file for a lone instance, while
            // another instance's open file keeps its earlier lines.
            if (!DuplexMonitor.getInstance().mayDuplex()) {
                output.getChannel().truncate(0L);
            }
            // Autoflush makes each println reach the file at once, so the log is complete even if
            // the program stops abruptly.
            log = new PrintStream(output, true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The current System.out and System.err are wrapped as they are at call time; calling this
        // a second time would wrap the already-teed streams again and write every line to the file
        // twice.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
        System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
        Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%d %-5p [%c] %m%n"), log));

        System.out.println("[LogFiles] log: " + file.getPath());
    }
}
