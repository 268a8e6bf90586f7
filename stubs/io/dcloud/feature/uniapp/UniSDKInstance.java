/*
 * Stand-in for the hybrid runtime's page instance that it hands to each module (the runtime is a
 * host program that no registry serves): it carries the context the module runs in.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
