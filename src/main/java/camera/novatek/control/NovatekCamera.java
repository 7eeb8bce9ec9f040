/*
 * Controls a networked camera through HTTP commands of the form "?custom=1&cmd=<id>" plus an event
 * socket. XmlTagParser flattens each XML reply into name/value entries, and toErrorCode turns the
 * camera's status into this SDK's error codes. connect opens the socket, probes storage and runs
 * loadCameraInfo, which reads the camera's command list and fills the per-setting maps (command
 * ids, option strings, permissions, raw/display pairs) that getParameter, setParameter and
 * getSettingInfo use afterwards. Most requests go through sendCommand, which refuses work after
 * stop and waits on the cancel token while reconnect reopens the socket. Socket notifications are
 * cut into whole messages and become listener events, while two DownloadManager queues fetch files
 * and thumbnails and report through onDownloadFinished.
 */
package camera.novatek.control;

import android.content.Context;

import app.camera.ait.BaseCamera;
import app.camera.ait.TaskRunner;
import app.device.CancelToken;
import app.device.Logger;
import app.device.ResponseEntry;
import app.device.SocketClient;
import app.device.UrlCodec;
import app.device.XmlTagParser;
import app.sdk.download.DownloadControl;
import app.sdk.download.DownloadItem;
import app.sdk.download.DownloadManager;
import app.sdk.download.HttpClient;
import app.sdk.download.HttpResult;
import app.sdk.download.callback.DownloadCallback;
import app.sdk.download.callback.DownloadMethod;
import app.sdk.event.CameraEventListener;
import app.sdk.event.DownloadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the listener of both download managers and of the socket client. The lookup
 * maps below are empty until loadCameraInfo fills them, and resetState clears them again on stop.
 */
public class NovatekCamera extends BaseCamera implements DownloadManager.DownloadListener, SocketClient.SocketListener {
    /**
     * Non-null only while reconnect is running. sendCommand waits on it before and after each
     * request, and reconnect sets it back to null before it completes or cancels the token.
     */
    private CancelToken cancelToken;
    /**
     * HTTP host used in every command and download URL, taken from config.httpHost(address) in
     * connect after the socket is up.
     */
    private String host;
    /**
     * Socket text received but not yet handed on as a complete message. startNotificationListener
     * resets it to empty.
     */
    private String notificationBuffer;
    /**
     * Current mode as a display string ("photo", "video", "playback" or the value setParameter
     * last succeeded with), or null while unknown. It gates video-only settings, the recording
     * check in setParameter and the choice of live view URL.
     */
    private String mode;
    /**
     * Set once the camera's own menu list has been read. toDisplayValue then prefers
     * displayValues, and loadCameraInfo keeps the option strings getMenuList stored instead of
     * building its built-in lists.
     */
    private boolean menuListSupported;
    /**
     * True when getResolutionList returned a list. It lets toDisplayValue translate
     * video_resolution through displayValues even without the full menu list.
     */
    private boolean resolutionListSupported;
    /**
     * True when live view is served over HTTP rather than RTSP. Only the RTSP case makes
     * setParameter pause live view around certain settings.
     */
    private boolean httpLiveView;
    /**
     * Set when the command list offers 4005, the command getVideoInfo sends. Downloads then copy
     * the video details into item.info before they start.
     */
    private boolean videoInfoSupported;
    /**
     * Set when the device info's chip value contains 9666. It changes the pip_style numbering in
     * toDisplayValue and makes getStreamUrl hand out HTTP URLs only.
     */
    private boolean chip9666;
    /**
     * True when the command list includes the wifi command. Without it the wifi settings are
     * set-only and getParameter does not query them.
     */
    private boolean wifiReadable;
    /**
     * True when the command list offers 3035. startSession then runs during loadCameraInfo, and
     * stop sends endSession.
     */
    private boolean sessionSupported;
    private CameraEventListener listener;
    /**
     * Gates every listener event raised by notifications and notifyEvent. connect keeps it false
     * until the storage probe has succeeded.
     */
    private boolean notifyEnabled;
    /**
     * Live view addresses returned by getLiveViewUrls: the movie URL in video mode and the photo
     * URL in photo mode.
     */
    private String movieLiveViewUrl;
    private String photoLiveViewUrl;
    /**
     * Once true, sendCommand answers -26 without touching the network. stop, wifi_reconnect and a
     * failed reconnect set it, and connect clears it.
     */
    private boolean stopped = false;
    /**
     * This and the three flags after it pick between two numberings of one setting. Each is chosen
     * by which command id the camera listed for the setting; here, video_cyclic listed as 20002
     * instead of 2003 means the list starting at "1 min".
     */
    private boolean extendedCyclic = false;
    /**
     * Set when video_stamp was listed as 20003; index 2 then means "date/time/driverid" and index
     * 1 means "date/time".
     */
    private boolean driverIdStamp = false;
    /**
     * Set when language was listed as 20005; index 1 then reads "RU" and the built-in list has
     * only two entries.
     */
    private boolean russianLanguage = false;
    /**
     * Set when the command list offers 3037. getParameter("mode") then asks the camera instead of
     * returning the cached mode.
     */
    private boolean modeQuerySupported = false;
    /**
     * Set when the command list offers 8012. sensor_sensitivity is then an off/on switch instead
     * of an off/low/medium/high level.
     */
    private boolean sensitivityToggle = false;
    /**
     * Event socket supplied by the config; its port is checked in connect and stop, and reconnect
     * reopens it.
     */
    private SocketClient socketClient;
    private NovatekConfig config;
    // the camera's host without the HTTP port, for the socket and the RTSP and 8192 URLs
    private String address;
    /**
     * Shared client behind sendCommand. stop and reconnect call cancelAll on it so requests in
     * flight are aborted.
     */
    private HttpClient httpClient;
    /**
     * Separate queues for full files and thumbnails, so cancelling one kind leaves the other
     * running.
     */
    private DownloadManager fileDownloader;
    private DownloadManager thumbDownloader;
    // parameter name -> camera command id
    private HashMap<String, String> commandIds;
    // "name,display value" -> raw camera value
    private HashMap<String, String> rawValues;
    /**
     * Setting name to option string. Lists are written as "a;b;c;", where every entry ends in ';'.
     * Composite settings use a field layout such as "ssid|password", and free-form settings have
     * an empty string.
     */
    private HashMap<String, String> options;
    /**
     * Holds "readonly", "setonly" or "settable". A name missing here is neither blocked by
     * setParameter nor short-circuited by getParameter.
     */
    private HashMap<String, String> permissions;
    // "name,raw value" -> display value, filled from the camera's own menu lists
    private HashMap<String, String> displayValues;
    /**
     * Allowed lengths per '|'-separated field, e.g. "1-32|8-32" allows 1 to 32 characters for the
     * ssid and 8 to 32 for the password.
     */
    private HashMap<String, String> lengthLimits;
    /**
     * Allowed characters per '|'-separated field, in the same field order as lengthLimits.
     */
    private HashMap<String, String> characterLimits;
    /**
     * Marks the station settings whose password may be left empty; reported as
     * allow_empty_password.
     */
    private HashMap<String, Boolean> allowEmptyPassword;

    /**
     * HttpResult that also holds the flattened XML entries of a reply. entries stays null unless
     * the HTTP call succeeded, so every caller checks code before reading it.
     */
    private class CommandResponse extends HttpResult {
        public ArrayList<ResponseEntry> entries;

        /**
         * Error-only response used by sendCommand when it refuses or abandons a request; entries
         * stays null.
         */
        public CommandResponse(int error, Object... info) {
            super(error, info);
        }

        /**
         * Parses the body only after a successful HTTP call. A body XmlTagParser cannot parse
         * turns the result into error -6, so callers see a failure instead of a null entries list.
         */
        public CommandResponse(HttpResult result) {
            super(result);
            if (result.code == 0) {
                this.entries = XmlTagParser.parseTags(result.toString());
                if (this.entries == null) {
                    super.setError(-6, new Object[0]);
                }
            }
        }
    }

    /**
     * Only creates the helpers and empty maps; nothing is sent until connect. Both download
     * managers report back through this object's onDownloadFinished.
     */
    public NovatekCamera(Context context, NovatekConfig config) {
        this.config = config;
        this.socketClient = config.socketClient;
        this.httpClient = new HttpClient();
        this.fileDownloader = new DownloadManager(context, this);
        this.thumbDownloader = new DownloadManager(context, this);
        this.commandIds = new HashMap<>();
        this.rawValues = new HashMap<>();
        this.options = new HashMap<>();
        this.permissions = new HashMap<>();
        this.displayValues = new HashMap<>();
        this.lengthLimits = new HashMap<>();
        this.characterLimits = new HashMap<>();
        this.allowEmptyPassword = new HashMap<>();
    }

