/*
 * Tracks whether the user has accepted the current privacy agreement, and turns agreement text
 * into text with tappable links. Acceptance is stored as a version number in private
 * SharedPreferences. It counts only while that stored number is at least the privacy_version
 * integer resource, so raising the resource asks the user again. parsePrivacy finds 《name》
 * markers, each optionally followed by [url], makes each marker clickable and hides the bracketed
 * url.
 */
package com.velnovo.mobile.park;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ReplacementSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrivacyHelper {

    private static final String KEY_PRIVACY_PREF = "privacy0";

    private static final String KEY_PRIVACY_VERSION = "privacy4";

    private static SharedPreferences openPrivacyPref(Context context) {
        return context.getSharedPreferences(KEY_PRIVACY_PREF, Context.MODE_PRIVATE);
    }

    private static int getPrivacyVersion(Context context) {
        return context.getResources().getInteger(R.integer.privacy_version);
    }

    static int getPrivacyMode(Context context) {
        return context.getResources().getInteger(R.integer.privacy_mode);
    }

    /**
     * @return true if user has accepted privacy agreement,
     */
    static boolean privacyAgreementAccepted(Context context) {
        final SharedPreferences prefs = openPrivacyPref(context);
        // A missing entry reads as -1, so the check fails until the first acceptance. For example,
        // a stored 3 against a resource of 4 gives false, and a stored 4 gives true.
        return prefs.getInt(KEY_PRIVACY_VERSION, -1) >= getPrivacyVersion(context);
    }

    /**
     * Save accepted agreement version to SharedPreferences.
     */
    static void acceptPrivacyAgreement(Context context) {
        final SharedPreferences prefs = openPrivacyPref(context);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following privacyAgreementAccepted call already sees the new version.
        prefs.edit().putInt(KEY_PRIVACY_VERSION, getPrivacyVersion(context)).apply();
    }

    public interface OnClickListener {
        void onClickLink(String name, String url);
    }

    /**
     * Group 1 is the whole 《name》 marker, group 2 the name inside it, and group 3 an optional
     * [url] right after it; the url itself cannot contain a closing square bracket.
     */
    static private final Pattern LINK_PATTERN = Pattern.compile("(《([^》]*)》)(\\[[^\\]]*\\])?");

    /**
     * @param text Text to parsing.
     *             Links will render as '《name》', and their real urls will follow up in '[url]'.
     * @return A parsed {@link CharSequence} which link part rendered as name,
     * and real urls removed.
     */
    static CharSequence parsePrivacy(Context context, String text, final OnClickListener listener) {
        Matcher matcher = LINK_PATTERN.matcher(text);
        SpannableString spannable = new SpannableString(text);
        final int linkColor = ContextCompat.getColor(context, R.color.blue_500);

        while (matcher.find()) {
            final String name = matcher.group(2);
            final String bracket = matcher.group(3);
            final String url;
            if (bracket != null) {
                // Strips the brackets: in "a《b》[c]" group 3 is "[c]" and url becomes "c", while
                // "[]" gives an empty string rather than null.
                url = bracket.substring(1, bracket.length() - 1);
            } else {
                url = null;
            }

            // The click span covers only the 《name》 marker, so the corner brackets stay visible in
            // the link color; each span captures the name and url of its own match.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.onClickLink(name, url);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(linkColor);
                    ds.setUnderlineText(false);
                }
            }, matcher.start(1), matcher.end(1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (url != null) {
                // Hide the '[url]' part by drawing nothing with zero width.
                spannable.setSpan(new ReplacementSpan() {
                    @Override
                    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {

                    }

                    @Override
                    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                        return 0;
                    }
                }, matcher.start(3), matcher.end(3), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        }
        // Only spans are added and no characters are removed, so span positions match the input
        // text.
        return spannable;
    }
}
