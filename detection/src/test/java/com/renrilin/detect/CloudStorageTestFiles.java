package com.renrilin.detect;

import com.renrilin.io.FileUtilityService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;

/** Lays out the files cloud-storage apps leave in a home folder, for the provider tests. */
public final class CloudStorageTestFiles {

	/**
	 * The mkdirs result is ignored, so an existing directory is accepted.
	 */
	public static File dir(File base, String rel) {
		File d = new File(base, rel);
		d.mkdirs();
		return d;
	}

	public static File write(File f, String text, Charset cs) throws IOException {
		// Parents are created first, so callers can name nested paths directly.
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text, cs);
		return f;
	}

	/** Dropbox info.json with a "personal" section holding path and, if given, root_path. */
	public static File dropboxInfo(File f, String path, String rootPath) throws IOException {
		// A null rootPath leaves the key out rather than writing a JSON null.
		JSONObject personal = new JSONObject().put("path", path);
		if (rootPath != null) {
			personal.put("root_path", rootPath);
		}
		return write(f, new JSONObject().put("personal", personal).toString(), StandardCharsets.UTF_8);
	}

	/** A SQLite table of two text columns filled with key/value pairs. */
	public static File sqlite(File f, String table, String keyCol, String valueCol, String... keyValues) throws SQLException {
		f.getParentFile().mkdirs();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
			try (Statement s = c.createStatement()) {
				// Table and column names are spliced into the SQL text. Only the values are bound
				// as parameters.
				s.execute("CREATE TABLE " + table + " (" + keyCol + " TEXT, " + valueCol + " TEXT)");
			}
			try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
				// keyValues alternates key and value. An odd length throws on the last key, which
				// has no value.
				for (int i = 0; i < keyValues.length; i += 2) {
					p.setString(1, keyValues[i]);
					p.setString(2, keyValues[i + 1]);
					p.executeUpdate();
				}
			}
		}
		return f;
	}

	/** Files outside the home (app bundles, mounted volumes, drives) are looked for under root instead. */
	public static FileUtilityService rootedAt(File root, String... outsidePrefixes) {
		return new FileUtilityService() {
			@Override
			public File newFile(String path) {
				for (String prefix : outsidePrefixes) {
					if (path.startsWith(prefix)) {
						// The whole path is appended to root, e.g. "/Volumes/X" becomes
						// root/Volumes/X.
						return new File(root, path);
					}
				}
				return new File(path);
			}
		};
	}

	public static CloudStorageProvider provider(PersonalCloudStorageType type, File location) {
		// getPath is used, not the absolute path, so it matches providers built from the same
		// File.
		return new CloudStorageProvider(type, location.getPath());
	}

	private CloudStorageTestFiles() {
	}
}
