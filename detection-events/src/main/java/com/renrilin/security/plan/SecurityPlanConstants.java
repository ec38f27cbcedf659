/*
 * Declares the named settings for the security tools: on/off switches for the tools and each
 * detection feature, a client interval, detection-monitoring exclusion patterns, per-platform
 * binary whitelists and a Windows network-IO tracking flag. Each field pairs a setting key with
 * its type and default value. Every boolean switch defaults to false except the network-IO flag,
 * which defaults to true. BINARY_WHITELIST_SETTINGS gathers the keys of the two whitelist settings
 * so they can be matched by name.
 */
package com.renrilin.security.plan;

import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.PatternListSetting;
import com.renrilin.setting.StringSetting;
import com.renrilin.setting.TimeSetting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Settings and constants for the security tools.
 */
public final class SecurityPlanConstants {
  
  public static final BooleanSetting ORG_SECURITYTOOLS_ENABLE = new BooleanSetting("org-securityTools-enable", false);

  public static final BooleanSetting ORG_SECURITYTOOLS_DEVICE_DETECTION_ENABLE =
      new BooleanSetting("org-securityTools-device-detection-enable", false);
  
  public static final BooleanSetting ORG_SECURITYTOOLS_DEVICE_DETECTION_SCAN_ENABLE =
      new BooleanSetting("org-securityTools-device-detection-scan-enable", false);
  
  public static final BooleanSetting ORG_SECURITYTOOLS_CLOUD_DETECTION_ENABLE =
      new BooleanSetting("org-securityTools-cloud-detection-enable", false);
  
  public static final BooleanSetting ORG_SECURITYTOOLS_CLOUD_DETECTION_SCAN_ENABLE =
      new BooleanSetting("org-securityTools-cloud-detection-scan-enable", false);

  public static final BooleanSetting ORG_SECURITYTOOLS_RESTORE_DETECTION_ENABLE =
      new BooleanSetting("org-securityTools-restore-detection-enable", false);

  public static final BooleanSetting ORG_SECURITYTOOLS_OPEN_FILE_DETECTION_ENABLE =
      new BooleanSetting("org-securityTools-open-file-detection-enable", false);

  public static final BooleanSetting ORG_SECURITYTOOLS_YARA_SCANNER_ENABLE =
      new BooleanSetting("org-securityTools-yara-scanner-enable", false);

  /**
   * The value is held in milliseconds, so the default of 15 minutes is stored as 900000.
   */
  public static final TimeSetting ORG_SECURITYTOOLS_CLIENT_INTERVAL =
      new TimeSetting("org-securityTools-client-interval", TimeUnit.MILLISECONDS,
          TimeUnit.MINUTES.toMillis(15));

  /**
   * Keys from here down are spelled with underscores rather than hyphens, so any lookup by name
   * must use the exact spelling given here.
   */
  public static final PatternListSetting ORG_SECURITYTOOLS_DETECTION_MONITORING_EXCLUSIONS =
      new PatternListSetting("org_securityTools_detection_monitoring_exclusions");

  public static final StringSetting ORG_SECURITYTOOLS_WIN_BINARY_WHITELIST =
      new StringSetting("org_securityTools_win_binary_whitelist");

  public static final StringSetting ORG_SECURITYTOOLS_MAC_BINARY_WHITELIST =
      new StringSetting("org_securityTools_mac_binary_whitelist");

  public static final BooleanSetting ORG_SECURITYTOOLS_WIN_TRACK_NETWORK_IO =
      new BooleanSetting("org_securityTools_win_track_network_io", true);

  /**
   * Built from getName() of the two whitelist settings, so the set always holds their current
   * keys; ImmutableSet rejects any later change.
   */
  public static final Set<String> BINARY_WHITELIST_SETTINGS = ImmutableSet
      .of(ORG_SECURITYTOOLS_WIN_BINARY_WHITELIST.getName(), ORG_SECURITYTOOLS_MAC_BINARY_WHITELIST.getName());

  public static String DETECTION_SERVICE_LOG_PREFIX = "DETS:: ";

}
