package com.velnovo.mobile.park.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.velnovo.mobile.park.R;

/**
 * View binding for layout activity_viewer, written by hand as no binding generator runs in this
 * build.
 */
public final class ActivityViewerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout appbar;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final WebView webview;
    @NonNull
    public final LinearLayout errorContainer;
    @NonNull
    public final TextView errorTitle;
    @NonNull
    public final TextView errorMessage;
    @NonNull
    public final Button errorRetryButton;

    private ActivityViewerBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.appbar = rootView.findViewById(R.id.appbar);
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.webview = rootView.findViewById(R.id.webview);
        this.errorContainer = rootView.findViewById(R.id.error_container);
        this.errorTitle = rootView.findViewById(R.id.error_title);
        this.errorMessage = rootView.findViewById(R.id.error_message);
        this.errorRetryButton = rootView.findViewById(R.id.error_retry_button);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityViewerBinding((LinearLayout) inflater.inflate(R.layout.activity_viewer, null, false));
    }
}
