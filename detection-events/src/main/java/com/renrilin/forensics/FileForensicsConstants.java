/*
 * Defines the file-forensics settings: keys, defaults and, for some, allowed ranges. The default
 * set of system exclusion patterns is built from four groups of Java regexes (all systems,
 * Windows, Mac, Linux), combined with OsPatternList.Builder. ALL_SETTINGS gathers every setting
 * declared here into one immutable set.
 */
package com.renrilin.forensics;

import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.BoundedLongSetting;
import com.renrilin.setting.IntSetting;
import com.renrilin.setting.PatternListSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.StringArraySetting;
import com.renrilin.setting.StringListSetting;
import com.renrilin.setting.TimeSetting;
import com.renrilin.utils.OsPatternList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static constants; the protected pattern sets can also be seen by subclasses and code
 * in this package.
 */
public class FileForensicsConstants {

	/**
	 * Applied on every operating system. The patterns use forward slashes and "(?i)" for
	 * case-insensitive parts; for example, "/a/12345678/b/cp" matches the first pattern, because
	 * "12345678" has eight or more digits and a later segment starts with "cp".
	 */
	protected static final Set<String> ALL_OS_EXCLUSION_DEFAULTS = ImmutableSet.of(
			".*/(?:42|\\d{8,}).*/(?:cp|~).*",
			"(?i).*/CrashPlan.*/(?:cache|log|conf|manifest|metadata|upgrade)/.*",
			".*\\.cprestoretmp.*",
			"(?i).*/Google/Chrome/.*cache.*",
			"(?i).*/Mozilla/Firefox/.*cache.*",
			"/proc/.*", // Process information
			".*\\.bkf",
			".*\\.hdd",
			".*\\.hds",
			".*\\.nvram",
			".*\\.part",
			".*\\.pvm",
			".*\\.pvs",
			".*\\.sparsebundle",
			".*\\.sparseimage",
			".*\\.tib",
			".*\\.vdi",
			".*\\.vfd",
			".*\\.vhd",
			".*\\.vmc",
			".*\\.vmdk",
			".*\\.vmem",
			".*\\.vmsd",
			".*\\.vmsn",
			".*\\.vmss",
			".*\\.vmtm",
			".*\\.vmwarevm",
			".*\\.vmx",
			".*\\.vmxf",
			".*\\.vsv",
			".*\\.vud",
			".*\\.xva"
	);

	/**
	 * Most entries start with "^[^:]+?\\:", which stands in for a drive prefix of any text up to
	 * the first colon, so "C:/Windows/AppReadiness/x" matches; all of them expect forward slashes,
	 * not backslashes.
	 */
	protected static final Set<String> WINDOWS_EXCLUSION_DEFAULTS = ImmutableSet.of(
			"(?i).*/Microsoft.*/Windows/.*\\.edb", // Exchange and Search transaction logs and database files
			"(?i).*/hiberfil\\.sys", // Saved copy of memory
			"(?i).*/ntuser.dat.*", // User registry
			"(?i).*\\.rbf", // Windows Recovery enviroment files
			".*/Microsoft.*/RecoveryStore.*", // Exclude /Microsoft/**/RecoveryStore*
			".*/System Volume Information/.*",
			".*/pagefile.sys",
			".*/swapfile.sys",
			".*AppData/Local/Google/Chrome/User Data/.*",
			".*Cookies$", // Cookie files
			".*Cookies-journal$", // Cookie journal files
			"^[^:]+?\\:/Program Files/PostgreSQL/9.6/data/pg_stat_tmp.*",
			"^[^:]+?\\:/Program Files/WindowsApps/.*?\\.png$", // Attempt to exclude WindowsApps/*/*.png files
			"^[^:]+?\\:/Program Files/WindowsApps/.*?\\.ttf$", // Attempt to exclude WindowsApps/*/*.ttf files
			"^[^:]+?\\:/ProgramData/Microsoft/DataMart/PaidWiFi/.*",
			"^[^:]+?\\:/ProgramData/Microsoft/Windows Defender/Scans/mpenginedb.db.*",
			"^[^:]+?\\:/ProgramData/Microsoft/Windows Defender/Support/.*",
			"^[^:]+?\\:/Users/[^/]+?/AppData/Local/Microsoft/Windows/Notifications/wpndatabase\\.db.*", // Notification database
			"^[^:]+?\\:/Users/[^/]+?/AppData/Local/Microsoft/Windows/Notifications/wpnidm/.*",
			"^[^:]+?\\:/Users/[^/]+?/AppData/Local/Microsoft/Windows/Explorer/.*",
			"^[^:]+?\\:/Windows/AppReadiness/.*",
			"^[^:]+?\\:/Windows/Boot/PCAT/it-IT/.*?\\.mui$", // Windows PE language strings
			"^[^:]+?\\:/Windows/InfusedApps/.*?\\.png$", // System icons
			"^[^:]+?\\:/Windows/InfusedApps/.*?\\.ttf$", // System fonts
			"^[^:]+?\\:/Windows/Performance/WinSAT/.*",
			"^[^:]+?\\:/Windows/System32/wbem/Repository.*",
			"^[^:]+?\\:/Windows/SystemApps/.*?\\.png$", // Attempt to exclude SystemApps/*/*.png files (system icons)
			"^[^:]+?\\:/Windows/SystemApps/.*?\\.ttf$", // Attempt to exclude SystemApps/*/*.ttf files
			"^[^:]+?\\:/Windows/WinSxS/.*?\\.png$" // System icons
	);

