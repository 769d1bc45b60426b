import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes everything the launcher prints to a log file next to the user's data, so a
 * failed start is something the user can read and attach to a report.
 *
 * <p>The file lives at {@code ~/.exalted/logs/launcher.log}. Output is teed: it keeps
 * going to the console as well. A problem here must never stop the launcher from running.
 */
final class ExaltedLog {

    /**
     * Where the logs live, so a startup failure can point the user here.
     */
    static final File DIRECTORY = new File(new File(System.getProperty("user.home"), ".exalted"), "logs");

    /**
     * The persistent log.
     */
    static final File FILE = new File(DIRECTORY, "launcher.log");

    /**
     * The property set once the log is open in this process, holding its path.
     */
    static final String STARTED = "exalted.log";

    /**
     * The size the log may grow to before the old one is set aside.
     */
    private static final long LIMIT = 1_000_000L;

    private ExaltedLog() {
    }

    /**
     * Opens the log and copies everything printed from now on into it.
     *
     * <p>Safe to call more than once, and safe on a read-only directory: a failure is
     * printed and the launcher carries on without a log.
     *
     * @param entry the name of the step that started, for the record
     * @param args  the arguments the launcher was given
     */
    static synchronized void start(String entry, String[] args) {
        // The system property is process-wide, so it shows whether the log is open whichever
        // caller reached here first. It is set only after both streams are replaced, so a failed
        // open lets a later call try again.
        if (System.getProperty(STARTED) != null) {
            // The log is already open in this process: note this start instead of
            // writing the header twice.
            System.out.println("[log] " + entry + " " + Arrays.toString(args));
            return;
        }
        try {
            if (!DIRECTORY.isDirectory() && !DIRECTORY.mkdirs()) {
                throw new IOException("cannot create " + DIRECTORY);
            }
            if (FILE.length() > LIMIT) {
                // Keep one previous log.
                File old = new File(DIRECTORY, "launcher.previous.log");
                // This reads as (old exists and cannot be deleted) or (rename fails). When the
                // delete fails, the rename is never tried.
                if (old.exists() && !old.delete() || !FILE.renameTo(old)) {
                    // The log could not be set aside; keep appending to it.
                    System.err.println("[log] not rotating " + FILE + " (held by another start?)");
                }
            }

            // Opened in append mode, so earlier starts stay in the file until it passes LIMIT.
            FileOutputStream file = new FileOutputStream(FILE, true);
            // The Tee wraps the current System.out, so the console keeps its output. Autoflush
            // puts each println in the file straight away.
            System.setOut(new PrintStream(new Tee(System.out, file), true, "UTF-8"));
            System.setErr(new PrintStream(new Tee(System.err, file), true, "UTF-8"));
            System.setProperty(STARTED, FILE.getAbsolutePath());
        } catch (IOException e) {
            // The launcher carries on after this, and the header below still goes to the console.
            System.err.println("[log] no launcher log: " + e);
        }

        // Header: when, on which system, with which Java and arguments.
        System.out.println();
        // The header is printed on every first start, with or without a file behind it.
        System.out.println("===== Exalted " + entry + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()) + " =====");
        System.out.println("os: " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + (System.getenv("PROCESSOR_ARCHITECTURE") == null ? ""
                : " (cpu " + System.getenv("PROCESSOR_ARCHITECTURE")
                + (System.getenv("PROCESSOR_ARCHITEW6432") == null ? ""
                : "/" + System.getenv("PROCESSOR_ARCHITEW6432")) + ")"));
        System.out.println("java: " + System.getProperty("java.version")
                + " " + System.getProperty("java.vendor") + " at " + System.getProperty("java.home"));
        System.out.println("args: " + Arrays.toString(args));
    }

    /**
     * Where the log is, for a message to the user.
     */
    static String path() {
        return FILE.getAbsolutePath();
    }

    /**
     * Writes to the original stream and to the log, and if the log stops working it
     * stops there too: losing the log must not take the console with it.
     */
    private static final class Tee extends OutputStream {

        private final OutputStream console;

        private OutputStream file;

        Tee(OutputStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            // The console is written first and its exception is not caught, so console output
            // never depends on the file.
            console.write(b);
            if (file == null) {
                return;
            }
            try {
                file.write(b);
            } catch (IOException e) {
                // After one failure the file is dropped for good in this Tee and never retried. It
                // is not closed here.
                file = null;
            }
        }

        @Override
        public synchronized void write(byte[] bytes, int off, int len) throws IOException {
            console.write(bytes, off, len);
            if (file == null) {
                return;
            }
            try {
                file.write(bytes, off, len);
            } catch (IOException e) {
                file = null;
            }
        }

        @Override
        public synchronized void flush() throws IOException {
            console.flush();
            if (file == null) {
                return;
            }
            try {
                file.flush();
            } catch (IOException e) {
                file = null;
            }
        }
    }
}
