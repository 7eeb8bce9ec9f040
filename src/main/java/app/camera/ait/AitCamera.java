/*
 * Drives a Wi-Fi camera through HTTP requests to its Config.cgi endpoint and returns SDK result
 * maps. connect reads the settings twice: first a raw pass that fills the maps of names, value
 * labels, options, permissions, limits and character sets, then a translated pass that reports
 * current values under internal names. Later get and set calls depend on those maps, so connect
 * must succeed first, and stop clears them. A UDP listener turns camera broadcasts into mode,
 * recording and mute events, a heartbeat thread keeps playback alive, and mode changes wait on
 * CancelTokens. File and thumbnail transfers go to two DownloadManagers that report back through
 * onDownloadFinished.
 */
package app.camera.ait;

import android.content.Context;

import app.device.CancelToken;
import app.device.Logger;
import app.device.ResponseEntry;
import app.device.ResponseParser;
import app.device.UrlCodec;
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
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements DownloadListener so both download managers created in the constructor report progress
 * and completion to onDownloadFinished on this object.
 */
public class AitCamera extends BaseCamera implements DownloadManager.DownloadListener {

    /**
     * Result of one CGI request. On transport success the body is parsed into name/value entries.
     * entries stays null whenever code is nonzero, so every caller tests code before iterating
     * entries.
     */
    private class CgiResponse extends HttpResult {
        public ArrayList<ResponseEntry> entries;

        /**
         * Builds a failed response that carries only the given code, for example -26 when the
         * camera has been stopped; entries is left null.
         */
        public CgiResponse(int code, Object... params) {
            super(code, params);
        }

        public CgiResponse(HttpResult res) {
            super(res);
            // A failed transfer keeps its error code and skips parsing, leaving entries null.
            if (res.code != 0) {
                return;
            }

            entries = ResponseParser.parse(res.toString());
            // An unparsable body turns an HTTP success into error -6, so code 0 always comes with
            // a non-null entry list.
            if (entries == null) {
                super.setError(-6, new Object[0]);
            }
        }
    }

    /**
     * Set by stop and cleared by connect. request checks it before and after the HTTP call, so a
     * request in flight when stop runs yields -26 instead of a camera answer. The heartbeat loop
     * also ends on it.
     */
    private boolean stopped = false;

    /**
     * True when the raw settings contained Camera.Menu.SD1; the format command then targets SD1
     * instead of SD0.
     */
    private boolean hasSd1 = false;
    /**
     * Value of settings.httpHost(ip), used in every CGI, MJPEG, stream and download URL.
     */
    private String host;
    /** The camera's bare address, for the RTSP URLs (host carries the HTTP port). */
    private String address;
    /**
     * Full RTSP URL built from Camera.Preview.RTSP.channel. When set, getLiveViewUrls returns it
     * and streamType is ignored.
     */
    private String liveUrl;
    /**
     * Taken from Camera.Preview.RTSP.av when no RTSP channel is reported. Values 1 to 4 pick an
     * RTSP path in getLiveViewUrls; 0, the value after reset, and any other value fall back to
     * MJPEG over HTTP.
     */
    private int streamType;
    /**
     * Last known mode: "video", "photo", "playback" or null when unknown. It is updated by
     * notifications, by getParameter("mode"), by the heartbeat and by a successful mode change.
     * Mode events only fire while it is non-null.
     */
    private String uiMode;
    /**
     * Display value of the record status, "record" or "idle". dispatchModeEvent compares it with
     * RECORDING=YES/NO in notifications, and startRecord and stopRecord preset it to keep their
     * own notifications from raising events.
     */
    private String recordStatus;
    /**
     * Display value of video_audio, "on" or "off", which notifications compare against
     * MUTE=YES/NO.
     */
    private String muteStatus;
    /**
     * True when Camera.Menu.SoundIndicator exists. formatSettingValue then maps video_audio
     * directly instead of inverting it, and the mute property is dropped during discovery.
     */
    private boolean hasSoundIndicator = false;
    /**
     * Firmware family flags, set from the prefix of Camera.Menu.FWversion. They choose the root
     * path, which properties are registered, option fallbacks, the synthetic root listing and
     * thumbnail support.
     */
    private boolean fwVer119 = false;
    private boolean fwVer12 = false;
    private boolean fwGx1 = false;

    /**
     * The heartbeat loop runs only while this field still refers to its own thread. Assigning a
     * new thread or calling clearHeartbeatThread ends an older loop at its next check.
     */
    private Thread heartbeatThread;
    /**
     * Last datagram text handled. Identical consecutive notifications are dropped; it is reset to
     * null each time the listener starts.
     */
    private String lastNotification;
    /**
     * Same identity rule as heartbeatThread. stopNotifyListener nulls it so the receive loop and
     * the outer retry loop both exit.
     */
    private Thread notifyThread;
    /**
     * Kept so closeNotifySocket can close the socket from another thread, which unblocks receive
     * in the listener.
     */
    private DatagramSocket notifySocket;

    /**
     * Token of a mode change waiting for a notification. Its value holds the expected UIMODE text
     * in upper case, for example "CAMERA". On mismatch dispatchModeEvent fails it with value -29.
     */
    private CancelToken pendingModeWait;
    /**
     * Token applySetting awaits after sending event 59. cancelModeWait(59) completes it so the
     * wait can end before the timeout.
     */
    private CancelToken activeModeWait;
    /**
     * While true, setting auto_screen_poweroff uses the Camera.Menu.LCDPowerSave spelling. A -5
     * answer clears it and the set is retried once with the reported name. resetState sets it back
     * to true.
     */
    private boolean allowPowerOffRetry = true;
    /**
     * True only after fetchDeviceInfo succeeded. While false, no event reaches the listener and
     * mode changes skip the event 59 wait.
     */
    private boolean connected;
    private CameraEventListener listener;
    /**
     * One manager for full files and one for thumbnails, so cancelling one kind leaves the other
     * queue untouched.
     */
    private DownloadManager mediaDownloader;
    private DownloadManager thumbDownloader;
    private HashMap<String, String> propertyNames;  // <internal name, original name>
    /**
     * The label is the camera-side token that applySetting sends for a display value. Example: key
     * "ev,+0.33" maps to "EVP033".
     */
    private HashMap<String, String> valueLabels;    // <internal name,value, label>
    /**
     * Options are display values joined with ";" and ending in ";", such as "off;on;". An empty
     * string still counts as registered for getSettingInfo.
     */
    private HashMap<String, String> valueOptions;   // <internal name, options>
    /**
     * Holds "settable", "setonly" or "readonly". applySetting refuses readonly types with -2, and
     * getParameter answers setonly types with an empty value without a request.
     */
    private HashMap<String, String> permissions;
    /**
     * Length ranges as "min-max"; wifi holds one range per half, split by "|".
     */
    private HashMap<String, String> limits;
    /**
     * Allowed characters for text settings; wifi holds the SSID set and the password set split by
     * "|".
     */
    private HashMap<String, String> charsets;
    /**
     * Mode name to whether the camera can switch to it. Every key, true or false, appears in the
     * "mode" options, and applySetting rejects a mode that is not a key.
     */
    private HashMap<String, Boolean> modeAvailable;
    private HttpClient httpClient;
    private CameraSettings settings;
    /**
     * Set when the camera reports Camera.Menu.Playback. getParameter("mode") then asks for that
     * property before UIMode.
     */
    private boolean playbackActive;
    /**
     * True when Camera.Menu.UIMode.Notify equals "1". Mode changes then wait for a matching
     * notification or the poller instead of trusting the set response alone.
     */
    private boolean uiModeNotify;


    /**
     * Only creates the client, managers and empty maps. No network work happens before connect.
     */
    public AitCamera(Context ctx, CameraSettings settings) {
        super();

        this.settings = settings;
        httpClient = new HttpClient();
        mediaDownloader = new DownloadManager(ctx, this);
        thumbDownloader = new DownloadManager(ctx, this);
        propertyNames = new HashMap<>();
        valueLabels = new HashMap<>();
        valueOptions = new HashMap<>();
        permissions = new HashMap<>();
        limits = new HashMap<>();
        charsets = new HashMap<>();
        modeAvailable = new HashMap<>();
    }

    /**
     * Maps a camera property name to the internal setting name, and returns unknown names
     * unchanged so they pass through as raw keys. Two camera names map to video_audio and two to
     * parking_monitor. During discovery the last one iterated is the one kept in propertyNames,
     * which is why the mute property is removed when SoundIndicator exists.
     */
    protected String toInternalName(String name) {
        if (name.equals("Camera.Menu.AWB")) return "wb";
        if (name.equals("Camera.Menu.EV")) return "ev";
        if (name.equals("Camera.Menu.Flicker")) return "light_frequency";
        if (name.equals("Camera.Menu.ImageRes")) return "photo_resolution";
        if (name.equals("Camera.Menu.MTD")) return "video_motion_det";
        if (name.equals("Camera.Menu.UpsideDown")) return "sensor_rotate";
        if (name.equals("Camera.Menu.VideoRes")) return "video_resolution";
        if (name.equals("Camera.Preview.MJPEG.status.mute")) return "video_audio";
        if (name.equals("Camera.Menu.SoundIndicator")) return "video_audio";
        if (name.equals("Camera.Preview.MJPEG.status.record")) return "status";
        if (name.equals("Net.WIFI_AP.CryptoKey")) return "wifi_password";
        if (name.equals("Net.WIFI_AP.SSID")) return "wifi_ssid";
        if (name.equals("Camera.Preview.Source.1.Camid")) return "pip_style";
        if (name.equals("Camera.Menu.PMP")) return "parking_monitor";
        if (name.equals("Camera.Menu.ParkingMonitor")) return "parking_monitor";
        if (name.equals("Camera.Menu.VideoClipTime")) return "video_cyclic";
        if (name.equals("Camera.Menu.LCDPower")) return "auto_screen_poweroff";
        if (name.equals("TimeSettings")) return "camera_clock";
        if (name.equals("FactoryReset")) return "camera_reset";
        if (name.equals("Camera.Menu.NightMode")) return "night_mode";
        if (name.equals("Camera.Menu.VideoTimeLapse")) return "parking_timelapse";
        if (name.equals("Camera.Menu.TimelapseRecTime")) return "timelapse_duration";
        if (name.equals("Camera.Menu.G_Sensor")) return "sensor_sensitivity";
        if (name.equals("Camera.Menu.Language")) return "language";
        if (name.equals("Camera.Menu.Volume")) return "volume";

        return name;
    }

    /**
     * Reverse lookup from internal name to the camera property recorded at discovery. With set
     * true, some names switch to the spelling used for writing. Example: video_resolution stored
     * as Camera.Menu.VideoRes becomes Camera.Menu.Videores. Unregistered names come back
     * unchanged, which lets callers query raw names such as Camera.Menu.UIMode.
     */
    private String propertyName(String internalName, boolean set) {
        String name = propertyNames.get(internalName);
        if (name != null) {
            if (set) {
                if (name.equals("Camera.Menu.VideoRes")) return "Camera.Menu.Videores";
                else if (name.equals("Camera.Menu.ImageRes")) return "Camera.Menu.Imageres";
                else if (allowPowerOffRetry && name.equals("Camera.Menu.LCDPower")) return "Camera.Menu.LCDPowerSave";
            }
            return name;
        }
        return internalName;
    }

