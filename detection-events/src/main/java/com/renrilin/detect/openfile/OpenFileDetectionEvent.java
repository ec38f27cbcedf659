/*
 * OpenFileDetectionEvent is a DetectionEvent that adds a process name and username. Its Builder
 * always sets the event type to FILE_OPENED and validates the new object before returning it.
 * validateSubclass adds rules for the two fields and for each attached file. newEvent makes a copy
 * with a different file list by running the same builder path. equals and hashCode start from the
 * superclass result and then add the two fields.
 */
package com.renrilin.detect.openfile;

import com.renrilin.detect.DetectionEvent;
import com.renrilin.detect.DetectionEventType;
import com.renrilin.detect.DetectionFile;
import com.renrilin.detect.FileEventType;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * An event that represents a file being opened, uploaded or downloaded.
 */
public class OpenFileDetectionEvent extends DetectionEvent {

	@Since(1.0)
	private final String processName;

	@Since(1.0)
	private final String username;

	/**
	 * Can only be constructed via the associated Builder object.
	 */
	private OpenFileDetectionEvent(Builder builder) {
		super(builder);
		this.processName = builder.processName;
		this.username = builder.username;
	}

	@Override
	public DetectionEvent newEvent(List<DetectionFile> files) {
		Builder builder = new Builder();
		super.populate(builder, files);
		builder.processName(getProcessName());
		builder.username(getUsername());
		return builder.build();
	}

	public String getProcessName() {
		return this.processName;
	}

	public String getUsername() {
		return this.username;
	}

	/**
	 * Builder for an OpenFileDetectionEvent.
	 */
	public static class Builder extends DetectionEvent.Builder<Builder, OpenFileDetectionEvent> {

		private String processName;
		private String username;

		public Builder() {
		}

		/**
		 * Takes only the timestamp, process name and username from the OpenFile; its path and file
		 * event type are not copied, so files have to be supplied separately.
		 */
		public Builder(OpenFile openFile) {
			timestamp(openFile.getTimestamp());
			this.processName = openFile.getProcessName();
			this.username = openFile.getUsername();
		}

		public Builder processName(String processName) {
			this.processName = processName;
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		@Override
		protected Builder getThis() {
			return this;
		}

		@Override
		public OpenFileDetectionEvent build() {
			// Overwrites any event type the caller set, so every built event carries FILE_OPENED
			// and passes the first check in validateSubclass.
			eventType(DetectionEventType.FILE_OPENED);
			OpenFileDetectionEvent event = new OpenFileDetectionEvent(this);
			// An invalid event throws here and is never returned to the caller.
			event.validate();
			return event;
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IllegalArgumentException
	 *         Upon failed precondition checks.
	 */
	@Override
	public void validateSubclass() {
		Preconditions.checkArgument(getEventType() == DetectionEventType.FILE_OPENED);
		Preconditions.checkArgument(processName != null, "missing processName");
		Preconditions.checkArgument(username != null, "missing username");
		// A null file list skips all file checks. A non-null list must be non-empty, and each file
		// must be OPEN, DOWNLOAD or UPLOAD before its own validate() runs; for example, a file of
		// any other type fails before validate() is called on it.
		if (getFiles() != null) {
			Preconditions.checkArgument(getNumFiles() > 0, "files is empty");
			for (DetectionFile file : getFiles()) {
				boolean isExpectedType = file.getFileEventType() == FileEventType.OPEN
						|| file.getFileEventType() == FileEventType.DOWNLOAD
						|| file.getFileEventType() == FileEventType.UPLOAD;
				Preconditions.checkArgument(isExpectedType, "OpenFileDetectionEvent must have a FileEventType of OPEN, UPLOAD, or DOWNLOAD");
				file.validate();
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Standard 31-multiplier combination on top of the base hash; a null field contributes 0.
		int result = super.hashCode();
		result = prime * result + ((processName == null) ? 0 : processName.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Base fields are compared first. The exact-class test that follows means that an instance
		// of a subclass never equals this one.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		OpenFileDetectionEvent other = (OpenFileDetectionEvent) obj;
		if (processName == null) {
			if (other.processName != null) {
				return false;
			}
		} else if (!processName.equals(other.processName)) {
			return false;
		}
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "OpenFileDetectionEvent [processName=" + processName + ", username=" + username + ", " + super.toString() + "]";
	}

}
