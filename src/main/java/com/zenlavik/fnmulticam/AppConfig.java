/*
 * Holds the app's feature switches as public static fields with their default values, grouped by
 * the screen or area the comments name. The class has no logic and cannot be instantiated. No
 * field is a constant variable, so the compiler does not copy values into the code that reads
 * them, and a run-time assignment is seen by every later read. The upper-case names in the
 * live-screen group can be assigned just like the lower-case ones.
 */
package com.zenlavik.fnmulticam;

/**
 * Build-time switches of the app (one per variant feature the code checks). Not final, so that a variant or a test
 * can set them before the screens read them.
 */
public final class AppConfig {
    /**
     * Private, so the class only holds static fields.
     */
    private AppConfig() {
    }

    /**
     * A literal default, not read from the build or the package manager.
     */
    public static String version = "1.0";
    public static boolean debugMode = false;

    // launch, disclaimer, tutorial
    public static boolean iconLaunchScreen = false;
    public static boolean fastLaunch = false;
    public static boolean releaseUnregisteredOnLaunch = true;
    public static boolean showDisclaimer = true;
    public static boolean disclaimerInverted = false;
    public static boolean disclaimerOptOut = false;
    public static boolean useGps = true;
    public static boolean requestAccountPermissions = true;
    public static boolean cedarLayout = false;
    public static boolean cedarLayoutAlt = false;

    // connection and camera registry
    public static boolean remoteMode = false;
    public static boolean legacyMode = false;
    public static boolean hideAutoConnect = false;
    public static boolean hideWifiSettings = false;
    public static boolean showAddButton = true;
    public static boolean ratingEnabled = false;
    public static boolean p2pSupported = false;

    // live screen
    public static boolean PHOTO_CAMERA = false;
    /**
     * PHOTO_CAMERA and VIDEO_ONLY both default to false, and nothing here stops both being set to
     * true.
     */
    public static boolean VIDEO_ONLY = false;
    public static boolean STANDALONE_MODE = false;
    public static boolean HOTSPOT_MODE = false;
    public static boolean REMOTE_MODE_SUPPORTED = false;
    public static boolean FILE_PROTECT_SUPPORTED = true;
    public static boolean REAR_LENS_SUPPORTED = true;
    public static boolean RECORD_LOCK = false;
    public static boolean DASHCAM_BUTTONS = true;
    public static boolean BACKLIGHT_BUTTON = false;
    public static boolean SNAPSHOT_BUTTON = true;
    public static boolean SETTING_BUTTON = false;
    public static boolean WEBSITE_BUTTON = false;
    /**
     * VR_MODE_BUTTON, VR_CONTROLS, vrEnabled and vrLiveEnabled are separate fields with nothing
     * linking them here, so turning one off leaves the others true.
     */
    public static boolean VR_MODE_BUTTON = true;
    public static boolean VR_CONTROLS = true;
    public static boolean FIXED_CONTROL_PANEL = false;
    public static boolean RESOLUTION_TEXT = true;
    public static boolean RECORDING_TEXT = true;
    public static boolean FORMAT_SD_REMINDER = false;
    public static boolean PERMISSION_CHECK = true;
    public static boolean WIFI_ENTRY = false;
    public static boolean WIFI_ENTRY_SIMPLE = false;
    public static boolean LIVE_STREAM = true;
    public static boolean LIVE_STREAM_APP = true;
    public static boolean IGNORE_RTMP_STATUS = false;
    public static boolean phoneCameraFallback = false;
    public static boolean fileCountLimited = false;
    public static boolean vrEnabled = true;
    public static boolean fisheyesEnabled = true;
    public static boolean ballEnabled = false;
    public static boolean videoHdrHidden = false;
    /**
     * videoHdrHidden and videoHdrExcluded are two distinct switches, both false by default;
     * setting one does not set the other.
     */
    public static boolean videoHdrExcluded = false;
    public static boolean mirrorSupported = true;
    public static boolean liveMirrorEnabled = true;

    // maps and GPS
    public static boolean mapEnabled = true;
    /**
     * mapEnabled and mapSupported are independent fields, both true by default.
     */
    public static boolean mapSupported = true;
    public static boolean mapAutoHide = false;
    public static boolean gpsTrackEnabled = true;
    public static boolean gpsSamples = true;
    public static boolean nmeaEnabled = true;
    public static boolean analysisEnabled = true;

    // files and folders
    public static boolean cacheEnabled = true;
    public static boolean rebuildCache = false;
    public static boolean pairedFiles = false;
    /**
     * pairedFiles and pairEnabled are separate fields, each false by default.
     */
    public static boolean pairEnabled = false;
    public static boolean lockedFirst = false;
    public static boolean sosFirst = false;
    public static boolean lockFolders = false;
    public static boolean appFolderIsPhone = false;
    public static boolean remoteCameras = false;
    public static boolean otgCameras = false;
    public static boolean singleTypeDefault = false;
    public static boolean selectAllCheck = false;
    public static boolean skipEditingCheck = true;
    public static boolean editingEnabled = true;

    // players
    public static boolean support360 = true;
    public static boolean supportLensMode = false;
    public static boolean supportLocalPlayer = true;
    public static boolean supportThumbnailQueue = true;
    public static boolean subPlayEnabled = false;
    public static boolean settingsEnabled = true;
    public static boolean vrLiveEnabled = true;

    // live streaming
    public static boolean supportCameraRtmp = true;
    /**
     * webLinkEnabled is off by default while supportCameraRtmp is on, and the two are read
     * separately.
     */
    public static boolean webLinkEnabled = false;
}