    /**
     * Builds the name of the option list for a property by inserting ".List" before the last
     * segment. Example: Camera.Menu.EV gives Camera.Menu.List.EV. A name without a dot, or with
     * its only dot at index 0, is returned unchanged, and its list lookup then finds the property
     * itself or nothing.
     */
    private String listPropertyName(String name) {
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            return name.substring(0, pos) + ".List" + name.substring(pos);
        }
        return name;
    }

    /**
     * Display form of a camera value. It is protected, so a subclass may change the translation
     * used by parseResponse and getParameter.
     */
    protected String toDisplayValue(String name, String value) {
        return formatSettingValue(name, value, false);
    }

    /**
     * Translates a camera value, given either as a numeric index or as a camera token compared
     * without case, into the camera-side label (local true) or the display value (local false).
     * Example: ev "7" or "EVP033" gives "+0.33" as display and "EVP033" as label. Discovery stores
     * these pairs in valueLabels so applySetting can map a display value back. Unknown names or
     * values are returned unchanged.
     */
    private String formatSettingValue(String name, String value, boolean local) {
        if (name.equals("wb")) {
            if (value.equals("0") || value.equalsIgnoreCase("auto")) return local ? "Auto" : "auto";
            else if (value.equals("1") || value.equalsIgnoreCase("daylight")) return local ? "Daylight" : "daylight";
            else if (value.equals("2") || value.equalsIgnoreCase("cloudy")) return local ? "Cloudy" : "cloudy";
            else if (value.equals("3") || value.equalsIgnoreCase("fluorescent1")) return local ? "Fluorescent1" : "fluorescent(white)";
            else if (value.equals("4") || value.equalsIgnoreCase("fluorescent2")) return local ? "Fluorescent2" : "fluorescent(natural)";
            else if (value.equals("5") || value.equalsIgnoreCase("fluorescent3")) return local ? "Fluorescent3" : "fluorescent(daylight)";
            else if (value.equals("6") || value.equalsIgnoreCase("incandescent")) return local ? "Incandescent" : "incandescent";

        } else if (name.equals("ev")) {
            // Indexes 0 to 12 span -2.0 to +2.0 in thirds; the ±3.0 steps exist only as named
            // tokens.
            if (value.equals("0") || value.equalsIgnoreCase("evn200")) return local ? "EVN200" : "-2.0";
            else if (value.equals("1") || value.equalsIgnoreCase("evn167")) return local ? "EVN167" : "-1.67";
            else if (value.equals("2") || value.equalsIgnoreCase("evn133")) return local ? "EVN133" : "-1.33";
            else if (value.equals("3") || value.equalsIgnoreCase("evn100")) return local ? "EVN100" : "-1.0";
            else if (value.equals("4") || value.equalsIgnoreCase("evn067")) return local ? "EVN067" : "-0.67";
            else if (value.equals("5") || value.equalsIgnoreCase("evn033")) return local ? "EVN033" : "-0.33";
            else if (value.equals("6") || value.equalsIgnoreCase("ev0")) return local ? "EV0" : "0.0";
            else if (value.equals("7") || value.equalsIgnoreCase("evp033")) return local ? "EVP033" : "+0.33";
            else if (value.equals("8") || value.equalsIgnoreCase("evp067")) return local ? "EVP067" : "+0.67";
            else if (value.equals("9") || value.equalsIgnoreCase("evp100")) return local ? "EVP100" : "+1.0";
            else if (value.equals("10") || value.equalsIgnoreCase("evp133")) return local ? "EVP133" : "+1.33";
            else if (value.equals("11") || value.equalsIgnoreCase("evp167")) return local ? "EVP167" : "+1.67";
            else if (value.equals("12") || value.equalsIgnoreCase("evp200")) return local ? "EVP200" : "+2.0";
            else if (value.equalsIgnoreCase("evp300")) return local ? "EVP300" : "+3.0";
            else if (value.equalsIgnoreCase("evn300")) return local ? "EVN300" : "-3.0";

        } else if (name.equals("light_frequency")) {
            // Both forms are the same here, so label and display value are equal.
            if (value.equals("0") || value.equalsIgnoreCase("50hz")) return "50Hz";
            else if (value.equals("1") || value.equalsIgnoreCase("60hz")) return "60Hz";

        } else if (name.equals("photo_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("14M") || value.equalsIgnoreCase("14MP")) return local ? "14MP" : "4254x3264 14M";
            else if (value.equals("1") || value.equalsIgnoreCase("12M") || value.equalsIgnoreCase("12MP")) return local ? "12MP" : "4032x3024 12M";
            else if (value.equals("2") || value.equalsIgnoreCase("8M") || value.equalsIgnoreCase("8MP")) return local ? "8MP" : "3264x2448 8M";
            else if (value.equals("3") || value.equalsIgnoreCase("5M") || value.equalsIgnoreCase("5MP")) return local ? "5MP" : "2592x1944 5M";
            else if (value.equals("4") || value.equalsIgnoreCase("3M") || value.equalsIgnoreCase("3MP")) return local ? "3MP" : "2048x1536 3M";
            else if (value.equals("5") || value.equalsIgnoreCase("2M") || value.equalsIgnoreCase("2MP")) return local ? "2MP" : "1920x1080 2M";
            else if (value.equals("6") || value.equalsIgnoreCase("1.2M") || value.equalsIgnoreCase("1.2MP")) return local ? "1.2MP" : "1280x960 1.2M";
            else if (value.equals("7") || value.equalsIgnoreCase("VGA")) return local ? "VGA" : "640x480 VGA";

        } else if (name.equals("video_motion_det")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) return local ? "Off" : "off";
            else if (value.equals("1") || value.equalsIgnoreCase("low")) return local ? "Low" : "low";
            else if (value.equals("2") || value.equalsIgnoreCase("middle")) return local ? "Middle" : "medium";
            else if (value.equals("3") || value.equalsIgnoreCase("high")) return local ? "High" : "high";

        } else if (name.equals("video_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("1080P30")) return local ? "1080P30" : "1920x1080 30P";
            else if (value.equals("1") || value.equalsIgnoreCase("720P30")) return local ? "720P30" : "1280x720 30P";
            else if (value.equals("2") || value.equalsIgnoreCase("720P60")) return local ? "720P60" : "1280x720 60P";
            else if (value.equals("3") || value.equalsIgnoreCase("VGA")) return local ? "VGA" : "640x480 30P";
            else if (value.equalsIgnoreCase("1296P30")) return local ? "1296P30" : "2304x1296 30P";

        } else if (name.equals("video_audio")) {
            if (hasSoundIndicator) {
                // With the sound indicator property, 0 and off mean off, and "of" is accepted as
                // off as well.
                if (value.equals("0") || value.equalsIgnoreCase("of") || value.equalsIgnoreCase("off")) return local ? "OFF" : "off";
                else if (value.equals("1") || value.equalsIgnoreCase("on")) return local ? "ON" : "on";
            } else {
                // mute property: the display value is the inverse of the camera value
                if (value.equals("0") || value.equalsIgnoreCase("on")) return local ? "ON" : "off";
                else if (value.equals("1") || value.equalsIgnoreCase("off")) return local ? "OFF" : "on";
            }

        } else if (name.equals("status")) {
            // Both forms are "idle" or "record", the exact strings recordStatus is compared
            // against.
            if (value.equals("0") || value.equalsIgnoreCase("standby")) return "idle";
            else if (value.equals("1") || value.equalsIgnoreCase("recording")) return "record";

        } else if (name.equals("pip_style")) {
            // Display values 1T1F and 2T2F stand for labels front and rear; applySetting sends the
            // label.
            if (value.equals("0") || value.equalsIgnoreCase("front")) return local ? "front" : "1T1F";
            else if (value.equals("1") || value.equalsIgnoreCase("rear")) return local ? "rear" : "2T2F";

        } else if (name.equals("parking_monitor") || name.equals("night_mode")) {
            // Here index 0 means ON and index 1 means OFF, the reverse of most settings. Values
            // other than 0, 1, on and off are returned as they are.
            if (!value.equals("0") && !value.equalsIgnoreCase("on")) {
                if (value.equals("1") || value.equalsIgnoreCase("off"))
                    return local ? "OFF" : "off";
                else
                    return value;
            }
            return local ? "ON" : "on";

        } else if (name.equals("video_cyclic")) {
            // Indexes 0 to 3 cover off, 2, 3 and 5 minutes. Named values keep their text as the
            // label, and the display value is lower case with spaces removed and a space added
            // before the unit. Example: "2MIN" gives "2 min" and "30 SEC" gives "30 sec".
            if (value.equals("0") || value.equalsIgnoreCase("OFF")) return local ? "OFF" : "off";
            if (value.equals("1")) return local ? "2MIN" : "2 min";
            if (value.equals("2")) return local ? "3MIN" : "3 min";
            if (value.equals("3")) return local ? "5MIN" : "5 min";
            if (value.toLowerCase().contains("min"))
                return local ? value : value.toLowerCase().replace(" ", "").replace("min", " min");
            else if (value.toLowerCase().contains("sec"))
                return local ? value : value.toLowerCase().replace(" ", "").replace("sec", " sec");

        } else if (name.equals("auto_screen_poweroff")) {
            // Same scheme as video_cyclic with indexes 0 to 4. Example: "1" gives "15 sec" and
            // label "15SEC".
            if (value.equals("0") || value.equalsIgnoreCase("OFF")) return local ? "OFF" : "off";
            if (value.equals("1")) return local ? "15SEC" : "15 sec";
            if (value.equals("2")) return local ? "3MIN" : "3 min";
            if (value.equals("3")) return local ? "5MIN" : "5 min";
            if (value.equals("4")) return local ? "10MIN" : "10 min";
            if (value.toLowerCase().contains("min"))
                return local ? value : value.toLowerCase().replace(" ", "").replace("min", " min");
            else if (value.toLowerCase().contains("sec"))
                return local ? value : value.toLowerCase().replace(" ", "").replace("sec", " sec");

        } else if (name.equals("sensor_rotate")) {
            // The display value is on/off: normal is off and upside down is on.
            if (value.equals("0") || value.equalsIgnoreCase("normal")) return local ? "Normal" : "off";
            else if (value.equals("1") || value.equalsIgnoreCase("upsidedown")) return local ? "Upsidedown" : "on";

        } else if (name.equals("parking_timelapse")) {
            // Named rates must end in fps. Example: "4FPS" gives "4 fps".
            if (value.equals("0") || value.equalsIgnoreCase("off")) return local ? "OFF" : "off";
            else if (value.equals("1")) return local ? "1FPS" : "1 fps";
            else if (value.equals("2")) return local ? "4FPS" : "4 fps";
            else if (value.toLowerCase().endsWith("fps")) return local ? value : value.toLowerCase().replace(" ", "").replace("fps", " fps");

        } else if (name.equals("timelapse_duration")) {
            // Only "2hours" is matched by name; other names ending in hours are rewritten.
            // Example: "8Hours" gives "8 hour".
            if (value.equals("0") || value.equalsIgnoreCase("2hours")) return local ? "2Hours" : "2 hour";
            else if (value.equals("1")) return local ? "8Hours" : "8 hour";
            else if (value.equals("2")) return local ? "12Hours" : "12 hour";
            else if (value.equals("3")) return local ? "24Hours" : "24 hour";
            else if (value.toLowerCase().endsWith("hours")) return local ? value : value.toLowerCase().replace(" ", "").replace("hours", " hour");

        } else if (name.equals("sensor_sensitivity") || name.equals("volume")) {
            // Index order runs 1 high, 2 middle, 3 low, and middle is shown as medium. volume
            // shares this table.
            if (value.equals("0") || value.equalsIgnoreCase("off")) return local ? "OFF" : "off";
            else if (value.equals("1") || value.equalsIgnoreCase("high")) return local ? "HIGH" : "high";
            else if (value.equals("2") || value.equalsIgnoreCase("middle")) return local ? "MIDDLE" : "medium";
            else if (value.equals("3") || value.equalsIgnoreCase("low")) return local ? "LOW" : "low";

        } else if (name.equals("language")) {
            // Display values are two-letter codes; the labels are the camera tokens.
            if (value.equals("0") || value.equalsIgnoreCase("eng")) return local ? "Eng" : "EN";
            else if (value.equals("1") || value.equalsIgnoreCase("sch")) return local ? "Sch" : "SC";
            else if (value.equals("2") || value.equalsIgnoreCase("malay")) return local ? "Malay" : "MS";
            else if (value.equals("3") || value.equalsIgnoreCase("thai")) return local ? "Thai" : "TH";
        }
        // Any unmatched name or value falls through unchanged, so options for unknown tokens show
        // the raw camera text.
        return value;
    }

    /**
     * Returns the camera token recorded for a display value, or the value itself when none was
     * recorded, so raw camera values can be passed to setParameter as well.
     */
    private String lookupValueLabel(String name, String value) {
        String label = valueLabels.get(name + "," + value);
        return label != null ? label : value;
    }

    /**
     * Converts the camera's numeric error string into an SDK code. null gives -6. Codes 0, 701,
     * 703, 709, 719, 722 and 723 are mapped, and any other number or non-numeric text gives -1.
     * Code 709 depends on the request: pip_style gets -2, any other request -30. Example: "723"
     * gives -10.
     */
    private int toErrorCode(String fn, String s) {
        if (s == null) {
            return -6;
        }

        try {
            int code = Integer.parseInt(s);
            switch (code) {
                case 0:
                    return 0;

                case 701:
                case 703:
                    return -5;

                case 709:
                    if (fn != null && fn.equals("format")) {
                        return -30;
                    }
                    else if (fn != null && fn.equals("pip_style")) {
                        return -2;
                    }
                    return -30;

                case 723:
                    return -10;

                case 719:
                    return -9;

                case 722:
                    return -30;
            }
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Conversion without request context, so 709 always becomes -30 here.
     */
    private int parseErrorCode(String code) {
        return toErrorCode(null, code);
    }

    /**
     * Clears everything learned from a connection: the lookup maps, stream data, tracked statuses
     * and firmware flags. host, address, connected, stopped, the listener and the threads are left
     * alone. It runs at the start of fetchDeviceInfo and in stop.
     */
    private void resetState() {
        propertyNames.clear();
        valueLabels.clear();
        valueOptions.clear();
        permissions.clear();
        limits.clear();
        charsets.clear();
        modeAvailable.clear();

        liveUrl = null;
        streamType = 0;
        uiMode = null;
        recordStatus = null;
        muteStatus = null;
        hasSd1 = false;
        hasSoundIndicator = false;
        fwVer119 = false;
        fwVer12 = false;
        fwGx1 = false;
        allowPowerOffRetry = true;
        playbackActive = false;
        uiModeNotify = false;
    }

    /**
     * A timeout of -1 means 10000 ms. stopped is tested again after the blocking call, so a stop
     * during the request replaces the result with -26.
     */
    private CgiResponse request(String url, int timeout) {
        if (stopped) {
            return new CgiResponse(-26);
        }
        HttpResult res = httpClient.execute(new HttpResult(url), timeout == -1 ? 10000 : timeout);

        return !stopped ? new CgiResponse(res) : new CgiResponse(-26);
    }

    /**
     * Walks parsed entries and keeps those whose name starts with one of the prefixes; only the
     * first matching prefix is used. An FNCgiErrorCode entry of 0 must appear, or the whole result
     * becomes -2; a nonzero code returns that code at once. In raw mode (getAll) names and values
     * are kept as sent, and empty values are kept only when ignoreEmpty is true. Otherwise names
     * become internal names, only names registered in propertyNames are kept, and values become
     * display values.
     */
    private HashMap<String, Object> parseResponse(ArrayList<ResponseEntry> entries, boolean getAll, boolean ignoreEmpty, String... arg) {
        HashMap<String,Object> result = buildResult(0);
        boolean hasError = false;

        for (ResponseEntry entry : entries) {
            if (entry.name.equals("FNCgiErrorCode")) {
                int code = parseErrorCode(entry.value);
                if (code == 0) {
                    // Here the flag records that the camera confirmed success; the return at the
                    // end depends on it.
                    hasError = true;
                }
                else {
                    return buildResult(code);
                }
            }
            else {
                String name = entry.name;
                String value = entry.value;

                for (String prefix : arg) {
                    if (name.startsWith(prefix)) {
                        if (getAll) {
                            if (ignoreEmpty || !value.equals("")) {
                                result.put(name, value);
                            }
                        }
                        else {
                            name = toInternalName(name);
                            if (propertyNames.containsKey(name)) {
                                value = toDisplayValue(name, value);
                                // Side effect: reading status or video_audio also refreshes the
                                // state that notifications are compared against.
                                if (name.equals("status")) {
                                    recordStatus = value;
                                }
                                else if (name.equals("video_audio")) {
                                    muteStatus = value;
                                }

                                result.put(name, value);
                            }
                        }
                        break;
                    }
                }
            }
        }

        return hasError ? result : buildResult(-2);
    }

    /**
     * Reads settings with several GETs in a fixed order. A transport failure of any of them
     * returns at once. A parse error in Preview, Menu or Net also returns, while errors in device
     * info, TimeSettings or FactoryReset are ignored. getAll true yields raw camera names for
     * discovery; false yields internal names and display values, then adds settings read
     * separately and the mode information.
     */
    private HashMap<String, Object> fetchSettings(boolean getAll, int timeout) {
        HashMap<String, Object> result = buildResult(0);
        CgiResponse res = null;

        if (getAll) {
            // Device info is read only in the raw pass; its entries fill identity fields in
            // fetchDeviceInfo.
            res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Vendor.DeviceInfo.*"), timeout);
            if (res.code != 0)
                return res.toResult();

            HashMap<String, Object> map = parseResponse(res.entries, true, false, "Vendor.DeviceInfo.");
            if (map.get("errorCode").equals(0)) {
                result.putAll(map);
            }
        }

        res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.*"), timeout);
        if (res.code != 0)
            return res.toResult();

        // Only the record, mute, RTSP and camera-id parts of Preview are kept, because the other
        // Preview entries are not settings.
        HashMap<String, Object> map = parseResponse(res.entries, getAll, false, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av", "Camera.Preview.RTSP.channel", "Camera.Preview.Source.1.Camid");
        if (!map.get("errorCode").equals(0))   // return on error
            return map;
        result.putAll(map);

        // fetch additional properties
        res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Menu.*"), timeout);
        if (res.code != 0)
            return res.toResult();

        map = parseResponse(res.entries, getAll, false, "Camera.Menu.");
        if (!map.get("errorCode").equals(0))   // return on error
            return map;
        result.putAll(map);

        // fetch additional properties
        res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "TimeSettings"), timeout);
        if (res.code != 0)
            return res.toResult();

        // ignoreEmpty true keeps entries with empty values, so TimeSettings is registered even
        // when the camera reports it without a value.
        map = parseResponse(res.entries, getAll, true, "TimeSettings");
        if (map.get("errorCode").equals(0)) {
            result.putAll(map);
        }

        // fetch additional properties
        res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "FactoryReset"), timeout);
        if (res.code != 0)
            return res.toResult();

        map = parseResponse(res.entries, getAll, true, "FactoryReset");
        if (map.get("errorCode").equals(0)) {
            result.putAll(map);
        }

        // Only SSID, key and Net.Dev.1.Type are kept from the Net branch.
        res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Net.*"), timeout);
        if (res.code != 0)
            return res.toResult();

        map = parseResponse(res.entries, getAll, false, "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey", "Net.Dev.1.Type");
        if (!map.get("errorCode").equals(0))   // return on error
            return map;
        result.putAll(map);

        // In the raw pass the keys are camera names, in the translated pass internal names; both
        // passes add the same "wifi" composite, "ssid|password", which discovery registers as a
        // settable pair.
        Object ssid = result.get(getAll ? "Net.WIFI_AP.SSID" : "wifi_ssid");
        Object password = result.get(getAll ? "Net.WIFI_AP.CryptoKey" : "wifi_password");
        if (ssid != null && password != null) {
            result.put("wifi", ssid + "|" + password);
        }

        // Only the raw pass has this camera name as a key, so it is what causes discovery to
        // register wifi_reconnect.
        if (result.containsKey("Net.Dev.1.Type")) {
            result.put("wifi_reconnect", "");
        }

        if (!getAll) {
            // format is setonly, so an empty placeholder is enough to list it among the settings.
            if (!result.containsKey("format")) {
                result.put("format", "");
            }

            // fetch additional properties
            if (fwGx1) {
                if (!result.containsKey("file_protect")) {
                    result.put("file_protect", "");
                }
                if (!result.containsKey("card_status")) {
                    map = getParameter("card_status", timeout);
                    if (map.get("errorCode").equals(0))
                        result.put("card_status", map.get("param"));
                }
            }

            // sensor_rotate and pip_style are registered by firmware rather than from bulk data,
            // so their current values are read one by one when the bulk reply lacks them.
            if ((fwVer119 || fwVer12) && !result.containsKey("sensor_rotate")) {
                map = getParameter("sensor_rotate", timeout);
                if (map.get("errorCode").equals(0))
                    result.put("sensor_rotate", map.get("param"));
            }

            if ((fwVer12||fwGx1) && !result.containsKey("pip_style")) {
                map = getParameter("pip_style", timeout);
                if (map.get("errorCode").equals(0))
                    result.put("pip_style", map.get("param"));
            }

            // Done only in the translated pass, because it needs modeAvailable, which the raw pass
            // fills.
            fillModeInfo(result, timeout);
        }
        return result;
    }

    /**
     * Reports the current mode and registers "mode" as settable. It returns early when no mode
     * flag is true, unless the firmware is 1.2. Precedence: Playback "running", then UIMode
     * playback, camera (reported as photo) or video, then the previous uiMode, and finally video.
     * The options list every modeAvailable key, true or false. Example: video false and playback
     * true give "video;playback;" in map order.
     */
    private void fillModeInfo(HashMap<String, Object> result, int timeout) {
        boolean hasAnyModes = false;
        Iterator<Boolean> it = modeAvailable.values().iterator();
        while (it.hasNext())
        {
            if (it.next()) {
                hasAnyModes = true;
                break;
            }
        }

        if (!hasAnyModes && !fwVer12) {
            return;
        }

        // The keys are raw camera names because toInternalName passes these names through
        // unchanged.
        Object val = result.get("Camera.Menu.Playback");
        if (val != null && val.toString().equalsIgnoreCase("running")) {
            uiMode = "playback";
            result.put("mode", uiMode);
        }
        else {
            val = result.get("Camera.Menu.UIMode");
            if (val != null && val.toString().equalsIgnoreCase("playback")) {
                uiMode = "playback";
                result.put("mode", uiMode);
            }
            else {
                val = result.get("Camera.Menu.UIMode");
                if (val != null && val.toString().equalsIgnoreCase("camera")) {
                    uiMode = "photo";
                    result.put("mode", uiMode);
                }
                else {
                    val = result.get("Camera.Menu.UIMode");
                    if (val != null && val.toString().equalsIgnoreCase("video")) {
                        uiMode = "video";
                        result.put("mode", uiMode);
                    }
                    else if (uiMode == null) {
                        // default to video if UI mode is unknown
                        uiMode = "video";
                        result.put("mode", uiMode);
                    }
                    else {
                        result.put("mode", uiMode);
                    }
                }
            }
        }

        String options = "";
        Iterator<String> keys = modeAvailable.keySet().iterator();
        while (keys.hasNext())
        {
           options += keys.next() + ";";
        }

        valueOptions.put("mode", options);
        permissions.put("mode", "settable");
    }

    /**
     * Starts a thread that binds settings.eventPort for UDP broadcasts and hands each new datagram
     * to dispatchModeEvent with event id 0. The outer loop rebinds after any I/O error, and only
     * BindException is printed. stopNotifyListener ends it by clearing notifyThread, interrupting
     * the sleep and closing the socket, which breaks a blocked receive.
     */
    private void startNotifyListener() {
        lastNotification = null;

        notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (notifyThread != null && notifyThread.equals(Thread.currentThread())) {
                    try {
                        // The event port is bound again on every pass. After any I/O error, including
                        // a failed bind, the socket is closed and the bind is retried after 1 s.
                        DatagramSocket client = new DatagramSocket(settings.eventPort);
                        notifySocket = client;
                        client.setBroadcast(true);

                        byte[] buf = new byte[4096];
                        DatagramPacket msg = new DatagramPacket(buf, buf.length);

                        while (notifyThread != null && notifyThread.equals(Thread.currentThread())) {
                            // receive shrinks the packet length to the datagram size. Without this
                            // reset, a later and longer datagram would be cut to the length of the
                            // previous one.
                            msg.setLength(buf.length);
                            client.receive(msg);
                            // Decoded with the platform default charset from the received span
                            // only, not the whole 4096-byte buffer.
                            String s = new String(msg.getData(), msg.getOffset(), msg.getLength());
                            // Repeated broadcasts of the same status are dropped, so events fire
                            // only on change.
                            if (lastNotification == null || !lastNotification.equals(s)) {
                                Logger.verbose("FNAitControl", "notification: " + s);
                                lastNotification = s;

                                dispatchModeEvent(0, s, false);
                            }
                        }
                    }
                    catch (IOException e) {
                        if (e instanceof BindException) {
                            e.printStackTrace();
                        }
                    }
                    finally {
                        closeNotifySocket();
                    }

                    try {
                        // The pause avoids a tight retry loop when the port cannot be bound. An
                        // interrupt wakes it early and the loop condition then ends the thread.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        });
        notifyThread.start();
    }

    /**
     * Swaps the field to null under the lock, so when the listener and stop race, only one of them
     * closes a given socket.
     */
    private synchronized void closeNotifySocket() {
        DatagramSocket client = notifySocket;
        notifySocket = null;
        if (client != null) {
            client.close();
        }
    }

    /**
     * The field is cleared before the interrupt so the woken thread sees that it is no longer
     * current and exits.
     */
    private void stopNotifyListener() {
        Thread th = notifyThread;
        notifyThread = null;
        if (th != null) {
            th.interrupt();
        }

        closeNotifySocket();
    }

    /**
     * Ends the heartbeat loop at its next check without interrupting it, so a sleeping heartbeat
     * thread exits after its current 15 s pause.
     */
    private synchronized void clearHeartbeatThread() {
        heartbeatThread = null;
    }

    /**
     * Replaces any heartbeat thread. With start true it sends a Playback heartbeat at once. Then,
     * every 15 s while not stopped and still current, it reads the mode. It exits on an error or
     * when the mode is video or photo (recording that in uiMode), and otherwise sends another
     * heartbeat. The first mode check therefore comes 15 s after start.
     */
    private synchronized void startHeartbeat(final boolean start, final int timeout) {
        heartbeatThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (start) {
                    request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "heartbeat"), timeout);
                }

                try {
                    Thread.sleep(15000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (!stopped && heartbeatThread != null && heartbeatThread.equals(Thread.currentThread())) {
                    // getParameter reports an unconfirmed playback as video, so the loop also ends
                    // once the camera no longer reports playback.
                    HashMap<String, Object> res = getParameter("mode", timeout);
                    if (!res.get("errorCode").equals(0))
                        break;

                    Object val = res.get("param");
                    if (val.equals("video")) {
                        uiMode = "video";
                        break;
                    }
                    else if (val.equals("photo")) {
                        uiMode = "photo";
                        break;
                    }

                    request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "heartbeat"), timeout);
                    try {
                        Thread.sleep(15000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        heartbeatThread.start();
    }

    /**
     * With replace true, delivers event eid directly to the listener if connected. With replace
     * false, param is a raw notification. First it settles a pending mode token when uiModeNotify
     * is set. Then it compares the text, in upper case, with uiMode, recordStatus and muteStatus
     * and emits a specific event for each change. It raises event 0 with the raw text only when
     * none fired. Example: with uiMode video, "UIMode=CAMERA" sets photo and emits 45.
     */
    private void dispatchModeEvent(int eid, String param, boolean replace) {
        HashMap<String,Object> ret = new HashMap<>();
        if (param != null) {
            ret.put("param", param);
        }

        CameraEventListener listener;

        if (replace) {
            if (!connected) {
                return;
            }
            listener = this.listener;
            if (listener == null) {
                return;
            }
        }
        else {
            CancelToken token = pendingModeWait;
            boolean handled = false;

            // The token value is the expected mode. Example: value "CAMERA" and text
            // "UIMode=camera" complete it; "UIMode=VIDEO" fails it with value -29. handled then
            // keeps this notification from also raising a mode-change event.
            if (uiModeNotify && token != null && param != null && param.toUpperCase().contains("UIMODE=")) {
                if (param.toUpperCase().contains("UIMODE=" + token.getValue())) {
                    token.complete();
                }
                else {
                    token.setValue(-29);
                    token.fail();
                }
                handled = true;
            }

            if (param != null) {
                String value = param.toUpperCase();

                // A null uiMode means the mode is unknown, so no mode event fires until it has
                // been set.
                if (!handled && uiMode != null && !uiMode.equals("video") && value.contains("UIMODE=VIDEO")) {
                    // Leaving playback for video or photo ends the heartbeat; entering playback
                    // starts one without an immediate heartbeat and with a fixed 10000 ms request
                    // timeout.
                    clearHeartbeatThread();
                    uiMode = "video";
                    dispatchModeEvent(46, param, true);
                    replace = true;
                }
                else if (!handled && uiMode != null && !uiMode.equals("photo") && value.contains("UIMODE=CAMERA")) {
                    clearHeartbeatThread();
                    uiMode = "photo";
                    dispatchModeEvent(45, param, true);
                    replace = true;
                }
                else if (!handled && uiMode != null && !uiMode.equals("playback") && value.contains("UIMODE=PLAYBACK")) {
                    startHeartbeat(false, 10000);
                    uiMode = "playback";
                    dispatchModeEvent(47, param, true);
                    replace = true;
                }

                // Record and mute checks run even when the mode part was handled, since one
                // notification can carry several fields.
                if (recordStatus != null && recordStatus.equals("record") && value.contains("RECORDING=NO")) {
                    recordStatus = "idle";
                    dispatchModeEvent(20, param, true);
                    replace = true;
                }
                else if (recordStatus != null && recordStatus.equals("idle") && value.contains("RECORDING=YES")) {
                    recordStatus = "record";
                    dispatchModeEvent(19, param, true);
                    replace = true;
                }

                // MUTE=NO flips an "off" state to "on", the inverted sense used for the mute
                // property.
                if (muteStatus != null && muteStatus.equals("off") && value.contains("MUTE=NO")) {
                    muteStatus = "on";
                    dispatchModeEvent(38, param, true);
                    replace = true;
                }
                else if (muteStatus != null && muteStatus.equals("on") && value.contains("MUTE=YES")) {
                    muteStatus = "off";
                    dispatchModeEvent(39, param, true);
                    replace = true;
                }
            }

            // a specific event already replaced the raw notification
            if (replace || !connected) {
                return;
            }
            listener = this.listener;
            if (listener == null) {
                return;
            }
        }
        listener.onEvent(eid, ret);
    }

    /**
     * Resets state and builds the connect result. A raw settings pass discovers properties,
     * firmware flags and stream info and fills every lookup map. A translated pass then reads
     * current values into "settinginfos", one entry per setting with its value, options and
     * limits. Any error from either pass is returned as it is. The notification listener starts
     * once the first pass has succeeded.
     */
    private HashMap<String, Object> fetchDeviceInfo(int timeout) {
        resetState();

        HashMap<String, Object> result = buildResult(0);

        result.put("platform", "ait");
        result.put("chip", "AIT");
        result.put("api_ver", "1.0.0");
        result.put("model", "AIT");
        result.put("brand", "AIT");
        result.put("root_path", "/DCIM/");
        result.put("sdk_ver", "v1.13.0.0001010000000");

        HashMap<String,Object> map = fetchSettings(true, timeout);
        if (!map.get("errorCode").equals(0)) {
            return map;
        }
        map.remove("errorCode");
        // Record time is read on demand by getRecordTime; removing it keeps the loop below from
        // registering it as a setting.
        map.remove("Camera.Preview.MJPEG.status.recordtime");

        startNotifyListener();

        Object val = map.get("Camera.Menu.FWversion");
        if (val != null) {
            // The prefixes are checked separately. Ver1.19 and Ver1.2 differ at their fourth
            // character, so at most one of the two version flags is set; a GX1 flag can hold
            // alongside neither.
            fwVer119 = val.toString().startsWith("Ver1.19");
            fwVer12 = val.toString().startsWith("Ver1.2");
            fwGx1 = val.toString().startsWith("GX1_V") || val.toString().startsWith("GX1_PX_V");
            result.put("fw_ver", val);
            map.remove("Camera.Menu.FWversion");
        }

        // These firmware families use "/" as root, which matches the synthetic folder list that
        // getFileList returns for "/".
        if (fwVer119 || fwVer12 || fwGx1) {
            result.put("root_path", "/");
        }

        val = map.get("Camera.Menu.IsStreaming");
        // Only a value with exactly one underscore yields a serial number, formed by a fixed
        // prefix plus the value; the raw entry is then removed from the settings.
        if (val != null && val.toString().split("_").length == 2) {
            result.put("sn", "BLMD2EB" + val);
            map.remove("Camera.Menu.IsStreaming");
        }

        val = map.get("Camera.Preview.RTSP.channel");
        if (val != null) {
            // The RTSP URL uses the bare address, because host carries the HTTP port.
            liveUrl = "rtsp://" + address + "/liveRTSP/" + val.toString();
        }
        else {
            val = map.get("Camera.Preview.RTSP.av");
            if (val != null) {
                // 1=av1, 2=av2, 3=v1, 4=av4
                streamType = Integer.parseInt(val.toString());
            }
        }
        // Both flags are set before the loop below, because the video_audio options depend on
        // hasSoundIndicator.
        hasSd1 = map.get("Camera.Menu.SD1") != null;
        hasSoundIndicator = map.get("Camera.Menu.SoundIndicator") != null;

        if (hasSoundIndicator) {
            // Without this removal, both the mute and the sound-indicator property would map to
            // video_audio, and the one iterated last would win.
            map.remove("Camera.Preview.MJPEG.status.mute");
        }

        // The empty camera name is never used: applySetting builds the format URL itself.
        propertyNames.put("format", "");
        valueOptions.put("format", "");
        permissions.put("format", "setonly");

        if (fwGx1) {
            propertyNames.put("file_protect", "");
            valueOptions.put("file_protect", "");
            permissions.put("file_protect", "setonly");
            propertyNames.put("card_status", "");
            // card_status is readonly, and its options list the two values getParameter can
            // report.
            valueOptions.put("card_status", "inserted;full;");
            permissions.put("card_status", "readonly");
        }

        // Registered regardless of bulk data. Indexes 0 and 1 give labels Normal and Upsidedown
        // and display values off and on, so options are "off;on;".
        if (fwVer119 || fwVer12) {
            propertyNames.put("sensor_rotate", "Camera.Menu.UpsideDown");
            String options = "";
            for (int i = 0; i <= 1; i++) {
                String label = formatSettingValue("sensor_rotate", String.valueOf(i), true);
                String value = formatSettingValue("sensor_rotate", String.valueOf(i), false);
                valueLabels.put("sensor_rotate," + value, label);
                options += value + ";";
            }
            valueOptions.put("sensor_rotate", options);
            permissions.put("sensor_rotate", "settable");
        }

        // Options become "1T1F;2T2F;" with labels front and rear.
        if (fwVer12 || fwGx1) {
            propertyNames.put("pip_style", "Camera.Preview.Source.1.Camid");
            String options = "";
            for (int i = 0; i <= 1; i++) {
                String label = formatSettingValue("pip_style", String.valueOf(i), true);
                String value = formatSettingValue("pip_style", String.valueOf(i), false);
                valueLabels.put("pip_style," + value, label);
                options += value + ";";
            }
            valueOptions.put("pip_style", options);
            permissions.put("pip_style", "settable");
        }

        // Registers each raw property. Known settings get options from the camera's List property
        // when present, split on commas with empties skipped, or else from a fixed index range,
        // and most become settable. Device info fills result fields, and the remaining names are
        // registered raw. Iteration follows HashMap order, which matters where two properties
        // share an internal name.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String property = entry.getKey();
            String propertyValue = entry.getValue().toString();
            String name = toInternalName(property);

            // For these firmware families the listed names are not registered from bulk data.
            // Entries for sensor_rotate and pip_style made above by firmware stay in place. 1.19
            // keeps video_resolution, which the 1.2 and GX1 list excludes.
            if ((fwVer12 || fwGx1) &&
                (name.equals("wb") || name.equals("ev") || name.equals("light_frequency") ||
                name.equals("photo_resolution") || name.equals("video_motion_det") || name.equals("video_resolution") ||
                name.equals("pip_style") || name.equals("parking_monitor") || name.equals("auto_screen_poweroff") || name.equals("sensor_rotate"))) {

                continue;
            }

            if (fwVer119 && (name.equals("wb") || name.equals("ev") || name.equals("light_frequency") ||
                name.equals("photo_resolution") || name.equals("video_motion_det") ||
                name.equals("pip_style") || name.equals("parking_monitor") || name.equals("auto_screen_poweroff") || name.equals("sensor_rotate"))) {

                continue;
            }

            propertyNames.put(name, property);

            // Example: list "Auto,Daylight," gives values auto and daylight with labels Auto and
            // Daylight, and options "auto;daylight;"; the trailing empty piece is skipped. Without
            // a list, indexes 0 to 6 give all seven balances.
            if (name.equals("wb")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    for (int i = 0; i <= 6; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            } else if (name.equals("ev")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // The fallback covers 13 steps, "-2.0;" up to "+2.0;"; the ±3.0 steps appear
                    // only when the camera lists them.
                    for (int i = 0; i <= 12; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            } else if (name.equals("light_frequency")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // Both forms are equal here, so each label maps to itself.
                    for (int i = 0; i <= 1; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            }
            else if (name.equals("photo_resolution")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // The fallback gives the eight resolutions from "4254x3264 14M" down to
                    // "640x480 VGA".
                    for (int i = 0; i <= 7; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            }
            else if (name.equals("video_motion_det")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // Index 2 gives display value medium with label Middle.
                    for (int i = 0; i <= 3; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            } else if (name.equals("video_resolution")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // 1.19 without a list offers 1080P30 and 1296P30 by name; other firmware
                    // offers indexes 0 to 3.
                    String[] vals = fwVer119 ? new String[] {"1080P30", "1296P30"} : new String[] {"0", "1", "2", "3"};
                    for (String v : vals) {
                        String label = formatSettingValue(name, v, true);
                        String value = formatSettingValue(name, v, false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            }
            else if (name.equals("video_audio")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    // The direction of these two values depends on hasSoundIndicator, set before
                    // this loop.
                    for (int i = 0; i <= 1; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                permissions.put(name, "settable");

            }
            else if (name.equals("status")) {
                String options = "";
                Object list = map.get(listPropertyName(property));
                if (list != null) {
                    String[] vals = list.toString().split(",");
                    for (String v : vals) {
                        if (!v.equals("")) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                }
                else {
                    for (int i = 0; i <= 1; i++) {
                        String label = formatSettingValue(name, String.valueOf(i), true);
                        String value = formatSettingValue(name, String.valueOf(i), false);
                        valueLabels.put(name + "," + value, label);
                        options += value + ";";
                    }
                }
                valueOptions.put(name, options);
                // readonly, so applySetting refuses to set status with -2; recording is changed
                // through startRecord and stopRecord.
                permissions.put(name, "readonly");

            }
            else if (name.equals("wifi_ssid")) {
                valueOptions.put(name, "");
                permissions.put(name, "settable");
                // The SSID may be 1 to 32 characters from this set, which includes space,
                // underscore, hyphen and colon.
                limits.put(name, "1-32");
                charsets.put(name, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");

            }
            else if (name.equals("wifi_password")) {
                valueOptions.put(name, "");
                permissions.put(name, "settable");
                limits.put(name, "8-32");
                charsets.put(name, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

            }
            else if (name.equals("wifi")) {
                // The composite uses "|" between SSID and password, the same format getParameter
                // returns and applySetting splits.
                valueOptions.put(name, "ssid|password");
                permissions.put(name, "settable");
                limits.put(name, "1-32|8-32");
                charsets.put(name, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

            }
            else if (name.equals("wifi_reconnect")) {
                valueOptions.put(name, "");
                // setonly: getParameter returns an empty value, and setting it resets the camera
                // network and disconnects.
                permissions.put(name, "setonly");
            }
            else if (property.startsWith("Vendor.DeviceInfo.")) { // device info
                // Device info fields are copied into the top-level result without the prefix, so
                // they can replace model, brand or chip; platform and sdk_ver keep the values set
                // above.
                String s = property.replace("Vendor.DeviceInfo.", "");
                if (!s.equals("platform") && !s.equals("sdk_ver")) {
                    result.put(s, propertyValue);
                }
            }
            else {
                // Settings in this branch get options and then fall through to settable below,
                // unless a branch continues.
                if (name.equals("pip_style")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        for (int i = 0; i <= 1; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("parking_monitor")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        for (int i = 0; i <= 1; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("video_cyclic")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // Without a list, 1.19 and 1.2 offer 1 to 5 minutes by name, GX1 drops 1
                        // minute, and others use indexes 0 to 3, giving "off;2 min;3 min;5 min;".
                        String[] vals = (fwVer119 || fwVer12) ? new String[] {"1MIN", "2MIN", "3MIN", "5MIN"} :
                                        fwGx1 ? new String[] {"2MIN", "3MIN", "5MIN"} :
                                        new String[] {"0", "1", "2", "3"};

                        for (String v : vals) {
                            String label = formatSettingValue(name, v, true);
                            String value = formatSettingValue(name, v, false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                }
                else if (name.equals("auto_screen_poweroff")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // The fallback gives "off;15 sec;3 min;5 min;10 min;".
                        for (int i = 0; i <= 4; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("sensor_rotate")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        for (int i = 0; i <= 1; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("camera_clock")) {
                    // The options hold the date pattern callers must use; applySetting parses the
                    // same pattern. continue skips the settable mark.
                    valueOptions.put(name, "yyyy-MM-dd HH:mm:ss");
                    permissions.put(name, "setonly");
                    continue;

                } else if (name.equals("camera_reset")) {
                    valueOptions.put(name, "");
                    permissions.put(name, "setonly");
                    continue;

                } else if (name.equals("night_mode")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        for (int i = 0; i <= 1; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("parking_timelapse")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // The fallback gives "off;1 fps;4 fps;".
                        for (int i = 0; i <= 2; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("timelapse_duration")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // The fallback gives "2 hour;8 hour;12 hour;24 hour;".
                        for (int i = 0; i <= 3; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("sensor_sensitivity")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // The fallback gives "off;high;medium;low;", following the index order of
                        // the table.
                        for (int i = 0; i <= 3; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("language")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        // The fallback gives "EN;SC;MS;TH;".
                        for (int i = 0; i <= 3; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else if (name.equals("volume")) {
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    else {
                        for (int i = 0; i <= 3; i++) {
                            String label = formatSettingValue(name, String.valueOf(i), true);
                            String value = formatSettingValue(name, String.valueOf(i), false);
                            valueLabels.put(name + "," + value, label);
                            options += value + ";";
                        }
                    }
                    valueOptions.put(name, options);

                } else {
                    // A UIMode list marks video and camera (as photo) available. Without a list
                    // both are present but false, except on 1.2, where photo stays absent and
                    // cannot be set. Playback defaults to available unless the firmware is 1.19 or
                    // 1.2. containsKey keeps a true already set by Camera.Menu.Playback, and a
                    // later Playback property sets it true anyway, so map order does not matter.
                    if (property.equals("Camera.Menu.UIMode")) {
                        Object list = map.get(listPropertyName(property));
                        if (list != null) {
                            String[] vals = list.toString().split(",");
                            for (String v : vals) {
                                if (v.equalsIgnoreCase("video")) {
                                    modeAvailable.put("video", true);
                                }
                                else if (v.equalsIgnoreCase("camera")) {
                                    modeAvailable.put("photo", true);
                                }
                            }
                        }
                        else {
                            modeAvailable.put("video", false);

                            if (!fwVer12)
                            {
                                modeAvailable.put("photo", false);
                            }
                        }

                        if (!modeAvailable.containsKey("playback")) {
                            modeAvailable.put("playback", fwVer119||fwVer12 ? false : true);
                        }

                    }
                    else if (property.equals("Camera.Menu.Playback")) {
                        // Camera.Menu.Playback makes playback available, and makes
                        // getParameter("mode") query Playback first.
                        playbackActive = true;
                        modeAvailable.put("playback", true);
                    }
                    else if (property.equals("Camera.Menu.UIMode.Notify")) {
                        // Only the exact value "1" turns on notification-based mode confirmation.
                        uiModeNotify = propertyValue.equals("1");
                    }

                    // Remaining names, including List properties themselves, are registered under
                    // their raw name with options from their own list, if any, and no permission;
                    // applySetting treats a missing permission as settable.
                    String options = "";
                    Object list = map.get(listPropertyName(property));
                    if (list != null) {
                        String[] vals = list.toString().split(",");
                        for (String v : vals) {
                            if (!v.equals("")) {
                                String label = formatSettingValue(name, v, true);
                                String value = formatSettingValue(name, v, false);
                                valueLabels.put(name + "," + value, label);
                                options += value + ";";
                            }
                        }
                    }
                    valueOptions.put(name, options);
                    continue;
                }

                permissions.put(name, "settable");
            }
        }

        // status
        map = fetchSettings(false, timeout);
        if (!map.get("errorCode").equals(0)) {
            return map;
        }
        map.remove("errorCode");

        ArrayList<HashMap<String, Object>> infos = new ArrayList<>();

        for (String type : map.keySet()) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("type", type);
            info.put("param", map.get(type));
            info.put("options", valueOptions.get(type));

            String s = permissions.get(type);
            if (s != null) {
                info.put("permission", s);
            }

            s = limits.get(type);
            if (s != null) {
                info.put("limit_length", s);
            }

            s = charsets.get(type);
            if (s != null) {
                info.put("limit_character", s);
            }
            infos.add(info);
        }

        result.put("settinginfos", infos);

        // A camera already in playback at connect gets a heartbeat that starts with an immediate
        // Playback heartbeat request.
        val = map.get("mode");
        if (val != null && val.equals("playback")) {
            startHeartbeat(true, timeout);
        }
        return result;
    }

    /**
     * Requires TaskRunner to be ready (-7 otherwise) and an address, taken from settings when ip
     * is null (-2 when both are missing). Any failure stops the camera and returns -2 whatever the
     * underlying code was.
     */
    @Override
    public HashMap<String, Object> connect(String ip, byte[] handle, boolean flag, int timeout) {

        if (!TaskRunner.isReady()) {
            return buildResult(-7);
        }

        if (ip == null) {
            ip = settings.getHost();
        }
        if (ip == null) {
            return buildResult(-2);
        }

        // Kept false during discovery so notifications that arrive meanwhile reach no listener.
        connected = false;
        stopped = false;
        host = settings.httpHost(ip);
        address = ip;

        HashMap<String, Object> result = fetchDeviceInfo(timeout);
        if (result.get("errorCode").equals(0)) {
            connected = true;
            return result;
        }

        stop(timeout);
        return buildResult(-2);
    }

    /**
     * Cancels both download queues, marks the camera stopped so pending and future requests yield
     * -26, aborts HTTP calls, stops the notification listener and clears learned state. A running
     * heartbeat ends at its next check on stopped.
     */
    @Override
    public HashMap<String,Object> stop(int timeout) {
        mediaDownloader.cancel(null, null, null, false, true);
        thumbDownloader.cancel(null, null, null, false, true);
        connected = false;
        stopped = true;
        httpClient.cancelAll();
        stopNotifyListener();
        resetState();
        return buildResult(0);
    }

    /**
     * Forwards file transfers with every status, including progress. Thumbnails are forwarded only
     * once they leave DOWNLOADING. It is also called with a null manager from posted tasks to
     * report immediate failures.
     */
    @Override
    public void onDownloadFinished(DownloadManager manager, DownloadItem item, long downloadedBytes, long totalBytes, DownloadStatus status) {
        CameraEventListener listener = this.listener;
        if (listener != null) {
            if (item.mediaType == DownloadItem.MediaType.MEDIA_TYPE_FILE) {
                listener.onFileDownload(item.tag, item.file, item.path, downloadedBytes, totalBytes, item.info, status);
            }
            else if (item.mediaType == DownloadItem.MediaType.MEDIA_TYPE_THUMB && status != DownloadStatus.DOWNLOADING) {
                listener.onThumbnailDownload(item.tag, item.file, item.path, downloadedBytes, totalBytes, item.info, item.thumbnail, status);
            }
        }
    }

    @Override
    public void setEventListener(CameraEventListener listener) {
        this.listener = listener;
    }

    /**
     * Answers from the maps alone, without a request: -5 for a null type, -2 when the type has no
     * registered options. An empty option string still counts as registered.
     */
    @Override
    public HashMap<String, Object> getSettingInfo(String type, int timeout) {
        if (type == null) {
            return buildResult(-5);
        }

        Object options = valueOptions.get(type);
        Object access = permissions.get(type);
        Object sizeLimit = limits.get(type);
        Object charLimit = charsets.get(type);

        if (options != null) {
            HashMap<String, Object> result = buildResult(0, "type", type, "param", options);
            if (access != null) {
                result.put("permission", access);
            }
            if (sizeLimit != null) {
                result.put("limit_length", sizeLimit);
            }
            if (charLimit != null) {
                result.put("limit_character", charLimit);
            }
            return result;
        }
        return buildResult(-2);
    }

    /**
     * Reads one setting. setonly types return an empty value, wifi combines two reads, mode
     * follows its own precedence, and card_status uses a lock-status query. Any other type is read
     * through its camera name: the first value entry is returned as its display value, and a
     * nonzero error entry before it returns that error. Entry order therefore matters.
     */
    @Override
    public HashMap<String, Object> getParameter(String type, int timeout) {
        if (type == null) {
            return buildResult(-5);
        }

        String s = permissions.get(type);
        if (s != null && s.equals("setonly")) {
            return buildResult(0, "type", type, "param", "");
        }

        // Example: SSID "cam" and password "secret12" give "cam|secret12"; either read failing
        // returns that failure.
        if (type.equals("wifi")) {
            HashMap<String, Object> res = getParameter("wifi_ssid", timeout);
            if (!res.get("errorCode").equals(0)) {
                return res;
            }
            Object valSsid = res.get("param");

            res = getParameter("wifi_password", timeout);
            if (!res.get("errorCode").equals(0)) {
                return res;
            }
            Object valPassword = res.get("param");

            return buildResult(0, "type", type, "param", valSsid + "|" + valPassword);
        }
        else if (type.equals("mode")) {
            boolean switchMode = false;

            // Playback running wins at once. A non-running answer only records that a query was
            // made, and a failed query returns its error.
            if (playbackActive) {
                HashMap<String, Object> res = getParameter("Camera.Menu.Playback", timeout);
                if (res.get("errorCode").equals(0)) {
                    if (res.get("param").toString().equalsIgnoreCase("running")) {
                        uiMode = "playback";
                        return buildResult(0, "type", type, "param", "playback");
                    }
                }
                else {
                    return res;
                }
                switchMode = true;
            }

            // UIMode camera is reported as photo. Leaving playback through a confirmed video or
            // photo also ends the heartbeat loop.
            if ((modeAvailable.containsKey("video") && modeAvailable.get("video")) ||
                (modeAvailable.containsKey("photo") && modeAvailable.get("photo")) ||
                (modeAvailable.containsKey("playback") && modeAvailable.get("playback")))
            {
                HashMap<String, Object> res = getParameter("Camera.Menu.UIMode", timeout);
                if (res.get("errorCode").equals(0)) {
                    if (res.get("param").toString().equalsIgnoreCase("video")) {
                        clearHeartbeatThread();
                        uiMode = "video";
                        return buildResult(0, "type", type, "param", "video");
                    }
                    else if (res.get("param").toString().equalsIgnoreCase("camera")) {
                        clearHeartbeatThread();
                        uiMode = "photo";
                        return buildResult(0, "type", type, "param", "photo");
                    }
                    else if (res.get("param").toString().equalsIgnoreCase("playback")) {
                        uiMode = "playback";
                        return buildResult(0, "type", type, "param", "playback");
                    }
                }
                else {
                    return res;
                }
                switchMode = true;
            }

            // If queries were made but none matched, an unknown mode defaults to video.
            if (uiMode == null && switchMode) {
                uiMode = "video";
            }

            if (uiMode != null) {
                // A stored playback that no query confirmed is reported as video and uiMode is
                // reset to video; -2 results only when no query was made and the mode was never
                // known.
                return buildResult(0, "type", type, "param", uiMode.equals("playback") ? (uiMode = "video") : uiMode);
            }
            return buildResult(-2);
        }
        else if (type.equals("card_status")) {
            // An error code of 0 means inserted, and 719 (mapped to -9) means full. Any other
            // code, or no code, ends as -6.
            CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "GetSta", "LockSta"), timeout);
            if (res.code == 0) {
                for (ResponseEntry entry : res.entries) {
                    if (entry.name.equals("FNCgiErrorCode")) {
                        int code = parseErrorCode(entry.value);
                        if (code == 0)
                            return buildResult(0, "type", type, "param", "inserted");
                        else if (code == -9)
                            return buildResult(0, "type", type, "param", "full");
                    }
                }
                return buildResult(-6);
            }
            return res.toResult();
        }

        // Unregistered types are sent under their own name, so raw camera properties can be read
        // here.
        CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", propertyName(type, false)), timeout);
        if (res.code == 0) {
            for (ResponseEntry entry : res.entries) {
                if (entry.name.equals("FNCgiErrorCode"))  {
                    int code = parseErrorCode(entry.value);
                    if (code != 0) {
                        return buildResult(code);
                    }
                }
                else {
                    String value = toDisplayValue(type, entry.value);
                    // Reading status or video_audio refreshes the state used to detect
                    // notification changes.
                    if (type.equals("status")) {
                        recordStatus = value;
                    }
                    else if (type.equals("video_audio")) {
                        muteStatus = value;
                    }

                    return buildResult(0, "type", type, "param", value);
                }
            }
            return buildResult(-6);
        }
        return res.toResult();
    }

    /**
     * The public setter always saves; it only forwards to applySetting.
     */
    @Override
    public HashMap<String, Object> setParameter(String type, String param, int timeout) {
        return applySetting(type, param, true, timeout);
    }

    /**
     * Builds the request URL for the type and sends it. For mode changes with notifications
     * enabled it waits for confirmation, then interprets the camera's error code and applies side
     * effects such as heartbeat handling, disconnects and retries. Readonly types are refused with
     * -2, while setonly, settable and unregistered types are allowed.
     */
    protected HashMap<String, Object> applySetting(String type, String param, boolean save, int timeout) {
        if (type == null) {
            return buildResult(-5);
        }

        String s = permissions.get(type);
        if (s != null) {
            if (s.equals("readonly")) {
                return buildResult(-2);
            }
        }

        String url;

        // The value must match yyyy-MM-dd HH:mm:ss or -5 is returned; it is resent with "$"
        // between every field.
        if (type.equals("camera_clock")) {
            if (param == null) {
                return buildResult(-5);
            }
            Date date;
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(param);
            }
            catch (ParseException e) {
                e.printStackTrace();
                return buildResult(-5);
            }

            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").format(date));
        }
        else if (type.equals("wifi")) {
            if (param == null) {
                return buildResult(-5);
            }
            // Exactly two parts are required. Java's split drops trailing empty strings, so
            // "name|" yields one part and is rejected with -5, as is "a|b|c".
            String[] values = param.split("\\|");
            if (values.length != 2) {
                return buildResult(-5);
            }
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", host, "set", "Net.WIFI_AP.SSID", UrlCodec.encode(values[0]), "Net.WIFI_AP.CryptoKey", UrlCodec.encode(values[1]));
        }
        else if (type.equals("wifi_reconnect")) {
            // One request sets the device type to AP and resets the network; success stops this
            // camera below.
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", host, "set", "Net.Dev.1.Type", "AP", "Net", "reset");
        }
        else if (type.equals("format")) {
            // The card property chosen depends on whether discovery saw Camera.Menu.SD1.
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", (hasSd1 ? "SD1" : "SD0"), "format");
        }
        else if (type.equals("camera_reset")) {
            url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "FactoryReset", "Camera");

        } else if (type.equals("mode")) {
            // The target must be a modeAvailable key, even one marked false. Leaving playback, or
            // an unknown mode, for a non-playback target first sends only Playback exit. After
            // that succeeds, the branch near the end sets uiMode to video and calls setParameter
            // again to make the actual switch.
            if (param == null || !modeAvailable.containsKey(param)) {
                return buildResult(-5);
            }
            else if (!param.equals("playback") && (uiMode == null || uiMode.equals("playback")) && modeAvailable.get("playback")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "exit");
            }
            else {
                // A target whose flag is false is only recorded locally; no request is sent and
                // success is returned.
                if ((param.equals("video") && modeAvailable.get("video")) ||
                    (param.equals("photo") && modeAvailable.get("photo")) ||
                    (param.equals("playback") && modeAvailable.get("playback")))
                {
                    // Moving from video, or an unknown mode, to photo or playback is refused with
                    // -30 while the camera reports recording.
                    if (!param.equals("video")) {
                        if (uiMode == null || uiMode.equals("video")) {
                            HashMap<String, Object> res = getParameter("status", timeout);
                            if (!res.get("errorCode").equals(0)) {
                                return res;
                            }
                            else if (res.get("param").equals("record")) {
                                return buildResult(-30);
                            }
                        }
                    }

                    // When the mode really changes and the camera is connected, event 59 is sent
                    // and the call waits until cancelModeWait(59) completes the token or the
                    // timeout passes. A 500 ms pause follows in both cases.
                    if (uiMode == null || !uiMode.equals(param)) {
                        if (connected) {
                            // Send the updating event and wait until it is acknowledged or the timeout is reached.
                            CancelToken token = activeModeWait = new CancelToken();
                            dispatchModeEvent(59, null, true);
                            token.await(timeout == -1 ? 10000 : timeout);
                            activeModeWait = null;
                        }

                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!param.equals("playback")) {
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "UIMode", param.equals("video") ? "VIDEO" : "CAMERA");
                    }
                    else {
                        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "enter");
                    }
                } else {
                    uiMode = param;
                    return buildResult(0, "type", type);
                }
            }

        } else if (type.equals("file_protect")) {
            // An empty value or "on" locks the current recording; a value containing a dot is sent
            // as the item to lock; anything else, including null, gives -5.
            if (param != null && (param.equals("") || param.equals("on"))) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "lock", "now");
            }
            else if (param != null && param.contains(".")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "lock", param);
            }
            else {
                return buildResult(-5);
            }
        } else {
            if (param == null) {
                return buildResult(-5);
            }

            // Changing these two settings also announces event 59 and waits for cancelModeWait or
            // the timeout, then pauses 300 ms before sending.
            if (connected && (type.equals("pip_style") || type.equals("sensor_rotate"))) {
                CancelToken token = activeModeWait = new CancelToken();
                dispatchModeEvent(59, null, true);
                token.await(timeout == -1 ? 10000 : timeout);
                activeModeWait = null;
                try {
                    Thread.sleep(300);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Example: type ev with param "+0.33" finds property Camera.Menu.EV, value EVP033 and
            // last segment EV, and sends set with property EV and value EVP033.
            String property = propertyName(type, true);
            String value = lookupValueLabel(type, param);
            String[] parts = property.split("\\.");
            String last = parts.length > 0 ? parts[parts.length - 1] : property;

            // pip_style uses its own setcamid action with the full property name and the label,
            // for example front.
            if (type.equals("pip_style")) {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "setcamid", "Camera.Preview.Source.1.Camid", UrlCodec.encode(value));
            }

            else if (property.startsWith("Camera.Preview.MJPEG.status.")) {
                // These status values are switched by a set Video command named after the last
                // segment, such as mute, so the current value is read first. Matching the request
                // case-insensitively returns success without sending anything.
                HashMap<String, Object> res = getParameter(type, timeout);
                if (!res.get("errorCode").equals(0))
                    return res;
                else if (res.get("param").toString().equalsIgnoreCase(param))
                    return buildResult(0, "type", type);
                else
                    url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", last);
            }

            else if (property.startsWith("Camera.Menu.")) {
                // Menu properties are addressed by their last segment only; other properties, such
                // as Net.WIFI_AP.SSID, are sent in full.
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", last, UrlCodec.encode(value));
            }
            else {
                url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", property, UrlCodec.encode(value));
            }
        }

        // Captured before the request, because the playback-exit step at the end depends on the
        // mode this call started from.
        String prevMode = uiMode;
        CancelToken pending = null;

        // The token is registered before the request is sent, so a notification that arrives
        // during the request can already settle it. Its value is the UIMODE text expected next.
        // Photo from video expects CAMERA, but photo from playback or an unknown mode expects
        // VIDEO, because this request only exits playback. Other targets expect their upper-case
        // name.
        if (uiModeNotify && type.equals("mode")) {
            // Create a token that the mode notification completes.
            if (uiMode == null || !uiMode.equals(param)) {
                pending = new CancelToken();

                String expectedUiMode;
                if (param.equals("photo")) {
                    expectedUiMode = (uiMode != null && !uiMode.equals("playback")) ? "CAMERA" : "VIDEO";
                }
                else {
                    expectedUiMode = param.toUpperCase();
                }

                pending.setValue(expectedUiMode);
                pendingModeWait = pending;
            }
        }

        // send cmd to camera
        CgiResponse res = request(url, timeout);
        if (pending != null) {
            final CancelToken token = pending;

            // Poller used alongside the notification. After 2 s it reads the mode every second,
            // completes the token when the mode equals the expected one (CAMERA compared as
            // photo), and fails it with the error code if a read fails. It runs until the token is
            // settled or cancelled.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    while (!token.isCancelled()) {
                        HashMap<String, Object> res = getParameter("mode", timeout);
                        if (res.get("errorCode").equals(0)) {
                            if (res.get("param").equals(token.getValue().equals("CAMERA") ? "photo" : token.getValue().toString().toLowerCase())) {
                                token.complete();
                                break;
                            }
                        }
                        else {
                            token.setValue(res.get("errorCode"));
                            token.fail();
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

            // Waits for the notification or the poller. A timeout cancels the token to end the
            // poller and returns -4. A failure returns the value stored by the failing side: -29
            // from a notification mismatch, or the poller's error code.
            token.await(timeout == -1 ? 10000 : timeout);
            pendingModeWait = null;

            if (token.isTimedOut()) {
                // Ends the poller, which would otherwise query the mode until it matches.
                token.cancel();
                return buildResult(-4);
            }
            else if (!token.isCompleted()) {
                return buildResult((Integer)token.getValue());
            }
        }

        // Only the first error-code entry counts. A reply without one converts as null, giving -6.
        if (res.code == 0) {
            String error = null;
            for (ResponseEntry entry : res.entries) {
                if (entry.name.equals("FNCgiErrorCode"))  {
                    error = entry.value;
                    break;
                }
            }

            int code = toErrorCode(type, error);
            if (code != 0) {
                // The first attempt used the LCDPowerSave spelling. After -5 the flag is cleared,
                // so the recursive call sends Camera.Menu.LCDPower, and a second -5 is returned as
                // it is.
                if (code == -5 && type.equals("auto_screen_poweroff")) {
                    // retry once with the alternative property name
                    if (allowPowerOffRetry) {
                        allowPowerOffRetry = false;
                        return setParameter(type, param, timeout);
                    }
                }
                return buildResult(code);
            }

            if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password") ||
                type.equals("wifi_station") || type.equals("wifi_station_ssid") ||
                type.equals("wifi_station_password") || type.equals("wifi_mode")) {

                // Network settings report success with this marker rather than a plain result.
                return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
            }
            else if (type.equals("wifi_reconnect")) {

                // The camera is stopped at once. After 200 ms the listener is detached and told
                // once about the disconnect, so no further events reach it.
                stop(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            CameraEventListener l = listener;
                            listener = null;
                            l.onDisconnected();
                        }
                    }
                }).start();

                return buildResult(0, "type", type, "param", "reset_immediate");
            }
            else if (type.equals("camera_reset")) {
                return buildResult(0, "type", type, "param", "complete");
            }
            else if (type.equals("mode")) {
                // Entering playback starts a heartbeat without an immediate heartbeat request. Any
                // other mode ends the heartbeat. If this call started from playback or an unknown
                // mode, it only exited playback: uiMode becomes video and the call repeats to
                // perform the real switch. Example: playback to photo sends Playback exit, then
                // UIMode CAMERA.
                if (param.equals("playback")) {
                    startHeartbeat(false, timeout);
                }
                else {
                    clearHeartbeatThread();
                    if (prevMode == null || prevMode.equals("playback")) {
                        uiMode = "video";
                        return setParameter(type, param, timeout);
                    }
                }
                uiMode = param;
            }

            return buildResult(0, "type", type);
        }
        return res.toResult();
    }

    /**
     * Always returns one entry, described as main. A discovered RTSP channel URL is returned
     * encoded. Otherwise streamType picks an RTSP path on the bare address, so 2 gives
     * liveRTSP/av2, and any other value gives the MJPEG CGI on host.
     */
    @Override
    public HashMap<String, Object> getLiveViewUrls(int timeout) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        HashMap<String, String> map = new HashMap<>();
        map.put("description", "main");

        String url;
        if (liveUrl != null) {
            url = UrlCodec.encode(liveUrl);
        }
        else {
            switch (streamType) {
                case 1:
                    url = "rtsp://" + address + "/liveRTSP/av1";
                    break;

                case 2:
                    url = "rtsp://" + address + "/liveRTSP/av2";
                    break;

                case 3:
                    url = "rtsp://" + address + "/liveRTSP/v1";
                    break;

                case 4:
                    url = "rtsp://" + address + "/liveRTSP/av4";
                    break;

                default:
                    url = "http://" + host + "/cgi-bin/liveMJPEG";
                    break;
            }
        }
        map.put("param", url);
        list.add(map);
        return buildResult(0, "param", list);
    }

    /**
     * "/" on the known firmware families returns fixed folder entries without a request, with
     * Backup only on 1.19 and 1.2. An "action|folder" argument lists one camera folder page by
     * page. A plain folder is listed twice, once with reardir and once with dir, and the entries
     * are concatenated; an error in either listing returns that error.
     */
    @Override
    public HashMap<String, Object> getFileList(String dir, int timeout) {
        if (dir == null) {
            return buildResult(-5);
        }

        if ((fwVer119 || fwVer12 || fwGx1) && dir.equals("/")) {
            ArrayList<HashMap<String, String>> list = new ArrayList<>();

            HashMap<String, String> map = new HashMap<>();
            map.put("name", "DCIM/");
            map.put("path", "/DCIM/");
            map.put("date", "2018-01-01 00:00:00");
            map.put("size", "0");
            list.add(map);

            map = new HashMap<>();
            map.put("name", "Lock/");
            map.put("path", "/Lock/");
            map.put("date", "2018-01-01 00:00:00");
            map.put("size", "0");
            list.add(map);

            map = new HashMap<>();
            map.put("name", "Photo/");
            map.put("path", "/Photo/");
            map.put("date", "2018-01-01 00:00:00");
            map.put("size", "0");
            list.add(map);

            if (fwVer119 || fwVer12) {
                map = new HashMap<>();
                map.put("name", "Backup/");
                map.put("path", "/Backup/");
                map.put("date", "2018-01-01 00:00:00");
                map.put("size", "0");
                list.add(map);
            }
            return buildResult(0, "param", list);
        }

        HashMap<String, Object> result = null;
        ArrayList<HashMap<String, String>> fileList = new ArrayList<>();

        if (dir.contains("|")) {
            String[] s = dir.split("\\|");
            if (s.length == 2) {
                String folder = s[1];
                // Slashes at both ends are trimmed. Example: "/DCIM/" is sent as DCIM.
                if (folder.startsWith("/")) {
                    folder = folder.substring(1);
                }

                if (folder.endsWith("/")) {
                    folder = folder.substring(0, folder.length() - 1);
                }

                ArrayList<String> files = new ArrayList<>();
                // Pages hold 16 items: the first request uses from=0 and later ones from=-1.
                // Listing stops at the first page that closes fewer than 16 records.
                int maxItem = 16;
                int startIndex = 0;
                while (true) {
                    CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&format=%s&count=%d&from=%d", host, s[0], UrlCodec.encode(folder), "all", maxItem, startIndex), timeout);
                    if (res.code != 0)
                        return res.toResult();

                    String name = null;
                    String path = null;
                    String format = null;
                    String size = null;
                    String permission = null;
                    String resolution = null;
                    String fps = null;
                    String len = null;

                    int count = 0;

                    for (ResponseEntry entry : res.entries) {
                        String property = entry.name.toLowerCase();

                        if (entry.name.equals("FNCgiErrorCode")) {
                            int code = parseErrorCode(entry.value);
                            if (code != 0) {
                                return buildResult(code);
                            }
                        } else if (property.endsWith(".file.name")) {
                            // The name is the last path segment. Example: "/DCIM/A/clip.mp4" gives
                            // clip.mp4.
                            path = entry.value;
                            String[] nameParts = path.split("/");
                            name = nameParts[nameParts.length - 1];
                        } else if (property.endsWith(".file.format")) {
                            format = entry.value;
                            // Resolution, frame rate and duration arrive as attributes of the
                            // format entry and may be missing.
                            resolution = entry.attributes.get("size");
                            fps = entry.attributes.get("fps");
                            len = entry.attributes.get("time");
                        } else if (property.endsWith(".file.size")) {
                            size = entry.value;
                        } else if (property.endsWith(".file.attr")) {
                            permission = entry.value;
                        } else if (property.endsWith(".file.time")) {
                            String date = entry.value;

                            // entries of an already listed path are ignored
                            if (path == null || !files.contains(path)) {
                                // A record is listed only when path, name, format, size and
                                // attribute were all seen; an incomplete record is dropped but
                                // still counts toward the page size.
                                if (path != null && name != null && format != null && size != null && permission != null) {
                                    files.add(path);
                                    HashMap<String,String> map = new HashMap<>();

                                    map.put("name", name);
                                    map.put("path", path);
                                    map.put("date", date);
                                    map.put("size", size);
                                    // Only the attribute "R" is reported, as readonly; others add
                                    // no permission.
                                    if (permission.equals("R")) map.put("permission", "readonly");
                                    if (resolution != null) map.put("resolution", resolution);
                                    if (fps != null) map.put("framerate", fps);
                                    // The duration is truncated to whole units. Example: "12.6"
                                    // gives "12".
                                    if (len != null) map.put("duration", String.valueOf((int)Float.parseFloat(len)));

                                    fileList.add(map);
                                }

                                count++;

                                // The time entry closes a record, so every collected field is
                                // cleared before the next one starts.
                                name = null;
                                path = null;
                                format = null;
                                size = null;
                                permission = null;
                                resolution = null;
                                fps = null;
                                len = null;
                            }
                        }
                    }

                    if (count != maxItem) {
                        break;
                    }
                    // following pages are requested with from=-1
                    startIndex = -1;
                }

                result = buildResult(0, "param", fileList);
            }
        }

        if (result == null) {
            result = getFileList("reardir|" + dir, timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
            fileList.addAll((ArrayList<HashMap<String, String>>)result.get("param"));

            result = getFileList("dir|" + dir, timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
            fileList.addAll((ArrayList<HashMap<String,String>>)result.get("param"));

            result = buildResult(0, "param", fileList);
        }

        return result;
    }

    /**
     * Builds a direct HTTP URL from host and the encoded path; nothing is requested.
     */
    @Override
    public HashMap<String, Object> getStreamUrl(String path, String unused, int timeout) {
        if (path == null) {
            return buildResult(-5);
        }
        return buildResult(0, "param", String.format("http://%s%s", host, UrlCodec.encode(path)));
    }

    /**
     * The camera reports milliseconds; integer division gives whole seconds. Example: "65432"
     * gives "65".
     */
    @Override
    public HashMap<String, Object> getRecordTime(int timeout) {
        CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.MJPEG.status.recordtime"), timeout);
        if (res.code == 0) {
            for (ResponseEntry entry : res.entries) {
                if (entry.name.equals("FNCgiErrorCode"))  {
                    int code = parseErrorCode(entry.value);
                    if (code != 0) {
                        return buildResult(code);
                    }
                }
                else if (entry.name.equalsIgnoreCase("Camera.Preview.MJPEG.status.recordtime")) {
                    return buildResult(0, "param", String.valueOf(Long.parseLong(entry.value) / 1000));
                }
            }
            return buildResult(-6);
        }
        return res.toResult();
    }

    /**
     * A leading slash is added and every "/" becomes "$" before encoding. Example: "DCIM/a.mp4" is
     * sent as "$DCIM$a.mp4". A reply without an error code converts to -6.
     */
    @Override
    public HashMap<String, Object> deleteFile(String path, int timeout) {
        if (path == null)
            return buildResult(-5);

        String file = path;
        if (!file.startsWith("/")) {
            file = "/" + file;
        }
        file = file.replace("/", "$");

        CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "del", UrlCodec.encode(file)), timeout);
        if (res.code == 0) {
            String error = null;
            for (ResponseEntry entry : res.entries) {
                if (entry.name.equals("FNCgiErrorCode"))  {
                    error = entry.value;
                    break;
                }
            }

            int code = parseErrorCode(error);
            return buildResult(code);
        }
        return res.toResult();
    }

    /**
     * Sends the capture command and maps the first error code; a reply without one gives -6.
     */
    @Override
    public HashMap<String, Object> takePhoto(int timeout) {
        CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "capture"), timeout);
        if (res.code == 0) {
            String error = null;
            for (ResponseEntry entry : res.entries) {
                if (entry.name.equals("FNCgiErrorCode"))  {
                    error = entry.value;
                    break;
                }
            }
            int code = parseErrorCode(error);
            return buildResult(code);
        }
        return res.toResult();
    }

    /**
     * Temperature always returns -2.
     */
    @Override
    public HashMap<String, Object> getTemperature(int timeout) {
        return buildResult(-2);
    }

    /**
     * Microphone, storage and GPS queries always return an empty success without contacting the
     * camera.
     */
    @Override
    public HashMap<String, Object> getMicStatus(int timeout) {
        return buildResult(0);
    }

    @Override
    public HashMap<String, Object> getStorageInfo(int timeout) {
        return buildResult(0);
    }

    /**
     * Reads the status first, because the same set Video record command is used to stop. Only
     * "idle" leads to a request; any other value, or null, returns success unchanged. recordStatus
     * is preset to "record" so the camera's own RECORDING=YES notification raises no event. Any
     * failure restores the previous value.
     */
    @Override
    public HashMap<String, Object> startRecord(int timeout) {
        String backup = recordStatus;
        HashMap<String, Object> result = getParameter("status", timeout);
        if (result.get("errorCode").equals(0)) {
            recordStatus = "record";
            Object val = result.get("param");
            if (val == null || !val.equals("idle")) {
                return buildResult(0);
            }

            CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record"), timeout);
            if (res.code == 0) {
                String error = null;
                for (ResponseEntry entry : res.entries) {
                    if (entry.name.equals("FNCgiErrorCode")) {
                        error = entry.value;
                        break;
                    }
                }

                int code = parseErrorCode(error);
                result = buildResult(code);
                if (code == 0) {
                    return result;
                }
            }
            else {
                result = res.toResult();
            }
        }
        recordStatus = backup;
        return result;
    }

    /**
     * Mirror of startRecord: "idle" returns success without a request, recordStatus is preset to
     * "idle", and the previous value is restored on failure. A 1 s pause follows the request
     * before its reply is checked.
     */
    @Override
    public HashMap<String, Object> stopRecord(int timeout) {
        String backup = recordStatus;
        HashMap<String, Object> result = getParameter("status", timeout);
        if (result.get("errorCode").equals(0)) {
            recordStatus = "idle";
            Object val = result.get("param");
            if (val != null && val.equals("idle")) {
                return buildResult(0);
            }

            CgiResponse res = request(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record"), timeout);
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (res.code == 0) {
                String error = null;
                for (ResponseEntry entry : res.entries) {
                    if (entry.name.equals("FNCgiErrorCode")) {
                        error = entry.value;
                        break;
                    }
                }

                int code = parseErrorCode(error);
                result = buildResult(code);
                if (code == 0) {
                    return result;
                }
            }
            else {
                result = res.toResult();
            }
        }

        recordStatus = backup;
        return result;
    }

    @Override
    public HashMap<String, Object> getGpsInfo(int timeout) {
        return buildResult(0);
    }

    /**
     * Battery level always returns -2.
     */
    @Override
    public HashMap<String, Object> getBatteryLevel(int timeout) {
        return buildResult(-2);
    }

    /**
     * Only event 59 is handled: it completes the token that applySetting awaits, so the mode or
     * setting change proceeds before the timeout.
     */
    @Override
    public void cancelModeWait(int mode) {
        if (mode == 59) {
            CancelToken token = activeModeWait;
            if (token != null) {
                token.complete();
            }
        }
    }

    @Override
    public void downloadThumbnail(Object context, File file, String path, boolean keep, int size, int timeout) {
        // 1.19 and 1.2 report DOWNLOAD_NOT_SUPPORT through a posted task, so the result still
        // arrives after this call returns.
        if (fwVer119 || fwVer12) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_THUMB, context, file, path);
                    onDownloadFinished(null, item, 0, -1, DownloadStatus.DOWNLOAD_NOT_SUPPORT);
                }
            });
            return;
        }

        URL url = null;
        if (path != null) {
            // "/SD/" is replaced by "/" and the path is appended after /thumb. Example:
            // "/SD/DCIM/a.jpg" becomes /thumb/DCIM/a.jpg before encoding.
            String theUrl = String.format("http://%s/thumb%s", host, UrlCodec.encode(path.replaceAll("/SD/", "/")));
            try {
                url = new URL(theUrl);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (url != null && file != null) {
            thumbDownloader.enqueue(DownloadItem.MediaType.MEDIA_TYPE_THUMB, context, file, path, keep, size, url, 1, false,
                timeout == -1 ? 10000 : timeout, new DownloadCallback() {

                    @Override
                    public void onCancel(DownloadItem item, DownloadControl control) {
                        // Thumbnail transfers are not stopped once started; a cancel request is
                        // answered with DOWNLOAD_CANNOT_STOP.
                        control.setStatus(DownloadStatus.DOWNLOAD_CANNOT_STOP);
                    }
                }
            );
        }
        else {
            // Failures are reported asynchronously: FILE_CREATE_FAIL when no file was given,
            // otherwise SOURCE_NOT_FOUND for a missing or malformed URL.
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_THUMB, context, file, path);
                    onDownloadFinished(null, item, 0, -1, file == null ? DownloadStatus.DOWNLOAD_FILE_CREATE_FAIL : DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    @Override
    public void downloadFile(Object context, File file, String path, boolean keep, int size, boolean restart, int timeout) {
        // The file URL is host plus the encoded path. Transfers go to the media queue with the
        // restart flag, and immediate failures are posted the same way as for thumbnails.
        URL url = null;
        if (path != null) {
            String theUrl = String.format("http://%s%s", host, UrlCodec.encode(path));
            try {
                url = new URL(theUrl);
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (url != null && file != null) {
            mediaDownloader.enqueue(DownloadItem.MediaType.MEDIA_TYPE_FILE, context, file, path, keep, size, url, 1, restart,
                timeout == -1 ? 10000 : timeout, null);
        }
        else {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_FILE, context, file, path);
                    onDownloadFinished(null, item, 0, -1, file == null ? DownloadStatus.DOWNLOAD_FILE_CREATE_FAIL : DownloadStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    @Override
    public void cancelThumbnailDownload(String path, int timeout) {
        // Cancels thumbnail transfers matching the path only; other queued thumbnails keep
        // running.
        thumbDownloader.cancel(null, null, path, true, false);
    }

    @Override
    public void cancelFileDownload(String url, boolean keep, int timeout) {
        // Cancels HTTP file downloads for the given URL, passing keep through to the manager.
        mediaDownloader.cancel(DownloadMethod.HTTP_DOWNLOAD, null, url, keep, true);
    }

    @Override
    public boolean isThumbnailDownloading(String path) {
        return thumbDownloader.isDownloading(null, null, path);
    }
}
