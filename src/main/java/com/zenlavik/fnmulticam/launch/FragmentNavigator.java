package com.zenlavik.fnmulticam.launch;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.settings.SettingItem;

import java.util.ArrayList;

import app.sdk.event.DownloadStatus;

/**
 * Shows the app's screens, one at a time, in the host activity's container, and hands events from any
 * thread to the screen that is showing, on the main thread.
 */
public final class FragmentNavigator {
    private static FragmentActivity host;
    private static int containerId;

    private FragmentNavigator() {
    }

    /** Called by the host activity once its layout with the container is set. */
    public static void init(FragmentActivity activity, int container) {
        host = activity;
        containerId = container;
    }

    /** The screen that is showing, or null. */
    public static BaseFragment getCurrent() {
        if (host == null) {
            return null;
        }
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(containerId);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    /**
     * Shows the screen in place of the current one. With addToBackStack, Back returns to the current
     * one; without, the screen becomes the first one and the earlier ones are dropped.
     */
    public static void show(BaseFragment fragment, boolean addToBackStack) {
        if (host == null || host.isFinishing()) {
            return;
        }
        FragmentManager manager = host.getSupportFragmentManager();
        if (!addToBackStack && !manager.isStateSaved()) {
            // queued, so that it also drops screens whose show is still pending
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (addToBackStack) {
            manager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commitAllowingStateLoss();
        } else {
            manager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
        }
    }

    /** Shows the screen in the current one's place: Back from it goes where Back from the current one went. */
    public static void replace(BaseFragment fragment) {
        if (host == null || host.isFinishing()) {
            return;
        }
        FragmentManager manager = host.getSupportFragmentManager();
        boolean kept = manager.getBackStackEntryCount() > 0;
        if (kept) {
            manager.popBackStack();
        }
        show(fragment, kept);
    }

    /** The host's Back: the showing screen decides (by default it leaves). */
    public static void back() {
        BaseFragment current = getCurrent();
        if (current != null) {
            current.onBackPressedAction();
        } else if (host != null) {
            host.finish();
        }
    }

    /** Switches the live screen to the mode. */
    public static void navigate(final CameraDevice.CameraMode mode, final String oldMode) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onModeSelected(mode, oldMode);
            }
        });
    }

    public static void notifyCamerasChanged(final ArrayList<CameraDevice> cameras) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onCameraListChanged(cameras);
            }
        });
    }

    /** Settings changed (none named: any may have). */
    public static void notifySettingChanged(final SettingItem... items) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onSettingsChanged(items);
            }
        });
    }

    public static void onFileInfoLoaded(final FileInfo file) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onFileChanged(file);
            }
        });
    }

    public static void onThumbnailCreated(final FileInfo file) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onFileThumbnailChanged(file);
            }
        });
    }

    public static void onFilesDeleted(final ArrayList<FileInfo> successList, final ArrayList<FileInfo> failList) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onDeleteResult(successList, failList);
            }
        });
    }

    public static void onFileListLoaded(final boolean success, final ArrayList<FileInfo> files) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onFileListLoaded(success, files);
            }
        });
    }

    public static void onDownloadStatusChanged(final FileInfo file, final long transferred, final long total, final DownloadStatus status) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onDownloadStatusChanged(file, transferred, total, status);
            }
        });
    }

    /** Any other event the camera sends (a photo taken, a countdown ...). */
    public static void onCameraEvent(final int event, final Object data) {
        dispatch(new Hook() {
            @Override
            public void call(BaseFragment f) {
                f.onCameraEvent(event, data);
            }
        });
    }

    private interface Hook {
        void call(BaseFragment fragment);
    }

    // The screen is looked up when the task runs, so a screen shown meanwhile gets the event.
    private static void dispatch(final Hook hook) {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseFragment current = getCurrent();
                if (current != null && current.isAdded()) {
                    hook.call(current);
                }
            }
        });
    }
}
