/*
 * Finds OneDrive sync folders under a given home directory. findProviders keeps the enum entries
 * whose OS equals the one passed to the constructor and runs findOneDriveOption on each in
 * declaration order. findOneDriveOption reads global.ini in the entry's settings directory to get
 * the "cid" value, then reads the matching <cid>.ini beside it. From that file, the first
 * "library" line is matched with the entry's regex to get one folder; failing that, the
 * "libraryScope" line is split into quoted tokens, and each existing directory becomes a provider.
 * Missing or unreadable files are logged and give an empty list, not an exception.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OneDriveLocator {
    /**
     * The logger is named after the nested enum class rather than the outer class.
     */
    private static final Logger log = LoggerFactory.getLogger(OneDriveLocations.class);

    /**
     * Each constant pairs an OS with a settings directory relative to the home directory, a log
     * label, and a regex whose group 1 is the folder path taken from the settings line.
     */
    public enum OneDriveLocations {
        /**
         * Captures a quoted absolute path at the end of the line, e.g. library = 1 4
         * "/Users/a/OneDrive" gives /Users/a/OneDrive.
         */
        MacOneDriveBasicLocation(Os.Macintosh, MAC_LIB_RELATIVE_PATH, "Basic", "\"(/.*)\"\\s*$"),
        /**
         * The regex is matched case-sensitively against the line as read, so the literal lowercase
         * "personal" must precede the quoted path.
         */
        MacOneDrivePersonalLocation(Os.Macintosh, MAC_LIB_RELATIVE_PATH + "/Personal", "Personal", ".*personal\\s*\"(.*)\""),
        MacOneDriveBusinessLocation(Os.Macintosh, MAC_LIB_RELATIVE_PATH + "/Business1", "Business", ".*business\\s*\"(.*)\""),
        MacOneDrivePersonalLocationV2(Os.Macintosh, MAC_LIB_RELATIVE_PATHV2 + "/Personal", "Personal V2", ".*personal\\s*\"(.*)\""),
        MacOneDriveBusinessLocationV2(Os.Macintosh, MAC_LIB_RELATIVE_PATHV2 + "/Business1", "Business V2", ".*business\\s*\"(.*)\""),
        /**
         * Shares its label with the entry above, so their log lines differ only by the settings
         * file path.
         */
        MacOneDriveBusinessLocationV2_2(Os.Macintosh,MAC_LIB_RELATIVE_PATHV2 + "/Business2", "Business V2", ".*business\\s*\"(.*)\""),
        
        /**
         * Windows paths are built with File.separator, so they only take the Windows form when the
         * code runs on Windows.
         */
        WinOneDrivePersonalLocation(Os.Windows, WIN_LIB_RELATIVE_PATH + File.separator + "Personal", "Personal", ".*personal\\s*\"(.*)\""),
        WinOneDriveBusinessLocation(Os.Windows, WIN_LIB_RELATIVE_PATH + File.separator + "Business1", "Business", ".*business\\s*\"(.*)\""),
        WinOneDriveBusinessLocation2(Os.Windows, WIN_LIB_RELATIVE_PATH + File.separator + "Business2", "Business", ".*business\\s*\"(.*)\"");

        private final Os os;
        private final String directoryPath;
        /**
         * This value exists for debugging purposes
         */
        private final String description;
        /**
         * The regular expression that can be used to extract the installation path
         */
        private final String regExpression;

        OneDriveLocations(Os os, String directoryPath, String description, String regExpression) {
            this.os = os;
            this.directoryPath = directoryPath;
            this.description = description;
            this.regExpression = regExpression;
        }

        public Os getOs() {
            return os;
        }

        public String getDirectoryPath() {
            return directoryPath;
        }

        public String getDescription() {
            return description;
        }

        public String getRegExpression() {
            return regExpression;
        }
    }

    /**
     * Appended straight to the home directory, so the home path must not end with a separator,
     * e.g. "/Users/a" + this.
     */
    private static final String MAC_LIB_RELATIVE_PATH = "/Library/Containers/com.microsoft.OneDrive-mac/Data/Library/Application Support/OneDrive/settings";
    private static final String MAC_LIB_RELATIVE_PATHV2 = "/Library/Application Support/OneDrive/settings";
    private static final String WIN_LIB_RELATIVE_PATH = File.separator + "AppData" + File.separator + "Local" + File.separator
            + "Microsoft" + File.separator + "OneDrive" + File.separator + "settings";
    private static final String ONE_DRIVE_GLOBAL_SETTINGS = "/global.ini";

    private final String userHomeDirectory;
    private final Os currentOs;

    /**
     * currentOs decides which enum entries are scanned. userHomeDirectory is used as a raw string
     * prefix for every settings path.
     */
    public OneDriveLocator(Os currentOs, String userHomeDirectory) {
        this.currentOs = currentOs;
        this.userHomeDirectory = userHomeDirectory;
    }

    /**
     * Locate the OneDrive directories on the current OS
     *
     * @return A list of cloud storage provider objects for each OneDrive directory found
     */
    public List<CloudStorageProvider> findProviders() {
        List<CloudStorageProvider> results = new ArrayList<>();
        List<OneDriveLocations> locationsForCurrentOs = Arrays.stream(OneDriveLocations.values())
            .filter(loc -> loc.os.equals(currentOs))
            .collect(Collectors.toList());
        for (OneDriveLocations location : locationsForCurrentOs) {
            log.debug("finding OneDrive options for oneDrive location = {}", location);
            results.addAll(findOneDriveOption(location));
        }
        return results;
    }

    /**
     * Returns at most one provider from a library line, or any number from a libraryScope line.
     */
    List<CloudStorageProvider> findOneDriveOption(OneDriveLocations location) {
        List<CloudStorageProvider> results = new ArrayList<>();
        // Find out the settings file name (minus the .ini extension) we're looking for
        File globalSettings = new File(this.userHomeDirectory + location.getDirectoryPath() + ONE_DRIVE_GLOBAL_SETTINGS);
        // Properties parses key=value lines, so a line such as cid = abc123 yields abc123 as the
        // settings file name.
        Properties props = new Properties();
        // location.os always equals currentOs here, because findProviders filters on it.
        try (Reader fileReader = getOsSpecificFileReader(location.os, globalSettings)) {
            props.load(fileReader);
        } catch (FileNotFoundException e) {
            log.debug("OneDrive global properties file not found: {}", globalSettings.getAbsolutePath());
            return results;
        } catch (IOException e) {
            log.warn("Failed to read OneDrive global settings file: {}", globalSettings.getAbsolutePath(), e);
            return results;
        }
        String settingsFileName = props.getProperty("cid");
        // A missing or blank cid gives no settings file to open, so this location yields nothing.
        if (Strings.isNullOrEmpty(settingsFileName)) {
            log.warn("Could not extract OneDrive settings file name from global settings file: {}", globalSettings.getAbsolutePath());
            return results;
        }
        // E.g. home /Users/a with the Mac V2 Personal entry gives /Users/a/Library/Application
        // Support/OneDrive/settings/Personal/abc123.ini.
        settingsFileName = this.userHomeDirectory + location.getDirectoryPath() + File.separator + settingsFileName + ".ini";

        File settings = new File(settingsFileName);
        List<String> settingLines = new ArrayList<>();
        // Lines are buffered in memory because two separate searches run over them below.
        try (BufferedReader br = new BufferedReader(getOsSpecificFileReader(location.os, settings))) {
            String curLine;
            while ((curLine = br.readLine()) != null) {
                settingLines.add(curLine);
            }
        } catch (FileNotFoundException e) {
            log.warn("No OneDrive settings file found for {}: {}", location.getDescription(), settingsFileName);
            return results;
        } catch (IOException e) {
            log.warn("Failed to read OneDrive settings file for {}: {}", location.getDescription(), settingsFileName);
            return results;
        }

        // The match ignores case. Lines beginning "libraryScope" do not match, because the
        // character after "library" must be a space or '='.
        Optional<String> libraryValue = settingLines.stream()
            .filter(line -> line.toLowerCase().startsWith("library =") || line.toLowerCase().startsWith("library="))
            .findFirst();

        // The bare "libraryscope" prefix covers the first test too, so any line starting with it,
        // in any case, is taken.
        Optional<String> libraryScopeValue = settingLines.stream()
            .filter(line -> line.toLowerCase().startsWith("libraryscope = ") || line.toLowerCase().startsWith("libraryscope"))
            .findFirst();

        // A library line takes precedence. libraryScope is consulted only when no library line
        // exists or its path cannot be extracted or is not a directory.
        if (libraryValue.isPresent()) {
            Optional<CloudStorageProvider> provider = extractProvider(location, libraryValue.get());
            if (provider.isPresent()) {
                results.add(provider.get());
                return results;
            }
        }
        // Returns even when no token is an existing directory, so the warning below is skipped in
        // that case.
        if (libraryScopeValue.isPresent()) {
            results.addAll(extractProviderFromLibraryScope(libraryScopeValue.get()));
            return results;
        }

        log.warn("Failed to find library property in OneDrive configuration for {}: {}", location.getDescription(), settingsFileName);
        return results;
    }

    /**
     * The parameter shadows the field of the same name. UnsupportedEncodingException is a subclass
     * of IOException, so callers' IOException handlers also catch it.
     */
    private Reader getOsSpecificFileReader(Os currentOs, File fileToRead) throws FileNotFoundException, UnsupportedEncodingException {
        if (currentOs == Os.Windows) {
            log.debug("Using windows specific InputStreamReader. Encoding used = UTF-16LE");
            return new InputStreamReader(new FileInputStream(fileToRead), "UTF-16LE");
        }
        // Defaulted to mac behavior
        return new InputStreamReader(new FileInputStream(fileToRead));
    }

    /**
     * All File creation in extractProvider goes through here, so a subclass can supply its own
     * File objects.
     */
    protected File makeFile(String path) {
        return new File(path);
    }

    /**
     * find() lets the pattern match anywhere in the line. The extracted path must also be an
     * existing directory to produce a provider.
     */
    protected Optional<CloudStorageProvider> extractProvider(OneDriveLocations location, String libraryValue) {
        Pattern installPattern = Pattern.compile(location.getRegExpression());
        Matcher matcher = installPattern.matcher(libraryValue);
        if (!matcher.find()) {
            log.warn("Failed to extract OneDrive installation path of type {} from {}", location.getDescription(), libraryValue);
            return Optional.empty();
        }
        String installationPath = matcher.group(1);

        File installationLocation = makeFile(installationPath);
        if (!installationLocation.isDirectory()) {
            log.warn("OneDrive directory does not appear to exist on disk for {}: {}", location.getDescription(), installationPath);
            return Optional.empty();
        }

        return Optional.of(new CloudStorageProvider(PersonalCloudStorageType.ONEDRIVE, installationPath));
    }

    protected Collection<CloudStorageProvider> extractProviderFromLibraryScope(String libraryScopeValue) {
        // A space splits only when an even number of quotes follows it, i.e. outside quotes:
        // libraryScope = 0 "/Users/a/One Drive" gives libraryScope, =, 0 and "/Users/a/One Drive".
        // The limit -1 keeps trailing empty tokens.
        String[] tokens = libraryScopeValue.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1); //Split around delimiter not contained within quotes (allows paths with spaces in them to survive)
        return Arrays.stream(tokens)
                .map(t -> t.replaceAll("\"",""))
                .filter(t -> isExistingDirectory(t))
                .map(t -> new CloudStorageProvider(PersonalCloudStorageType.ONEDRIVE, t))
                .collect(Collectors.toList()); //Multiple OneDrive accounts can be supported; every token that is an existing directory becomes a provider
    }

    protected boolean isExistingDirectory(String path) {
        File f = new File(path);
        return f.exists() && f.isDirectory();
    }
}
