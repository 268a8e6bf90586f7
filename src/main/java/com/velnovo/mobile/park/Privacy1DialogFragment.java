/*
 * Shows the first privacy consent dialog and forwards its button and link events to the hosting
 * activity through DialogListener. The dialog cannot be cancelled, so only the accept or reject
 * buttons close it, and each button dismisses before notifying the listener.
 */
package com.velnovo.mobile.park;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velnovo.mobile.park.databinding.FragmentPrivacyDialog1Binding;

public class Privacy1DialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches cannot dismiss the dialog.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentPrivacyDialog1Binding binding = FragmentPrivacyDialog1Binding.inflate(inflater, container, false);
        // The host activity must implement DialogListener, or this cast throws ClassCastException.
        DialogListener listener = (DialogListener) requireActivity();
        binding.text1.setText(PrivacyHelper.parsePrivacy(inflater.getContext(), inflater.getContext().getString(R.string.privacy_1_message), listener::onClickPrivacy1Link));
        // Without LinkMovementMethod the link spans from parsePrivacy would not respond to taps.
        binding.text1.setMovementMethod(LinkMovementMethod.getInstance());
        binding.btnAccept.setOnClickListener(v -> {
            dismiss();
            listener.onAcceptPrivacy1();
        });
        binding.btnReject.setOnClickListener(v -> {
            dismiss();
            listener.onRejectPrivacy1();
        });
        return binding.getRoot();
    }

    public interface DialogListener {
        void onAcceptPrivacy1();
        void onRejectPrivacy1();
        void onClickPrivacy1Link(String title, String url);
    }
}
