import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes sure the launcher is running on a Java that can run it, fetching one if it has to,
 * and only then loads {@link ExaltedUpdater}.
 */
public final class ExaltedStart {

    /**
     * The oldest Java the launcher runs on.
     */
    static final int REQUIRED_JAVA = 17;

    /**
     * Set on a relaunched copy, so it does not go looking for a different Java again.
     */
    private static final String RESTARTED = "exalted.restarted";

    /**
     * Refuses to use any Java already on the computer.
     */
    private static final String IGNORE_INSTALLED = "exalted.ignoreInstalledJava";

    /**
     * Where downloaded runtimes live; they are found again here on later starts.
     */
    private static final File RUNTIMES = new File(new File(System.getProperty("user.home"), ".exalted"), "runtime");

    /**
     * Adoptium's API for the latest Java 17 JRE for an OS and architecture.
     */
    private static final String ADOPTIUM = "https://api.adoptium.net/v3/assets/latest/17/hotspot"
            + "?image_type=jre&vendor=eclipse&os=%s&architecture=%s";

    private ExaltedStart() {
    }

    /**
     * @param args the launcher's arguments, passed across to the updater whichever Java runs it
     * @throws Exception a failure that nothing can be done about
     */
    public static void main(String[] args) throws Exception {
        // The log is opened before the version check, so a run on a Java that is too old is
        // recorded too.
        ExaltedLog.start("start", args);

        final int feature = feature(System.getProperty("java.specification.version"));
        if (feature >= REQUIRED_JAVA) {
            // Load the updater by name, only once this Java is good.
            try {
                Class.forName("ExaltedUpdater").getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                // The updater's own exception reaches the caller, not the reflection wrapper.
                throw unwrap(e);
            }
            return;
        }

        System.out.println("[start] Java " + feature + " is older than " + REQUIRED_JAVA + "; looking for a newer one");
        final ExaltedWindow window = ExaltedWindow.open();
        try {
            // Only a copy started by restart() carries this property, so a second too-old Java
            // fails instead of looping.
            if (System.getProperty(RESTARTED) != null) {
                // Already restarted once and still too old: do not restart again.
                throw new IOException("The restarted Java is still " + feature);
            }

            window.status("Preparing Java...", -1);

            // Prefer one the user already has over fetching one.
            File java = installed();
            if (java == null) {
                java = download(window);
            }
            // restart() does not wait for the child. The pause keeps the status visible briefly
            // before this process exits with 0.
            restart(java, args);
            window.status("Starting Exalted...", -1);
            Thread.sleep(1500);
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            window.close();
            ExaltedWindow.failure(null, "Exalted needs Java " + REQUIRED_JAVA
                    + " or newer, and it could not be set up\n(" + e.getMessage()
                    + ").\n\nYou can install it from adoptium.net and open Exalted again.");
            System.exit(1);
        }
    }

    /**
     * The user sees the cause, not the reflection that ran it.
     */
    private static Exception unwrap(InvocationTargetException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof Exception) {
            return (Exception) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return e;
    }

