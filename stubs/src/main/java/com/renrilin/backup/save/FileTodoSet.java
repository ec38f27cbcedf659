// Stand-in for the agent's backup library: a small queue of file todos kept in an index file under its folder.
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.indexfile.IndexFileClearedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FileTodoSet {
	private final File indexFile;
	private LinkedHashMap<String, FileTodoIndex> todos; // null while closed

	public FileTodoSet(String folder) { indexFile = new File(folder, "filetodo.idx"); }

	// Lines of "length<TAB>lastModified<TAB>path"; an unreadable index is deleted and reported.
	public void open() throws IOException {
		Files.createDirectories(indexFile.getParentFile().toPath());
		LinkedHashMap<String, FileTodoIndex> read = new LinkedHashMap<>();
		if (indexFile.exists()) {
			for (String line : Files.readAllLines(indexFile.toPath())) {
				try {
					String[] f = line.split("\t", 3);
					FileTodoIndex todo = FileTodoIndex.newIndex(new BackupFile(new File(f[2])), false, Long.parseLong(f[0]), Long.parseLong(f[1]));
					read.put(todo.getFileId(), todo);
				} catch (RuntimeException e) {
					Files.delete(indexFile.toPath());
					throw new IndexFileClearedException("Cleared unreadable index " + indexFile + ": " + e);
				}
			}
		}
		todos = read;
	}

	public void close() { todos = null; }

	public void clear() throws IOException {
		Files.deleteIfExists(indexFile.toPath());
		if (todos != null) todos.clear();
	}

	public int getNumTodos() { return todos == null ? 0 : todos.size(); }

	public void addFileTodoIndex(FileTodoIndex todo) throws IOException {
		checkOpen().put(todo.getFileId(), todo);
		save();
	}

	// The oldest todo; callers pass null for where to start.
	public FileTodoIndex getNextFileTodo(FileTodoIndex after) throws IOException {
		Iterator<FileTodoIndex> it = checkOpen().values().iterator();
		return it.hasNext() ? it.next() : null;
	}

	public void removeFileTodoIndex(String fileId) throws IOException {
		if (checkOpen().remove(fileId) != null) save();
	}

	private LinkedHashMap<String, FileTodoIndex> checkOpen() throws IOException {
		if (todos == null) throw new IOException("File todo set is not open: " + indexFile);
		return todos;
	}

	private void save() throws IOException {
		List<String> lines = new ArrayList<>();
		for (FileTodoIndex t : todos.values()) {
			lines.add(t.length + "\t" + t.lastModified + "\t" + t.getBackupFile().getSourceFile().getPath());
		}
		Files.write(indexFile.toPath(), lines);
	}
}
