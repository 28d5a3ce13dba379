/*
 * Two static probes of the running device, used to describe it. One builds a display name from
 * Build.MANUFACTURER and Build.MODEL. The other checks the build tags and then a fixed list of su
 * paths. Neither keeps any state.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import android.os.Build;

import java.io.File;

/**
 * Describes the device to the web app: its name and whether it is rooted.
 */
public class DeviceUtils {

    /**
     * Checked in order; the first path that exists ends the search.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    /**
     * Manufacturer and model, capitalised; the manufacturer is left out when the model already
     * starts with it. For example, "samsung" and "SM-G950F" give "Samsung SM-G950F".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        // Otherwise only the manufacturer is capitalised, and the model is kept exactly as
        // reported.
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * True for a build signed with test-keys, or where an su binary stands in a usual system folder.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Only the first character changes and the rest keeps its case, so "lg" becomes "Lg"; null
        // or empty input gives "".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
