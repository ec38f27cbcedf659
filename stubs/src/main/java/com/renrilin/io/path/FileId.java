/* Stand-in for the agent's path library: a file's id in a plan, the SHA-256 of the plan uid and the file's path. */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FileId {

	private final byte[] bytes;

	public FileId(byte[] bytes) {
		this.bytes = bytes;
	}

	public static FileId getFileId(PlanUid planUid, String path) {
		return new FileId(Hashing.sha256().newHasher().putLong(planUid.asPrimitive())
				.putString(path, StandardCharsets.UTF_8).hash().asBytes());
	}

	/** The id of the folder holding path ("/a/b" gives that of "/a", "/a" that of "/"). */
	public static FileId getParentFileId(PlanUid planUid, String path) {
		int i = path.lastIndexOf('/');
		return getFileId(planUid, i > 0 ? path.substring(0, i) : "/");
	}

	public byte[] array() {
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileId && Arrays.equals(bytes, ((FileId) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return BaseEncoding.base16().lowerCase().encode(bytes);
	}
}