	/**
	 * Mac defaults; "(Profile [0-9]+)" in the Chrome entry matches numbered profiles such as
	 * "Profile 2" as well as "Default".
	 */
	protected static final Set<String> MAC_EXCLUSION_DEFAULTS = ImmutableSet.of(
			"(?i).*/backups.backupdb/.*",
			".*/Code42/Code 42 Service.app/*",
			".*/Code42/SharePlan Helper.app/*",
			".*/Code42/SharePlanMenuItem.app/*",
			".*/Library/Caches/.*",
			".*/Library/Calendars/Calendar Cache",
			".*/Library/Mail/AvailableFeeds/.*",
			".*/Library/Mail/Envelope Index",
			".*/Library/Mirrors/.*",
			".*/Library/PubSub/Database/.*",
			".*/Library/PubSub/Downloads/.*",
			".*/Library/PubSub/Feeds/.*",
			".*/Library/Safari/HistoryIndex.sk",
			".*/Library/Safari/Icons.db",
			".*/Library/Safari/WebpageIcons.db",
			".*/Library/Saved Application State/.*",
			".*/VM Storage",
			".*/iPhoto Library/iPod Photo Cache.*",
			".*/iTunes/Album Artwork/Cache/.*",
			".*MobileBackups/.*", // iOS Backups
			".*\\.Spotlight-.*/.*",
			".*\\.fseventsd.*",
			".*\\.hotfiles\\.btree.*",
			"/Desktop DB",
			"/Desktop DF",
			"/Library/Application Support/ApplePushService/aps.db.*",
			"/Library/Application Support/CrashReporter/.*",
			"/Library/Logs/CrashPlan/.*",
			"/Library/Logs/DiagnosticReports/.*", // Crash reports
			"/Library/Preferences/com.sophos.mcs.plist",
			"/Library/Preferences/com.sophos.sxl4.plist",
			"/Network/.*",
			"/Network/Servers.*",
			"/Previous Systems.*",
			"/System/Library/Extensions/Caches/.*",
			"/Users/[^/]+?/Library/Application Support/Google/Chrome/(Default|(Profile [0-9]+))/(Cookies-journal|Network Persistent State|TransportSecurity|Preferences|History-journal|Visited Links|Favicons-journal|Web Data-journal|QuotaManager-journal|Current Session)", // Ignore common chrome files
			"/Users/[^/]+?/Library/Application Support/Slack/Cache/data_.*$",
			"/Users/[^/]+?/Library/Containers/com.tinyspeck.slackmacgap/Data/Library/Application Support/Slack/Cache/data_.*$",
			"/Users/[^/]+?/Library/IdentityServices/ids.*",
			"/Users/[^/]+?/Library/Metadata/CoreSpotlight/.*",
			"/Volumes/.*",
			"/\\.vol/.*",
			"/afs/.*",
			"/automount/.*",
			"/cores/.*",
			"/dev/.*",
			"/net/.*",
			"/private/Network/.*",
			"/private/tmp/.*",
			"/private/var/automount/.*",
			"/private/var/db/.*",
			"/private/var/db/uuidtext/.*",
			"/private/var/folders/.*",
			"/private/var/log/.*",
			"/private/var/run/.*",
			"/private/var/spool/postfix/.*",
			"/private/var/tmp/.*",
			"/private/var/vm/.*",
			"/Applications/.*\\.strings",
			"/.PKInstallSandboxManager-SystemSoftware/.*\\.strings");

	/**
	 * Linux virtual and runtime paths.
	 */
	protected static final Set<String> LINUX_EXCLUSION_DEFAULTS = ImmutableSet.of(
			"/sys/.*", // Virtual system resources
			"/proc/.*", // Process information
			"/dev/fd/.*" // File descriptors
	);

	/**
	 * The feature is off unless this setting is turned on.
	 */
	public static final BooleanSetting ENDPOINT_FILE_FORENSICS_ENABLED = new BooleanSetting("device_fileForensics_enabled", false);
	public static final StringListSetting DATA_INGEST_SERVICE_LOCATION = new StringListSetting("device_fileForensics_dataIngestService_location", ",");
	/**
	 * Default of 1000, with a 25000 ms (25 second) report delay below.
	 */
	public static final IntSetting DIS_REPORT_SIZE = new IntSetting("device_fileForensics_dataIngestService_reportSize", 1000);
	public static final TimeSetting DIS_REPORT_DELAY = new TimeSetting("device_fileForensics_dataIngestService_reportDelay", TimeUnit.MILLISECONDS, 25000);

