package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/** The host app, as the Activity that started the plug-in. */
public class TTPAppInfo {
    private final Activity activity;

    public TTPAppInfo(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
