/*
 * Intercepts the launcher activity's startActivity so the runtime's request to open
 * PandoraEntryActivity is redirected. Depending on state it opens the privacy consent screen, the
 * hosted H5 launch intent, or ParkEntryActivity in a fresh task; any other intent passes through
 * unchanged.
 */
package com.velnovo.mobile.park;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import io.dcloud.PandoraEntry;
import io.dcloud.PandoraEntryActivity;

public class ParkMainActivity extends PandoraEntry {
    @Override
    public void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only an intent naming PandoraEntryActivity exactly is redirected.
        boolean integratedMode = component != null && PandoraEntryActivity.class.getName().equals(
                component.getClassName());
        if(integratedMode) {
            int privacyMode = PrivacyHelper.getPrivacyMode(this);
            // Privacy mode 0 turns the consent gate off; any positive mode shows it until
            // accepted.
            if( (privacyMode > 0) && !PrivacyHelper.privacyAgreementAccepted(this)) {
                super.startActivity(new Intent(this, ParkStartActivity.class));

                // Both branches suppress the opening animation; API 34 uses
                // overrideActivityTransition.
                if (Build.VERSION.SDK_INT >= 34) {
                    overrideActivityTransition(
                            Activity.OVERRIDE_TRANSITION_OPEN,
                            0,
                            0);
                } else {
                    overridePendingTransition(0, 0);
                }
                return;
            }

            if(HostedH5Config.isEnabled()) {
                super.startActivity(HostedH5Config.buildLaunchIntent(this));
                return;
            }
            // Starts ParkEntryActivity as the root of a new, cleared task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(getApplicationContext(), ParkEntryActivity.class);
        }
        super.startActivity(intent);
    }
}
