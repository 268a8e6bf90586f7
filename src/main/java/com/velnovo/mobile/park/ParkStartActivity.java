/*
 * Gates app start behind the privacy consent dialogs, then opens the main screen and finishes
 * itself. onCreate reads the privacy mode once; when consent is still required it shows the first
 * dialog, and the listener callbacks move between the two dialogs, record acceptance or finish.
 * Mode 1 offers only the first dialog, mode 2 lets the second dialog's accept count as consent,
 * and other positive modes send that accept back to the first dialog.
 */
package com.velnovo.mobile.park;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class ParkStartActivity extends AppCompatActivity implements Privacy1DialogFragment.DialogListener, Privacy2DialogFragment.DialogListener {
    private static final String TAG_PRIVACY_1 = "privacy1";
    private static final String TAG_PRIVACY_2 = "privacy2";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mPrivacyMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrivacyMode = PrivacyHelper.getPrivacyMode(this);
        if( (mPrivacyMode > 0) && !PrivacyHelper.privacyAgreementAccepted(this)) {
            // A recreated activity gets its showing dialog back from the fragment manager.
            if (savedInstanceState == null) {
                showDialog1();
            }
        } else {
            runMain();
        }
    }

    private void showDialog1() {
        new Privacy1DialogFragment().show(getSupportFragmentManager(), TAG_PRIVACY_1);
    }

    private void showDialog2() {
        new Privacy2DialogFragment().show(getSupportFragmentManager(), TAG_PRIVACY_2);
    }

    private void runMain() {
        // Posted with no delay so the launch runs after the current callback, such as a dialog
        // button click, has returned.
        mHandler.postDelayed(() -> {
            Intent intent;
            if(HostedH5Config.isEnabled()) {
                intent = HostedH5Config.buildLaunchIntent(this);
            } else {
                intent = new Intent(getApplicationContext(), ParkEntryActivity.class);
            }
            // The hosted H5 intent is started as built; only the local entry screen gets a new,
            // cleared task.
            if(!HostedH5Config.isEnabled()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();

            // Suppresses the close animation so the handoff shows no transition.
            if (Build.VERSION.SDK_INT >= 34) {
                overrideActivityTransition(
                        Activity.OVERRIDE_TRANSITION_CLOSE,
                        0,
                        0);
            } else {
                overridePendingTransition(0, 0);
            }
        }, 0);
    }

    private void acceptAndRun() {
        // Acceptance is recorded before launching, so the gate in onCreate and ParkMainActivity is
        // skipped next time.
        PrivacyHelper.acceptPrivacyAgreement(this);
        runMain();
    }

    @Override
    public void onAcceptPrivacy1() {
        acceptAndRun();
    }

    @Override
    public void onRejectPrivacy1() {
        // In mode 1 rejecting ends the start; other modes offer the second dialog.
        if(mPrivacyMode == 1) {
            finish();
        } else {
            showDialog2();
        }
    }

    @Override
    public void onAcceptPrivacy2() {
        // In mode 2 this accept counts as consent; other modes return to the first dialog.
        if(mPrivacyMode == 2) {
            acceptAndRun();
        } else {
            showDialog1();
        }
    }

    @Override
    public void onRejectPrivacy2() {
        finish();
    }

    @Override
    public void onClickPrivacy1Link(String title, String url) {
        // Links without a URL are ignored.
        if(url != null) {
            openUrl(title, url);
        }
    }

    @Override
    public void onClickPrivacy2Link(String title, String url) {
        if(url != null) {
           openUrl(title, url);
        }
    }

    private void openUrl(String title, String url) {
        startActivity(ViewerActivity.buildIntent(this, title, url));
    }
}
