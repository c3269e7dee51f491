/*
 * Decides whether the device looks rooted by three checks in turn: build tags containing
 * test-keys, an su binary at any of a fixed list of paths, and an installed root-manager package.
 * The first check that hits returns false, and only a device that clears all three gets true.
 */
package com.welrovo.artemis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class RootChecker {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/su",
        "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su"
    };

    private static final String[] ROOT_MANAGER_PACKAGES = {
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser"
    };

    // true when the device shows no sign of root
    public static boolean pass(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return false;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return false;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String packageName : ROOT_MANAGER_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means this root manager is present.
                pm.getPackageInfo(packageName, 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return true;
    }
}
