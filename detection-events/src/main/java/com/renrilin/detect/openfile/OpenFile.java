/*
 * Immutable record of one file access: path, process name, username, timestamp and event type. It
 * can only be created through the nested Builder, whose build() rejects any missing field and any
 * event type other than UPLOAD, DOWNLOAD or OPEN. OpenFileDetectionEvent.Builder(OpenFile) reads
 * the timestamp, process name and username from an instance.
 */
package com.renrilin.detect.openfile;

import com.renrilin.detect.FileEventType;
import com.google.common.base.Preconditions;

public class OpenFile {

	private final String filePath;
	private final String processName;
	private final String username;
	/**
	 * Primitive, so an OpenFile always has a timestamp; the builder's nullable Long is unboxed
	 * into it.
	 */
	private final long timestamp;
	/**
	 * Limited by build() to UPLOAD, DOWNLOAD or OPEN.
	 */
	private final FileEventType fileEventType;

	/**
	 * Can only be constructed via the associated Builder object.
	 */
	private OpenFile(Builder builder) {
		this.fileEventType = builder.fileEventType;
		this.filePath = builder.filePath;
		this.processName = builder.processName;
		this.username = builder.username;
		// build() checks the timestamp for null before calling this constructor, so this unboxing
		// never sees null.
		this.timestamp = builder.timestamp;
	}

	public FileEventType getFileEventType() {
		return this.fileEventType;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getProcessName() {
		return this.processName;
	}

	public String getUsername() {
		return this.username;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Builder for an OpenFile.
	 */
	public static class Builder {

		private FileEventType fileEventType;
		private String filePath;
		private String processName;
		private String username;
		/**
		 * Boxed so that an unset timestamp stays null and build() can report it as missing instead
		 * of quietly defaulting to 0.
		 */
		private Long timestamp;

		public Builder() {
		}

		public Builder fileEventType(FileEventType fileEventType) {
			this.fileEventType = fileEventType;
			return this;
		}

		public Builder filePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		public Builder processName(String processName) {
			this.processName = processName;
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		/**
		 * Passing null clears a value set earlier, and build() then fails with "missing
		 * timestamp".
		 */
		public Builder timestamp(Long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		/**
		 * Build an OpenFile.
		 * 
		 * @return
		 *         The constructed OpenFile.
		 * @throws IllegalArgumentException
		 *         Upon failed precondition checks.
		 */
		public OpenFile build() throws IllegalArgumentException {
			Preconditions.checkArgument(fileEventType != null, "missing fileEventType");
			// This check has no message, so a disallowed event type throws
			// IllegalArgumentException with no detail text.
			Preconditions.checkArgument(fileEventType == FileEventType.UPLOAD
					|| fileEventType == FileEventType.DOWNLOAD
					|| fileEventType == FileEventType.OPEN);
			Preconditions.checkArgument(filePath != null, "missing filePath");
			Preconditions.checkArgument(processName != null, "missing processName");
			Preconditions.checkArgument(username != null, "missing username");
			Preconditions.checkArgument(timestamp != null, "missing timestamp");
			// The checks run in order, so only the first failure is reported; for example, a
			// builder with only fileEventType(OPEN) set fails with "missing filePath".
			return new OpenFile(this);
		}

	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("OpenFile{");
		sb.append("filePath='").append(filePath).append('\'');
		sb.append(", processName='").append(processName).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append(", timestamp=").append(timestamp);
		sb.append(", fileEventType=").append(fileEventType);
		sb.append('}');
		return sb.toString();
	}

}
