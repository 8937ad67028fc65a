/*
 * Keeps one lazily made instance of each settings helper in static fields, handed out by
 * synchronized getters that lock the class. Every helper that reads a setting goes through the
 * single Prop, which loads the properties file from the system directory on its first use and
 * rewrites the whole file on each change. The system directory under user.home is made again
 * whenever it is asked for and is missing. The OS checks compare prefixes of the lowercased
 * os.name. The language check reads the default locale only once, so toEnglishLocale has to force
 * that read before it changes the default.
 */
package jalvazo.com.env;

import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.file.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

/**
 * The program's environment: the settings file, its directories, the OS and the locale.
 * Everything is made lazily on first use, so it works inside static initialisers.
 * The settings are a properties file in a system directory under the user's home.
 */
public final class Environments {

	/**
	 * Resolved under user.home by getSystemDirectory; the properties file, the default pseudos
	 * folder and the temporary folders all live there.
	 */
	private static final String SYSTEM_DIR = ".jalvazo";

	private static final String PROJECTS_DIR = "jalvazo_projects";

	private static final String PROP_FILE = "jalvazo.properties";

	/**
	 * Shared by createTemporaryDirectory and deleteTemporaryFiles: the cleanup deletes every entry
	 * of the system directory whose name starts with it, so nothing else kept there may use this
	 * prefix.
	 */
	private static final String TEMP_PREFIX = "jalvazo_tmp_";

	/**
	 * Set by the first getProp call and kept for the whole run; the other null fields below are
	 * filled the same way by their own getters.
	 */
	private static Prop prop = null;

	private static TempFiles tempFiles = null;

	private static FilePaths filePaths = null;

	private static Debug debug = null;

	private static Websites websites = null;

	private static Contact contact = null;

	private static MacOS macOS = null;

	private Environments() {
	}

	/**
	 * The settings, read from and written back to the properties file at each change (not while
	 * another instance may run).
	 */
	public static final class Prop {

		/**
		 * May be null: then nothing is loaded and save writes nothing.
		 */
		private File file;

		private Properties properties;