    /**
     * Turns a raw camera value (an option index or a text token) into the display string the SDK
     * exposes. With translate set and a camera list available, the pair stored in displayValues
     * wins; otherwise a built-in table for the setting applies. The built-in lists in
     * loadCameraInfo call it with translate false and store the inverse in rawValues, so a display
     * string can later be turned back into the index it came from. Unknown names, and most unknown
     * values, come back unchanged.
     */
    private String toDisplayValue(String paramName, String paramValue, boolean translate) {
        // The resolution list covers video_resolution only, so for any other name the full menu
        // list is needed before displayValues is consulted.
        if (translate && (this.menuListSupported || (this.resolutionListSupported && paramName.equals("video_resolution")))) {
            String translated = this.displayValues.get(paramName + "," + paramValue);
            if (translated != null) {
                return translated;
            }
        }
        // Accepts either the index or the camera's label: "3" and "5M" both give "2592x1944 5M".
        // "2M" has no index of its own, while index 5 stands for the "2MHD" label.
        if (paramName.equals("photo_resolution")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("12M")) {
                return "4032x3024 12M";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("10M")) {
                return "3648x2736 10M";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("8M")) {
                return "3264x2448 8M";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("5M")) {
                return "2592x1944 5M";
            }
            if (paramValue.equals("4") || paramValue.equalsIgnoreCase("3M")) {
                return "2048x1536 3M";
            }
            if (paramValue.equals("5") || paramValue.equalsIgnoreCase("2MHD")) {
                return "1920x1080 2MHD";
            }
            if (paramValue.equalsIgnoreCase("2M")) {
                return "1920x1080 2M";
            }
            if (paramValue.equals("6") || paramValue.equalsIgnoreCase("VGA")) {
                return "640x480 VGA";
            }
            if (paramValue.equals("7") || paramValue.equalsIgnoreCase("1M")) {
                return "1280x960 1M";
            }
            if (paramValue.equalsIgnoreCase("30M")) {
                return "6400x4800 30M";
            }
            if (paramValue.equalsIgnoreCase("20M")) {
                return "5120x3840 20M";
            }
            if (paramValue.equalsIgnoreCase("16M")) {
                return "4608x3456 16M";
            }
            return paramValue;
        } else if (paramName.equals("video_resolution")) {
            if (paramValue.equals("0")) {
                return "1920x1080 30P";
            }
            if (paramValue.equals("1")) {
                return "1280x720 30P";
            }
            if (paramValue.equals("2")) {
                return "848x480 30P";
            }
            if (paramValue.equals("3")) {
                return "640x480 30P";
            }
            return paramValue;
        } else if (paramName.equals("video_cyclic")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return this.extendedCyclic ? "1 min" : "3 min";
            } else if (paramValue.equals("2")) {
                return this.extendedCyclic ? "3 min" : "5 min";
            } else if (paramValue.equals("3")) {
                return this.extendedCyclic ? "5 min" : "10 min";
            } else if (this.extendedCyclic && paramValue.equals("4")) {
                return "10 min";
            } else {
                // Normalizes free text: "30SEC" becomes "30sec", then "30 sec"; "1 Min" becomes
                // "1min", then "1 min".
                return paramValue.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (paramName.equals("video_hdr") || paramName.equals("video_motion_det") || paramName.equals("video_audio") || paramName.equals("auto_record") || paramName.equals("gps") || paramName.equals("gps_voice") || paramName.equals("ldws") || paramName.equals("fcws") || paramName.equals("file_protect") || paramName.equals("sensor_rotate") || paramName.equals("parking_monitor") || paramName.equals("pip_enable") || paramName.equals("back_sensor_rotate") || paramName.equals("speed_warning") || paramName.equals("stamp_iso") || paramName.equals("power_voice") || paramName.equals("sos") || paramName.equals("stamp_gps") || paramName.equals("parking_monitor_emr") || (paramName.equals("sensor_sensitivity") && this.sensitivityToggle)) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("on")) {
                return "on";
            }
            return paramValue;
        } else if (paramName.equals("check_auto_record")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("on")) {
                return "on";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            return paramValue;
        } else if (paramName.equals("video_stamp")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equalsIgnoreCase("on")) {
                return "on";
            }
            if (paramValue.equals("1")) {
                return this.driverIdStamp ? "date/time" : "on";
            } else if (this.driverIdStamp && paramValue.equals("2")) {
                return "date/time/driverid";
            } else {
                return paramValue;
            }
        } else if (paramName.equals("ev") || paramName.equals("back_ev")) {
            if (paramValue.equals("0")) {
                return "+2.0";
            }
            if (paramValue.equals("1")) {
                return "+1.6";
            }
            if (paramValue.equals("2")) {
                return "+1.3";
            }
            if (paramValue.equals("3")) {
                return "+1.0";
            }
            if (paramValue.equals("4")) {
                return "+0.6";
            }
            if (paramValue.equals("5")) {
                return "+0.3";
            }
            if (paramValue.equals("6")) {
                return "0.0";
            }
            if (paramValue.equals("7")) {
                return "-0.3";
            }
            if (paramValue.equals("8")) {
                return "-0.6";
            }
            if (paramValue.equals("9")) {
                return "-1.0";
            }
            if (paramValue.equals("10")) {
                return "-1.3";
            }
            if (paramValue.equals("11")) {
                return "-1.6";
            }
            if (paramValue.equals("12")) {
                return "-2.0";
            }
            return paramValue;
        } else if (paramName.equals("live_resolution")) {
            if (paramValue.equals("0")) {
                return "720P";
            }
            if (paramValue.equals("1")) {
                return "WVGA";
            }
            if (paramValue.equals("2")) {
                return "VGA4:3";
            }
            if (paramValue.equals("3")) {
                return "VGA16:9";
            }
            if (paramValue.equals("4")) {
                return "QVGA";
            }
            return paramValue;
        } else if ((paramName.equals("sensor_sensitivity") && !this.sensitivityToggle) || paramName.equals("volume")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("low")) {
                return "low";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("med") || paramValue.equalsIgnoreCase("medium")) {
                return "medium";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("high")) {
                return "high";
            }
            return paramValue;
        } else if (paramName.equals("mode")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("photo")) {
                return "photo";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("video")) {
                return "video";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("playback")) {
                return "playback";
            }
            return paramValue;
        } else if (paramName.equals("auto_poweroff")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("on") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return "3 min";
            }
            if (paramValue.equals("2")) {
                return "5 min";
            }
            if (paramValue.equals("3")) {
                return "10 min";
            }
            return paramValue.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
        } else if (paramName.equals("language")) {
            if (paramValue.equals("0")) {
                return "EN";
            }
            if (paramValue.equals("1")) {
                return this.russianLanguage ? "RU" : "FR";
            } else if (paramValue.equals("2")) {
                return "ES";
            } else {
                if (paramValue.equals("3") || paramValue.equalsIgnoreCase("PO")) {
                    return "PT";
                }
                if (paramValue.equals("4")) {
                    return "DE";
                }
                if (paramValue.equals("5")) {
                    return "IT";
                }
                if (paramValue.equals("6")) {
                    return "SC";
                }
                if (paramValue.equals("7")) {
                    return "TC";
                }
                if (paramValue.equals("8")) {
                    return "RU";
                }
                if (paramValue.equals("9") || paramValue.equalsIgnoreCase("JP")) {
                    return "JA";
                }
                if (paramValue.equalsIgnoreCase("SWE")) {
                    return "SV";
                }
                if (paramValue.equalsIgnoreCase("KR")) {
                    return "KO";
                }
                if (paramValue.equalsIgnoreCase("CZ")) {
                    return "CS";
                }
                return paramValue;
            }
        } else if (paramName.equals("tv_mode")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("NTSC")) {
                return "NTSC";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("PAL")) {
                return "PAL";
            }
            if (paramValue.equals("999")) {
                return "";
            }
            return paramValue;
        } else if (paramName.equals("battery_level")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("full")) {
                return "100";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("medium")) {
                return "75";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("low")) {
                return "50";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("empty")) {
                return "25";
            }
            if (paramValue.equals("4") || paramValue.equalsIgnoreCase("exhausted")) {
                return "5";
            }
            if (paramValue.equals("5") || paramValue.equalsIgnoreCase("charge")) {
                return "-1";
            }
            return paramValue;
        } else if (paramName.equals("card_status")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("removed")) {
                return "removed";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("inserted")) {
                return "inserted";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("locked")) {
                return "locked";
            }
            if (paramValue.equals("3") || paramValue.equals("3025")) {
                return "unknown_format";
            }
            if (paramValue.equals("4") || paramValue.equals("3026")) {
                return "unformatted";
            }
            if (paramValue.equals("5") || paramValue.equals("3027")) {
                return "not_init";
            }
            if (paramValue.equals("6") || paramValue.equals("3028")) {
                return "init_ok";
            }
            if (paramValue.equals("7") || paramValue.equals("3029")) {
                return "full";
            }
            return paramValue;
        } else if (paramName.equals("video_stream_type")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("mjpg")) {
                return "mjpg";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("rtsp")) {
                return "rtsp";
            }
            return paramValue;
        } else if (paramName.equals("pip_style")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("1T1F") || paramValue.equalsIgnoreCase("FRONT")) {
                return "1T1F";
            }
            if (paramValue.equals("1")) {
                return this.chip9666 ? "2T2F" : "1T1B2S";
            }
            if (paramValue.equals("2")) {
                return this.chip9666 ? "1T1B2S" : "1T1S2B";
            }
            if (paramValue.equals("3")) {
                return this.chip9666 ? "1T1S2B" : "2T2F";
            }
            if (paramValue.equalsIgnoreCase("2T2F") || paramValue.equalsIgnoreCase("BEHIND")) {
                return "2T2F";
            }
            if (paramValue.equalsIgnoreCase("1T1B2S") || paramValue.equalsIgnoreCase("BOTH")) {
                return "1T1B2S";
            }
            if (paramValue.equalsIgnoreCase("1T1S2B") || paramValue.equalsIgnoreCase("BOTH2")) {
                return "1T1S2B";
            }
            return paramValue;
        } else if (paramName.equals("wifi_mode")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("ap")) {
                return "ap";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("station")) {
                return "station";
            }
            return paramValue;
        } else if (paramName.equals("sharpness")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("sharp")) {
                return "sharp";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("normal")) {
                return "normal";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("soft")) {
                return "soft";
            }
            return paramValue;
        } else if (paramName.equals("color")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("standard")) {
                return "standard";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("monochrome")) {
                return "monochrome";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("sepia")) {
                return "sepia";
            }
            return paramValue;
        } else if (paramName.equals("photo_quality")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("fine")) {
                return "fine";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("normal")) {
                return "normal";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("economy")) {
                return "economy";
            }
            return paramValue;
        } else if (paramName.equals("continue_shot")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1") && !this.menuListSupported) {
                return "3";
            }
            // "1" becomes "3" only when no menu list was read; otherwise the camera's own labels
            // are used as they are.
            return paramValue;
        } else if (paramName.equals("photo_selftimer")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return "2 sec";
            }
            if (paramValue.equals("2")) {
                return "5 sec";
            }
            if (paramValue.equals("3")) {
                return "10 sec";
            }
            return paramValue.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
        } else if (paramName.equals("iso")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("auto")) {
                return "auto";
            }
            if (paramValue.equals("1")) {
                return "100";
            }
            if (paramValue.equals("2")) {
                return "200";
            }
            if (paramValue.equals("3")) {
                return "400";
            }
            return paramValue;
        } else if (paramName.equals("wb")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("auto")) {
                return "auto";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("daylight")) {
                return "daylight";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("cloudy")) {
                return "cloudy";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("tungsten")) {
                return "tungsten";
            }
            if (paramValue.equals("4") || paramValue.equalsIgnoreCase("fluorescent")) {
                return "fluorescent";
            }
            return paramValue;
        } else if (paramName.equals("auto_screen_poweroff")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return "30 sec";
            }
            if (paramValue.equals("2")) {
                return "1 min";
            }
            if (paramValue.equals("3")) {
                return "3 min";
            }
            if (paramValue.equals("4")) {
                return "5 min";
            }
            if (paramValue.equals("5")) {
                return "10 min";
            }
            return paramValue.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
        } else if (paramName.equals("video_timelapse")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return "1 sec";
            }
            if (paramValue.equals("2")) {
                return "2 sec";
            }
            if (paramValue.equals("3")) {
                return "5 sec";
            }
            if (paramValue.equals("4")) {
                return "10 sec";
            }
            if (paramValue.equals("5")) {
                return "30 sec";
            }
            if (paramValue.equals("6")) {
                return "1 min";
            }
            return paramValue.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
        } else if (paramName.equals("video_slowmotion")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1")) {
                return "1280x720 120P";
            }
            if (paramValue.equals("2")) {
                return "640x480 240P";
            }
            return paramValue;
        } else if (paramName.equals("gps_timezone")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("MINUS_1100")) {
                return "GMT-11:00";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("MINUS_1000")) {
                return "GMT-10:00";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("MINUS_0900")) {
                return "GMT-09:00";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("MINUS_0800")) {
                return "GMT-08:00";
            }
            if (paramValue.equals("4") || paramValue.equalsIgnoreCase("MINUS_0700")) {
                return "GMT-07:00";
            }
            if (paramValue.equals("5") || paramValue.equalsIgnoreCase("MINUS_0600")) {
                return "GMT-06:00";
            }
            if (paramValue.equals("6") || paramValue.equalsIgnoreCase("MINUS_0500")) {
                return "GMT-05:00";
            }
            if (paramValue.equals("7") || paramValue.equalsIgnoreCase("MINUS_0400")) {
                return "GMT-04:00";
            }
            if (paramValue.equals("8") || paramValue.equalsIgnoreCase("MINUS_0300")) {
                return "GMT-03:00";
            }
            if (paramValue.equals("9") || paramValue.equalsIgnoreCase("MINUS_0100")) {
                return "GMT-01:00";
            }
            if (paramValue.equals("10") || paramValue.equalsIgnoreCase("MINUS_0000")) {
                return "GMT+00:00";
            }
            if (paramValue.equals("11") || paramValue.equalsIgnoreCase("PLUS_0100")) {
                return "GMT+01:00";
            }
            if (paramValue.equals("12") || paramValue.equalsIgnoreCase("PLUS_0200")) {
                return "GMT+02:00";
            }
            if (paramValue.equals("13") || paramValue.equalsIgnoreCase("PLUS_0300")) {
                return "GMT+03:00";
            }
            if (paramValue.equals("14") || paramValue.equalsIgnoreCase("PLUS_0400")) {
                return "GMT+04:00";
            }
            if (paramValue.equals("15") || paramValue.equalsIgnoreCase("PLUS_0500")) {
                return "GMT+05:00";
            }
            if (paramValue.equals("16") || paramValue.equalsIgnoreCase("PLUS_0600")) {
                return "GMT+06:00";
            }
            if (paramValue.equals("17") || paramValue.equalsIgnoreCase("PLUS_0700")) {
                return "GMT+07:00";
            }
            if (paramValue.equals("18") || paramValue.equalsIgnoreCase("PLUS_0800")) {
                return "GMT+08:00";
            }
            if (paramValue.equals("19") || paramValue.equalsIgnoreCase("PLUS_0900")) {
                return "GMT+09:00";
            }
            if (paramValue.equals("20") || paramValue.equalsIgnoreCase("PLUS_1000")) {
                return "GMT+10:00";
            }
            if (paramValue.equals("21") || paramValue.equalsIgnoreCase("PLUS_1100")) {
                return "GMT+11:00";
            }
            if (paramValue.equals("22") || paramValue.equalsIgnoreCase("PLUS_1200")) {
                return "GMT+12:00";
            }
            return paramValue;
        } else if (paramName.equals("light_frequency")) {
            if (paramValue.equals("0")) {
                return "50Hz";
            }
            if (paramValue.equals("1")) {
                return "60Hz";
            }
            return paramValue.toLowerCase().replace(" ", "").replace("hz", "Hz");
        } else if (paramName.equals("gsensor_x") || paramName.equals("gsensor_y") || paramName.equals("gsensor_z")) {
            try {
                int level = Integer.parseInt(paramValue);
                // Formatting uses the default locale, so the decimal separator follows the device
                // setting.
                return String.format(Locale.getDefault(), "%.1fG", Float.valueOf(4.0f - level / 10.0f));
            } catch (NumberFormatException e) {
                return paramValue;
            }
        } else if (paramName.equals("file_cover")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off") || paramValue.equalsIgnoreCase("no cover")) {
                return "off";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("cover_recording") || paramValue.equalsIgnoreCase("normal cover")) {
                return "cover_recording";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("cover_all") || paramValue.equalsIgnoreCase("all cover")) {
                return "cover_all";
            }
            return paramValue;
        } else if (paramName.equals("button_sound")) {
            if (paramValue.equals("0") || paramValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (paramValue.equals("1") || paramValue.equalsIgnoreCase("20%")) {
                return "20";
            }
            if (paramValue.equals("2") || paramValue.equalsIgnoreCase("40%")) {
                return "40";
            }
            if (paramValue.equals("3") || paramValue.equalsIgnoreCase("60%")) {
                return "60";
            }
            if (paramValue.equals("4") || paramValue.equalsIgnoreCase("80%")) {
                return "80";
            }
            if (paramValue.equals("5") || paramValue.equalsIgnoreCase("100%")) {
                return "100";
            }
            return paramValue;
        }
        // Names without a table, such as driverid or status, come back unchanged.
        return paramValue;
    }

    /**
     * Clears what loadCameraInfo derives from the camera so the next connection starts from empty
     * maps. It runs at the start of loadCameraInfo and at the end of stop.
     */
    private void resetState() {
        this.commandIds.clear();
        this.rawValues.clear();
        this.options.clear();
        this.permissions.clear();
        this.displayValues.clear();
        this.lengthLimits.clear();
        this.characterLimits.clear();
        this.allowEmptyPassword.clear();
        this.mode = null;
        this.menuListSupported = false;
        this.httpLiveView = false;
        this.videoInfoSupported = false;
        this.chip9666 = false;
        this.sessionSupported = false;
        this.movieLiveViewUrl = null;
        this.photoLiveViewUrl = null;
    }

    /**
     * Turns one parsed socket notification into a listener event. The first function.status entry
     * that parses as a number picks the event, and the method then returns. Codes 1, 2 and 8 first
     * run camera requests on a new thread and raise their event from there. The event map always
     * carries the raw notification text under "param".
     */
    private void handleNotification(ArrayList<ResponseEntry> entries, String notification) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("param", notification);
        if (entries != null) {
            for (ResponseEntry entry : entries) {
                // Only the status entry is looked at; other entries of the notification are
                // ignored.
                if (entry.name.toLowerCase().equals("function.status")) {
                    try {
                        int event;
                        // Several camera codes share one event number, e.g. 150, 701, -4 and -255
                        // all raise event 43.
                        switch (Integer.parseInt(entry.value)) {
                            case -255:
                            case -4:
                            case 150:
                            case 701:
                                event = 43;
                                break;
                            case -254:
                            case 151:
                            case 702:
                                event = 42;
                                break;
                            case -7:
                                event = 4;
                                break;
                            // When the camera is idle, code 1 starts recording, then raises event
                            // 19. The request runs on its own thread so the socket callback that
                            // delivered the notification does not block on HTTP.
                            case 1:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, Object> status = NovatekCamera.this.getParameter("status", 10000);
                                        if (status.get("errorCode").equals(0) && status.get("param").equals("idle")) {
                                            NovatekCamera.this.startRecord(10000);
                                        }
                                        if (NovatekCamera.this.notifyEnabled && NovatekCamera.this.listener != null) {
                                            NovatekCamera.this.listener.onEvent(19, result);
                                        }
                                    }
                                }).start();
                                // Returns at once so the common dispatch below does not send a
                                // second event; the thread raises its own.
                                return;
                            // The mirror of code 1: stops a recording in progress, then raises
                            // event 20.
                            case 2:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap<String, Object> status = NovatekCamera.this.getParameter("status", 10000);
                                        if (status.get("errorCode").equals(0) && status.get("param").equals("record")) {
                                            NovatekCamera.this.stopRecord(10000);
                                        }
                                        if (NovatekCamera.this.notifyEnabled && NovatekCamera.this.listener != null) {
                                            NovatekCamera.this.listener.onEvent(20, result);
                                        }
                                    }
                                }).start();
                                return;
                            case 3:
                                event = 2;
                                break;
                            case 4:
                                event = 38;
                                break;
                            case 5:
                                event = 39;
                                break;
                            case 6:
                                event = 40;
                                break;
                            case 7:
                                event = 41;
                                break;
                            // Fetches fresh live view links before raising event 52, so a listener
                            // that reacts to the event reads the updated URLs.
                            case 8:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NovatekCamera.this.getLiveViewLinks(10000);
                                        if (NovatekCamera.this.notifyEnabled && NovatekCamera.this.listener != null) {
                                            NovatekCamera.this.listener.onEvent(52, result);
                                        }
                                    }
                                }).start();
                                return;
                            case 20:
                                event = 48;
                                break;
                            case 21:
                                event = 49;
                                break;
                            // These codes also update the cached mode. A mode change made on the
                            // device is then seen by setParameter's checks and by getLiveViewUrls.
                            case 23:
                            case 501:
                                this.mode = "photo";
                                event = 45;
                                break;
                            case 24:
                                this.mode = "playback";
                                event = 47;
                                break;
                            case 22:
                            case 154:
                            case 502:
                                this.mode = "video";
                                event = 46;
                                break;
                            case 100:
                                event = 44;
                                break;
                            case 101:
                                event = 35;
                                break;
                            case 152:
                                event = 52;
                                break;
                            case 153:
                                event = 61;
                                break;
                            case 509:
                                event = 21;
                                break;
                            // Unknown codes are still forwarded, as event 0.
                            default:
                                event = 0;
                                break;
                        }
                        if (this.notifyEnabled && this.listener != null) {
                            this.listener.onEvent(event, result);
                        }
                        return;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached when no status entry could be used, including a notification XmlTagParser could
        // not parse.
        if (this.notifyEnabled) {
            CameraEventListener eventListener = this.listener;
            if (eventListener != null) {
                eventListener.onEvent(0, result);
            }
        }
    }

    /**
     * Installs the socket callback that splits the byte stream into messages. Data is appended to
     * notificationBuffer, and each time "</Function>" is found the text up to the next '<' is
     * delivered. A partial message stays buffered until more data arrives.
     */
    private void startNotificationListener() {
        this.notificationBuffer = "";
        this.socketClient.setDataCallback(new SocketClient.DataCallback() {
            @Override
            public void onData(byte[] data, int offset, int length) {
                // Each chunk is decoded on its own with the platform default charset before it is
                // appended.
                NovatekCamera.this.notificationBuffer = NovatekCamera.this.notificationBuffer + new String(data, offset, length);
                // split the stream into complete <Function> messages
                while (true) {
                    int end = NovatekCamera.this.notificationBuffer.indexOf("</Function>");
                    if (end == -1) {
                        return;
                    }
                    // 11 is the length of "</Function>", so end now points just past the closing
                    // tag.
                    end += 11;
                    // Text after the closing tag that does not start with '<' stays attached to
                    // this message. The next message starts at the first '<', e.g.
                    // "...</Function>\n<Fun" delivers the first part and keeps "<Fun" in the
                    // buffer.
                    int next = NovatekCamera.this.notificationBuffer.indexOf("<", end);
                    if (next != -1) {
                        NovatekCamera.this.onNotification(NovatekCamera.this.notificationBuffer.substring(0, next));
                        NovatekCamera.this.notificationBuffer = NovatekCamera.this.notificationBuffer.substring(next);
                        continue;
                    }
                    // No further '<' yet, so everything buffered, trailing text included, goes out
                    // as one message and the buffer is emptied.
                    NovatekCamera.this.onNotification(NovatekCamera.this.notificationBuffer);
                    NovatekCamera.this.notificationBuffer = "";
                }
            }
        });
    }

    /**
     * Settings that setParameter refuses with -30 while the camera reports recording in video
     * mode. A mode change is blocked only when it leaves video; a null value is not blocked.
     */
    private boolean isBlockedWhileRecording(String paramName, String paramValue) {
        return paramName.equals("video_resolution") || paramName.equals("video_cyclic") || paramName.equals("video_hdr") || paramName.equals("ev") || paramName.equals("video_motion_det") || paramName.equals("video_stamp") || paramName.equals("live_resolution") || paramName.equals("sensor_sensitivity") || paramName.equals("auto_record") || paramName.equals("video_bitrate") || paramName.equals("live_bitrate") || paramName.equals("sensor_rotate") || paramName.equals("back_sensor_rotate") || paramName.equals("parking_monitor") || paramName.equals("gps_timezone") || paramName.equals("speed_warning") || paramName.equals("volume") || paramName.equals("back_ev") || paramName.equals("stamp_iso") || paramName.equals("light_frequency") || paramName.equals("stamp_gps") || paramName.equals("parking_monitor_emr") || paramName.equals("gsensor_x") || paramName.equals("gsensor_y") || paramName.equals("gsensor_z") || paramName.equals("file_cover") || paramName.equals("button_sound") || (paramName.equals("mode") && paramValue != null && !paramValue.equals("video"));
    }

    /**
     * Looks up the index that a display string came from, e.g. ("video_hdr", "on") gives "1" after
     * the built-in list was built. An unknown value is sent as it is, so callers may also pass raw
     * indices.
     */
    private String toRawValue(String paramName, String paramValue) {
        String orgValue = this.rawValues.get(paramName + "," + paramValue);
        return orgValue != null ? orgValue : paramValue;
    }

    /**
     * Settings that setParameter refuses with -29 when the mode is known and is not "video". When
     * the mode is null nothing is refused.
     */
    private boolean isVideoOnlySetting(String paramName) {
        return paramName.equals("video_resolution") || paramName.equals("video_cyclic") || paramName.equals("video_hdr") || paramName.equals("video_motion_det") || paramName.equals("video_audio") || paramName.equals("video_stamp") || paramName.equals("live_resolution") || paramName.equals("sensor_sensitivity") || paramName.equals("auto_record") || paramName.equals("video_bitrate") || paramName.equals("live_bitrate");
    }

    /**
     * Detaches the data callback so no further socket data reaches onNotification.
     */
    private void stopNotificationListener() {
        this.socketClient.setDataCallback((SocketClient.DataCallback) null);
    }

    /**
     * True only for RTSP live view in video mode and only for the stamp, live resolution and live
     * bitrate settings. setParameter pauses live view around exactly these changes.
     */
    private boolean needsLiveViewPause(String paramName) {
        String currentMode = this.mode;
        return currentMode != null && currentMode.equals("video") && !this.httpLiveView && (paramName.equals("video_stamp") || paramName.equals("live_resolution") || paramName.equals("live_bitrate"));
    }

    /**
     * A name the camera did not list is sent as its own id, e.g. "cmd=foo" for an unknown "foo".
     */
    private String getCommandId(String paramName) {
        String cmd = this.commandIds.get(paramName);
        if (cmd != null) {
            return cmd;
        }
        return paramName;
    }

    /**
     * Maps the camera's numeric status to this SDK's error codes. null gives -6, non-numeric text
     * gives -1, and 0 stays 0. Several camera codes share one result, e.g. -1, -2, -3 and -5 all
     * give -11, while any code outside the table gives -1.
     */
    private int toErrorCode(String str) {
        if (str == null) {
            return -6;
        }
        int status;
        try {
            status = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        switch (status) {
            case -256:
                return -2;
            case -21:
                return -5;
            case -20:
                return -16;
            case -19:
                return -12;
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
                return -16;
            case -13:
                return -30;
            case -12:
                return -20;
            case -11:
                return -9;
            case -10:
                return -24;
            case -9:
            case -8:
                return -14;
            case -7:
                return -9;
            case -6:
                return -23;
            case -5:
                return -11;
            case -4:
                return -10;
            case -3:
            case -2:
            case -1:
                return -11;
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Single path for most camera requests. It refuses work after stop (-26), waits for a running
     * reconnect before the request, and checks again afterwards. A request that failed while a
     * reconnect was running is sent again once the reconnect has completed. A timeout of -1 means
     * 10000 ms for both the wait and the request.
     */
    private CommandResponse sendCommand(String url, int timeout) {
        if (this.stopped) {
            return new CommandResponse(-26, new Object[0]);
        }
        // If reconnect is running, the request waits for it. If the token is not completed within
        // the timeout, for example because it was cancelled, -3 is returned without sending
        // anything.
        CancelToken token = this.cancelToken;
        if (token != null) {
            token.await(timeout == -1 ? 10000L : timeout);
            if (!token.isCompleted()) {
                return new CommandResponse(-3, new Object[0]);
            }
        }
        HttpResult result = this.httpClient.execute(new HttpResult(url), timeout == -1 ? 10000 : timeout);
        // reconnect calls httpClient.cancelAll, so a request in flight when it starts fails.
        // Reading the token again after the request catches that case.
        CancelToken token2 = this.cancelToken;
        if (token2 != null) {
            token2.await(timeout == -1 ? 10000L : timeout);
            if (!token2.isCompleted()) {
                return new CommandResponse(-3, new Object[0]);
            }
            // retry once the reconnection has finished
            if (result.code != 0) {
                return sendCommand(url, timeout);
            }
        }
        // stop may have run while the request was in flight; its reply is then dropped and -26
        // returned.
        if (this.stopped) {
            return new CommandResponse(-26, new Object[0]);
        }
        return new CommandResponse(result);
    }

    /**
     * Logs the raw text, then dispatches it. An unparsable message reaches handleNotification with
     * null entries and becomes event 0.
     */
    private void onNotification(String notification) {
        Logger.verbose("FNNovaControl", "notification: " + notification);
        handleNotification(XmlTagParser.parseTags(notification), notification);
    }

    /**
     * Reads the camera's capabilities and builds the setting tables, in this order: device info,
     * command list, optional session start, optional menu list, per-setting option lists, mode
     * check, current values, then live view links. The first failing step's result is returned
     * instead of the camera info, and connect then calls stop. On success the result holds the
     * fixed platform fields, the device info and a "settinginfos" list built from the current
     * values.
     */
    private HashMap<String, Object> loadCameraInfo(int timeout) {
        resetState();
        Integer zero = 0;
        // Fixed identity fields; the device info merged below may add keys but cannot replace
        // platform or sdk_ver, because those two are removed from it first.
        HashMap<String, Object> result = buildResult(0, new Object[0]);
        result.put("platform", "novatek");
        result.put("chip", "Novatek");
        result.put("api_ver", "1.0.0");
        result.put("model", "Novatek");
        result.put("brand", "Novatek");
        result.put("root_path", "/CARDV/");
        result.put("sdk_ver", "v1.13.0.0001010000000");
        // The chip value, when present, decides chip9666 before any pip_style value is turned into
        // display text.
        HashMap<String, Object> otherResult = getDeviceInfo(timeout);
        if (otherResult.get("errorCode").equals(zero)) {
            Object chip = otherResult.get("chip");
            if (chip != null) {
                this.chip9666 = chip.toString().toLowerCase().contains("9666");
            }
            otherResult.remove("errorCode");
            otherResult.remove("platform");
            otherResult.remove("sdk_ver");
            result.putAll(otherResult);
            // The command list maps each setting name to the id the camera listed, so
            // containsValue asks whether a particular command id is offered.
            otherResult = getCommandList(timeout);
            if (otherResult.get("errorCode").equals(zero)) {
                otherResult.remove("errorCode");
                HashMap<String, Object> menuList = null;
                // When sessions are offered, the session is opened before any further settings
                // request; a failing start aborts the load.
                this.sessionSupported = otherResult.containsValue("3035");
                if (this.sessionSupported) {
                    HashMap<String, Object> sessionResult = startSession(timeout);
                    if (!sessionResult.get("errorCode").equals(zero)) {
                        return sessionResult;
                    }
                }
                this.sensitivityToggle = otherResult.containsValue("8012");
                // getMenuList runs only when 3031 is offered. If it does not run, menuList
                // stays null. getMenuList sets menuListSupported itself on HTTP success, so the
                // else branch also clears it when the camera's status was an error.
                if (otherResult.containsValue("3031") && (menuList = getMenuList(timeout)).get("errorCode").equals(zero)) {
                    this.menuListSupported = true;
                } else {
                    this.menuListSupported = false;
                }
                // An empty map makes every menuList.get(key) below return null, so the
                // built-in lists are used.
                if (menuList == null) {
                    menuList = new HashMap<>();
                }
                menuList.remove("errorCode");
                // "status" is a read-only pseudo-setting with no command id. Its value comes from
                // the 2016 pair in getAllParameters.
                this.options.put("status", "idle;record;");
                this.permissions.put("status", "readonly");
                // wifi is described even when the camera did not list it, so
                // getSettingInfo("wifi") still answers; it is only set-only then.
                this.wifiReadable = otherResult.containsKey("wifi");
                this.options.put("wifi", "ssid|password");
                this.permissions.put("wifi", this.wifiReadable ? "settable" : "setonly");
                // For each listed setting this stores its command id and fills options and
                // permissions. Built-in lists are built only when the menu list lacks the setting:
                // indices 0..n are rendered with toDisplayValue and the inverse goes into
                // rawValues. For video_hdr that gives "off;on;", with "video_hdr,off" pointing to
                // "0". Branches that end in continue set their own permission; the others fall
                // through to "settable" at the end of the loop.
                for (String key : otherResult.keySet()) {
                    // Ids are stored before the branches, so the date/time and station
                    // ssid/password pairs can see their partner however the HashMap orders the
                    // keys.
                    this.commandIds.put(key, (String) otherResult.get(key));
                    String str = "";
                    if (key.equals("photo_resolution")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int i = 0; i <= 7; i++) {
                                String raw = String.valueOf(i);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("photo_free")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("video_resolution")) {
                        // A camera offering 3030 has its resolution list read, and a failing read
                        // aborts the load. Without a list, indices 0 to 3 of the built-in table
                        // are used.
                        HashMap<String, Object> resolutionList = null;
                        if (otherResult.containsValue("3030")) {
                            resolutionList = getResolutionList(timeout);
                            if (!resolutionList.get("errorCode").equals(zero)) {
                                return resolutionList;
                            }
                        }
                        if (resolutionList != null && resolutionList.get("param") != null) {
                            this.resolutionListSupported = true;
                        } else {
                            this.resolutionListSupported = false;
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_cyclic")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            // The id the camera listed for video_cyclic chooses the numbering:
                            // 20002 means five entries starting at "1 min", anything else four
                            // entries.
                            this.extendedCyclic = otherResult.get(key).equals("20002");
                            if (this.extendedCyclic) {
                                for (int index = 0; index <= 4; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            } else {
                                for (int index = 0; index <= 3; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_hdr")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("ev")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 12; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_motion_det")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_audio")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_stamp")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            // Listed as 20003, video_stamp has three entries including the driver
                            // id variant; otherwise it has two.
                            this.driverIdStamp = otherResult.get(key).equals("20003");
                            if (this.driverIdStamp) {
                                for (int index = 0; index <= 2; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            } else {
                                for (int index = 0; index <= 1; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_free")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("live_resolution")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 4; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("sensor_sensitivity")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            // As a toggle only off/on are offered; as a level list, off to high.
                            int maxIndex = this.sensitivityToggle ? 1 : 3;
                            for (int index = 0; index <= maxIndex; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("auto_record")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_bitrate")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        continue;
                    } else if (key.equals("live_bitrate")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        continue;
                    } else if (key.equals("mode")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("wifi")) {
                        // Two fields: ssid of 1 to 32 characters and password of 8 to 32. The
                        // character sets are per field, split at the '|'.
                        this.options.put(key, "ssid|password");
                        this.permissions.put(key, this.wifiReadable ? "settable" : "setonly");
                        this.lengthLimits.put(key, "1-32|8-32");
                        this.characterLimits.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                        continue;
                    } else if (key.equals("wifi_ssid")) {
                        this.options.put(key, "");
                        this.permissions.put(key, this.wifiReadable ? "settable" : "setonly");
                        this.lengthLimits.put(key, "1-32");
                        this.characterLimits.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
                        continue;
                    } else if (key.equals("wifi_password")) {
                        this.options.put(key, "");
                        this.permissions.put(key, this.wifiReadable ? "settable" : "setonly");
                        this.lengthLimits.put(key, "8-32");
                        this.characterLimits.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                        continue;
                    } else if (key.equals("camera_date")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        // date and time commands together make up a combined clock setting
                        if (this.commandIds.containsKey("camera_time")) {
                            this.commandIds.put("camera_clock", "");
                            this.options.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                            this.permissions.put("camera_clock", "setonly");
                        }
                        continue;
                    } else if (key.equals("camera_time")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        // Whichever of date or time is seen second adds camera_clock. Its empty id
                        // is never sent, because setParameter splits the clock into the two
                        // commands.
                        if (this.commandIds.containsKey("camera_date")) {
                            this.commandIds.put("camera_clock", "");
                            this.options.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                            this.permissions.put("camera_clock", "setonly");
                        }
                        continue;
                    } else if (key.equals("auto_poweroff")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("language")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            // Listed as 20005, language gets a two-entry list; otherwise ten
                            // entries.
                            this.russianLanguage = otherResult.get(key).equals("20005");
                            int index;
                            if (this.russianLanguage) {
                                for (index = 0; index <= 1; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            } else {
                                for (index = 0; index <= 9; index++) {
                                    String raw = String.valueOf(index);
                                    String display = toDisplayValue(key, raw, false);
                                    this.rawValues.put(key + "," + display, raw);
                                    str = str + display + ";";
                                }
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("tv_mode")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("format") || key.equals("camera_reset")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        continue;
                    } else if (key.equals("camera_free")) {
                        // str is still empty here, so camera_free gets an empty option string.
                        this.options.put(key, str);
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("wifi_reconnect")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        continue;
                    } else if (key.equals("battery_level")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 5; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("card_status")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 7; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("video_stream_type")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("pip_style")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("wifi_station")) {
                        // A combined station setting sent as one command; the password may be
                        // empty.
                        this.options.put(key, "ssid|password");
                        this.permissions.put(key, "setonly");
                        this.lengthLimits.put(key, "1-32|8-32");
                        this.characterLimits.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        this.allowEmptyPassword.put(key, true);
                        continue;
                    } else if (key.equals("wifi_mode")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("wifi_station_timeout")) {
                        this.options.put(key, str);
                    } else if (key.equals("wifi_station_ssid")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        this.lengthLimits.put(key, "1-32");
                        this.characterLimits.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        // separate ssid and password commands make up a combined station setting
                        if (this.commandIds.containsKey("wifi_station_password")) {
                            // The marker "simplo" tells setParameter to split a wifi_station value
                            // into the separate ssid and password commands instead of sending one
                            // command.
                            this.commandIds.put("wifi_station", "simplo");
                            this.options.put("wifi_station", "ssid|password");
                            this.permissions.put("wifi_station", "setonly");
                            this.lengthLimits.put("wifi_station", "1-32|8-32");
                            this.characterLimits.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                            this.allowEmptyPassword.put("wifi_station", true);
                        }
                        continue;
                    } else if (key.equals("wifi_station_password")) {
                        this.options.put(key, "");
                        this.permissions.put(key, "setonly");
                        this.characterLimits.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        this.allowEmptyPassword.put(key, true);
                        if (this.commandIds.containsKey("wifi_station_ssid")) {
                            this.commandIds.put("wifi_station", "simplo");
                            this.options.put("wifi_station", "ssid|password");
                            this.permissions.put("wifi_station", "setonly");
                            this.lengthLimits.put("wifi_station", "1-32|8-32");
                            this.characterLimits.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                            this.allowEmptyPassword.put("wifi_station", true);
                        }
                        continue;
                    } else if (key.equals("parking_monitor")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("speed_warning")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("gps_timezone")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 22; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_timelapse")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 6; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("video_slowmotion")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("pip_enable")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("back_sensor_rotate")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("power_voice")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("sos")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("volume")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("back_ev")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 12; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("stamp_iso")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("light_frequency")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("check_auto_record")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("driverid")) {
                        // The driver id is readable only when the camera also offers 15018, the
                        // read command getParameter uses.
                        boolean driverIdReadable = otherResult.containsValue("15018");
                        this.options.put(key, "");
                        this.permissions.put(key, driverIdReadable ? "settable" : "setonly");
                        this.lengthLimits.put(key, "0-8");
                        this.characterLimits.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        continue;
                    } else if (key.equals("stamp_gps")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("parking_monitor_emr")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("gps")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("gps_voice")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("ldws")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("fcws")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("file_protect")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                        this.permissions.put(key, "readonly");
                        continue;
                    } else if (key.equals("sensor_rotate")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                // This and the following photo settings use the two-argument form,
                                // which passes translate as true and may take a string from
                                // displayValues before the built-in table.
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("sharpness")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("color")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("photo_quality")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("continue_shot")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 1; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("photo_selftimer")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("iso")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 3; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("wb")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 4; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("auto_screen_poweroff")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 5; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("gsensor_x") || key.equals("gsensor_y") || key.equals("gsensor_z")) {
                        // 36 entries from "4.0G" at index 0 down to "0.5G" at index 35.
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 35; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("file_cover")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 2; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else if (key.equals("button_sound")) {
                        if (!this.menuListSupported || menuList.get(key) == null) {
                            for (int index = 0; index <= 5; index++) {
                                String raw = String.valueOf(index);
                                String display = toDisplayValue(key, raw, false);
                                this.rawValues.put(key + "," + display, raw);
                                str = str + display + ";";
                            }
                            this.options.put(key, str);
                        }
                    } else {
                        // Names with no branch keep an option string getMenuList stored, or get an
                        // empty one. They get no permission entry, so they are treated as
                        // settable.
                        if (!this.options.containsKey(key)) {
                            this.options.put(key, str);
                        }
                        continue;
                    }
                    this.permissions.put(key, "settable");
                }
                // With the mode query available the current mode is read from the camera first,
                // and a failing read aborts the load.
                this.modeQuerySupported = otherResult.containsValue("3037");
                HashMap<String, Object> otherResult4 = null;
                if (this.modeQuerySupported) {
                    otherResult4 = getParameter("mode", timeout);
                    if (!otherResult4.get("errorCode").equals(zero)) {
                        return otherResult4;
                    }
                }
                // The short-circuit keeps otherResult4 from being read when it is still null. An
                // unknown mode, or playback, is switched to a shooting mode.
                if (!this.modeQuerySupported || otherResult4.get("param").equals("playback")) {
                    String modeOptions = this.options.get("mode");
                    // Video is chosen unless the option list exists and lacks "video;". The
                    // built-in list "photo;video;playback;" therefore gives video.
                    otherResult4 = setParameter("mode", modeOptions != null && !modeOptions.contains("video;") ? "photo" : "video", timeout);
                    if (!otherResult4.get("errorCode").equals(zero)) {
                        return otherResult4;
                    }
                }
                // Reads every current value, with the separately queried settings included, to
                // build one entry per setting.
                otherResult4 = getAllParameters(true, timeout);
                if (otherResult4.get("errorCode").equals(zero)) {
                    otherResult4.remove("errorCode");
                    ArrayList<HashMap<String, Object>> settingMaps = new ArrayList<>();
                    for (String key : otherResult4.keySet()) {
                        HashMap<String, Object> settingMap = new HashMap<>();
                        settingMap.put("type", key);
                        settingMap.put("param", otherResult4.get(key));
                        // Settings reported by the camera but never described get a null options
                        // entry.
                        settingMap.put("options", this.options.get(key));
                        String temp = this.permissions.get(key);
                        if (temp != null) {
                            settingMap.put("permission", temp);
                        }
                        String lengthLimit = this.lengthLimits.get(key);
                        if (lengthLimit != null) {
                            settingMap.put("limit_length", lengthLimit);
                        }
                        temp = this.characterLimits.get(key);
                        if (temp != null) {
                            settingMap.put("limit_character", temp);
                        }
                        Boolean allowEmpty = this.allowEmptyPassword.get(key);
                        if (allowEmpty != null) {
                            settingMap.put("allow_empty_password", allowEmpty);
                        }
                        settingMaps.add(settingMap);
                    }
                    result.put("settinginfos", settingMaps);
                    // A pip_style setting or an mjpg stream type means HTTP live view; otherwise
                    // RTSP is assumed.
                    this.httpLiveView = otherResult4.containsKey("pip_style");
                    if (!this.httpLiveView) {
                        String streamType = (String) otherResult4.get("video_stream_type");
                        this.httpLiveView = streamType != null && streamType.equals("mjpg");
                    }
                    this.videoInfoSupported = otherResult.containsValue("4005");
                    // fall back to the default live view addresses, also when a 2019 reply held no
                    // links
                    if (!otherResult.containsValue("2019") || !getLiveViewLinks(timeout).get("errorCode").equals(zero) || this.movieLiveViewUrl == null) {
                        String movieUrl;
                        if (this.httpLiveView) {
                            movieUrl = "http://" + this.address + ":8192";
                        } else {
                            movieUrl = "rtsp://" + this.address + "/xxxx.mov";
                        }
                        this.movieLiveViewUrl = movieUrl;
                        this.photoLiveViewUrl = "http://" + this.address + ":8192";
                    }
                } else {
                    // A failed value read replaces the camera info as the result.
                    result = otherResult4;
                }
            } else {
                result = otherResult;
            }
        } else {
            result = otherResult;
        }
        return result;
    }

    /**
     * Sends 3035 and returns only the mapped status; entries are not otherwise read.
     */
    private HashMap<String, Object> startSession(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3035"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Uses a fresh HttpClient directly instead of sendCommand, so it neither checks stopped nor
     * waits on cancelToken. stop can therefore call it while tearing down.
     */
    private HashMap<String, Object> endSession(int timeout) {
        HttpResult result = new HttpClient().execute(new HttpResult(String.format("http://%s/?custom=1&cmd=%s", this.host, "3036")), timeout == -1 ? 10000 : timeout);
        CommandResponse response = new CommandResponse(result);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Raises an event with an empty map, subject to notifyEnabled like notification events.
     */
    private void notifyEvent(int event) {
        if (this.notifyEnabled) {
            CameraEventListener eventListener = this.listener;
            if (eventListener != null) {
                eventListener.onEvent(event, new HashMap<String, Object>());
            }
        }
    }

    /**
     * Translating form used for values read back from the camera, by getAllParameters and
     * getParameter.
     */
    protected String toDisplayValue(String paramName, String paramValue) {
        return toDisplayValue(paramName, paramValue, true);
    }

    /**
     * Tears the connection down: cancels any reconnect token, asks both download managers to
     * cancel, closes the session if one is open, then blocks further requests and closes the
     * socket. The session is closed only when this object was not already stopped, sessions are
     * supported and the socket reports a port, so a second stop skips the request. State is reset
     * last, after the socket is closed.
     */
    @Override
    public HashMap<String, Object> stop(int timeout) {
        CancelToken token = this.cancelToken;
        if (token != null) {
            token.cancel();
        }
        this.fileDownloader.cancel(null, null, null, false, true);
        this.thumbDownloader.cancel(null, null, null, false, true);
        HashMap<String, Object> result = !this.stopped && this.sessionSupported && this.socketClient.getPort() != 0 ? endSession(timeout) : buildResult(0, new Object[0]);
        // Set only after endSession, because from here on sendCommand refuses work.
        this.stopped = true;
        this.httpClient.cancelAll();
        stopNotificationListener();
        this.socketClient.close();
        resetState();
        return result;
    }

    /**
     * Lists media from the 3015 reply. Each file arrives as fpath, size, time and attr entries,
     * and attr completes a record. A record missing any earlier field aborts with -6. A status
     * entry anywhere in the reply ends the parse with only its mapped error.
     */
    @Override
    public HashMap<String, Object> getFileList(String path, int timeout) {
        if (path == null) {
            return buildResult(-5, new Object[0]);
        }
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3015"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        ArrayList<HashMap<String, String>> paramList = new ArrayList<>();
        String name = null;
        String size = null;
        String date = null;
        for (ResponseEntry entry : response.entries) {
            String entryName = entry.name.toLowerCase();
            if (entryName.equals("function.status")) {
                return buildResult(toErrorCode(entry.value), new Object[0]);
            } else if (entryName.equals("list.allfile.file.fpath")) {
                name = entry.value;
                size = null;
            } else if (entryName.equals("list.allfile.file.size")) {
                size = entry.value;
                date = null;
            } else if (entryName.equals("list.allfile.file.time")) {
                date = entry.value;
            } else if (entryName.equals("list.allfile.file.attr")) {
                String attr = entry.value;
                if (name == null || size == null || date == null || attr == null) {
                    return buildResult(-6, new Object[0]);
                }
                // The drive prefix is removed and backslashes become slashes, e.g.
                // "A:\CARDV\MOVIE\x.MP4" gives path "/CARDV/MOVIE/x.MP4" and name "x.MP4".
                String filePath = name.replace("A:", "").replace("\\", "/");
                String[] components = filePath.split("/");
                String fileName = components[components.length - 1];
                // Slashes in the time become dashes.
                date = date.replace("/", "-");
                HashMap<String, String> paramItem = new HashMap<>();
                paramItem.put("name", fileName);
                paramItem.put("path", filePath);
                paramItem.put("date", date);
                paramItem.put("size", size);
                try {
                    // An odd attribute marks the file read-only; a non-numeric attribute leaves no
                    // permission.
                    if (Integer.parseInt(attr) % 2 == 1) {
                        paramItem.put("permission", "readonly");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                paramList.add(paramItem);
                name = null;
            }
        }
        return buildResult(0, "param", paramList);
    }

    /**
     * Public entry point; active is true, so live view pausing applies.
     */
    @Override
    public HashMap<String, Object> setParameter(String name, String value, int timeout) {
        return setParameter(name, value, true, timeout);
    }

    /**
     * Checks permissions and the mode rules, then sends one command or splits a composite setting
     * into its parts. A nested call for a part passes active false, so live view is paused and
     * resumed only once, by the outer call. A success result carries the setting name, plus a
     * "param" hint for wifi changes, wifi_reconnect and camera_reset.
     */
    protected HashMap<String, Object> setParameter(String name, String value, boolean active, int timeout) {
        String checkedValue = value;
        Integer zero = 0;
        if (name == null) {
            return buildResult(-5, new Object[0]);
        }
        String permission = this.permissions.get(name);
        if (permission != null && permission.equals("readonly")) {
            return buildResult(-2, new Object[0]);
        }
        String currentMode = this.mode;
        // Video-only settings are refused with -29 while in photo or playback mode.
        if (currentMode != null && !currentMode.equals("video") && isVideoOnlySetting(name)) {
            return buildResult(-29, new Object[0]);
        }
        String currentMode2 = this.mode;
        // Asks the camera whether it is recording; a failing status read is returned as is.
        if (currentMode2 != null && currentMode2.equals("video") && isBlockedWhileRecording(name, value)) {
            HashMap<String, Object> statusResult = getParameter("status", timeout);
            if (!statusResult.get("errorCode").equals(zero)) {
                return statusResult;
            }
            if (statusResult.get("param").equals("record")) {
                return buildResult(-30, new Object[0]);
            }
        }
        boolean pauseLiveView = needsLiveViewPause(name);
        if (active && pauseLiveView) {
            HashMap<String, Object> pauseResult = pauseLiveView(timeout);
            if (!pauseResult.get("errorCode").equals(zero)) {
                return pauseResult;
            }
        }
        // Event 34 is raised before a mode change is sent.
        if (name.equals("mode")) {
            notifyEvent(34);
        }
        HashMap<String, Object> result;
        String stationCommand;
        // A wifi value is "ssid|password" and becomes two commands. The password is sent only if
        // the ssid was accepted. A value without exactly one '|' gives -5.
        if (name.equals("wifi")) {
            if (value != null) {
                String[] comps = value.split("\\|");
                if (comps.length == 2) {
                    result = setParameter("wifi_ssid", comps[0], false, timeout);
                    if (result.get("errorCode").equals(zero)) {
                        result = setParameter("wifi_password", comps[1], false, timeout);
                    }
                } else {
                    result = buildResult(-5, new Object[0]);
                }
            } else {
                result = buildResult(-5, new Object[0]);
            }
        } else if (name.equals("wifi_station") && (stationCommand = this.commandIds.get("wifi_station")) != null && stationCommand.equals("simplo")) {
            String[] comps;
            if (value != null && (comps = value.split("\\|")).length == 2) {
                result = setParameter("wifi_station_ssid", comps[0], false, timeout);
                if (result.get("errorCode").equals(zero)) {
                    result = setParameter("wifi_station_password", comps[1], false, timeout);
                }
            } else {
                result = buildResult(-5, new Object[0]);
            }
        } else if (name.equals("camera_clock")) {
            try {
                // Only validates the layout; a value that does not parse is rejected as -5 below.
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
                checkedValue = null;
            }
            String[] comps;
            // The part before the space goes to camera_date and the part after it to camera_time.
            if (checkedValue != null && (comps = checkedValue.split(" ")).length == 2) {
                result = setParameter("camera_date", comps[0], false, timeout);
                if (result.get("errorCode").equals(zero)) {
                    result = setParameter("camera_time", comps[1], false, timeout);
                }
            } else {
                result = buildResult(-5, new Object[0]);
            }
        } else if (name.equals("format") && (value == null || value.equals(""))) {
            result = getParameter("card_status", timeout);
            if (result.get("errorCode").equals(zero)) {
                result = setParameter(name, result.get("param").equals("removed") ? "0" : "1", false, timeout);
            }
        } else {
            CommandResponse httpResult = null;
            // Sent as a plain par argument without URL encoding.
            if (name.equals("wifi_station_timeout")) {
                if (value != null) {
                    httpResult = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%s", this.host, getCommandId(name), value), timeout);
                }
            } else if (name.equals("video_bitrate") || name.equals("live_bitrate") || name.equals("wifi_ssid") || name.equals("wifi_password") || name.equals("camera_date") || name.equals("camera_time") || name.equals("wifi_station_ssid") || name.equals("wifi_station_password") || name.equals("driverid")) {
                if (value != null) {
                    httpResult = sendCommand(String.format("http://%s/?custom=1&cmd=%s&str=%s", this.host, getCommandId(name), UrlCodec.encode(value)), timeout);
                }
            } else if (name.equals("wifi_station")) {
                if (value != null && value.split("\\|").length == 2) {
                    httpResult = sendCommand(String.format("http://%s/?custom=1&cmd=%s&str=%s", this.host, getCommandId(name), UrlCodec.encode(value.replace("|", ":"))), timeout);
                }
            } else if (name.equals("camera_reset") || name.equals("wifi_reconnect")) {
                httpResult = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, getCommandId(name)), timeout);
            } else if (value != null) {
                // Other settings send the raw index looked up from the display value.
                httpResult = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%s", this.host, getCommandId(name), toRawValue(name, value)), timeout);
            }
            if (httpResult != null) {
                if (httpResult.code == 0) {
                    String status = null;
                    for (ResponseEntry entry : httpResult.entries) {
                        if (entry.name.toLowerCase().equals("function.status")) {
                            status = entry.value;
                            break;
                        }
                    }
                    int error = toErrorCode(status);
                    // On a successful mode change, switching to playback waits one second before
                    // returning. Leaving playback raises event 62 first. The new mode is cached as
                    // the string the caller gave.
                    if (error == 0 && name.equals("mode")) {
                        if (value != null && value.equals("playback")) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                        } else {
                            String previousMode = this.mode;
                            if (previousMode != null && previousMode.equals("playback") && !value.equals("playback")) {
                                notifyEvent(62);
                            }
                        }
                        this.mode = value;
                    }
                    result = buildResult(error, new Object[0]);
                } else {
                    result = httpResult.toResult();
                }
            } else {
                // No request was built, for example when the value was null; -5 is returned.
                result = buildResult(-5, new Object[0]);
            }
        }
        // Live view is resumed whatever the set result was, and a failing resume replaces that
        // result.
        if (active && pauseLiveView) {
            HashMap<String, Object> resumeResult = resumeLiveView(timeout);
            if (!resumeResult.get("errorCode").equals(zero)) {
                return resumeResult;
            }
        }
        if (!result.get("errorCode").equals(zero)) {
            return result;
        }
        // A successful wifi change reports that it takes effect after the camera restarts its
        // wifi.
        if (name.equals("wifi") || name.equals("wifi_ssid") || name.equals("wifi_password") || name.equals("wifi_station") || name.equals("wifi_station_ssid") || name.equals("wifi_station_password") || name.equals("wifi_mode")) {
            return buildResult(0, "type", name, "param", "reset_after_camera_wifi_restart");
        }
        if (name.equals("wifi_reconnect")) {
            // stopped is set before stop so stop skips endSession. After 200 ms the listener is
            // taken and cleared, then told about the disconnect, so it is told only once.
            this.stopped = true;
            stop(timeout);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (NovatekCamera.this.listener != null) {
                        CameraEventListener eventListener = NovatekCamera.this.listener;
                        NovatekCamera.this.listener = null;
                        eventListener.onDisconnected();
                    }
                }
            }).start();
            return buildResult(0, "type", name, "param", "reset_immediate");
        }
        if (name.equals("camera_reset")) {
            return buildResult(0, "type", name, "param", "complete");
        }
        return buildResult(0, "type", name);
    }

    /**
     * Connects to a camera address, or to the config's host when ip is null. The order matters:
     * event socket, listener, HTTP host, notification callback, storage probe, then
     * loadCameraInfo. Notifications stay silent until the probe succeeds. Any failure after the
     * socket step runs stop, and the result of loadCameraInfo is returned as it is.
     */
    @Override
    public HashMap<String, Object> connect(String ip, byte[] option, boolean encodeRequire, int timeout) {
        boolean ready = TaskRunner.isReady();
        Integer zero = 0;
        if (!ready) {
            return buildResult(-7, new Object[0]);
        }
        if (ip == null) {
            ip = this.config.getHost();
        }
        if (ip == null) {
            return buildResult(-2, new Object[0]);
        }
        this.address = ip;
        this.notifyEnabled = false;
        // The socket is only connected when it is not already on the event port. A failed connect
        // within one second gives -2 after stop.
        if (this.socketClient.getPort() != this.config.eventPort && !this.socketClient.connect(ip, this.config.eventPort, 1000)) {
            stop(timeout);
            return buildResult(-2, new Object[0]);
        }
        this.socketClient.setListener(this);
        this.stopped = false;
        this.host = this.config.httpHost(ip);
        startNotificationListener();
        // The storage status request works as a reachability probe; any failure gives -2.
        if (!getStorageStatus(timeout).get("errorCode").equals(zero)) {
            stop(timeout);
            return buildResult(-2, new Object[0]);
        }
        this.notifyEnabled = true;
        HashMap<String, Object> result = loadCameraInfo(timeout);
        if (!result.get("errorCode").equals(zero)) {
            stop(timeout);
        }
        return result;
    }

    /**
     * Collects current values into one map keyed by setting name. With includeValue, the settings
     * the 3014 reply does not carry are first read one by one, and the first failure is returned.
     * The 3014 reply then gives cmd/status pairs, where each status holds the value for the
     * preceding cmd.
     */
    protected HashMap<String, Object> getAllParameters(boolean includeValue, int timeout) {
        HashMap<String, Object> result = buildResult(0, new Object[0]);
        if (includeValue) {
            for (String type : new String[]{"mode", "photo_free", "video_free", "camera_free", "battery_level", "card_status", "video_bitrate", "live_bitrate", "wifi", "wifi_ssid", "wifi_password", "camera_clock", "format", "camera_reset", "wifi_reconnect", "wifi_station", "wifi_station_timeout", "driverid"}) {
                // Only settings the camera listed are read. ssid and password are skipped because
                // the wifi read below yields both.
                if (this.commandIds.containsKey(type) && !type.equals("wifi_ssid") && !type.equals("wifi_password")) {
                    HashMap<String, Object> otherResult = getParameter(type, timeout);
                    if (!otherResult.get("errorCode").equals(0)) {
                        return otherResult;
                    }
                    Object paramObj = otherResult.get("param");
                    if (paramObj != null) {
                        // A readable "ssid|password" value also fills the two single fields.
                        if (type.equals("wifi")) {
                            String[] comps = paramObj.toString().split("\\|");
                            if (comps.length == 2) {
                                result.put("wifi_ssid", comps[0]);
                                result.put("wifi_password", comps[1]);
                            }
                        }
                        result.put(type, paramObj);
                    }
                }
            }
        }
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3014"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String cmd = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.cmd")) {
                cmd = entry.value;
            } else if (name.equals("function.status")) {
                String status = entry.value;
                if (cmd == null) {
                    return buildResult(-6, new Object[0]);
                }
                // A pair for 3014 itself ends the parse and returns only its mapped error code.
                if (cmd.equals("3014")) {
                    return buildResult(toErrorCode(status), new Object[0]);
                }
                // The record state becomes "status": always "idle" in a known non-video mode,
                // otherwise "record" unless the camera reports 0.
                if (cmd.equals("2016")) {
                    String currentMode = this.mode;
                    if (currentMode != null && !currentMode.equals("video") || status.equals("0")) {
                        result.put("status", "idle");
                    } else {
                        result.put("status", "record");
                    }
                } else if (!cmd.equals("2009")) {
                    String paramName = toParamName(cmd);
                    result.put(paramName, toDisplayValue(paramName, status));
                }
                // each status entry closes one command
                cmd = null;
            }
        }
        return result;
    }

    /**
     * Shared completion and progress callback of both download managers, also called directly for
     * requests that could not be queued. A small downloaded file is checked first, and if it holds
     * an error reply it is deleted and reported as not found. Files report every status, while
     * thumbnails skip DOWNLOADING progress.
     */
    @Override
    public void onDownloadFinished(DownloadManager downloadManager, DownloadItem item, long downloadedByte, long totalByte, DownloadStatus downloadStatus) {
        DownloadStatus tempStatus = downloadStatus;
        // a tiny file may be an error page from the camera instead of the media
        if (downloadStatus == DownloadStatus.DOWNLOADED && item.file.length() <= 256L) {
            FileInputStream stream = null;
            try {
                byte[] buf = new byte[256];
                stream = new FileInputStream(item.file);
                String temp = "";
                while (true) {
                    // Reads at most a few 256-byte chunks, lowercased, to look for the error
                    // markers.
                    int len = stream.read(buf);
                    if (len <= 0) {
                        break;
                    }
                    temp = temp + new String(buf, 0, len).toLowerCase();
                }
                // "not found" or a negative "<status>" in the body counts as a failed download;
                // byte counts become 0 and -1.
                if (temp.contains("not found") || temp.contains("<status>-")) {
                    item.file.delete();
                    tempStatus = DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    downloadedByte = 0L;
                    totalByte = -1L;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        CameraEventListener eventListener = this.listener;
        if (eventListener != null) {
            DownloadItem.MediaType mediaType = item.mediaType;
            if (mediaType == DownloadItem.MediaType.MEDIA_TYPE_FILE) {
                eventListener.onFileDownload(item.tag, item.file, item.path, downloadedByte, totalByte, item.info, tempStatus);
            } else if (mediaType == DownloadItem.MediaType.MEDIA_TYPE_THUMB && tempStatus != DownloadStatus.DOWNLOADING) {
                eventListener.onThumbnailDownload(item.tag, item.file, item.path, downloadedByte, totalByte, item.info, item.thumbnail, tempStatus);
            }
        }
    }

    @Override
    public void setEventListener(CameraEventListener listener) {
        this.listener = listener;
    }

    /**
     * Queues a thumbnail fetch: the media path, URL-encoded, followed by "?custom=1&cmd=4001".
     * When videoInfoSupported is set, onStart first copies the video details into item.info. A
     * missing file, a null url or a bad URL is reported asynchronously through onDownloadFinished
     * instead.
     */
    @Override
    public void downloadThumbnail(final Object tag, final File file, final String url, boolean overwrite, int maxRetry, final int timeout) {
        URL finalURL;
        try {
            finalURL = new URL(String.format("http://%s%s?custom=1&cmd=%s", this.host, UrlCodec.encode(url), "4001"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            finalURL = null;
        }
        if (finalURL != null && file != null && url != null) {
            // A timeout of -1 means 10000 ms here as well.
            this.thumbDownloader.enqueue(DownloadItem.MediaType.MEDIA_TYPE_THUMB, tag, file, url, overwrite, maxRetry, finalURL, 1, false, timeout == -1 ? 10000 : timeout, new DownloadCallback() {
                @Override
                public void onCancel(DownloadItem item, DownloadControl downloadControl) {
                    // A running thumbnail download answers a cancel request with
                    // DOWNLOAD_CANNOT_STOP.
                    downloadControl.setStatus(DownloadStatus.DOWNLOAD_CANNOT_STOP);
                }

                @Override
                public boolean onStart(DownloadItem item, DownloadControl downloadControl) {
                    if (NovatekCamera.this.videoInfoSupported) {
                        HashMap<String, Object> info = NovatekCamera.this.getVideoInfo(item.path, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                if (!key.equals("errorCode")) {
                                    // Each value is stored as its string form; a failing info
                                    // request leaves item.info as it was and the download still
                                    // proceeds.
                                    item.info.put(key, value.toString());
                                }
                            }
                        }
                    }
                    downloadControl.proceed();
                    return true;
                }
            });
        } else {
            // Failures are posted rather than reported at once, so the caller gets the callback
            // after this method returns. A null file is a create failure, anything else not found.
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_THUMB, tag, file, url);
                    DownloadStatus status = file == null ? DownloadStatus.DOWNLOAD_FILE_CREATE_FAIL : DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    NovatekCamera.this.onDownloadFinished(null, item, 0L, -1L, status);
                }
            });
        }
    }

    /**
     * Queues a full file fetch from the HTTP host plus the encoded path. It works like
     * downloadThumbnail but has no cancel override, and precache is passed through to the manager.
     */
    @Override
    public void downloadFile(final Object tag, final File file, final String url, boolean overwrite, int maxRetry, boolean precache, final int timeout) {
        URL finalURL;
        try {
            finalURL = new URL(String.format("http://%s%s", this.host, UrlCodec.encode(url)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            finalURL = null;
        }
        if (finalURL != null && file != null && url != null) {
            this.fileDownloader.enqueue(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, url, overwrite, maxRetry, finalURL, 1, precache, timeout == -1 ? 10000 : timeout, new DownloadCallback() {
                @Override
                public boolean onStart(DownloadItem item, DownloadControl downloadControl) {
                    if (NovatekCamera.this.videoInfoSupported) {
                        HashMap<String, Object> info = NovatekCamera.this.getVideoInfo(item.path, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String key = entry.getKey();
                                if (!key.equals("errorCode")) {
                                    Object value = entry.getValue();
                                    item.info.put(key, value.toString());
                                }
                            }
                        }
                    }
                    downloadControl.proceed();
                    return true;
                }
            });
        } else {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, url);
                    DownloadStatus status = file == null ? DownloadStatus.DOWNLOAD_FILE_CREATE_FAIL : DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    NovatekCamera.this.onDownloadFinished(null, item, 0L, -1L, status);
                }
            });
        }
    }

    @Override
    public void cancelFileDownload(String url, boolean overwrite, int timeout) {
        this.fileDownloader.cancel(DownloadMethod.HTTP_DOWNLOAD, null, url, overwrite, true);
    }

    @Override
    public boolean isThumbnailDownloading(String url) {
        return this.thumbDownloader.isDownloading(null, null, url);
    }

    /**
     * Maps command ids to setting names. Several ids share a name, e.g. 2003 and 20002 are both
     * video_cyclic, and 9993, 15010 and 7001 are all file_protect. An unknown id is returned
     * unchanged, so getCommandList stores it under its own id.
     */
    protected String toParamName(String cmd) {
        if (cmd.equals("1002")) {
            return "photo_resolution";
        }
        if (cmd.equals("1003")) {
            return "photo_free";
        }
        if (cmd.equals("2002")) {
            return "video_resolution";
        }
        if (cmd.equals("2003") || cmd.equals("20002")) {
            return "video_cyclic";
        }
        if (cmd.equals("2004")) {
            return "video_hdr";
        }
        if (cmd.equals("2005")) {
            return "ev";
        }
        if (cmd.equals("2006")) {
            return "video_motion_det";
        }
        if (cmd.equals("2007")) {
            return "video_audio";
        }
        if (cmd.equals("2008") || cmd.equals("20003")) {
            return "video_stamp";
        }
        if (cmd.equals("2009")) {
            return "video_free";
        }
        if (cmd.equals("2010")) {
            return "live_resolution";
        }
        if (cmd.equals("2011")) {
            return "sensor_sensitivity";
        }
        if (cmd.equals("2012")) {
            return "auto_record";
        }
        if (cmd.equals("2013")) {
            return "video_bitrate";
        }
        if (cmd.equals("2014")) {
            return "live_bitrate";
        }
        if (cmd.equals("3001")) {
            return "mode";
        }
        if (cmd.equals("3003")) {
            return "wifi_ssid";
        }
        if (cmd.equals("3004")) {
            return "wifi_password";
        }
        if (cmd.equals("3005")) {
            return "camera_date";
        }
        if (cmd.equals("3006")) {
            return "camera_time";
        }
        if (cmd.equals("3007")) {
            return "auto_poweroff";
        }
        if (cmd.equals("3008")) {
            return "language";
        }
        if (cmd.equals("3009")) {
            return "tv_mode";
        }
        if (cmd.equals("3010")) {
            return "format";
        }
        if (cmd.equals("3011")) {
            return "camera_reset";
        }
        if (cmd.equals("3017")) {
            return "camera_free";
        }
        if (cmd.equals("3018")) {
            return "wifi_reconnect";
        }
        if (cmd.equals("3019")) {
            return "battery_level";
        }
        if (cmd.equals("3024")) {
            return "card_status";
        }
        if (cmd.equals("3028")) {
            return "pip_style";
        }
        if (cmd.equals("3029")) {
            return "wifi";
        }
        if (cmd.equals("3032")) {
            return "wifi_station";
        }
        if (cmd.equals("3033") || cmd.equals("3522")) {
            return "wifi_mode";
        }
        if (cmd.equals("9984")) {
            return "sensor_rotate";
        }
        if (cmd.equals("9985")) {
            return "sharpness";
        }
        if (cmd.equals("9986")) {
            return "color";
        }
        if (cmd.equals("9987")) {
            return "photo_quality";
        }
        if (cmd.equals("9988")) {
            return "continue_shot";
        }
        if (cmd.equals("9989")) {
            return "photo_selftimer";
        }
        if (cmd.equals("9990")) {
            return "iso";
        }
        if (cmd.equals("9991")) {
            return "wb";
        }
        if (cmd.equals("9992")) {
            return "auto_screen_poweroff";
        }
        if (cmd.equals("9998")) {
            return "gps";
        }
        if (cmd.equals("9997")) {
            return "gps_voice";
        }
        if (cmd.equals("9996")) {
            return "ldws";
        }
        if (cmd.equals("9995")) {
            return "fcws";
        }
        if (cmd.equals("9994")) {
            return "video_stream_type";
        }
        if (cmd.equals("9993")) {
            return "file_protect";
        }
        if (cmd.equals("3523")) {
            return "wifi_station_timeout";
        }
        if (cmd.equals("3524")) {
            return "wifi_station_ssid";
        }
        if (cmd.equals("3525")) {
            return "wifi_station_password";
        }
        if (cmd.equals("3101")) {
            return "parking_monitor";
        }
        if (cmd.equals("2101")) {
            return "video_timelapse";
        }
        if (cmd.equals("2102")) {
            return "video_slowmotion";
        }
        if (cmd.equals("15003")) {
            return "sensor_rotate";
        }
        if (cmd.equals("15004")) {
            return "pip_enable";
        }
        if (cmd.equals("15005")) {
            return "back_sensor_rotate";
        }
        if (cmd.equals("15006")) {
            return "parking_monitor";
        }
        if (cmd.equals("15007")) {
            return "gps_timezone";
        }
        if (cmd.equals("15008")) {
            return "speed_warning";
        }
        if (cmd.equals("15009")) {
            return "volume";
        }
        if (cmd.equals("15010")) {
            return "file_protect";
        }
        if (cmd.equals("15014")) {
            return "back_ev";
        }
        if (cmd.equals("15015")) {
            return "stamp_iso";
        }
        if (cmd.equals("15013") || cmd.equals("20004")) {
            return "driverid";
        }
        if (cmd.equals("20000")) {
            return "power_voice";
        }
        if (cmd.equals("20001")) {
            return "sos";
        }
        if (cmd.equals("20005")) {
            return "language";
        }
        if (cmd.equals("15016")) {
            return "light_frequency";
        }
        if (cmd.equals("15017")) {
            return "check_auto_record";
        }
        if (cmd.equals("15012")) {
            return "stamp_gps";
        }
        if (cmd.equals("8010")) {
            return "parking_monitor";
        }
        if (cmd.equals("8011")) {
            return "parking_monitor_emr";
        }
        if (cmd.equals("8012")) {
            return "sensor_sensitivity";
        }
        if (cmd.equals("8013")) {
            return "gsensor_x";
        }
        if (cmd.equals("8014")) {
            return "gsensor_y";
        }
        if (cmd.equals("8015")) {
            return "gsensor_z";
        }
        if (cmd.equals("8016")) {
            return "file_cover";
        }
        if (cmd.equals("8017")) {
            return "button_sound";
        }
        if (cmd.equals("7001")) {
            return "file_protect";
        }
        return cmd;
    }

    /**
     * Picks the stored movie URL in video mode and the photo URL in photo mode, URL-encoded. Any
     * other or unknown mode gives -2.
     */
    @Override
    public HashMap<String, Object> getLiveViewUrls(int timeout) {
        ArrayList<HashMap<String, String>> paramList = new ArrayList<>();
        HashMap<String, String> paramItem = new HashMap<>();
        paramItem.put("description", "main");
        String url;
        if (this.mode != null && this.mode.equals("video")) {
            url = this.movieLiveViewUrl;
        } else {
            if (this.mode == null || !this.mode.equals("photo")) {
                return buildResult(-2, new Object[0]);
            }
            url = this.photoLiveViewUrl;
        }
        paramItem.put("param", UrlCodec.encode(url));
        paramList.add(paramItem);
        return buildResult(0, "param", paramList);
    }

    /**
     * Reads one setting. Set-only settings answer an empty value without a request. The
     * free-space, battery and card values, the driver id, the mode and the wifi settings each have
     * their own request. Anything else is taken from a full getAllParameters(false) read, and a
     * name missing there gives -2.
     */
    @Override
    public HashMap<String, Object> getParameter(String targetParamName, int timeout) {
        Integer zero = 0;
        if (targetParamName == null) {
            return buildResult(-5, new Object[0]);
        }
        String permission = this.permissions.get(targetParamName);
        if (permission != null && permission.equals("setonly")) {
            return buildResult(0, "type", targetParamName, "param", "");
        }
        // These values come from the function.value entry of their own command; a reply without it
        // gives -6.
        if (targetParamName.equals("photo_free") || targetParamName.equals("video_free") || targetParamName.equals("camera_free") || targetParamName.equals("battery_level") || targetParamName.equals("card_status")) {
            CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, getCommandId(targetParamName)), timeout);
            if (response.code != 0) {
                return response.toResult();
            }
            String paramRawValue = null;
            String paramValue = null;
            for (ResponseEntry entry : response.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    paramRawValue = entry.value;
                } else if (name.equals("function.value")) {
                    paramValue = entry.value;
                }
            }
            int error = toErrorCode(paramRawValue);
            if (error != 0) {
                return buildResult(error, new Object[0]);
            }
            if (paramValue != null) {
                return buildResult(0, "type", targetParamName, "param", toDisplayValue(targetParamName, paramValue));
            }
            return buildResult(-6, new Object[0]);
        } else if (targetParamName.equals("driverid")) {
            CommandResponse response2 = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "15018"), timeout);
            if (response2.code != 0) {
                return response2.toResult();
            }
            String status = null;
            String driverId = null;
            for (ResponseEntry entry2 : response2.entries) {
                String name = entry2.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry2.value;
                } else if (name.equals("function.string")) {
                    driverId = entry2.value;
                }
            }
            int error = toErrorCode(status);
            if (error != 0) {
                return buildResult(error, new Object[0]);
            }
            if (driverId != null) {
                return buildResult(0, "type", targetParamName, "param", toDisplayValue(targetParamName, driverId));
            }
            return buildResult(-6, new Object[0]);
        } else if (targetParamName.equals("mode")) {
            if (this.modeQuerySupported) {
                CommandResponse response3 = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3037"), timeout);
                if (response3.code != 0) {
                    return response3.toResult();
                }
                String status = null;
                String modeValue = null;
                for (ResponseEntry entry3 : response3.entries) {
                    String name = entry3.name.toLowerCase();
                    if (name.equals("function.status")) {
                        status = entry3.value;
                    } else if (name.equals("function.value")) {
                        modeValue = entry3.value;
                    }
                }
                int error = toErrorCode(status);
                if (error != 0) {
                    return buildResult(error, new Object[0]);
                }
                if (modeValue != null) {
                    // Here "4" means photo and "3" playback, and every other value is taken as
                    // video. The result is also cached in mode.
                    if (modeValue.equals("4")) {
                        this.mode = "photo";
                    } else if (modeValue.equals("3")) {
                        this.mode = "playback";
                    } else {
                        this.mode = "video";
                    }
                    return buildResult(0, "type", targetParamName, "param", this.mode);
                }
                return buildResult(-6, new Object[0]);
            }
            // Without the mode query the cached mode, possibly null, is returned.
            return buildResult(0, "type", targetParamName, "param", this.mode);
        } else if (this.wifiReadable && targetParamName.equals("wifi")) {
            CommandResponse response4 = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, getCommandId(targetParamName)), timeout);
            if (response4.code != 0) {
                return response4.toResult();
            }
            String ssid = null;
            String password = null;
            for (ResponseEntry entry4 : response4.entries) {
                String name = entry4.name.toLowerCase();
                if (name.equals("function.status")) {
                    int error2 = toErrorCode(entry4.value);
                    if (error2 != 0) {
                        return buildResult(error2, new Object[0]);
                    }
                } else if (name.equals("list.ssid")) {
                    ssid = entry4.value;
                } else if (name.equals("list.passphrase")) {
                    password = entry4.value;
                }
            }
            if (ssid == null || password == null) {
                return buildResult(-6, new Object[0]);
            }
            return buildResult(0, "type", targetParamName, "param", ssid + "|" + password);
        } else if (this.wifiReadable && targetParamName.equals("wifi_ssid")) {
            HashMap<String, Object> otherResult = getParameter("wifi", timeout);
            if (!otherResult.get("errorCode").equals(zero)) {
                return otherResult;
            }
            // Without a limit, trailing empty fields are dropped, but the ssid is the first field
            // so it is unaffected.
            return buildResult(0, "type", targetParamName, "param", otherResult.get("param").toString().split("\\|")[0]);
        } else if (this.wifiReadable && targetParamName.equals("wifi_password")) {
            HashMap<String, Object> otherResult = getParameter("wifi", timeout);
            if (!otherResult.get("errorCode").equals(zero)) {
                return otherResult;
            }
            // The -1 limit keeps an empty password: "Cam|" splits into "Cam" and "", so index 1
            // exists.
            return buildResult(0, "type", targetParamName, "param", otherResult.get("param").toString().split("\\|", -1)[1]);
        } else {
            HashMap<String, Object> otherResult = getAllParameters(false, timeout);
            if (otherResult.get("errorCode").equals(zero)) {
                Object paramValue2 = otherResult.get(targetParamName);
                if (paramValue2 != null) {
                    return buildResult(0, "type", targetParamName, "param", paramValue2);
                }
                return buildResult(-2, new Object[0]);
            }
            return otherResult;
        }
    }

    /**
     * RTSP on the raw address when the option mentions rtsp and the camera is not a chip9666 one;
     * otherwise HTTP on the HTTP host. A null path gives -5.
     */
    @Override
    public HashMap<String, Object> getStreamUrl(String path, String option, int timeout) {
        if (path == null) {
            return buildResult(-5, new Object[0]);
        }
        if (!this.chip9666 && option != null && option.toLowerCase().contains("rtsp")) {
            return buildResult(0, "param", String.format("rtsp://%s%s", this.address, UrlCodec.encode(path)));
        }
        return buildResult(0, "param", String.format("http://%s%s", this.host, UrlCodec.encode(path)));
    }

    /**
     * Sends 2001 with par=1 after raising event 34, and returns the mapped status.
     */
    @Override
    public HashMap<String, Object> startRecord(int timeout) {
        notifyEvent(34);
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%d", this.host, "2001", Integer.valueOf(1)), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Describes a setting from the maps built by loadCameraInfo, without a request. A name with no
     * option string gives -2, and the optional limits are added only when stored.
     */
    @Override
    public HashMap<String, Object> getSettingInfo(String name, int timeout) {
        if (name == null) {
            return buildResult(-5, new Object[0]);
        }
        String value = this.options.get(name);
        String permission = this.permissions.get(name);
        String limitLength = this.lengthLimits.get(name);
        String limitChar = this.characterLimits.get(name);
        Boolean allowEmpty = this.allowEmptyPassword.get(name);
        if (value != null) {
            HashMap<String, Object> result = buildResult(0, "type", name, "param", value);
            if (permission != null) {
                result.put("permission", permission);
            }
            if (limitLength != null) {
                result.put("limit_length", limitLength);
            }
            if (limitChar != null) {
                result.put("limit_character", limitChar);
            }
            if (allowEmpty != null) {
                result.put("allow_empty_password", allowEmpty);
            }
            return result;
        }
        return buildResult(-2, new Object[0]);
    }

    /**
     * Starts a background reconnect guarded by a fresh cancel token. Up to three tries, 500 ms
     * apart, each abort pending HTTP requests and reopen the event socket. Success completes the
     * token so waiting sendCommand calls continue, then onReconnected is raised. After three
     * failures the object is stopped and the listener is told about the disconnect once.
     */
    @Override
    public void reconnect() {
        final CancelToken token = this.cancelToken = new CancelToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 3; i != 0; i--) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Aborting requests in flight sends them into sendCommand's second wait, where
                    // they are retried once the token completes.
                    NovatekCamera.this.httpClient.cancelAll();
                    if (token.isCancelled()) {
                        NovatekCamera.this.cancelToken = null;
                        return;
                    }
                    if (NovatekCamera.this.socketClient.connect(NovatekCamera.this.address, NovatekCamera.this.config.eventPort, 1000)) {
                        // A cancel that arrives while the socket connects undoes the new
                        // connection through stop.
                        if (token.isCancelled()) {
                            NovatekCamera.this.cancelToken = null;
                            NovatekCamera.this.stop(10000);
                            return;
                        }
                        // The token is cleared before complete(), so retried requests find no
                        // token and are sent instead of waiting again.
                        NovatekCamera.this.cancelToken = null;
                        token.complete();
                        if (NovatekCamera.this.listener != null) {
                            NovatekCamera.this.listener.onReconnected();
                        }
                        return;
                    }
                    if (token.isCancelled()) {
                        NovatekCamera.this.cancelToken = null;
                        return;
                    }
                }
                NovatekCamera.this.cancelToken = null;
                token.cancel();
                // Setting stopped first makes stop skip endSession.
                NovatekCamera.this.stopped = true;
                NovatekCamera.this.stop(0);
                if (NovatekCamera.this.listener != null) {
                    CameraEventListener eventListener = NovatekCamera.this.listener;
                    NovatekCamera.this.listener = null;
                    eventListener.onDisconnected();
                }
            }
        }).start();
    }

    /**
     * Sends 2001 with par=0 after raising event 34, and returns the mapped status.
     */
    @Override
    public HashMap<String, Object> stopRecord(int timeout) {
        notifyEvent(34);
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%d", this.host, "2001", Integer.valueOf(0)), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Converts the SDK path back to the camera's form, e.g. "/CARDV/x.MP4" becomes
     * "A:\CARDV\x.MP4", URL-encoded in str.
     */
    @Override
    public HashMap<String, Object> deleteFile(String path, int timeout) {
        if (path == null) {
            return buildResult(-5, new Object[0]);
        }
        String cameraPath = String.format("A:%s", path.replace("/", "\\"));
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&str=%s", this.host, "4003", UrlCodec.encode(cameraPath)), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Returns the raw function.value of 2016 without translation; a reply without a value gives
     * -6.
     */
    @Override
    public HashMap<String, Object> getRecordState(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "2016"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String paramRawValue = null;
        String paramValue = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                paramRawValue = entry.value;
            } else if (name.equals("function.value")) {
                paramValue = entry.value;
            }
        }
        int error = toErrorCode(paramRawValue);
        if (error != 0) {
            return buildResult(error, new Object[0]);
        }
        if (paramValue != null) {
            return buildResult(0, "param", paramValue);
        }
        return buildResult(-6, new Object[0]);
    }

    /**
     * Cancels a thumbnail by its url.
     */
    @Override
    public void cancelThumbnailDownload(String url, int timeout) {
        this.thumbDownloader.cancel(null, null, url, true, false);
    }

    /**
     * Raises event 34, sends 1001 and returns the new file's path converted to slash form, plus
     * the remaining photo count as photo_free when the camera reports them.
     */
    @Override
    public HashMap<String, Object> takePhoto(int timeout) {
        notifyEvent(34);
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "1001"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String paramRawValue = null;
        String paramValue = null;
        String paramValue2 = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                paramRawValue = entry.value;
            } else if (name.equals("function.file.fpath")) {
                paramValue = entry.value;
            } else if (name.equals("function.freepicnum")) {
                paramValue2 = entry.value;
            }
        }
        int error = toErrorCode(paramRawValue);
        if (error != 0) {
            return buildResult(error, new Object[0]);
        }
        HashMap<String, Object> result = buildResult(0, new Object[0]);
        if (paramValue != null) {
            result.put("param", paramValue.replace("A:", "").replace("\\", "/"));
        }
        if (paramValue2 != null) {
            result.put("photo_free", paramValue2);
        }
        return result;
    }

    /**
     * Sends 4005 for one file and parses its comma-separated description. For example "Width:1920,
     * Height:1080, FrameRate:30, Length: 60 sec" gives resolution "1920x1080", framerate "30" and
     * duration "60". Width and height are reported only as a pair.
     */
    protected HashMap<String, Object> getVideoInfo(String file, int timeout) {
        if (file == null) {
            return buildResult(-5, new Object[0]);
        }
        CommandResponse response = sendCommand(String.format("http://%s%s/?custom=1&cmd=%s", this.host, UrlCodec.encode(file), "4005"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String paramRawValue = null;
        String paramValue = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                paramRawValue = entry.value;
            } else if (name.equals("function.string")) {
                paramValue = entry.value;
            }
        }
        int error = toErrorCode(paramRawValue);
        if (error != 0) {
            return buildResult(error, new Object[0]);
        }
        if (paramValue != null) {
            String[] parts = paramValue.split(",");
            String width = null;
            String height = null;
            String framerate = null;
            String duration = null;
            for (String part : parts) {
                String part2 = part.toLowerCase();
                if (part2.contains("width")) {
                    width = part2.replace("width:", "").replace(" ", "");
                } else if (part2.contains("height")) {
                    height = part2.replace("height:", "").replace(" ", "");
                } else if (part2.contains("framerate")) {
                    framerate = part2.replace("framerate:", "").replace(" ", "");
                } else if (part2.contains("length")) {
                    // Each part is lowercased and stripped of spaces, so "Length: 60 sec" becomes
                    // "60sec", then "60".
                    duration = part2.replace("length:", "").replace(" ", "").replace("sec", "");
                }
            }
            HashMap<String, Object> result = buildResult(0, new Object[0]);
            if (width != null && height != null) {
                result.put("resolution", width + "x" + height);
            }
            if (framerate != null) {
                result.put("framerate", framerate);
            }
            if (duration != null) {
                result.put("duration", duration);
            }
            return result;
        }
        return buildResult(-6, new Object[0]);
    }

    /**
     * Not available for this camera; -2 is returned.
     */
    @Override
    public HashMap<String, Object> captureSnapshot(int timeout) {
        return buildResult(-2, new Object[0]);
    }

    /**
     * Like endSession, uses a fresh HttpClient directly, so it neither checks stopped nor waits on
     * cancelToken. Only the mapped status of 3016 is returned.
     */
    @Override
    public HashMap<String, Object> getFreeSpace(int timeout) {
        HttpResult result = new HttpClient().execute(new HttpResult(String.format("http://%s/?custom=1&cmd=%s", this.host, "3016")), timeout == -1 ? 10000 : timeout);
        CommandResponse response = new CommandResponse(result);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * The storage info, session pause and live stream stop calls succeed without any request.
     */
    @Override
    public HashMap<String, Object> getStorageInfo(int timeout) {
        return buildResult(0, new Object[0]);
    }

    @Override
    public HashMap<String, Object> pauseSession(int timeout) {
        return buildResult(0, new Object[0]);
    }

    @Override
    public HashMap<String, Object> stopLiveStream(int timeout) {
        return buildResult(0, new Object[0]);
    }

    @Override
    public void resetSession(int timeout) {
    }

    /**
     * Sends 2015 with par=1 to restart live view, used by setParameter after a paused change.
     */
    protected HashMap<String, Object> resumeLiveView(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%d", this.host, "2015", Integer.valueOf(1)), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Sends 2015 with par=0 and raises event 34 only when the camera accepts it.
     */
    protected HashMap<String, Object> pauseLiveView(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&par=%d", this.host, "2015", Integer.valueOf(0)), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        int error = toErrorCode(status);
        if (error == 0) {
            notifyEvent(34);
        }
        return buildResult(error, new Object[0]);
    }

    /**
     * Returns setting name to command id for every listed command. A status entry means the
     * listing failed and returns only its error. When two ids share one name, the later one
     * overwrites the earlier, and loadCameraInfo reads that surviving id to choose a numbering.
     */
    protected HashMap<String, Object> getCommandList(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3002"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        HashMap<String, Object> result = buildResult(0, new Object[0]);
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                return buildResult(toErrorCode(entry.value), new Object[0]);
            }
            if (name.equals("function.cmd")) {
                String cmd = entry.value;
                result.put(toParamName(cmd), cmd);
            }
        }
        return result;
    }

    /**
     * Reads the camera's option lists for all settings. Each "list.item.cmd" starts a new setting
     * and flushes the previous one. Each option arrives as an index followed by an id; the id is
     * translated with translate false, and both directions go into rawValues and displayValues.
     * For cmd 2004 with options 0/"OFF" and 1/"ON" this stores options "off;on;", "video_hdr,off"
     * to "0" and "video_hdr,0" to "off".
     */
    protected HashMap<String, Object> getMenuList(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s&str=all", this.host, "3031"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        // Set as soon as the HTTP call succeeds; loadCameraInfo clears it again when the camera's
        // status reports an error.
        this.menuListSupported = true;
        HashMap<String, Object> result = buildResult(0, new Object[0]);
        ArrayList<String> optionList = new ArrayList<>();
        String paramName = null;
        String optionIndex = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                return buildResult(toErrorCode(entry.value), new Object[0]);
            } else if (name.equals("list.item.cmd")) {
                if (paramName != null && optionList.size() != 0) {
                    String items = "";
                    for (String option : optionList) {
                        items = items + option + ";";
                    }
                    result.put(paramName, items);
                    this.options.put(paramName, items);
                    optionList.clear();
                }
                paramName = toParamName(entry.value);
            } else if (name.equals("list.item.menulist.option.index")) {
                optionIndex = entry.value;
            } else if (name.equals("list.item.menulist.option.id")) {
                String optionParam = entry.value;
                if (optionIndex != null && paramName != null) {
                    String optionValue = toDisplayValue(paramName, optionParam, false);
                    this.rawValues.put(paramName + "," + optionValue, optionIndex);
                    this.displayValues.put(paramName + "," + optionIndex, optionValue);
                    optionList.add(optionValue);
                }
                // An id without a preceding index is dropped, and each index is used at most once.
                optionIndex = null;
            }
        }
        // The last setting has no following cmd entry, so it is flushed here.
        if (paramName != null && optionList.size() != 0) {
            String items = "";
            for (String option : optionList) {
                items = items + option + ";";
            }
            result.put(paramName, items);
            this.options.put(paramName, items);
            optionList.clear();
        }
        return result;
    }

    /**
     * Builds the video_resolution option list from the 3030 reply. Each item's name, index and
     * size are collected, and its framerate entry closes the item. A size "1920*1080" with
     * framerate "30" gives "1920x1080 30P". Without a usable size the item's name is used, or an
     * empty string.
     */
    protected HashMap<String, Object> getResolutionList(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3030"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        ArrayList<String> optionList = new ArrayList<>();
        String optionIdx = null;
        String optionSize = null;
        String optionName = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                return buildResult(toErrorCode(entry.value), new Object[0]);
            }
            if (name.equals("list.item.name")) {
                optionName = entry.value;
            } else if (name.equals("list.item.index")) {
                optionIdx = entry.value;
            } else if (name.equals("list.item.size")) {
                optionSize = entry.value;
            } else if (name.equals("list.item.framerate")) {
                String optionFramerate = entry.value;
                if (optionIdx != null) {
                    String option = null;
                    if (optionSize != null) {
                        String[] sizeArr = optionSize.split("\\*");
                        if (sizeArr.length == 2) {
                            try {
                                option = Integer.parseInt(sizeArr[0]) + "x" + Integer.parseInt(sizeArr[1]) + " " + optionFramerate + "P";
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                option = null;
                            }
                        }
                    }
                    if (option == null) {
                        if (optionName != null) {
                            option = optionName;
                        } else {
                            option = "";
                        }
                    }
                    // Both directions are recorded so the display string can be sent back as its
                    // index and the index read back as the string.
                    this.rawValues.put("video_resolution," + option, "" + optionIdx);
                    this.displayValues.put("video_resolution," + optionIdx, option);
                    optionList.add(option);
                }
                // the framerate entry closes one list item
                optionIdx = null;
                optionSize = null;
                optionName = null;
            }
        }
        String items = "";
        for (String option : optionList) {
            items = items + option + ";";
        }
        // The list replaces any video_resolution options, and is returned as "param" so
        // loadCameraInfo knows a list was read.
        this.options.put("video_resolution", items);
        return buildResult(0, "param", items);
    }

    /**
     * Sends 3023 and returns only the mapped status; connect uses it as its reachability probe.
     */
    protected HashMap<String, Object> getStorageStatus(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3023"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        String status = null;
        for (ResponseEntry entry : response.entries) {
            if (entry.name.toLowerCase().equals("function.status")) {
                status = entry.value;
                break;
            }
        }
        return buildResult(toErrorCode(status), new Object[0]);
    }

    /**
     * Reads 3012. function.string is the firmware version, and every other entry is stored under
     * the last segment of its tag name, lowercased, e.g. "Function.Chip" becomes "chip". A reply
     * without a version gives -6.
     */
    protected HashMap<String, Object> getDeviceInfo(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "3012"), timeout);
        if (response.code != 0) {
            return response.toResult();
        }
        LinkedHashMap<String, String> infos = new LinkedHashMap<>();
        String status = null;
        String fwVer = null;
        for (ResponseEntry entry : response.entries) {
            String name = entry.name.toLowerCase();
            if (name.equals("function.status")) {
                status = entry.value;
            } else if (name.equals("function.string")) {
                fwVer = entry.value;
            } else {
                String tag = entry.name;
                infos.put(tag.substring(tag.lastIndexOf(".") + 1).toLowerCase(), entry.value);
            }
        }
        int error = toErrorCode(status);
        if (error != 0) {
            return buildResult(error, new Object[0]);
        }
        if (fwVer != null) {
            HashMap<String, Object> result = buildResult(0, "fw_ver", fwVer);
            result.putAll(infos);
            return result;
        }
        return buildResult(-6, new Object[0]);
    }

    /**
     * Reads the live view links from 2019 and updates the stored URLs. httpLiveView follows the
     * movie link's scheme. The result reports only the HTTP and parse outcome, so callers check
     * movieLiveViewUrl to see whether a link arrived.
     */
    protected HashMap<String, Object> getLiveViewLinks(int timeout) {
        CommandResponse response = sendCommand(String.format("http://%s/?custom=1&cmd=%s", this.host, "2019"), timeout);
        if (response.code == 0) {
            for (ResponseEntry entry : response.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("list.movieliveviewlink")) {
                    this.movieLiveViewUrl = entry.value;
                    this.httpLiveView = this.movieLiveViewUrl.startsWith("http");
                } else if (name.equals("list.photoliveviewlink")) {
                    this.photoLiveViewUrl = entry.value;
                }
            }
        }
        return response.toResult();
    }
}
