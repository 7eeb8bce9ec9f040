package com.zenlavik.fnmulticam.app;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileManager;

import java.io.File;

/**
 * The action of the cache-clear setting: empties the cache folder off the main thread, then
 * FileClearTask shows the new size on the main thread.
 */
class FileClearAction implements Runnable {

    final AppInfo appInfo;
    final File file;

    FileClearAction(AppInfo appInfo, File file) {
        this.appInfo = appInfo;
        this.file = file;
    }

    @Override
    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    FileManager.getInstance().deleteRecursive(file);
                }
                AppContext.runOnUiThread(new FileClearTask(FileClearAction.this, appInfo.settings.get("file_cache_clear")));
            }
        }).start();
    }
}
