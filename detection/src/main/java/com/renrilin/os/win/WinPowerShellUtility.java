package com.renrilin.os.win;

import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinPowerShellUtility {
	private static final Logger log = LoggerFactory.getLogger(WinPowerShellUtility.class);

    /**
     * Returns the windows logged in username
     * Attempts command 'powershell.exe Get-WMIObject -class Win32_ComputerSystem | select username'
     *
     * @return windows logged in username
     */
	public String getUsername(String validUserNamePatternString) {
		// Windows 7 or later is required. runPowerShellCmd checks this too, but the check here
		// fails before the pattern is compiled.
		if (!SystemProperties.isOsVersionWindows7OrGreater()) {
			throw new CommandException("Cannot execute method on a machine that is not using OS windows 7 or greater. Current OS: {}",
					SystemProperties.getOsDetails());
		}

		String command = "powershell.exe Get-WMIObject -class Win32_ComputerSystem | select username";
		Collection<String> usernamePowerShellOutputs = runPowerShellCmd(command);
		// The caller's pattern is only searched for (find), not matched in full. The first trimmed
		// line containing a match is returned, so it should reject the "username" header and the
		// dashes line.
		Pattern isValidUsername = Pattern.compile(validUserNamePatternString);
		Matcher lineCaptureMatcher = isValidUsername.matcher("");

		String username = null;
		for (String line : usernamePowerShellOutputs) {
			log.trace("Windows username Line: {}", line);
			lineCaptureMatcher.reset(line);
			if (line.trim().length() > 0 && lineCaptureMatcher.find()) {
				username = line.trim();
				break;
			}
		}

		// Throws rather than returning null, so callers always get a username or an exception.
		if (username == null) throw new CommandException("Unable to find the current windows username.");
		return username;
	}

    /**
     * Returns a list of paths for user home directories for all existing windows users
     * Attempts command 'powershell.exe Get-WMIObject -class win32_userprofile | select localpath'
     *
     * @return a set of paths for all user home directories for existing windows users
     */
    public Set<String> getUserHomeDirsForAllExistingWindowsUsersUsers() {

        Collection<String> powerShellOutput = runPowerShellCmd("powershell.exe Get-WMIObject -class win32_userprofile | select localpath");
        // Keeps lines that look like an absolute drive path, for example "C:\Users\name". The
        // "localpath" header and the dashes separator fail the drive-letter anchor and are
        // dropped.
        Pattern isValidWindowsPath = Pattern.compile("^[a-zA-Z]:\\\\(((?![<>:\"/\\\\|?*]).)+((?<![ .])\\\\)?)*$");
        Matcher lineCaptureMatcher = isValidWindowsPath.matcher("");

        // A set, so a profile path reported twice is kept only once.
        Set<String> userHomeDirs = new HashSet<>();
        for (String line : powerShellOutput) {
            log.trace("Windows localPath Line: {}", line);
            lineCaptureMatcher.reset(line);
            if (lineCaptureMatcher.find()) {
                userHomeDirs.add(line.trim());
            }
        }

        return userHomeDirs;
    }

    /**
     * runs a command in Windows Powershell and returns its non-empty lines of output, trimmed
     *
     * @param command the command line to execute
     *
     * @return a list of the trimmed, non-empty output lines
     */
    private Collection<String> runPowerShellCmd(String command) {
        List<String> returnedLines = new ArrayList<>();

        if (!SystemProperties.isOsVersionWindows7OrGreater()) {
            throw new CommandException("Cannot execute method on a machine that is not using OS windows 7 or greater. Current OS: {}",
                    SystemProperties.getOsDetails());
        }

        try {
            Process powerShellProcess = Runtime.getRuntime().exec(command);
            // Closing stdin lets PowerShell see end of input and exit instead of waiting for
            // console input.
            powerShellProcess.getOutputStream().close();
            BufferedReader br = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()));

            String line;
            // Only stdout is read, so stderr is never collected. Reading until EOF also waits for
            // the process to close its output.
            while ((line = br.readLine()) != null) {
                log.trace("Windows Powershell output line Line: {}", line);
                if (line.trim().length() > 0) {
                    returnedLines.add(line.trim());
                }
            }
            br.close();

        } catch (IOException e) {
            // Any I/O failure starting or reading the process becomes a CommandException that
            // carries the command text.
            throw new CommandException("Something went wrong while running Powershell cmd: {}. {}", command, e);
        }

        return returnedLines;
    }
}