		private Prop(File file) {
			this.file = file;
			this.properties = new Properties();

			// A missing file is not an error: the settings start empty, and the file is first
			// written by the next save that is allowed.
			if (this.file != null && this.file.isFile()) {
				try (InputStream input = new FileInputStream(this.file)) {
					this.properties.load(input);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Writes every setting held in memory over the whole file. It is called from setProperty
		 * and removeProperty while they hold this object's monitor.
		 */
		private void save() {
			// While another instance may run, the settings are kept in memory only.
			if (this.file == null || DuplexMonitor.getInstance().mayDuplex()) {
				return;
			}

			try (OutputStream output = new FileOutputStream(this.file)) {
				this.properties.store(output, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * A null key gives def instead of the NullPointerException that Properties would throw.
		 */
		public synchronized String getProperty(String key, String def) {
			if (key == null) {
				return def;
			}

			return this.properties.getProperty(key, def);
		}

		/**
		 * Missing or blank gives def. Any other text is true only when it equals "true" ignoring
		 * case, so "yes" or "1" gives false, not def.
		 */
		public boolean getBoolProperty(String key, boolean def) {
			String value = this.getProperty(key, null);
			value = value == null ? null : value.trim();
			if (value == null || value.isEmpty()) {
				return def;
			}

			return Boolean.parseBoolean(value);
		}

		/**
		 * Spaces around the value are trimmed. Text that does not parse, such as "4.0", or a
		 * number beyond the int range gives def.
		 */
		public int getIntProperty(String key, int def) {
			String value = this.getProperty(key, null);
			try {
				return value == null ? def : Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public long getLongProperty(String key, long def) {
			String value = this.getProperty(key, null);
			try {
				return value == null ? def : Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * Also reads forms such as "1e-3"; "NaN" parses and is returned as NaN, not def.
		 */
		public double getDoubleProperty(String key, double def) {
			String value = this.getProperty(key, null);
			try {
				return value == null ? def : Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * A null value does nothing and does not clear the key. Each call saves at once, so
		 * setting n keys writes the file n times.
		 */
		public synchronized void setProperty(String key, String value) {
			if (key == null || value == null) {
				return;
			}

			this.properties.setProperty(key, value);
			this.save();
		}

		/**
		 * Stored as "true" or "false", which getBoolProperty reads back.
		 */
		public void setProperty(String key, boolean value) {
			this.setProperty(key, Boolean.toString(value));
		}

		public void setProperty(String key, int value) {
			this.setProperty(key, Integer.toString(value));
		}

		/**
		 * Double.toString gives forms such as "1.0E-5", which getDoubleProperty parses back to the
		 * same value.
		 */
		public void setProperty(String key, double value) {
			this.setProperty(key, Double.toString(value));
		}

		/**
		 * Saves even when the key was not there.
		 */
		public synchronized void removeProperty(String key) {
			if (key == null) {
				return;
			}

			this.properties.remove(key);
			this.save();
		}
	}

	/**
	 * Temporary folders of this program, all in the system directory; deleted at the start of an
	 * instance that runs alone.
	 */
	public static final class TempFiles {

		private TempFiles() {
		}

		/**
		 * A new folder for temporary files, in the system directory.
		 */
		public File createTemporaryDirectory() throws IOException {
			// The folder name is TEMP_PREFIX followed by characters chosen by Files, which is the
			// pattern deleteTemporaryFiles matches.
			return Files.createTempDirectory(getSystemDirectory().toPath(), TEMP_PREFIX).toFile();
		}

		/**
		 * Deletes what an earlier run left of its temporary folders; not while another instance
		 * may run, whose folders they may be.
		 */
		public void deleteTemporaryFiles() {
			File[] files = getSystemDirectory().listFiles();
			// A null listing, from a missing directory or a failed read, ends the cleanup just as
			// mayDuplex does.
			if (files == null || DuplexMonitor.getInstance().mayDuplex()) {
				return;
			}

			for (File file : files) {
				// Only prefixed entries are touched, so the properties file and the pseudos folder
				// stay.
				if (file == null || !file.getName().startsWith(TEMP_PREFIX)) {
					continue;
				}

				try {
					// contentsOnly false removes the folder itself as well. A failure on one
					// folder is printed, and the loop goes on to the next.
					FileTools.deleteAllFiles(file, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final class FilePaths {

		private FilePaths() {
		}

		/**
		 * The pseudopotentials folder: the setting "pseudos_path", else "pseudos" in the system
		 * directory.
		 */
		public String getPseudosPath() {
			// A setting made only of spaces counts as unset. A set path is returned as written and
			// is not checked or created, unlike in getProjectsPathRegular.
			String path = getProp().getProperty("pseudos_path", null);
			path = path == null ? null : path.trim();
			if (path == null || path.isEmpty()) {
				path = new File(getSystemPathRegular(), "pseudos").getPath();
			}

			return path;
		}
	}

	public static final class Debug {

		private Debug() {
		}

		public boolean isDebugDialog() {
			// Read from the settings on every call, so a change made through setProperty shows at
			// once.
			return getProp().getBoolProperty("debug_dialog", false);
		}

		public boolean isDebugPane() {
			return getProp().getBoolProperty("debug_pane", false);
		}
	}

	public static final class Websites {

		private Websites() {
		}

		public String getAdvanceNanoLaboWebsiteJP() {
			// Empty when the setting is missing.
			return getProp().getProperty("website_jp", "");
		}

		public String getAdvanceNanoLaboWebsiteEN() {
			return getProp().getProperty("website_en", "");
		}
	}

	public static final class Contact {

		private Contact() {
		}

		public String getOfficialMail() {
			return getProp().getProperty("official_mail", "");
		}
	}

	public static final class MacOS {

		private MacOS() {
		}

		/**
		 * The folder of that name under ~/Library/Application Support, or null where it is not
		 * there and cannot be made.
		 */
		public File getApplicationSupportDirectory(String dirName) {
			if (dirName == null || dirName.isBlank()) {
				return null;
			}

			// dirName may contain slashes; mkdirs then makes each nested folder.
			File directory = new File(System.getProperty("user.home"), "Library/Application Support/" + dirName);
			// An existing folder is returned as it is; otherwise mkdirs must succeed, and a
			// failure returns null instead of throwing.
			if (!directory.isDirectory() && !directory.mkdirs()) {
				return null;
			}

			return directory;
		}
	}

	private static File getSystemDirectory() {
		File directory = new File(System.getProperty("user.home"), SYSTEM_DIR);
		if (!directory.isDirectory()) {
			// The result of mkdirs is ignored, so callers get the path even when the folder could
			// not be made.
			directory.mkdirs();
		}

		return directory;
	}

	/**
	 * The class lock makes concurrent first calls build a single Prop, so the file is read once.
	 */
	public static synchronized Prop getProp() {
		if (prop == null) {
			prop = new Prop(new File(getSystemDirectory(), PROP_FILE));
		}

		return prop;
	}

	public static synchronized TempFiles getTempFiles() {
		if (tempFiles == null) {
			tempFiles = new TempFiles();
		}

		return tempFiles;
	}

	public static synchronized FilePaths getFilePaths() {
		if (filePaths == null) {
			filePaths = new FilePaths();
		}

		return filePaths;
	}

	public static synchronized Debug getDebug() {
		if (debug == null) {
			debug = new Debug();
		}

		return debug;
	}

	public static synchronized Websites getWebsites() {
		if (websites == null) {
			websites = new Websites();
		}

		return websites;
	}

	public static synchronized Contact getAdvanceSoft() {
		if (contact == null) {
			contact = new Contact();
		}

		return contact;
	}

	public static synchronized MacOS getMacOS() {
		if (macOS == null) {
			macOS = new MacOS();
		}

		return macOS;
	}

	/**
	 * The system directory, where the settings and the program's own data are kept.
	 */
	public static String getSystemPathRegular() {
		return getSystemDirectory().getPath();
	}

	/**
	 * The folder of the projects: the setting "projects_path", else a folder under the home.
	 */
	public static String getProjectsPathRegular() {
		// Unlike getPseudosPath, this makes the folder, and whether mkdirs succeeded is not
		// checked.
		String path = getProp().getProperty("projects_path", null);
		path = path == null ? null : path.trim();
		if (path == null || path.isEmpty()) {
			path = new File(System.getProperty("user.home"), PROJECTS_DIR).getPath();
		}

		File directory = new File(path);
		if (!directory.isDirectory()) {
			directory.mkdirs();
		}

		return directory.getPath();
	}

	private static String getOSName() {
		String name = System.getProperty("os.name");
		// Lowercased with Locale.ROOT, so the prefix checks do not depend on the default locale
		// that toEnglishLocale changes. A missing os.name gives "", so every is* check returns
		// false.
		return name == null ? "" : name.toLowerCase(Locale.ROOT);
	}

	public static boolean isWindows() {
		return getOSName().startsWith("windows");
	}

	public static boolean isMac() {
		return getOSName().startsWith("mac");
	}

	public static boolean isLinux() {
		return getOSName().startsWith("linux");
	}

	/**
	 * Japanese where the locale the program started in is Japanese.
	 */
	public static boolean isJapanese() {
		// Compares language codes only, so both ja_JP and plain ja count as Japanese.
		return Locale.JAPANESE.getLanguage().equals(JapaneseHolder.LANGUAGE);
	}

	private static final class JapaneseHolder {
		/**
		 * Set when the holder class is first initialised, which happens at the first isJapanese
		 * call, and never read again after that.
		 */
		private static final String LANGUAGE = Locale.getDefault().getLanguage();
	}

	/**
	 * Formats and parses numbers in English from here on; isJapanese keeps the first locale.
	 */
	public static void toEnglishLocale() {
		// Forces that first read before setDefault; if isJapanese were first called after this
		// line, it would see English.
		isJapanese();
		Locale.setDefault(Locale.ENGLISH);
	}

	/**
	 * The setting "max_cpus" where it is positive, else the processors of this machine.
	 */
	public static int getMaxCPUs() {
		// 0 is the default. A missing, unparsable, zero or negative setting falls through: for
		// example "8" gives 8, while "-2" or "x" give the processor count.
		int maxCPUs = getProp().getIntProperty("max_cpus", 0);
		if (maxCPUs > 0) {
			return maxCPUs;
		}

		// Math.max keeps the result at 1 or more.
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}
}
