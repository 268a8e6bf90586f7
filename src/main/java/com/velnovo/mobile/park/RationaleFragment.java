/*
 * Explains in a dialog why camera or audio access is wanted and offers to open this app's page in
 * the system settings. newInstance puts the permission names into the fragment arguments, and
 * onCreateDialog reads them back to build the message, so the fragment must be created through
 * newInstance.
 */
package com.velnovo.mobile.park;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Objects;

public class RationaleFragment extends DialogFragment {
    private static final  String KEY_PERMISSIONS="permissions";

    public static RationaleFragment newInstance(String[] permissions) {
        RationaleFragment fragment = new RationaleFragment();
        Bundle args = new Bundle();
        args.putStringArray(KEY_PERMISSIONS, permissions);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // Throws if the arguments hold no permission array, which happens when the fragment was
        // not built by newInstance.
        final String[] permissions = Objects.requireNonNull(requireArguments().getStringArray(KEY_PERMISSIONS));

        ArrayList<CharSequence> permNames = new ArrayList<>();
        // Only camera and audio recording get readable names; other permissions are skipped, and a
        // repeated entry is listed twice.
        for (String p : permissions) {
            if (Manifest.permission.CAMERA.equals(p)) {
                permNames.add(context.getText(R.string.perm_name_camera));
            } else if (Manifest.permission.RECORD_AUDIO.equals(p)) {
                permNames.add(context.getText(R.string.perm_name_record_audio));
            }
        }

        CharSequence message;
        // When no permission is recognized, for example only a location permission, the generic
        // hint replaces the formatted list.
        if (permNames.isEmpty()) {
            message = context.getText(R.string.web_permission_hint);
        } else {
            // The names are joined with the delim1 string resource and inserted into the
            // web_permission_hint_2 format string.
            message = context.getString(R.string.web_permission_hint_2,
                    String.join(context.getText(R.string.delim1), permNames));
        }


        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(getText(R.string.open_settings), (dialog, which) -> {
                    // Open this app's details page in the system settings
                    final FragmentActivity activity = requireActivity();
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, getText(R.string.msg_open_settings_failed), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getText(R.string.no_thanks), (dialog, which) -> {

                })
                .create();
    }
}
