package com.sydabex.common.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the products need, and the ones not yet granted.
 */
public class PermissionController {

    /** The request code whose answer comes back in onActivityResult for the overlay permission. */
    public static final int DRAW_OVERLAY_REQUEST = 101;

    private PermissionController() {}

    public static PermissionController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final PermissionController INSTANCE = new PermissionController();
    }

    /**
     * The permissions of a login not yet granted: camera, microphone and calendar, and for the
     * web conference the storage it uploads documents from.
     */
    public String[] checkLoginAndSplashScreenActivityPermissions(Context context, boolean isVision) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_CALENDAR);
        if (!isVision) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Whether the app may draw over other apps; when it may not and request is set, opens the
     * system screen that grants it.
     */
    public boolean checkDrawOverlayPermission(Activity activity, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            return true;
        }
        if (request) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, DRAW_OVERLAY_REQUEST);
        }
        return false;
    }
}
