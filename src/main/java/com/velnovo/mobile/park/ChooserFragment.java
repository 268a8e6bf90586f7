/*
 * Shows a titled list dialog built from arguments that newInstance stores, so the dialog can be
 * rebuilt from its Bundle after recreation. Tapping a row reports the key and label at that index
 * to the hosting activity if it implements Listener, and cancelling reports onCancel the same way.
 * keys and items are parallel arrays read at the same position.
 */
package com.velnovo.mobile.park;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

public class ChooserFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_KEYS = "keys";

    public interface Listener {
        void onSelect(ChooserFragment fragment, CharSequence key, CharSequence item);

        void onCancel(ChooserFragment fragment);
    }

    /**
     * keys must be at least as long as items, since tapping row i reads keys[i]; title and both
     * arrays must be non-null or onCreateDialog throws.
     */
    public static ChooserFragment newInstance(CharSequence title, CharSequence[] keys, CharSequence[] items) {
        final var self = new ChooserFragment();
        final var args = new Bundle();
        args.putCharSequence(KEY_TITLE, title);
        args.putCharSequenceArray(KEY_ITEMS, items);
        args.putCharSequenceArray(KEY_KEYS, keys);
        self.setArguments(args);
        return self;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final var ctx = requireContext();
        final var args = requireArguments();
        final var title = Objects.requireNonNull(args.getCharSequence(KEY_TITLE));
        final var items = Objects.requireNonNull(args.getCharSequenceArray(KEY_ITEMS));
        final var keys = Objects.requireNonNull(args.getCharSequenceArray(KEY_KEYS));

        return new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setItems(items, (dialog, which) -> {
                    final var fragActivity = requireActivity();
                    // A host that does not implement Listener receives no notification of the
                    // choice.
                    if (fragActivity instanceof Listener) {
                        final Listener listener = (Listener) fragActivity;
                        listener.onSelect(this, keys[which], items[which]);
                    }
                }).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // requireActivity throws if the fragment is already detached when the cancel arrives.
        final var fragActivity = requireActivity();
        if (fragActivity instanceof Listener) {
            final Listener listener = (Listener) fragActivity;
            listener.onCancel(this);
        }
    }
}
