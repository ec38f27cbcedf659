/* Stand-in for the agent's plan library: where and under which ids a plan event's external payload file goes. */
package com.renrilin.plan.planevent;

import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.io.File;

public class PlanEventExternalPayloadInfo {

	private final PlanUid planUid;
	private final ComputerGuid deviceGuid;
	private final String userUid;
	private final EventUid eventUid;
	private final String eventPath;
	private final FileId fileId;
	private final FileId parentFileId;
	private final FileType fileType;
	private final File sourceFile;

	private PlanEventExternalPayloadInfo(Builder b) {
		planUid = b.planUid;
		deviceGuid = b.deviceGuid;
		userUid = b.userUid;
		eventUid = b.eventUid;
		eventPath = b.eventPath;
		fileId = b.fileId;
		parentFileId = b.parentFileId;
		fileType = b.fileType;
		sourceFile = b.sourceFile;
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public ComputerGuid getDeviceGuid() {
		return deviceGuid;
	}

	public String getUserUid() {
		return userUid;
	}

	public EventUid getEventUid() {
		return eventUid;
	}

	public String getEventPath() {
		return eventPath;
	}

	public FileId getFileId() {
		return fileId;
	}

	public FileId getParentFileId() {
		return parentFileId;
	}

	public FileType getFileType() {
		return fileType;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public static class Builder {
		private PlanUid planUid;
		private ComputerGuid deviceGuid;
		private String userUid;
		private EventUid eventUid;
		private String eventPath;
		private FileId fileId;
		private FileId parentFileId;
		private FileType fileType;
		private File sourceFile;

		public Builder withPlanUid(PlanUid planUid) {
			this.planUid = planUid;
			return this;
		}

		public Builder withDeviceGuid(ComputerGuid deviceGuid) {
			this.deviceGuid = deviceGuid;
			return this;
		}

		public Builder withUserUid(String userUid) {
			this.userUid = userUid;
			return this;
		}

		public Builder withEventUid(EventUid eventUid) {
			this.eventUid = eventUid;
			return this;
		}

		public Builder withEventPath(String eventPath) {
			this.eventPath = eventPath;
			return this;
		}

		public Builder withFileId(FileId fileId) {
			this.fileId = fileId;
			return this;
		}

		public Builder withParentFileId(FileId parentFileId) {
			this.parentFileId = parentFileId;
			return this;
		}

		public Builder withFileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder withSourceFile(File sourceFile) {
			this.sourceFile = sourceFile;
			return this;
		}

		public PlanEventExternalPayloadInfo build() {
			return new PlanEventExternalPayloadInfo(this);
		}
	}
}
