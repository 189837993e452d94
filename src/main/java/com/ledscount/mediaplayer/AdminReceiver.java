package com.ledscount.mediaplayer;

import android.app.admin.DeviceAdminReceiver;

/** The app's device admin: being device owner lets it reboot the box and relaunch itself. */
public final class AdminReceiver extends DeviceAdminReceiver {
}
