/*
 * Tests paths against an OsPatternList of exclusion patterns. The list is either passed in
 * directly or parsed from a JSON string through the detection monitoring exclusions setting. A
 * string that fails validation, or parses to null, leaves an empty list.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.setting.SettingsValidationException;
import com.renrilin.utils.OsPatternList;

import java.io.File;

/**
 * Keeps track of which paths are excluded from detection monitoring.
 */
public class DetectionMonitoringExclusions {
	private static final Logger log = LoggerFactory.getLogger(DetectionMonitoringExclusions.class, SecurityPlanConstants.DETECTION_SERVICE_LOG_PREFIX);

	protected final OsPatternList exclusions;

	public DetectionMonitoringExclusions(OsPatternList exclusions) {
		this.exclusions = exclusions;
	}

	public DetectionMonitoringExclusions(String excludedPathsJson) {
		OsPatternList parsed = null;

		try {
			parsed = SecurityPlanConstants.ORG_SECURITYTOOLS_DETECTION_MONITORING_EXCLUSIONS
				.getValue(excludedPathsJson);
		}
		catch (SettingsValidationException e) {
			// invalid value: fall back to an empty list below
		}

		this.exclusions = (parsed != null) ? parsed : new OsPatternList();
	}

	public boolean isPathExcluded(String path) {
		// new File throws NullPointerException for a null path before any matching happens.
		File file = new File(path);
		boolean isExcluded = exclusions.match(file);

		log.trace("Checking to see if path is excluded. Note: Path separators are converted from \\ to / prior to the comparison. isExcluded = {}, Path = {}, exclusions list = {}",
			new Object[]{isExcluded, path, exclusions});

		return isExcluded;
	}

	@Override
	public String toString() {
		return "DetectionMonitoringExclusions [exclusions=" + exclusions + "]";
	}
}
