/*
 * Hosts the app's main activity on the PandoraEntryActivity runtime and adds a native launch
 * sequence plus bridges for biometrics, media screens, sharing and permissions. In onCreate a
 * full-screen image overlay is laid over the window content; the app is marked launched after 2.5
 * s, the overlay fades from 3 s and is removed when the fade ends, and a 4.5 s handler fallback
 * forces the same end state. Separately, the first content view the runtime adds is hidden beneath
 * a ParkSplashView until launch, the fallback or closeAppStreamSplash reveals it. Each native
 * screen is started for a result with one stored callback per request code, which onActivityResult
 * clears before invoking.
 */
package com.velnovo.mobile.park;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import io.dcloud.PandoraEntryActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkEntryActivity extends PandoraEntryActivity {

    /**
     * Request codes that route results in onActivityResult and onRequestPermissionsResult; each is
     * matched alone before falling through to super, so they must differ from each other.
     */
    private static final int REQ_LOCATION_PERMISSION = 0xCC01;
    private static final int REQ_NATIVE_CAPTURE = 0xCC02;
    private static final int REQ_NATIVE_ALBUM_PICKER = 0xCC03;
    private static final int REQ_NATIVE_IMAGE_EDITOR = 0xCC04;
    /**
     * Timeline from onCreate: launched at 2500 ms, fade starts at 3000 ms and ends near 3500 ms,
     * and the 4500 ms fallback finishes the transition if nothing else did.
     */
    private static final long SPLASH_CLEANUP_TIMEOUT_MS = 4500L;
    private static final long APP_LAUNCHED_DELAY_MS = 2500L;
    private static final long LAUNCH_OVERLAY_FADE_DELAY_MS = 3000L;
    private static final long LAUNCH_OVERLAY_FADE_DURATION_MS = 500L;
    // asset name of the launch overlay image; empty means no bundled image
    private static final String SPLASH_IMAGE_ASSET = "";

    private BiometricManager mBioManager;
    /**
     * Main-thread executor, so BiometricPrompt callbacks run on the UI thread.
     */
    private Executor mExecutor;

    /**
     * Delayed work here, including the fallback runnable, is posted to the main looper so it
     * touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface RequestLocationPermissionsCallback {
        void onResult(boolean granted);
    }

    public interface BioAuthenticateCallback {
        void onResult(boolean success, boolean isCancelled, int errCode, String errMsg);
    }

    /**
     * Receives the result extra as a string: null when nothing came back or the request was
     * replaced, or the plain string launch_failed when the screen could not start.
     */
    public interface NativeCaptureCallback {
        void onResult(String resultJson);
    }

    public interface NativeAlbumPickerCallback {
        void onResult(String resultJson);
    }

    /**
     * Set once in onCreate; true only when strong biometrics could authenticate at that moment.
     */
    private boolean mSupportBio = false;

    private FrameLayout mFrameLayout;
    /**
     * Null whenever no overlay is attached; removeLaunchOverlay resets it so removal happens once.
     */
    private ImageView mLaunchOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true unless the content view's parent chain differs from the expected shape, in
        // which case navigation setup moves to the fade's start action.
        boolean needsNavigationSetup = true;

        // Back presses go through the dispatcher to this activity's onBackPressed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ParkEntryActivity.this.onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // check biometric
        mBioManager = BiometricManager.from(this);
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled, leaves
        // mSupportBio false.
        switch (mBioManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                mSupportBio = true;
                break;
        }
        mExecutor = ContextCompat.getMainExecutor(this);

        // A bundled asset bitmap wins; the starter drawable is loaded only when the bitmap is
        // null.
        Bitmap splashBitmap = loadSplashBitmap();
        Drawable splashDrawable = splashBitmap == null ? ResourcesCompat.getDrawable(getResources(),
                R.drawable.starter, null) : null;
        // With no image there is nothing to fade, so launch is marked at once and only the
        // fallback remains.
        if(splashBitmap == null && splashDrawable == null) {
            setAppLaunched();
        } else {
            View root = findViewById(android.R.id.content);
            ViewParent parent = root.getParent();
            // When the content view's parent itself sits in a FrameLayout, the overlay is attached
            // to that outer FrameLayout instead of the content view.
            if(parent instanceof ViewGroup && parent.getParent() instanceof FrameLayout) {
                root = (FrameLayout) parent.getParent();
            } else {
                needsNavigationSetup = false;
            }
            if(root instanceof FrameLayout) {
                ImageView launchOverlay = new ImageView(this);
                launchOverlay.setBackgroundColor(0xFFFFFFFF);
                if(splashBitmap != null) {
                    launchOverlay.setImageBitmap(splashBitmap);
                } else {
                    launchOverlay.setImageDrawable(splashDrawable);
                }
                launchOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mLaunchOverlay = launchOverlay;
                ((FrameLayout) root).addView(launchOverlay);
                // Set after addView, so the overlay fills the FrameLayout instead of keeping
                // default params.
                launchOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Marks launch 500 ms before the fade starts, so content is already visible
                // beneath the overlay as it fades.
                launchOverlay.postDelayed(this::setAppLaunched, APP_LAUNCHED_DELAY_MS);
                // Copied into an effectively final local so the lambda can read it.
                boolean finalNeedsNavigationSetup = needsNavigationSetup;
                launchOverlay.postDelayed(() -> launchOverlay.animate()
                        .alpha(0f)
                        .setDuration(LAUNCH_OVERLAY_FADE_DURATION_MS)
                        .withStartAction(() -> {
                            // Runs navigation setup here only when it was not done at the end of
                            // onCreate.
                            if(!finalNeedsNavigationSetup) {
                                LayoutHelper.setupNavigationMode(this);
                            }
                        })
                        .withEndAction(this::removeLaunchOverlay)
                        .start(), LAUNCH_OVERLAY_FADE_DELAY_MS);
            }
        }
        // Posted on every path; closeAppStreamSplash and onDestroy cancel it.
        mHandler.postDelayed(mForceFinishLaunchRunnable, SPLASH_CLEANUP_TIMEOUT_MS);
        if(needsNavigationSetup) {
            LayoutHelper.setupNavigationMode(this);
        }
    }

    /**
     * Set once by setAppLaunched and never reset; addViewToContentView reads it to decide whether
     * new content starts hidden.
     */
    private boolean mAppLaunched = false;
    /**
     * Holds at most one waiter; a second checkAppLaunched call before launch replaces the first.
     */
    private Runnable mAppLaunchedCallback = null;

    /**
     * Idempotent: the overlay timer, the fallback and the no-image path may each call it, but only
     * the first call reveals content and runs the waiter.
     */
    void setAppLaunched() {
        if(mAppLaunched) {
            return;
        }
        mAppLaunched = true;
        revealAppContent();
        if(mAppLaunchedCallback != null) {
            // The field is cleared before running so the waiter runs only once.
            Runnable cb = mAppLaunchedCallback;
            mAppLaunchedCallback = null;
            cb.run();
        }
    }

    /**
     * Runs the callback inline when launch is already done, otherwise defers it to setAppLaunched.
     */
    public void checkAppLaunched(Runnable callback) {
        if(mAppLaunched) {
            callback.run();
        } else {
            mAppLaunchedCallback = callback;
        }
    }

    public boolean isBioSupported() {
        return mSupportBio;
    }

    /**
     * Builds a new prompt per call; only error and success reach resultCallback.
     */
    public void bioAuthenticate(String title, String subtitle, String cancelText, BioAuthenticateCallback resultCallback) {
        BiometricPrompt bioPrompt = new BiometricPrompt(this, mExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                // isCancelled is true only for ERROR_CANCELED; other cancellations, such as the
                // negative button, report their own codes with isCancelled false.
                resultCallback.onResult(false, BiometricPrompt.ERROR_CANCELED == errorCode, errorCode, errString.toString());
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                // Success is reported with error code 0 and an empty message.
                resultCallback.onResult(true, false, 0, "");
            }
        });
        // With a biometric-only prompt the negative button text is required; an empty cancelText
        // makes build throw.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle).setNegativeButtonText(cancelText).build();
        bioPrompt.authenticate(info);
    }

    /**
     * Replaces the base behaviour without calling super: every content view goes into
     * mFrameLayout, which setContentView must have captured first.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void addViewToContentView(View view) {
        boolean first = 0 == mFrameLayout.getChildCount();
        // Inserted at index 0 so new content sits beneath a splash already in the frame.
        mFrameLayout.addView(view, 0);
        // Only the first content view gets the custom splash on top; later views keep their own
        // visibility until revealAppContent runs, unless launch has already happened.
        if(first) {
            // present custom splash
            if(!mAppLaunched) {
                view.setVisibility(View.GONE);
                // Added after the content, so it draws above it until removeCustomSplash detaches
                // it.
                mFrameLayout.addView(mCustomSplash);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else if(mAppLaunched) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private ParkSplashView mCustomSplash;
    @Override
    public Object onCreateSplash(Context context) {
        // Created once and reused; the base class's own splash result is still returned.
        if(null == mCustomSplash) {
            mCustomSplash = new ParkSplashView(context);
        }
        return super.onCreateSplash(context);
    }

    @Override
    public void setContentView(View view) {
        // Only a FrameLayout root is remembered; addViewToContentView and revealAppContent depend
        // on it.
        if(view instanceof FrameLayout) {
            mFrameLayout = (FrameLayout) view;
        }
        super.setContentView(view);
    }

    @Override
    public void closeAppStreamSplash(String appid) {
        // The runtime closing its splash ends the transition: the fallback is cancelled and the
        // custom splash removed before content is shown.
        mHandler.removeCallbacks(mForceFinishLaunchRunnable);
        removeCustomSplash();
        revealAppContent();
        super.closeAppStreamSplash(appid);
    }

    @Override
    public void onDestroy() {
        // Keeps the fallback from running against a destroyed activity.
        mHandler.removeCallbacks(mForceFinishLaunchRunnable);
        super.onDestroy();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs after the current message
     * instead of inline.
     */
    public void runInMainThread(Runnable r) {
        mHandler.post(r);
    }

    /**
     * Returns null when the asset name is empty, the asset cannot be opened or the data does not
     * decode; the stream is closed either way.
     */
    private Bitmap loadSplashBitmap() {
        if(SPLASH_IMAGE_ASSET.isEmpty()) {
            return null;
        }
        try (InputStream inputStream = getAssets().open(SPLASH_IMAGE_ASSET)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Kept in a field so the same instance can be given to removeCallbacks.
     */
    private final Runnable mForceFinishLaunchRunnable = this::forceFinishLaunchTransition;

    /**
     * Forces the final launch state from whatever stage was reached; each step tolerates having
     * already run.
     */
    private void forceFinishLaunchTransition() {
        mHandler.removeCallbacks(mForceFinishLaunchRunnable);
        setAppLaunched();
        // Removes the overlay at once, without the fade.
        removeLaunchOverlay();
        removeCustomSplash();
        revealAppContent();
    }

    private void removeLaunchOverlay() {
        ImageView overlay = mLaunchOverlay;
        if(null == overlay) {
            return;
        }
        ViewParent parent = overlay.getParent();
        if(parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(overlay);
        }
        mLaunchOverlay = null;
    }

    private void removeCustomSplash() {
        // mCustomSplash keeps its reference after removal so onCreateSplash reuses the same view.
        if(null == mCustomSplash) {
            return;
        }
        ViewParent parent = mCustomSplash.getParent();
        if(parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(mCustomSplash);
        }
    }

    /**
     * Makes every frame child visible except the splash and overlay; does nothing before
     * setContentView has captured a FrameLayout.
     */
    private void revealAppContent() {
        if(null == mFrameLayout) {
            return;
        }
        for(int i = 0; i < mFrameLayout.getChildCount(); i++) {
            View child = mFrameLayout.getChildAt(i);
            if(child == null || child == mCustomSplash || child == mLaunchOverlay) {
                continue;
            }
            child.setVisibility(View.VISIBLE);
        }
    }

    public void sharePDF(String path) {
        try {
            // The authority must match a provider declared as the package name plus .fileprovider;
            // a mismatched authority or a path outside its roots throws IllegalArgumentException,
            // caught below.
            Uri uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", new File(path));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("application/pdf");
            // Grants the receiving app read access to the content URI.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, null);
            startActivity(chooser);
        } catch (RuntimeException ex) {
            Toast.makeText(this, R.string.pdf_share_failed, Toast.LENGTH_LONG).show();
        }
    }

    public void makePhoneCall(String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            Intent chooser = Intent.createChooser(callIntent, null);
            startActivity(chooser);
        } catch (RuntimeException ex) {
        }
    }

    private NativeCaptureCallback mNativeCaptureCallback;
    private NativeAlbumPickerCallback mNativeAlbumPickerCallback;

    /**
     * Any earlier pending callback is first completed with null, so a caller replaced by a new
     * request is not left waiting.
     */
    public void startNativeCaptureForResult(int maxDurationSeconds, String captureMode, boolean enableEdit, NativeCaptureCallback callback) {
        if(mNativeCaptureCallback != null) {
            NativeCaptureCallback cb = mNativeCaptureCallback;
            mNativeCaptureCallback = null;
            cb.onResult(null);
        }
        mNativeCaptureCallback = callback;
        try {
            Intent intent = new Intent(this, NativeCaptureActivity.class);
            intent.putExtra("native_capture_max_duration_seconds", maxDurationSeconds);
            intent.putExtra("native_capture_mode", captureMode);
            intent.putExtra("native_capture_enable_edit", enableEdit);
            startActivityForResult(intent, REQ_NATIVE_CAPTURE);
        } catch (RuntimeException e) {
            // On launch failure the callback gets the string launch_failed rather than JSON, and
            // the failure is logged with this method's own code.
            mNativeCaptureCallback = null;
            NativeMediaBridge.logFailure(700, "launch_failed", e.getMessage());
            callback.onResult("launch_failed");
        }
    }

    public void startNativeAlbumPickerForResult(int maxCount, String mediaType, boolean enableOriginal, boolean enableEdit, NativeAlbumPickerCallback callback) {
        // Same replace-then-launch sequence as startNativeCaptureForResult, using the album
        // picker's own callback field and code.
        if(mNativeAlbumPickerCallback != null) {
            NativeAlbumPickerCallback cb = mNativeAlbumPickerCallback;
            mNativeAlbumPickerCallback = null;
            cb.onResult(null);
        }
        mNativeAlbumPickerCallback = callback;
        try {
            Intent intent = new Intent(this, NativeAlbumPickerActivity.class);
            intent.putExtra("native_album_picker_max_count", maxCount);
            intent.putExtra("native_album_picker_media_type", mediaType);
            intent.putExtra("native_album_picker_enable_original", enableOriginal);
            intent.putExtra("native_album_picker_enable_edit", enableEdit);
            startActivityForResult(intent, REQ_NATIVE_ALBUM_PICKER);
        } catch (RuntimeException e) {
            mNativeAlbumPickerCallback = null;
            NativeMediaBridge.logFailure(701, "launch_failed", e.getMessage());
            callback.onResult("launch_failed");
        }
    }

    private NativeCaptureCallback mNativeImageEditorCallback;

    /**
     * Reuses NativeCaptureCallback; the editor returns only a path, which onActivityResult turns
     * into JSON.
     */
    public void startNativeImageEditorForResult(String sourcePath, NativeCaptureCallback callback) {
        if(mNativeImageEditorCallback != null) {
            NativeCaptureCallback cb = mNativeImageEditorCallback;
            mNativeImageEditorCallback = null;
            cb.onResult(null);
        }
        mNativeImageEditorCallback = callback;
        try {
            Intent intent = new Intent(this, ImageEditorActivity.class);
            intent.putExtra("image_editor_source", sourcePath);
            startActivityForResult(intent, REQ_NATIVE_IMAGE_EDITOR);
        } catch (RuntimeException e) {
            mNativeImageEditorCallback = null;
            NativeMediaBridge.logFailure(702, "launch_failed", e.getMessage());
            callback.onResult("launch_failed");
        }
    }

    /**
     * Returns whether the player started, with no result callback; a null or empty URL is rejected
     * before any intent is built.
     */
    public boolean startNativeVideoPlayer(String url, String poster, String title, boolean loop, boolean muted) {
        if(url == null || url.isEmpty()) {
            return false;
        }
        try {
            Intent intent = new Intent(this, NativeVideoPlayerActivity.class);
            intent.putExtra("native_video_url", url);
            intent.putExtra("native_video_poster", poster);
            intent.putExtra("native_video_title", title);
            intent.putExtra("native_video_loop", loop);
            intent.putExtra("native_video_muted", muted);
            startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Non-OK results still pass a non-empty extra through: RESULT_CANCELED with a JSON extra
     * returns that JSON, while RESULT_CANCELED without it, or null data, returns null.
     */
    private static String resolveNativeResultJson(int resultCode, Intent data, String extraKey) {
        if(resultCode != RESULT_OK || data == null) {
            if(data != null) {
                String json = data.getStringExtra(extraKey);
                if(json != null && !json.isEmpty()) {
                    return json;
                }
            }
            return null;
        }
        // On success the extra is returned as is, which may be null or empty.
        return data.getStringExtra(extraKey);
    }

    /**
     * For /x/a.jpg this yields {"type":"image","path":"/x/a.jpg","fileName":"a.jpg","size":N};
     * File.length gives 0 for a missing file.
     */
    private static String buildImageEditorResultJson(String path) {
        if(path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "image");
            obj.put("path", path);
            obj.put("fileName", file.getName());
            obj.put("size", file.length());
            return obj.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_NATIVE_CAPTURE) {
            // Each branch reads and clears its callback before invoking it, so a callback that
            // starts a new request keeps its new registration.
            NativeCaptureCallback cb = mNativeCaptureCallback;
            mNativeCaptureCallback = null;
            if(cb != null) {
                cb.onResult(resolveNativeResultJson(resultCode, data, "native_capture_result_json"));
            }
            return;
        } else if(requestCode == REQ_NATIVE_ALBUM_PICKER) {
            NativeAlbumPickerCallback cb = mNativeAlbumPickerCallback;
            mNativeAlbumPickerCallback = null;
            if(cb != null) {
                cb.onResult(resolveNativeResultJson(resultCode, data, "native_album_picker_result_json"));
            }
            return;
        } else if(requestCode == REQ_NATIVE_IMAGE_EDITOR) {
            NativeCaptureCallback cb = mNativeImageEditorCallback;
            mNativeImageEditorCallback = null;
            if(cb == null) {
                return;
            }
            // An error extra takes precedence and is passed through raw, whatever the result code.
            String error = data == null ? null : data.getStringExtra("image_editor_result_error");
            if(error != null && !error.isEmpty()) {
                cb.onResult(error);
            } else {
                cb.onResult(buildImageEditorResultJson(resolveNativeResultJson(resultCode, data, "image_editor_result_path")));
            }
            return;
        }
        // Unrecognized request codes fall through to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_LOCATION_PERMISSION) {
            handleLocationPermissionResult(permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Callers waiting on location results; every one receives the next result for this request
     * code.
     */
    private ArrayList<RequestLocationPermissionsCallback> mPendingLocationCallbacks = new ArrayList<>();

    /**
     * Each call queues its callback and issues a new request; results are matched only by request
     * code.
     */
    public void requestLocationPermissions(RequestLocationPermissionsCallback callback) {
        mPendingLocationCallbacks.add(callback);
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        ActivityCompat.requestPermissions(this, permissions, REQ_LOCATION_PERMISSION);
    }

    private void handleLocationPermissionResult(String[] permissions, int[] grantResults) {
        boolean granted = false;
        // Granted if either fine or coarse location was granted; an empty result, as from an
        // interrupted request, yields false.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        if (!mPendingLocationCallbacks.isEmpty()) {
            // Every queued callback gets the same answer, then the queue is emptied.
            for (RequestLocationPermissionsCallback callback : mPendingLocationCallbacks) {
                callback.onResult(granted);
            }
            mPendingLocationCallbacks.clear();
        }
    }

    /**
     * Opens this app's system details page; returns false when starting the activity throws.
     */
    public boolean openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns true once the chooser starts, not when the text is actually shared.
     */
    public boolean shareText(String text) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.setType("text/plain");
            Intent chooser = Intent.createChooser(shareIntent, null);
            startActivity(chooser);
            return true;
        } catch (RuntimeException ex) {
            Toast.makeText(this, R.string.pdf_share_failed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
