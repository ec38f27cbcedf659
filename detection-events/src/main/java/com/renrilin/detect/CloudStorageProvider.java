/*
 * Records which personal cloud storage product is in use and the local folder that holds its data,
 * in a form Gson writes with the product type under the key productName. The constructor rejects
 * nulls and normalizes the path once. Equality and hashing then compare the resolved absolute
 * path, so relative and absolute spellings of one folder count as the same provider.
 */
package com.renrilin.detect;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.io.File;

public class CloudStorageProvider {
	@SerializedName("productName")
	@Since(DetectionEventVersions.V_1_0)
	private final PersonalCloudStorageType productType;

	@Since(DetectionEventVersions.V_1_0)
	private final File dataLocation;

	public CloudStorageProvider(PersonalCloudStorageType productType, String dataLocation) {
		Preconditions.checkArgument(productType != null, "productType is null");
		Preconditions.checkArgument(dataLocation != null, "dataLocation is null");

		// On Windows, strip a leading double separator in front of a drive letter path
		if (SystemProperties.isOs(Os.Windows) && dataLocation.startsWith(File.separator + File.separator)
				&& dataLocation.contains(":")) {
			// For example, "\\C:\data" has its colon at index 3, so substring(2) keeps "C:\data".
			// The two leading separators put the colon at index 2 or later, so the start index is
			// never negative.
			dataLocation = dataLocation.substring(dataLocation.indexOf(":") - 1);
		}

		this.productType = productType;
		this.dataLocation = new File(dataLocation);
	}

	/**
	 * Repeats the constructor's null checks against the instance's current fields.
	 */
	public void validate() {
		Preconditions.checkArgument(productType != null, "productType is null");
		Preconditions.checkArgument(dataLocation != null, "dataLocation is null");
	}

	public PersonalCloudStorageType getProductType() {
		return productType;
	}

	public String getProductName() {
		return productType.productName();
	}

	public File getDataLocation() {
		return dataLocation;
	}

	@Override
	public String toString() {
		return "CloudStorageProvider [productType=" + productType + ", dataLocation=" + dataLocation

				+ "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the absolute path, not the File itself, so the hash agrees with equals below.
		result = prime * result + ((dataLocation == null) ? 0 : dataLocation.getAbsolutePath().hashCode());
		result = prime * result + ((productType == null) ? 0 : productType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CloudStorageProvider other = (CloudStorageProvider) obj;
		if (dataLocation == null) {
			if (other.dataLocation != null)
				return false;
		} else if (!dataLocation.getAbsolutePath().equals(other.dataLocation.getAbsolutePath())) {
			return false;
		}
		if (productType == null) {
			if (other.productType != null)
				return false;
		} else if (!productType.equals(other.productType))
			return false;
		return true;
	}
}
