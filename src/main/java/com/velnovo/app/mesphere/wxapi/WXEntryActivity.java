/*
 * Declares an activity that inherits all behavior from AbsWXCallbackActivity, adding nothing.
 */
package com.velnovo.app.mesphere.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
