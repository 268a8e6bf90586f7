/*
 * Stand-in for the hybrid runtime's WeChat sign-in callback activity (a sign-in service, not
 * rebuilt here): it handles nothing and finishes at once.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
