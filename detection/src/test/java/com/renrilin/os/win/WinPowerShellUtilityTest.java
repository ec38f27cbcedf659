/*
 * Exercises WinPowerShellUtility against the powershell.exe that the test run puts first on PATH.
 * The tests steer the OS it reports through the standin.os.name and standin.os.version properties,
 * and the profiles it lists through folders under USERS_DIR. Each test begins as Windows 10 with
 * no user folders, and teardown clears both properties and the folders.
 */
package com.renrilin.os.win;

import com.renrilin.core.CommandException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 17: WinPowerShellUtility on the powershell.exe stand-in (stubs/bin first on PATH, set by surefire). */
class WinPowerShellUtilityTest {
	// The folder whose subfolders the stand-in lists as user profiles (surefire sets the variable).
	private static final Path USERS_DIR = Paths.get(System.getenv().getOrDefault("POWERSHELL_STANDIN_USERS_DIR",
			System.getProperty("user.dir") + "/target/standin-users"));

	private final WinPowerShellUtility utility = new WinPowerShellUtility();

	@BeforeEach
	void runAsWindows10() throws IOException {
		System.setProperty("standin.os.name", "Windows 10");
		System.setProperty("standin.os.version", "10.0");
		deleteUsersDir();
	}

	@AfterEach
	void restore() throws IOException {
		System.clearProperty("standin.os.name");
		System.clearProperty("standin.os.version");
		deleteUsersDir();
	}

	@Test
	void getUsernameReturnsTheHostAndUserLine() {
		// The pattern asks for host, one backslash, then user, with no whitespace or further
		// backslash: "HOST\alice" matches, "HOST\a b" does not.
		String username = utility.getUsername("^[^\\\\\\s]+\\\\[^\\\\\\s]+$");

		// The user part must equal the JVM's user.name. It is quoted so regex characters in the
		// name match literally.
		assertTrue(username.matches("[^\\\\]+\\\\" + Pattern.quote(System.getProperty("user.name"))), username);
	}

	@Test
	void homeDirsHoldOnePathPerUserFolder() throws IOException {
		Files.createDirectories(USERS_DIR.resolve("alice"));
		Files.createDirectories(USERS_DIR.resolve("Bob Smith"));

		// Each folder name becomes one C:\Users path, spaces kept. The result is compared as a
		// set, so order is not checked.
		assertEquals(Set.of("C:\\Users\\alice", "C:\\Users\\Bob Smith"), utility.getUserHomeDirsForAllExistingWindowsUsersUsers());
	}

	@Test
	void refusesOffWindowsAndWhenNoLineMatches() {
		// When no output line matches the pattern, a CommandException is thrown instead of an
		// empty result.
		assertThrows(CommandException.class, () -> utility.getUsername("^nothing-matches-this$"));

		// Reporting Linux makes both methods throw CommandException.
		System.setProperty("standin.os.name", "Linux");
		System.setProperty("standin.os.version", "6.1");
		assertThrows(CommandException.class, () -> utility.getUsername(".+"));
		assertThrows(CommandException.class, utility::getUserHomeDirsForAllExistingWindowsUsersUsers);
	}

	private static void deleteUsersDir() throws IOException {
		if (Files.exists(USERS_DIR)) {
			try (Stream<Path> paths = Files.walk(USERS_DIR)) {
				// Reverse order deletes the deepest paths first, so each folder is already empty
				// when its turn comes. Failed deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
