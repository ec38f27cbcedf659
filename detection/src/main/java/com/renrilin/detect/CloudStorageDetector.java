package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.detect.MacCloudStorageLocationProvider;
import com.renrilin.os.win.detect.WinCloudStorageLocationProvider;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CloudStorageDetector {

	private static final Logger log = LoggerFactory.getLogger(CloudStorageDetector.class);

	/** a directory like the one you get by doing <code>new File(System.getProperty("user.home"))</code> */
	protected final String userHome;
	
	private final List<CloudStorageProvider> storageProviders;
	
	/**
	 * Create a CloudStorageDetector. 
	 * @param userHome a directory like the one you get by doing <code>new File(System.getProperty("user.home"))</code>
	 * @throws InvalidOSDetectionException if the current OS has no location provider
	 */
	public CloudStorageDetector(String userHome) throws InvalidOSDetectionException {
        // The provider is chosen from the running OS; on anything but Windows or Mac construction
        // fails with InvalidOSDetectionException.
        this(userHome, createProperLocationProvider(userHome));
    }

    /**
     * Create a CloudStorageDetector, loading the list of providers from the provided provider, but not monitoring for new
     * cloud providers being added. 
     * 
     * @param userHome a directory like the one you get by doing <code>new File(System.getProperty("user.home"))</code>
     */
    CloudStorageDetector(String userHome, ICloudStorageLocationProvider storageLocationProvider) {
        // A blank userHome is rejected here as well as in createProperLocationProvider, because
        // the package-private constructor can be called with a provider directly.
        Preconditions.checkArgument(StringUtils.isNotBlank(userHome), "userHome must have a value");
        Preconditions.checkArgument(storageLocationProvider != null, "locationProvider cannot be null");
        
        this.userHome = userHome;
        this.storageProviders = new ArrayList<>();
        
        loadCloudStorageProviders(storageLocationProvider);
    }

    static ICloudStorageLocationProvider createProperLocationProvider(String userHome) throws InvalidOSDetectionException {
        Preconditions.checkArgument(StringUtils.isNotBlank(userHome), "userHome must have a value");

        if (SystemProperties.isOs(Os.Windows)) {
            return new WinCloudStorageLocationProvider(userHome);
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return new MacCloudStorageLocationProvider(userHome);
        } else {
            throw new InvalidOSDetectionException("Cloud Storage Detector not available for this OS. OS = " + SystemProperties.getOs().titleName());
        }
    }

    public String getUserHome() {
        return userHome;
    }

    /**
     * The live internal list is returned, not a copy, so callers see the clearing done by stop and
     * can change the list themselves.
     */
    public synchronized List<CloudStorageProvider> getStorageProviders() {
        return storageProviders;
    }

    public synchronized void stop() {
        storageProviders.clear();
    }
    
    /**
     * The null check cannot fire through the constructor, which already rejects null; providers
     * are loaded once, in this fixed order, and duplicates across sources are kept.
     */
    private void loadCloudStorageProviders(ICloudStorageLocationProvider storageLocationProvider) {
        if(storageLocationProvider == null) {
            log.warn("No Cloud Storage Location Provider, skipping adding storage providers.");
            return;
        }
        
        storageProviders.addAll(storageLocationProvider.getDropBoxLocations());
        storageProviders.addAll(storageLocationProvider.getBoxSyncLocations());
        storageProviders.addAll(storageLocationProvider.getBoxDriveLocations());
        storageProviders.addAll(storageLocationProvider.getGoogleBackupAndSyncLocations());
        storageProviders.addAll(storageLocationProvider.getGoogleFileStreamLocations());
        storageProviders.addAll(storageLocationProvider.getICloudLocations());
        storageProviders.addAll(storageLocationProvider.getOneDriveLocations());
        storageProviders.addAll(storageLocationProvider.getPlatformSpecificLocations());
    }
}
