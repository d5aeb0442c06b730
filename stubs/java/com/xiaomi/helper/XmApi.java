/*
 * Stand-in for the Xiaomi launcher helper that the published game links and that no registry
 * serves: the two methods JavaBase calls, doing nothing.
 */
package com.xiaomi.helper;

import android.app.Activity;

public class XmApi {

    public static void onLauncherResume(Activity activity) {
    }

    public static void onLauncherPause(Activity activity) {
    }
}
