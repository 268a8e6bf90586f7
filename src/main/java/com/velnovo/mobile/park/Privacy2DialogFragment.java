/*
 * Shows a privacy dialog that cannot be canceled and whose message carries tappable links built by
 * PrivacyHelper.parsePrivacy. It reports link taps, acceptance and rejection to the host activity
 * through DialogListener, so that activity must implement it.
 */
package com.velnovo.mobile.park;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velnovo.mobile.park.databinding.FragmentPrivacyDialog2Binding;

public class Privacy2DialogFragment extends DialogFragment {
    /**
     * Callbacks the host activity must implement; the url passed to onClickPrivacy2Link is null
     * when a link in the message has no bracketed url after it.
     */
    public interface DialogListener {
        void onClickPrivacy2Link(String name, String url);

        void onAcceptPrivacy2();

        void onRejectPrivacy2();
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // With canceling turned off, a back press or a tap outside cannot close the dialog, so
        // only the two buttons end it.
        setCancelable(false);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FragmentPrivacyDialog2Binding binding = FragmentPrivacyDialog2Binding.inflate(inflater, container, false);

        // The cast throws ClassCastException if the host activity does not implement
        // DialogListener.
        final DialogListener listener = (DialogListener) requireActivity();

        binding.text1.setText(PrivacyHelper.parsePrivacy(inflater.getContext(),
                inflater.getContext().getString(R.string.privacy_2_message),
                listener::onClickPrivacy2Link));

        // Without LinkMovementMethod, the ClickableSpans set by parsePrivacy would never receive
        // taps.
        binding.text1.setMovementMethod(LinkMovementMethod.getInstance());

        binding.btnAccept.setOnClickListener(view -> {
            // Both buttons dismiss the dialog before notifying the listener.
            Privacy2DialogFragment.this.dismiss();
            listener.onAcceptPrivacy2();
        });

        binding.btnReject.setOnClickListener(view -> {
            Privacy2DialogFragment.this.dismiss();
            listener.onRejectPrivacy2();
        });

        return binding.getRoot();
    }
}
