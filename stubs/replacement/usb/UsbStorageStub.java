package replacement.usb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Stands in for USB storage plugged into the phone's USB port through an OTG cable (a camera's card
 * in a reader, or a stick) and for the platform mounting it: a folder plays the card. attach
 * announces it mounted at that folder (Intent.ACTION_MEDIA_MOUNTED with the folder's file URI) and
 * detach announces it unmounted, as the platform does when the storage comes and goes.
 */
public class UsbStorageStub {
    public final File folder;

    public UsbStorageStub(File folder) {
        this.folder = folder;
    }

    public void attach(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder)));
    }

    public void detach(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(folder)));
    }
}
