/*
 * Holds one camera session's data. It has identity fields (model, address, port, mac, firmware)
 * and session fields (credentials, token, status, stream url, path, settings). clear resets only
 * the session fields and leaves the identity fields as they are.
 */
package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.settings.SettingItem;

import java.util.HashMap;

import lib.camera.protocol.model.file.VirtualFile;

public class SessionState {

    public String model;
    public String address;

    public String port;
    public String mac;
    public String firmware;

    public String ssid = null;
    public String password = null;
    public String token = null;
    public VirtualFile status = null;

    public String url = null;
    public String path = null;

    public HashMap<String, SettingItem> settings = new HashMap<>();

    public void clear() {
        ssid = null;
        password = null;
        token = null;
        status = null;
        url = null;
        path = null;
        settings.clear();
    }
}
