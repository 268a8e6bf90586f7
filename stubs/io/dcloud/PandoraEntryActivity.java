/*
 * Stand-in for the hybrid runtime's activity (the runtime is a host program that no registry
 * serves). It sets a FrameLayout content view, asks for the splash, adds the app's page view
 * through addViewToContentView and later closes the splash, which is the order the project's
 * entry activity relies on. The page is a plain view: no JavaScript app runs here.
 */
package io.dcloud;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.uts.UTSAndroid;

public class PandoraEntryActivity extends FragmentActivity {
    /** How long the stand-in runtime takes to "load" its app before closing the splash. */
    public static final long SPLASH_CLOSE_DELAY_MS = 1000L;

    private final Handler mRuntimeHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UTSAndroid.setUniActivity(this);
        mContentView = new FrameLayout(this);
        setContentView(mContentView);
        onCreateSplash(this);
        addViewToContentView(createPageView());
        mRuntimeHandler.postDelayed(() -> closeAppStreamSplash(null), SPLASH_CLOSE_DELAY_MS);
    }

    private View createPageView() {
        TextView page = new TextView(this);
        page.setText("运行时页面（替身）");
        page.setTextColor(Color.BLACK);
        page.setBackgroundColor(Color.WHITE);
        page.setGravity(Gravity.CENTER);
        page.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    /** Returns the runtime's own splash; the stand-in has none. */
    public Object onCreateSplash(Context context) {
        return null;
    }

    protected void addViewToContentView(View view) {
        mContentView.addView(view);
    }

    public void closeAppStreamSplash(String appid) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        UTSAndroid.setUniActivity(this);
    }

    @Override
    protected void onDestroy() {
        mRuntimeHandler.removeCallbacksAndMessages(null);
        if (UTSAndroid.getUniActivity() == this) {
            UTSAndroid.setUniActivity(null);
        }
        super.onDestroy();
    }
}
