/*
 * Describes one detected file event as an immutable value, normally made through the nested
 * Builder. Callers chain setters on a Builder, then build() runs the protected constructor, which
 * copies every builder field and derives fileName from fullPath. build() then calls validate(),
 * which checks the fields each event type requires and throws IllegalArgumentException on the
 * first failure. The @Since markers let a Gson instance set to a version leave out newer fields,
 * so version 1.1 omits the 1.2 timestamps and owner. equals, hashCode and toString all cover the
 * same sixteen fields.
 */
package com.renrilin.detect;

import com.renrilin.crypto.MD5Value;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.io.File;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class DetectionFile {
	@Since(1.0)
	private final String fileName;
	@Since(1.0)
	private final String fullPath;
	@Since(1.0)
	private final FileEventType fileEventType;
	@Since(1.0)
	private final FileType fileType;
	@Since(1.0)
	private final Long length;
	@Since(1.0)
	private final Long lastModified;
	@Since(1.0)
	private final String md5;  // HEX representation of the MD5
	@Since(1.1)
	private final String sha256; // Hex representation of the SHA256.
	@Since(1.1)
	private final String mimeTypeByExtension;
	@Since(1.1)	
	private final String mimeTypeByBytes;
	@Since(1.0)
	private final String mimeType;
	@Since(1.0)
	private final Long detectionTimestamp;
	@Since(1.0)
	public final Boolean restoreSuccessful;	
	@Since(1.2)
	private final Long contentChangeTimestamp;
	@Since(1.2)
	private final Long createTimestamp;
	@Since(1.2)
	private final String fileOwnerUsername;

	/**
	 * Copies builder state without checking it, so an instance created here directly, rather than
	 * through build(), has not passed validate().
	 */
	protected DetectionFile(Builder builder) {
		this.fullPath = builder.fullPath;
		this.sha256 = builder.sha256;
		this.mimeTypeByExtension = builder.mimeTypeByExtension;
		this.mimeTypeByBytes = builder.mimeTypeByBytes;
		// a missing path is reported by validate()
		this.fileName = this.fullPath != null ? new File(this.fullPath).getName() : null;
		this.fileEventType = builder.fileEventType;
		this.fileType = builder.fileType;
		this.length = builder.length;
		this.lastModified = builder.lastModified;
		this.md5 = builder.md5;
		this.mimeType = builder.mimeType;
		this.detectionTimestamp = builder.detectionTimestamp;
		this.restoreSuccessful = builder.restoreSuccessful;
		this.contentChangeTimestamp = builder.contentChangeTimestamp;
		this.createTimestamp = builder.createTimestamp;
		this.fileOwnerUsername = builder.fileOwnerUsername;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public FileEventType getFileEventType() {
		return fileEventType;
	}

	public FileType getFileType() {
		return fileType;
	}

	/**
	 * Unboxes the stored Long, so it throws NullPointerException when length was never set, which
	 * validate() allows for RULE_MATCH events.
	 */
	public long getLength() {
		return length;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public String getMD5Hash() {
		return md5;
	}

	public String getSha256() {
		return sha256;
	}

	public String getMimeTypeByExtension() {
		return mimeTypeByExtension;
	}

	public String getMimeTypeByBytes() {
		return mimeTypeByBytes;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public Boolean isRestoreSuccessful() {
		return restoreSuccessful;
	}

	public Long getDetectionTimestamp() {
		return detectionTimestamp;
	}
	
	public Long getContentChangeTimestamp() {
		return contentChangeTimestamp;
	}

	public Long getCreateTimestamp() {
		return createTimestamp;
	}

	public String getFileOwnerUsername() {
		return fileOwnerUsername;
	}

	/**
	 * Each setter overwrites one field and returns the same Builder for chaining; build() can be
	 * called more than once, each call making a separate instance from the current values.
	 */
	public static class Builder {
		private String fullPath;
		private FileType fileType;
		private Long length;
		private Long lastModified;
		private FileEventType fileEventType;
		private String md5;
		private String sha256;
		private String mimeType;
		private String mimeTypeByExtension;
		private String mimeTypeByBytes;
		private Long detectionTimestamp;
		private Boolean restoreSuccessful;
		private Long contentChangeTimestamp;
		private Long createTimestamp;
		private String fileOwnerUsername;

		public Builder fullPath(String fullPath) {
			this.fullPath = fullPath;
			return this;
		}

		public Builder fileEventType(FileEventType fileEventType) {
			this.fileEventType = fileEventType;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		/**
		 * Takes a primitive, so once called the length is non-null; Long-typed setters such as
		 * lastModified can still store null.
		 */
		public Builder length(long length) {
			this.length = length;
			return this;
		}

		public Builder lastModified(Long lastModified) {
			this.lastModified = lastModified;
			return this;
		}

		public Builder md5(String md5) {
			this.md5 = md5;
			return this;
		}

		public Builder mimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder setSha256(String sha256) {
			this.sha256 = sha256;
			return this;
		}

		public Builder setMimeTypeByExtension(String mimeTypeByExtension) {
			this.mimeTypeByExtension = mimeTypeByExtension;
			return this;
		}

		public Builder setMimeTypeByBytes(String mimeTypeByBytes) {
			this.mimeTypeByBytes = mimeTypeByBytes;
			return this;
		}

		/**
		 * Primitive parameter: calling this is the only way to pass validate()'s non-null
		 * detectionTimestamp check.
		 */
		public Builder detectionTimestamp(long detectionTimestamp) {
			this.detectionTimestamp = detectionTimestamp;
			return this;
		}

		/**
		 * Only validate()'s RESTORE branch requires this to have been called.
		 */
		public Builder restoreSuccessful(boolean restoreSuccessful) {
			this.restoreSuccessful = restoreSuccessful;
			return this;
		}

		public Builder setContentChangeTimestamp(Long contentChangeTimestamp) {
			this.contentChangeTimestamp = contentChangeTimestamp;
			return this;
		}

		public Builder setCreateTimestamp(Long createTimestamp) {
			this.createTimestamp = createTimestamp;
			return this;
		}

		public Builder setFileOwnerUsername(String fileOwnerUsername) {
			this.fileOwnerUsername = fileOwnerUsername;
			return this;
		}

		/**
		 * Validation runs on the constructed object, so it checks the same values the instance
		 * holds; if any check fails no instance is returned, and the message names the first
		 * missing or invalid field.
		 */
		public DetectionFile build() throws IllegalArgumentException {
			DetectionFile file = new DetectionFile(this);
			file.validate();
			return file;
		}

	}

	/**
	 * Checks run in order and stop at the first failure; the null check on fullPath must come
	 * before the length check, which would otherwise throw NullPointerException instead of the
	 * intended message. An empty path fails with "fullPath length is 0".
	 */
	public void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(fullPath != null, "fullPath is missing");
		Preconditions.checkArgument(fullPath.length() > 0, "fullPath length is 0");
		Preconditions.checkArgument(fileEventType != null, "fileEventType is missing");
		Preconditions.checkArgument(fileType != null, "fileType is missing");
		Preconditions.checkArgument(detectionTimestamp != null, "detectionTimestamp is missing");

		// fileEventType is already known to be non-null here, so the switch cannot throw
		// NullPointerException; each event type picks its own extra required fields.
		switch (fileEventType) {
			case CREATE:
			case DELETE:
			case MODIFY:
			case SCAN:
			case OPEN:
			case UPLOAD:
			case DOWNLOAD:
				// Zero passes, so an empty file reporting 0 bytes is valid; a length of -5 fails
				// with "length is less than zero: -5".
				Preconditions.checkArgument(length != null, "length is missing");
				Preconditions.checkArgument(length >= 0, "length is less than zero: " + length);
				Preconditions.checkArgument(contentChangeTimestamp != null, "contentChangeTimestamp is missing");
				Preconditions.checkArgument(contentChangeTimestamp >= 0, "contentChangeTimestamp is less than zero: " + contentChangeTimestamp);
				break;
			// Rule matches need nothing beyond the common checks, so length, hashes and timestamps
			// may all be null.
			case RULE_MATCH:
				break;
			// Restores need length, md5 and the success flag, but not contentChangeTimestamp.
			case RESTORE:
				Preconditions.checkArgument(length != null, "length is missing");
				Preconditions.checkArgument(length >= 0, "length is less than zero: " + length);
				Preconditions.checkArgument(md5 != null, "md5 is missing");
				Preconditions.checkArgument(restoreSuccessful != null, "restoreSuccessful is undefined");
				// HexBinaryAdapter.unmarshal turns the hex text into bytes and throws on non-hex
				// input; that failure, or any RuntimeException from MD5Value.newMD5Value, becomes
				// one IllegalArgumentException quoting the md5 string, and the parsed value is
				// discarded.
				try {
					MD5Value.newMD5Value(new HexBinaryAdapter().unmarshal(md5));
				} catch (RuntimeException e) {
					throw new IllegalArgumentException(String.format("md5 (%s) is invalid", md5));
				}
				break;
			// Any FileEventType constant not listed above is rejected here.
			default:
				throw new IllegalArgumentException(String.format("Unsupported file event type (%s)", fileEventType));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means a subclass instance never equals a plain DetectionFile,
		// even with identical fields.
		if (o == null || getClass() != o.getClass()) return false;

		DetectionFile that = (DetectionFile) o;

		if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
		if (fullPath != null ? !fullPath.equals(that.fullPath) : that.fullPath != null) return false;
		if (fileEventType != that.fileEventType) return false;
		if (fileType != that.fileType) return false;
		if (length != null ? !length.equals(that.length) : that.length != null) return false;
		if (lastModified != null ? !lastModified.equals(that.lastModified) : that.lastModified != null) return false;
		if (md5 != null ? !md5.equals(that.md5) : that.md5 != null) return false;
		if (sha256 != null ? !sha256.equals(that.sha256) : that.sha256 != null) return false;
		if (mimeTypeByExtension != null ? !mimeTypeByExtension.equals(that.mimeTypeByExtension) : that.mimeTypeByExtension != null) return false;
		if (mimeTypeByBytes != null ? !mimeTypeByBytes.equals(that.mimeTypeByBytes) : that.mimeTypeByBytes != null) return false;
		if (mimeType != null ? !mimeType.equals(that.mimeType) : that.mimeType != null) return false;
		if (detectionTimestamp != null ? !detectionTimestamp.equals(that.detectionTimestamp) : that.detectionTimestamp != null) return false;
		if (restoreSuccessful != null ? !restoreSuccessful.equals(that.restoreSuccessful) : that.restoreSuccessful != null) return false;
		if (contentChangeTimestamp != null ? !contentChangeTimestamp.equals(that.contentChangeTimestamp) : that.contentChangeTimestamp != null) return false;
		if (createTimestamp != null ? !createTimestamp.equals(that.createTimestamp) : that.createTimestamp != null) return false;
		return fileOwnerUsername != null ? fileOwnerUsername.equals(that.fileOwnerUsername) : that.fileOwnerUsername == null;

	}

	@Override
	public int hashCode() {
		// Hashes the same sixteen fields that equals compares, in the same order, with 31 as the
		// multiplier and 0 for null, so equal objects hash alike.
		int result = fileName != null ? fileName.hashCode() : 0;
		result = 31 * result + (fullPath != null ? fullPath.hashCode() : 0);
		result = 31 * result + (fileEventType != null ? fileEventType.hashCode() : 0);
		result = 31 * result + (fileType != null ? fileType.hashCode() : 0);
		result = 31 * result + (length != null ? length.hashCode() : 0);
		result = 31 * result + (lastModified != null ? lastModified.hashCode() : 0);
		result = 31 * result + (md5 != null ? md5.hashCode() : 0);
		result = 31 * result + (sha256 != null ? sha256.hashCode() : 0);
		result = 31 * result + (mimeTypeByExtension != null ? mimeTypeByExtension.hashCode() : 0);
		result = 31 * result + (mimeTypeByBytes != null ? mimeTypeByBytes.hashCode() : 0);
		result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
		result = 31 * result + (detectionTimestamp != null ? detectionTimestamp.hashCode() : 0);
		result = 31 * result + (restoreSuccessful != null ? restoreSuccessful.hashCode() : 0);
		result = 31 * result + (contentChangeTimestamp != null ? contentChangeTimestamp.hashCode() : 0);
		result = 31 * result + (createTimestamp != null ? createTimestamp.hashCode() : 0);
		result = 31 * result + (fileOwnerUsername != null ? fileOwnerUsername.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes, and null fields print as null.
		final StringBuilder sb = new StringBuilder("DetectionFile{");
		sb.append("fileName='").append(fileName).append('\'');
		sb.append(", fullPath='").append(fullPath).append('\'');
		sb.append(", fileEventType=").append(fileEventType);
		sb.append(", fileType=").append(fileType);
		sb.append(", length=").append(length);
		sb.append(", lastModified=").append(lastModified);
		sb.append(", md5='").append(md5).append('\'');
		sb.append(", sha256='").append(sha256).append('\'');
		sb.append(", mimeTypeByExtension='").append(mimeTypeByExtension).append('\'');
		sb.append(", mimeTypeByBytes='").append(mimeTypeByBytes).append('\'');
		sb.append(", mimeType='").append(mimeType).append('\'');
		sb.append(", detectionTimestamp=").append(detectionTimestamp);
		sb.append(", restoreSuccessful=").append(restoreSuccessful);
		sb.append(", contentChangeTimestamp=").append(contentChangeTimestamp);
		sb.append(", createTimestamp=").append(createTimestamp);
		sb.append(", fileOwnerUsername='").append(fileOwnerUsername).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
