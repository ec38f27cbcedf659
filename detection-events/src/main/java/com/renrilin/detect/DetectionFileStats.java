/*
 * Accumulates file counts and byte totals for seven categories of file activity: total, added,
 * modified, deleted, downloaded, uploaded and opened. Every counter starts as null and becomes a
 * number only when its add method is first called, so a getter's null means that category was
 * never reported, which differs from a reported zero. Each add method returns this so calls can be
 * chained. equals, hashCode and toString cover all fourteen counters.
 */
package com.renrilin.detect;

import com.google.gson.annotations.Since;

public class DetectionFileStats  {

	/**
	 * Counts are Integer and byte totals are Long, both boxed so that null can mark an untouched
	 * counter.
	 */
	@Since(1.0)
	private Integer totalNum;
	@Since(1.0)
	private Long totalBytes;
	@Since(1.0)
	private Integer addedNum;
	@Since(1.0)
	private Long addedBytes;
	@Since(1.0)
	private Integer modifiedNum;
	@Since(1.0)
	private Long modifiedBytes;
	@Since(1.0)
	private Integer deletedNum;
	@Since(1.0)
	private Long deletedBytes;
	@Since(1.0)
	private Integer downloadedNum;
	@Since(1.0)
	private Long downloadedBytes;
	@Since(1.0)
	private Integer uploadedNum;
	@Since(1.0)
	private Long uploadedBytes;
	@Since(1.0)
	private Integer openedNum;
	@Since(1.0)
	private Long openedBytes;
	
	public Integer getTotalNum() {
		return totalNum;
	}
	
	/**
	 * Sets the counter to 0 when it is null, then adds: calling addTotalNum(3) and then
	 * addTotalNum(4) on a new object gives 7. A negative num lowers the count, and int arithmetic
	 * wraps, so Integer.MAX_VALUE plus 1 becomes Integer.MIN_VALUE.
	 */
	public DetectionFileStats addTotalNum(int num) {
		if(this.totalNum == null) {
			this.totalNum = 0;
		}
		this.totalNum = add(this.totalNum, num);
		return this;
	}
	
	public Long getTotalBytes() {
		return totalBytes;
	}
	
	/**
	 * Same null-then-zero pattern in long arithmetic, which wraps only past Long.MAX_VALUE.
	 */
	public DetectionFileStats addTotalBytes(long num) {
		if(this.totalBytes == null) {
			this.totalBytes = 0L;
		}
		this.totalBytes = add(this.totalBytes, num);
		return this;
	}
	
	public Integer getAddedNum() {
		return addedNum;
	}
	
	/**
	 * Calling this with 0 still replaces null by 0, which affects equals: such an object no longer
	 * equals a fresh one.
	 */
	public DetectionFileStats addAddedNum(int num) {
		if(this.addedNum == null) {
			this.addedNum = 0;
		}
		this.addedNum = add(this.addedNum, num);
		return this;
	}
	
	public Long getAddedBytes() {
		return addedBytes;
	}
	
	public DetectionFileStats addAddedBytes(long num) {
		if(this.addedBytes == null) {
			this.addedBytes = 0L;
		}
		this.addedBytes = add(this.addedBytes, num);
		return this;
	}
	
	public Integer getModifiedNum() {
		return modifiedNum;
	}
	
	public DetectionFileStats addModifiedNum(int num) {
		if(this.modifiedNum == null) {
			this.modifiedNum = 0;
		}
		this.modifiedNum = add(this.modifiedNum, num);
		return this;
	}
	
	public Long getModifiedBytes() {
		return modifiedBytes;
	}
	
	public DetectionFileStats addModifiedBytes(long num) {
		if(this.modifiedBytes == null) {
			this.modifiedBytes = 0L;
		}
		this.modifiedBytes = add(this.modifiedBytes, num);
		return this;
	}
	
	public Integer getDeletedNum() {
		return deletedNum;
	}
	
	public DetectionFileStats addDeletedNum(int num) {
		if(this.deletedNum == null) {
			this.deletedNum = 0;
		}
		this.deletedNum = add(this.deletedNum, num);
		return this;
	}
	
	public Long getDeletedBytes() {
		return deletedBytes;
	}
	
	/**
	 * Nothing keeps a count and its byte total in step; deletedNum and deletedBytes are updated
	 * only by their own calls.
	 */
	public DetectionFileStats addDeletedBytes(long num) {
		if(this.deletedBytes == null) {
			this.deletedBytes = 0L;
		}
		this.deletedBytes = add(this.deletedBytes, num);
		return this;
	}
	
	public Integer getDownloadedNum() {
		return downloadedNum;
	}
	
	public DetectionFileStats addDownloadedNum(int num) {
		if(this.downloadedNum == null) {
			this.downloadedNum = 0;
		}
		this.downloadedNum = add(this.downloadedNum, num);
		return this;
	}
	
	public Long getDownloadedBytes() {
		return downloadedBytes;
	}
	
	public DetectionFileStats addDownloadedBytes(long num) {
		if(this.downloadedBytes == null) {
			this.downloadedBytes = 0L;
		}
		this.downloadedBytes = add(this.downloadedBytes, num);
		return this;
	}
	
	public Integer getUploadedNum() {
		return uploadedNum;
	}
	
	public DetectionFileStats addUploadedNum(int num) {
		if(this.uploadedNum == null) {
			this.uploadedNum = 0;
		}
		this.uploadedNum = add(this.uploadedNum, num);
		return this;
	}
	
	public Long getUploadedBytes() {
		return uploadedBytes;
	}
	
	public DetectionFileStats addUploadedBytes(long num) {
		if(this.uploadedBytes == null) {
			this.uploadedBytes = 0L;
		}
		this.uploadedBytes = add(this.uploadedBytes, num);
		return this;
	}