    /**
     * The feature release of a Java version string. JDK 8 says {@code 1.8}; every later
     * one starts with the major version.
     */
    static int feature(final String specification) {
        // Examples: "1.8.0_392" gives 8, "17" gives 17, "21.0.2" gives 21. Null or a string with
        // no digits gives 0. A digit run too long for an int throws NumberFormatException.
        if (specification == null) {
            return 0;
        }
        // A leading non-digit yields an empty first part, which the loop below drops.
        final String[] parts = specification.trim().split("[^0-9]+");
        final List<String> digits = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty()) {
                digits.add(part);
            }
        }
        if (digits.isEmpty()) {
            return 0;
        }
        final int major = Integer.parseInt(digits.get(0));
        return major == 1 && digits.size() > 1 ? Integer.parseInt(digits.get(1)) : major;
    }

    /**
     * Downloaded runtimes first, then any installed Java: 17, then 21, then the lowest
     * other feature release.
     */
    static File installed() {
        // Only a property equal to "true", in any case, turns this on.
        if (Boolean.getBoolean(IGNORE_INSTALLED)) {
            System.out.println("[start] -D" + IGNORE_INSTALLED + ": not using any installed Java");
            return null;
        }
        final List<File> roots = new ArrayList<>();
        // Order matters: a rank tie keeps the first root found, so downloaded runtimes, then
        // JAVA_HOME, then system folders win ties.
        addChildren(roots, RUNTIMES);

        final String home = System.getenv("JAVA_HOME");
        if (home != null && !home.trim().isEmpty()) {
            roots.add(new File(home.trim()));
        }
        if (windows()) {
            // Installers put the vendor name in the folder, so look under those only.
            final String[] vendors = {"Java", "Eclipse Adoptium", "Eclipse Foundation",
                    "AdoptOpenJDK", "Zulu", "Microsoft", "Amazon Corretto", "BellSoft",
                    "Semeru", "IBM", "ojdkbuild", "RedHat", "Oracle"};
            // ProgramW6432 and ProgramFiles can name the same folder. Duplicate roots are harmless
            // because a tie never replaces the current best.
            for (String under : new String[]{System.getenv("ProgramW6432"),
                    System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"),
                    System.getenv("LOCALAPPDATA") == null ? null
                            : System.getenv("LOCALAPPDATA") + "\\Programs"}) {
                if (under != null) {
                    for (String vendor : vendors) {
                        addChildren(roots, new File(under, vendor));
                    }
                }
            }
        } else if (mac()) {
            // Every entry gets Contents/Home appended. Entries without it fail the executable
            // check later.
            addMacHomes(roots, new File("/Library/Java/JavaVirtualMachines"));
            addMacHomes(roots, new File(System.getProperty("user.home"), "Library/Java/JavaVirtualMachines"));
        } else {
            for (String under : new String[]{"/usr/lib/jvm", "/usr/java", "/opt/java", "/opt"}) {
                addChildren(roots, new File(under));
            }
        }

        File best = null;
        int bestRank = Integer.MAX_VALUE;

        for (File root : roots) {
            final File executable = executable(root);
            final int feature = releaseFeature(root);
            // A root with no release file or no JAVA_VERSION gets feature 0 and is never used.
            if (executable != null && feature >= REQUIRED_JAVA && sameArchitecture(root)) {
                // Runtimes this launcher downloaded itself come first.
                final boolean adopted = root.getParentFile() != null && root.getParentFile().equals(RUNTIMES);
                // Then exactly 17, then 21, then the lowest other release.
                final int rank = adopted ? 0 : feature == REQUIRED_JAVA ? 1 : feature == 21 ? 2 : 3 + feature;
                System.out.println("[start] found Java " + feature + " at " + root);
                if (rank < bestRank) {
                    best = executable;
                    bestRank = rank;
                }
            }
        }
        if (best != null) {
            System.out.println("[start] using " + best);
        }
        return best;
    }

    /**
     * Adds each folder under root, or its {@code Contents/Home} when it has one.
     */
    private static void addChildren(final List<File> homes, final File root) {
        final File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        // Sorting makes ties within one folder go to the first name.
        Arrays.sort(children);
        for (final File child : children) {
            if (child.isDirectory()) {
                final File bundled = new File(child, "Contents/Home");
                homes.add(bundled.isDirectory() ? bundled : child);
            }
        }
    }

    private static void addMacHomes(final List<File> homes, final File root) {
        final File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            homes.add(new File(child, "Contents/Home"));
        }
    }

    /**
     * The javaw (or java, off Windows) in a JDK or JRE folder, if that folder has one.
     */
    static File executable(final File home) {
        // javaw.exe runs without a console window.
        final File executable = new File(home, windows() ? "bin\\javaw.exe" : "bin/java");
        return executable.isFile() ? executable : null;
    }

    /**
     * The feature release named in a runtime's release file, or 0 when it names none.
     */
    private static int releaseFeature(final File home) {
        final String version = releaseValue(home, "JAVA_VERSION");
        return version == null ? 0 : feature(version);
    }

    /**
     * Whether the runtime's release file names this machine's architecture. A runtime
     * that does not say is trusted.
     */
    private static boolean sameArchitecture(final File home) {
        final String arch = releaseValue(home, "OS_ARCH");
        if (arch == null) {
            return true;
        }
        final String current = architecture();
        final String runtime = arch.toLowerCase(Locale.ROOT);
        // architecture() returns only "x64" or "aarch64". A runtime naming "x86" never matches, so
        // 32-bit runtimes are refused.
        return (runtime.equals("amd64") || runtime.equals("x86_64") ? "x64" : runtime).equals(current);
    }

    /**
     * Reads one key from a runtime's release file by prefix, and gives back its value with
     * the quotes taken off, or {@code null} when the file or the key is not there.
     */
    private static String releaseValue(final File home, final String key) {
        final File release = new File(home, "release");
        if (!release.isFile()) {
            return null;
        }
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(release), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Requiring "=" keeps JAVA_VERSION from matching keys that only start with it.
                // JAVA_VERSION="17.0.9" gives 17.0.9.
                if (line.startsWith(key + "=")) {
                    return line.substring(key.length() + 1).replace("\"", "").trim();
                }
            }
        } catch (IOException e) {
            // An unreadable file counts as a missing key: feature 0 in releaseFeature, accepted in
            // sameArchitecture.
            return null;
        }
        return null;
    }

    /**
     * Downloads, verifies and unarchives a runtime, giving back the executable to use.
     */
    private static File download(final ExaltedWindow window) throws Exception {
        final String os = windows() ? "windows" : mac() ? "mac" : "linux";
        final String query = String.format(ADOPTIUM, os, architecture());

        System.out.println("[start] no Java " + REQUIRED_JAVA + "+ installed; asking " + query);
        final String body = new String(read(query), StandardCharsets.UTF_8);
        final String link = field(body, "link");
        final String checksum = field(body, "checksum");
        final String name = field(body, "name");
        // The size comes back as a bare number, taken from the regex's digits group.
        final long size = Long.parseLong(field(body, "size"));

        System.out.println("[start] downloading " + name + " (" + size + " bytes) from " + link);
        if (!RUNTIMES.isDirectory() && !RUNTIMES.mkdirs()) {
            throw new IOException("cannot create " + RUNTIMES);
        }
        // The ".part" name is only the in-progress download. It is deleted after unpacking or on a
        // checksum mismatch.
        final File archive = new File(RUNTIMES, name + ".part");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (final InputStream in = open(link).getInputStream();
             final OutputStream out = new FileOutputStream(archive)) {
            final byte[] buffer = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                done += n;
                // Whole megabytes, rounded down: 45,500,000 of 90,000,000 shows "45 of 90 MB" and
                // 50 percent. Math.max stops a zero size dividing by zero.
                window.status("Downloading Java (" + (done / 1_000_000) + " of " + (size / 1_000_000) + " MB)...",
                        (int) (done * 100 / Math.max(1, size)));
            }
        }
        // digest() is read once, after the whole stream. hex() is lowercase, so a checksum in
        // either case matches.
        if (!hex(digest.digest()).equalsIgnoreCase(checksum)) {
            archive.delete();
            throw new IOException("the Java download did not match its checksum");
        }

        window.status("Installing Java...", -1);
        final File staging = new File(RUNTIMES, "unpacking");
        // Leftovers from an interrupted unpack would add a second top-level folder.
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new IOException("cannot create " + staging);
        }
        if (name.endsWith(".zip")) {
            unzip(archive, staging);
        } else {
            untar(archive, staging);
        }
        archive.delete();

        // The archive must hold exactly one top-level folder: the runtime.
        final File[] top = staging.listFiles();
        if (top == null || top.length != 1) {
            throw new IOException("unexpected Java archive layout");
        }
        final File home = new File(RUNTIMES, top[0].getName());
        // A runtime of the same name is replaced.
        deleteTree(home);
        if (!top[0].renameTo(home)) {
            throw new IOException("cannot move the Java runtime into place");
        }
        deleteTree(staging);

        final File wrapped = new File(home, "Contents/Home");
        final File jdk = wrapped.isDirectory() ? wrapped : home;
        final File executable = executable(jdk);
        if (executable == null) {
            throw new IOException("the Java runtime has no " + (windows() ? "javaw.exe" : "java"));
        }
        // Files unpacked through unzip() have no execute bit, so java may need it set here.
        if (!windows() && !executable.canExecute() && !executable.setExecutable(true)) {
            throw new IOException("cannot make " + executable + " executable");
        }
        System.out.println("[start] installed " + jdk);
        return executable;
    }

    /**
     * Opens a URL, following up to six redirects by hand; anything but 200 in the end is
     * an error.
     */
    private static HttpURLConnection open(String url) throws IOException {
        String current = url;
        // Redirects are followed by hand so every hop gets the timeouts and User-Agent. A relative
        // Location is resolved against the current URL. A 3xx without Location ends as a non-200
        // error.
        for (int hops = 0; hops < 6; hops++) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Exalted-Launcher");
            final int status = connection.getResponseCode();
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                current = new URL(new URL(current), connection.getHeaderField("Location")).toString();
                connection.disconnect();
                continue;
            }
            if (status != 200) {
                throw new IOException(current + " returned " + status);
            }
            // The caller owns the connection and closes it through its input stream.
            return connection;
        }
        throw new IOException("too many redirects from " + url);
    }

    private static byte[] read(final String url) throws IOException {
        try (final InputStream in = open(url).getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The value for a key, searched from the answer's {@code "package"} entry on.
     */
    private static String field(final String body, final String key) throws IOException {
        final int packageIndex = body.indexOf("\"package\"");
        final Matcher value = Pattern
                .compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|(\\d+))").matcher(body);
        // find(packageIndex) resets the matcher and searches from "package" on, so matches earlier in
        // the body are ignored.
        if (packageIndex < 0 || !value.find(packageIndex)) {
            throw new IOException("Adoptium's answer has no " + key);
        }
        return value.group(2) != null ? value.group(2) : value.group(3);
    }

    private static void unzip(final File archive, final File destination) throws IOException {
        // The trailing separator stops a sibling such as "unpacking2" passing the prefix check.
        final String canonicalDestination = destination.getCanonicalPath() + File.separator;
        try (final ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            final byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                final File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(canonicalDestination)) {
                    throw new IOException("unsafe path in the Java archive: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Entries can come without their folders' own entries, so parents are created
                // here.
                target.getParentFile().mkdirs();
                try (final OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Unpacks a .tar.gz with the system's tar.
     */
    private static void untar(final File archive, final File destination)
            throws IOException, InterruptedException {
        final Process tar = new ProcessBuilder("tar", "-xzf", archive.getAbsolutePath(),
                "-C", destination.getAbsolutePath()).redirectErrorStream(true).start();
        // Read the output before waiting, so a full pipe cannot block tar.
        final byte[] log = readAll(tar.getInputStream());
        if (tar.waitFor() != 0) {
            throw new IOException("tar failed: " + new String(log, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A missing path or a plain file gives null from listFiles. Failed deletes are ignored.
     */
    private static void deleteTree(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * The same arguments, a Java that can run them, and the reason not to do this again.
     */
    private static void restart(final File java, final String[] args) throws Exception {
        // The code source is the jar this class runs from, which "-jar" starts again.
        final File self = new File(ExaltedStart.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        final List<String> command = new ArrayList<>();
        command.add(java.getAbsolutePath());
        command.add("-D" + RESTARTED + "=true");
        command.add("-jar");
        command.add(self.getAbsolutePath());
        // The arguments come after the jar path, so they reach the new main unchanged.
        command.addAll(Arrays.asList(args));

        System.out.println("[start] restarting with " + command);
        // Flushing first keeps this line ahead of anything the child writes to the same log.
        System.out.flush();
        // The new process is not waited on.
        new ProcessBuilder(command).start();
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    /**
     * The Adoptium name for this machine's architecture. On Windows the environment is
     * asked before the property, so a 32-bit Java on 64-bit Windows still reports the
     * machine's architecture.
     */
    static String architecture() {
        // Example: a 32-bit Java on 64-bit Windows sees PROCESSOR_ARCHITECTURE=x86 and
        // PROCESSOR_ARCHITEW6432=AMD64, and gets "x64".
        String cpu = windows() ? System.getenv("PROCESSOR_ARCHITEW6432") : null;
        if (cpu == null && windows()) {
            cpu = System.getenv("PROCESSOR_ARCHITECTURE");
        }
        if (cpu == null) {
            cpu = System.getProperty("os.arch", "");
        }
        cpu = cpu.toLowerCase(Locale.ROOT);
        // Anything that is not ARM maps to "x64", 32-bit x86 included.
        return cpu.contains("arm64") || cpu.contains("aarch64") ? "aarch64" : "x64";
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from printing as more than two digits.
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