	/**
	 * The default watch list is the single entry ":main", and the excluded list is empty by
	 * default.
	 */
	public static final StringArraySetting INCLUDED_PATHS = new StringArraySetting("device_fileForensics_watchPaths_included", ImmutableList.of(":main"));
	public static final StringArraySetting EXCLUDED_PATHS = new StringArraySetting("device_fileForensics_watchPaths_excluded", ImmutableList.of());

	/**
	 * The default groups the four pattern sets by operating system; a configured value takes the
	 * place of this whole default.
	 */
	public static final PatternListSetting SYSTEM_FILE_EXCLUSIONS = new PatternListSetting("device_fileForensics_fileExclusions_system", new OsPatternList.Builder()
			.allOsPatterns(ALL_OS_EXCLUSION_DEFAULTS)
			.windowsPatterns(WINDOWS_EXCLUSION_DEFAULTS)
			.macPatterns(MAC_EXCLUSION_DEFAULTS)
			.linuxPatterns(LINUX_EXCLUSION_DEFAULTS)
			.build());
	/**
	 * Starts as an empty OsPatternList, so only the system exclusions apply by default.
	 */
	public static final PatternListSetting ORG_FILE_EXCLUSIONS = new PatternListSetting("device_fileForensics_fileExclusions_org", new OsPatternList());

	/**
	 * 604800_000 ms is 604800 s, which is 7 × 86400 s, or seven days.
	 */
	public static final TimeSetting SCAN_INTERVAL = new TimeSetting("device_fileForensics_scan_interval", TimeUnit.MILLISECONDS, 604800_000);

	/**
	 * 300_000 ms is five minutes.
	 */
	public static final TimeSetting PROCESSING_INTERVAL = new TimeSetting("device_fileForensics_processing_interval", TimeUnit.MILLISECONDS, 300_000);
	/**
	 * Private, with a default of the single strategy "MD5"; outside this class it is reachable
	 * only through ALL_SETTINGS.
	 */
	private static final StringListSetting HASH_STRATEGIES = new StringListSetting("device_fileForensics_processing_hashStrategies", ",", ImmutableList.of("MD5"));
	public static final BooleanSetting PROCESS_OPEN_FILES = new BooleanSetting("device_fileForensics_processing_openFiles", true);

	/**
	 * The numbers read as a default and a range: 1024 MB by default, kept between 5 and 1048576.
	 */
	public static final BoundedLongSetting DISCARD_MB_HIGH_WATERMARK = new BoundedLongSetting(
			"device_fileForensics_offlineStorageMB_highWatermark", 1024, 5, 1048576);
	/**
	 * Its default of 768 is 75% of the high watermark's 1024 and stays below it; the two are still
	 * separate settings with separate bounds (0 to 1048576 here).
	 */
	public static final BoundedLongSetting DISCARD_MB_LOW_WATERMARK = new BoundedLongSetting(
			"device_fileForensics_offlineStorageMB_lowWatermark", 768, 0, 1048576);

	/**
	 * Default 25, bounded to 3 through 500.
	 */
	public static final BoundedLongSetting MAX_DETECTIONS_PER_FILE_PER_INTERVAL = new BoundedLongSetting(
			"device_fileForensics_maxDetections_perFile_perInterval", 25, 3, 500);

	/**
	 * All fifteen settings declared above, including the private HASH_STRATEGIES; a new setting
	 * has to be added here too, or it is left out of this set.
	 */
	public static final Set<SettingDefinition<?>> ALL_SETTINGS = ImmutableSet.of(
			FileForensicsConstants.DATA_INGEST_SERVICE_LOCATION,
			FileForensicsConstants.DISCARD_MB_HIGH_WATERMARK,
			FileForensicsConstants.DISCARD_MB_LOW_WATERMARK,
			FileForensicsConstants.DIS_REPORT_DELAY,
			FileForensicsConstants.DIS_REPORT_SIZE,
			FileForensicsConstants.ENDPOINT_FILE_FORENSICS_ENABLED,
			FileForensicsConstants.EXCLUDED_PATHS,
			FileForensicsConstants.HASH_STRATEGIES,
			FileForensicsConstants.INCLUDED_PATHS,
			FileForensicsConstants.MAX_DETECTIONS_PER_FILE_PER_INTERVAL,
			FileForensicsConstants.ORG_FILE_EXCLUSIONS,
			FileForensicsConstants.PROCESSING_INTERVAL,
			FileForensicsConstants.PROCESS_OPEN_FILES,
			FileForensicsConstants.SCAN_INTERVAL,
			FileForensicsConstants.SYSTEM_FILE_EXCLUSIONS);
}