	public Integer getOpenedNum() {
		return openedNum;
	}

	/**
	 * Opened counters follow the same null-then-zero rule; only the receiving field differs.
	 */
	public DetectionFileStats addOpenedNum(int num) {
		if(this.openedNum == null) {
			this.openedNum = 0;
		}
		this.openedNum = add(this.openedNum, num);
		return this;
	}

	public Long getOpenedBytes() {
		return openedBytes;
	}

	public DetectionFileStats addOpenedBytes(long num) {
		if(this.openedBytes == null) {
			this.openedBytes = 0L;
		}
		this.openedBytes = add(this.openedBytes, num);
		return this;
	}

	/**
	 * Both add helpers unbox the field and rebox the sum, so they need a non-null field; every add
	 * method replaces null with zero before calling them.
	 */
	private static Integer add(Integer field, int num) {
		return field + num;
	}
	
	private static Long add(Long field, long num) {
		return field + num;
	}
	
	/**
	 * Fields are hashed in alphabetical order, not declaration order; a null counter and a zero
	 * counter both contribute 0, so they can collide even though equals tells them apart.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addedBytes == null) ? 0 : addedBytes.hashCode());
		result = prime * result + ((addedNum == null) ? 0 : addedNum.hashCode());
		result = prime * result + ((deletedBytes == null) ? 0 : deletedBytes.hashCode());
		result = prime * result + ((deletedNum == null) ? 0 : deletedNum.hashCode());
		result = prime * result + ((downloadedBytes == null) ? 0 : downloadedBytes.hashCode());
		result = prime * result + ((downloadedNum == null) ? 0 : downloadedNum.hashCode());
		result = prime * result + ((modifiedBytes == null) ? 0 : modifiedBytes.hashCode());
		result = prime * result + ((modifiedNum == null) ? 0 : modifiedNum.hashCode());
		result = prime * result + ((openedBytes == null) ? 0 : openedBytes.hashCode());
		result = prime * result + ((openedNum == null) ? 0 : openedNum.hashCode());
		result = prime * result + ((totalBytes == null) ? 0 : totalBytes.hashCode());
		result = prime * result + ((totalNum == null) ? 0 : totalNum.hashCode());
		result = prime * result + ((uploadedBytes == null) ? 0 : uploadedBytes.hashCode());
		result = prime * result + ((uploadedNum == null) ? 0 : uploadedNum.hashCode());
		return result;
	}

	/**
	 * Compares all fourteen counters, with null matching only null, so an object that reported 0
	 * deleted files does not equal one that never reported deletions.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;

		if (obj == null) return false;

		if (getClass() != obj.getClass()) return false;

		DetectionFileStats other = (DetectionFileStats) obj;
		if (addedBytes == null) {
			if (other.addedBytes != null) return false;
		}
		else if (!addedBytes.equals(other.addedBytes)) return false;

		if (addedNum == null) {
			if (other.addedNum != null) return false;
		}
		else if (!addedNum.equals(other.addedNum)) return false;

		if (deletedBytes == null) {
			if (other.deletedBytes != null) return false;
		}
		else if (!deletedBytes.equals(other.deletedBytes)) return false;

		if (deletedNum == null) {
			if (other.deletedNum != null) return false;
		}
		else if (!deletedNum.equals(other.deletedNum)) return false;

		if (downloadedBytes == null) {
			if (other.downloadedBytes != null) return false;
		}
		else if (!downloadedBytes.equals(other.downloadedBytes)) return false;

		if (downloadedNum == null) {
			if (other.downloadedNum != null) return false;
		}
		else if (!downloadedNum.equals(other.downloadedNum)) return false;

		if (modifiedBytes == null) {
			if (other.modifiedBytes != null) return false;
		}
		else if (!modifiedBytes.equals(other.modifiedBytes)) return false;

		if (modifiedNum == null) {
			if (other.modifiedNum != null) return false;
		}
		else if (!modifiedNum.equals(other.modifiedNum)) return false;

		if (openedBytes == null) {
			if (other.openedBytes != null) return false;
		}
		else if (!openedBytes.equals(other.openedBytes)) return false;

		if (openedNum == null) {
			if (other.openedNum != null) return false;
		}
		else if (!openedNum.equals(other.openedNum)) return false;

		if (totalBytes == null) {
			if (other.totalBytes != null) return false;
		}
		else if (!totalBytes.equals(other.totalBytes)) return false;

		if (totalNum == null) {
			if (other.totalNum != null) return false;
		}
		else if (!totalNum.equals(other.totalNum)) return false;

		if (uploadedBytes == null) {
			if (other.uploadedBytes != null) return false;
		}
		else if (!uploadedBytes.equals(other.uploadedBytes)) return false;

		if (uploadedNum == null) {
			if (other.uploadedNum != null) return false;
		}
		else if (!uploadedNum.equals(other.uploadedNum)) return false;

		return true;
	}

	@Override
	public String toString() {
		// Prints the counters in declaration order, showing null for categories never added to.
		return "DetectionFileStats [totalNum=" + totalNum + ", totalBytes="
			+ totalBytes + ", addedNum=" + addedNum + ", addedBytes="
			+ addedBytes + ", modifiedNum=" + modifiedNum
			+ ", modifiedBytes=" + modifiedBytes + ", deletedNum="
			+ deletedNum + ", deletedBytes=" + deletedBytes
			+ ", downloadedNum=" + downloadedNum + ", downloadedBytes="
			+ downloadedBytes + ", uploadedNum=" + uploadedNum
			+ ", uploadedBytes=" + uploadedBytes + ", openedNum=" + openedNum + ", openedBytes=" + openedBytes + "]";
	}
	
}
