package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Outcome of one camera command. errorCode is null when the command failed without a camera code.
 */
public class CommandResult {
    public boolean success;
    public Integer errorCode;
    /** A setting whose value was really changed on the camera. */
    public boolean changed;
    public ArrayList<FileInfo> files;
    public String url;

    public CommandResult(boolean success, Integer errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    /** Maps a driver reply: "errorCode" 0 is success. */
    public static CommandResult of(HashMap<String, Object> reply) {
        Object code = reply == null ? null : reply.get("errorCode");
        int errorCode = code instanceof Integer ? (Integer) code : -1;
        return new CommandResult(errorCode == 0, errorCode);
    }
}
