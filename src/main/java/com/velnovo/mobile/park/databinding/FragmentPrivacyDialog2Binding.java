package com.velnovo.mobile.park.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velnovo.mobile.park.R;

/**
 * View binding for layout fragment_privacy_dialog_2, written by hand as no binding generator runs
 * in this build.
 */
public final class FragmentPrivacyDialog2Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView text1;
    @NonNull
    public final Button btnAccept;
    @NonNull
    public final Button btnReject;

    private FragmentPrivacyDialog2Binding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.text1 = rootView.findViewById(R.id.text1);
        this.btnAccept = rootView.findViewById(R.id.btn_accept);
        this.btnReject = rootView.findViewById(R.id.btn_reject);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPrivacyDialog2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_privacy_dialog_2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentPrivacyDialog2Binding(root);
    }
}
