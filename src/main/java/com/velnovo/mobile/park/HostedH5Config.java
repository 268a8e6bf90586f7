/*
 * Builds the launch intent for the hosted H5 page from BuildConfig: the trimmed H5_URL gains
 * embedded, source and env query parameters and is passed to ViewerActivity along with the
 * app_name string.
 */
package com.velnovo.mobile.park;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class HostedH5Config {
    private HostedH5Config() {
    }

    public static boolean isEnabled() {
        return BuildConfig.ENABLE_HOSTED_H5;
    }

    public static Intent buildLaunchIntent(Context context) {
        return ViewerActivity.buildHostedAppIntent(
                context,
                context.getString(R.string.app_name),
                buildLaunchUrl()
        );
    }

    private static String getBaseUrl() {
        return BuildConfig.H5_URL.trim();
    }

    private static String buildLaunchUrl() {
        final String baseUrl = getBaseUrl();
        // A blank base URL yields an empty string rather than a URL made only of query parameters.
        if (baseUrl.isEmpty()) return "";
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendQueryParameter("embedded", "1");
        builder.appendQueryParameter("source", "park-android");
        builder.appendQueryParameter("env", BuildConfig.FLAVOR_env);
        return builder.build().toString();
    }
}
