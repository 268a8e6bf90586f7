/*
 * Shows a web page in a WebView, started through one of two intent builders; the hosted-app
 * builder also hides the toolbar and marks the page as hosted. onCreate reads the intent extras,
 * builds a JSON launch context, attaches a chrome client and a view client to the WebView, and
 * loads the URL. The view client injects that context into hosted pages, replaces the page with an
 * error panel on main-frame or certificate failures, and hands non-web links to other apps. File
 * inputs go through a chooser offering file picking, photo capture and video capture, and each
 * path answers the one stored file callback and clears it. Page requests for camera or microphone
 * are mapped to Android permissions, and a JavaScript object lets pages read the launch context
 * and ask for an image to be shared.
 */
package com.velnovo.mobile.park;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velnovo.mobile.park.databinding.ActivityViewerBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示网页内容的页面
 */
public class ViewerActivity extends AppCompatActivity implements ChooserFragment.Listener {

    ////////////////////////////////// 构造与初始化 //////////////////////////////////

    public static final String KEY_URL = "url";
    /**
     * Extra holding the action bar title; buildLaunchContextJson also copies it into the launch
     * context as "title" when present.
     */
    public static final String KEY_TITLE = "title";
    /**
     * Boolean extra read once in onCreate into mHideToolbar; absent means false, so the normal
     * toolbar is shown.
     */
    public static final String KEY_HIDE_TOOLBAR = "hideToolbar";
    /**
     * View binding inflated in onCreate; the back callback checks it for null because it is
     * assigned only there.
     */
    private ActivityViewerBinding binding;
    /**
     * True for hosted-app launches; it hides the app bar, adds the user-agent marker, enables
     * launch-context injection and is reported to pages by isHostedApp.
     */
    private boolean mHideToolbar;
    /**
     * Single bridge instance registered under the name $$HOST, so every page loaded in this
     * WebView reaches the same object.
     */
    private final WebViewInterface mHostInterface = new WebViewInterface();

    /**
     * The application context is enough to build the intent, and the URL and title travel only as
     * extras, so either may be null and each reader handles that.
     */
    public static Intent buildIntent(Context context, String title, String url) {
        Intent intent = new Intent(context.getApplicationContext(), ViewerActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TITLE, title);
        return intent;
    }

    /**
     * Builds on buildIntent and adds the hide flag; NEW_TASK with CLEAR_TASK starts the viewer as
     * the root of a fresh task, so nothing that was in that task remains under it for the back
     * button.
     */
    public static Intent buildHostedAppIntent(Context context, String title, String url) {
        Intent intent = buildIntent(context, title, url);
        intent.putExtra(KEY_HIDE_TOOLBAR, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Order matters here: mHideToolbar is read first because buildLaunchContextJson and
     * setupWebView both depend on it, and the launch context is built before loadUrl so the first
     * onPageStarted injects real data instead of the initial "{}".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityViewerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // When the toolbar is hidden, no support action bar is set, so the home-button handling in
        // onOptionsItemSelected can never fire.
        mHideToolbar = getIntent().getBooleanExtra(KEY_HIDE_TOOLBAR, false);
        if (mHideToolbar) {
            binding.appbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(binding.toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A missing title leaves whatever title the action bar already shows.
                CharSequence title = getIntent().getStringExtra(KEY_TITLE);
                if (title != null) {
                    actionBar.setTitle(title);
                }
            }
        }

        // Registered with this activity as owner, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, mBackPressedCallback);
        String url = getIntent().getStringExtra(KEY_URL);

        mLaunchContextJson = buildLaunchContextJson();
        setupWebView(binding.webview);
        // Retry reloads the URL from the intent, not the page the user last navigated to.
        binding.errorRetryButton.setOnClickListener(v -> retryCurrentPage());

        // With no URL extra nothing is loaded and the WebView stays blank; the back callback and
        // toolbar still work.
        if (url != null) {
            binding.webview.loadUrl(url);
        }
        // Called after the content view is set, since it works on this activity's window and
        // layout.
        LayoutHelper.setupNavigationMode(ViewerActivity.this);
    }

    /**
     * Turns on JavaScript, DOM storage, content access and pop-up windows so hosted pages run as
     * in a browser, sets pinch zoom with the on-screen buttons hidden, and accepts first- and
     * third-party cookies; the clients and the $$HOST bridge are attached last.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Compatibility mode lets an HTTPS page load some HTTP sub-resources, such as images,
        // while the WebView still blocks others.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        if (mHideToolbar) {
            String userAgent = settings.getUserAgentString();
            if (userAgent == null) {
                userAgent = "";
            }
            // The contains check keeps the marker from being appended twice if the settings object
            // already carries it; trim removes the leading space when the original agent string
            // was null or empty.
            if (!userAgent.contains("DIWParkHostedH5")) {
                settings.setUserAgentString((userAgent + " DIWParkHostedH5/1.0").trim());
            }
        }

        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(mWebViewClient);
        // Methods marked @JavascriptInterface on WebViewInterface become callable from page script
        // as window.$$HOST.
        webView.addJavascriptInterface(mHostInterface, "$$HOST");
    }

    /**
     * Defines a page global holding mLaunchContextJson; the trailing true gives evaluateJavascript
     * a plain result.
     */
    private void injectLaunchContext(WebView webView) {
        String script = "window.__DIW_HOSTED_H5_CONFIG__=" + mLaunchContextJson + ";true;";
        try {
            webView.evaluateJavascript(script, null);
        } catch (RuntimeException e) {
            // Fallback path: a javascript: URL whose script ends in a value would make the page
            // show that value as its content, so the trailing true is swapped for void 0 to make
            // the result undefined and leave the page in place.
            webView.loadUrl("javascript:" + script.replaceAll(";true;$", ";void 0;"));
        }
    }

    /**
     * Clears the error panel first, then reloads the intent URL; only when that extra is null or
     * empty does it fall back to reload, which repeats the last request.
     */
    private void retryCurrentPage() {
        showWebContent();
        String url = getIntent().getStringExtra(KEY_URL);
        if (url == null || url.isEmpty()) {
            binding.webview.reload();
            return;
        }
        binding.webview.loadUrl(url);
    }

    /**
     * Resets mHasLoadError so onPageFinished runs its injections again; onPageStarted calls this
     * on every navigation.
     */
    private void showWebContent() {
        mHasLoadError = false;
        binding.webview.setVisibility(View.VISIBLE);
        binding.errorContainer.setVisibility(View.GONE);
    }

    /**
     * Sets mHasLoadError before stopping the load, so the onPageFinished that follows the failure
     * returns early and skips script injection.
     */
    private void showErrorState(String detail) {
        mHasLoadError = true;
        binding.webview.stopLoading();
        binding.webview.setVisibility(View.GONE);
        binding.errorContainer.setVisibility(View.VISIBLE);
        // A null or empty detail shows the generic text; otherwise the reason is formatted into
        // the longer message.
        if (detail == null || detail.isEmpty()) {
            binding.errorMessage.setText(R.string.viewer_ssl_error_message);
            return;
        }
        binding.errorMessage.setText(getString(R.string.viewer_ssl_error_message_with_reason, detail));
    }

    /**
     * Maps the primary error to a readable reason; a null error and any code not listed, such as a
     * date or generic failure, share the "invalid" text.
     */
    private String getSslErrorMessage(SslError error) {
        if (error == null) {
            return getString(R.string.viewer_ssl_error_invalid);
        }
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                return getString(R.string.viewer_ssl_error_not_yet_valid);
            case SslError.SSL_EXPIRED:
                return getString(R.string.viewer_ssl_error_expired);
            case SslError.SSL_IDMISMATCH:
                return getString(R.string.viewer_ssl_error_id_mismatch);
            case SslError.SSL_UNTRUSTED:
                return getString(R.string.viewer_ssl_error_untrusted);
            default:
                return getString(R.string.viewer_ssl_error_invalid);
        }
    }

    /**
     * Pending WebView file callback; only one is held, a newer onShowFileChooser replaces it, and
     * each result path sets it to null before answering so the callback is used once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * URI of the file the camera app is told to write, set by takePicture or takeVideo just before
     * launch and cleared only after a successful result.
     */
    private Uri mPendingLiveUri;

    /**
     * On RESULT_OK the page receives the prepared photo URI as a one-element array; on cancel or
     * failure it receives null, which closes the file input with no selection.
     */
    private final ActivityResultLauncher<Intent> mTakePictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> filePathCallback = mFilePathCallback;
                if (filePathCallback != null) {
                    mFilePathCallback = null;
                    Uri fileUri = null;
                    if (result.getResultCode() == RESULT_OK) {
                        fileUri = mPendingLiveUri;
                        if (fileUri != null) {
                            mPendingLiveUri = null;
                        }
                    }
                    filePathCallback.onReceiveValue(fileUri == null ? null : new Uri[]{fileUri});
                }
            }
    );

    /**
     * Same handling as the photo launcher, for the video file URI prepared by takeVideo.
     */
    private final ActivityResultLauncher<Intent> mTakeVideoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> filePathCallback = mFilePathCallback;
                if (filePathCallback != null) {
                    mFilePathCallback = null;
                    Uri fileUri = null;
                    if (result.getResultCode() == RESULT_OK) {
                        fileUri = mPendingLiveUri;
                        if (fileUri != null) {
                            mPendingLiveUri = null;
                        }
                    }
                    filePathCallback.onReceiveValue(fileUri == null ? null : new Uri[]{fileUri});
                }
            }
    );

    /**
     * parseResult turns the picker result into an array of selected URIs, or null when the user
     * backed out.
     */
    private final ActivityResultLauncher<Intent> mFileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> filePathCallback = mFilePathCallback;
                if (filePathCallback != null) {
                    mFilePathCallback = null;
                    filePathCallback.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(
                                    result.getResultCode(), result.getData())
                    );
                }
            }
    );

    ////////////////////////////////// 权限请求 //////////////////////////////////

    private PermissionRequest mPendingPermissionRequest;

    /**
     * Completes a page permission request held in mPendingPermissionRequest once the system dialog
     * closes; the result map is ignored and each permission is checked again inside
     * handlePermissionRequest.
     */
    private final ActivityResultLauncher<String[]> mRequestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                PermissionRequest request = mPendingPermissionRequest;
                if (request != null) {
                    // Cleared before handling so a late or repeated result cannot answer the same
                    // request twice.
                    mPendingPermissionRequest = null;
                    handlePermissionRequest(request);
                }
            }
    );

    /**
     * Grants only the camera and microphone resources whose Android permission is now held; any
     * other resource type is left out. For example, a request for video and audio with only CAMERA
     * granted results in grant(video capture). If nothing qualifies, the whole request is denied.
     */
    private void handlePermissionRequest(PermissionRequest request) {
        List<String> grantableResources = new ArrayList<>();
        for (String resource : request.getResources()) {
            String permission = null;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.CAMERA;
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.RECORD_AUDIO;
            }
            if (permission != null
                    && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                grantableResources.add(resource);
            }
        }
        if (!grantableResources.isEmpty()) {
            request.grant(grantableResources.toArray(new String[0]));
            return;
        }
        request.deny();
    }

    /**
     * After the camera permission dialog, capture starts on approval; on refusal the file callback
     * is answered with null so the page's input is released.
     */
    private final ActivityResultLauncher<String> mTakePicturePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    takePicture();
                } else {
                    cancelFileCallback();
                }
            }
    );

    /**
     * Same flow as the photo permission launcher, leading to takeVideo.
     */
    private final ActivityResultLauncher<String> mTakeVideoPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    takeVideo();
                } else {
                    cancelFileCallback();
                }
            }
    );

    ////////////////////////////////// WebView处理 //////////////////////////////////

    private boolean mHasLoadError;
    /**
     * Starts as an empty JSON object and is replaced in onCreate; it is what injectLaunchContext
     * writes into the page.
     */
    private String mLaunchContextJson = "{}";

    /**
     * onShowFileChooser builds a list of choices from the input's accept types: video capture and
     * image capture are offered only when a matching camera app exists, and file picking is always
     * added. If capture is requested, file picking goes last, otherwise first; for example, with
     * both camera entries and capture on, the keys are [video, image, file], and with capture off
     * they are [file, video, image]. With more than one choice a ChooserFragment asks the user and
     * reports back through onSelect or onCancel; with only the file entry, selection happens at
     * once.
     */
    private final WebChromeClient mWebChromeClient = new WebChromeClient() {

        /**
         * 处理表单input-file
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // 文件接受类型
            String[] acceptTypes = fileChooserParams.getAcceptTypes();

            // 是否提供视频/图片 拍摄入口
            List<CharSequence> chooserKeys = new ArrayList<>(),
                    chooserLabels = new ArrayList<>();

            // 构建拍摄功能提供对话框，要先判定accept实参值
            if (hasVideo(acceptTypes)) {
                // 判定系统是否支持Request摄像机应用
                if (new Intent(MediaStore.ACTION_VIDEO_CAPTURE).resolveActivity(getPackageManager()) != null) {
                    chooserKeys.add("video");
                    chooserLabels.add(getText(R.string.intent_video));
                }
            }
            // 要先判定accept参数，然后才判定capture
            if (hasImage(acceptTypes)) {
                // 判定系统是否支持Request摄像机应用
                if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(getPackageManager()) != null) {
                    chooserKeys.add("image");
                    chooserLabels.add(getText(R.string.intent_image));
                }
            }

            // 要求拍摄时，文件选择放到列表末尾；否则放到列表首位
            int filePos = (fileChooserParams.isCaptureEnabled() ? chooserKeys.size() : 0);
            chooserKeys.add(filePos, "file");
            chooserLabels.add(filePos, getText(R.string.intent_file));

            // 更新回调引用
            mFilePathCallback = filePathCallback;
            // Kept for the "file" branch of handleSelection, which builds the picker intent from
            // these parameters.
            mFileChooserParams = fileChooserParams;
            int size = chooserKeys.size();

            // 有多种入口，则尝试让用户选择
            if (size > 1) {
                ChooserFragment.newInstance(getText(R.string.title_chooser), chooserKeys.toArray(new CharSequence[]{}),
                        chooserLabels.toArray(new CharSequence[]{}))
                        .show(getSupportFragmentManager(), "CHOOSER_DIALOG");
            }
            // 不是多种，即需要自动触发某一操作
            else if (size == 1) {
                handleSelection(chooserKeys.get(0));
            }
            // 没有可触发的功能
            else {
                return false;
            }
            return true;
        }

        // Sorts each camera or microphone resource into granted, needs-rationale or never-asked.
        // Android reports "no rationale" both before the first request and after the user has
        // blocked further prompts, so that group goes to the system request. Other resource types
        // are dropped.
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // WebView权限申请，按照安卓权限申请处理
            Context context = ViewerActivity.this;
            // Kept separate so the request can be granted in part: resources already held are
            // granted even when a rationale dialog is shown for the rest.
            List<String> grantable = new ArrayList<>(), prompts = new ArrayList<>();
            List<String> unprompted = new ArrayList<>();

            // 根据网页请求的资源(视频、音频)，推断出对应的安卓权限
            for (String res : request.getResources()) {
                String permission = null;
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                    permission = Manifest.permission.CAMERA;

                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                    permission = Manifest.permission.RECORD_AUDIO;

                } else {
                    continue;
                }
                if (ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    grantable.add(res);

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        ViewerActivity.this, permission)) {
                    prompts.add(permission);

                } else {
                    unprompted.add(permission);
                }
            }

            // 有必要的未允许，发起请求
            if (!unprompted.isEmpty()) {
                // Any never-asked permission sends the whole request through the system dialog;
                // the result handler then grants whatever is held, so permissions that need a
                // rationale are not shown their dialog in this pass.
                mPendingPermissionRequest = request;
                // Only one request is stored at a time; a newer page request replaces the stored
                // one.
                mRequestPermissionLauncher.launch(unprompted.toArray(new String[]{}));
                return;
            }

            // 有未允许且需要提示说明情况，显示对话框
            if (!prompts.isEmpty()) {
                // The rationale dialog only explains; the page request itself is decided by the
                // grant or deny below it.
                RationaleFragment.newInstance(prompts.toArray(new String[]{}))
                        .show(getSupportFragmentManager(), "HINT_DIALOG");
            }

            // 部分允许，进行授权
            if (!grantable.isEmpty()) {
                // Grants the held subset; when none are held, including the case where only
                // rationale permissions remain, the request is denied below.
                request.grant(grantable.toArray(new String[]{}));
                return;
            }

            // 全部拒绝
            request.deny();
        }
    };

    /**
     * The view client ties page loads to the error panel and to launch-context injection, and
     * decides which links leave the WebView.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new navigation always starts by hiding the error panel and clearing the error
            // flag.
            showWebContent();
            // Injected early so hosted page scripts can read the global during loading;
            // onPageFinished injects it again.
            if (mHideToolbar) {
                injectLaunchContext(view);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from loading the URL itself; handleUrlLoading
            // returns false for web schemes so those load normally.
            return request != null && handleUrlLoading(String.valueOf(request.getUrl()));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // cancel() ends the load; the user only sees the panel with the mapped reason and a
            // toast, and Retry starts a new attempt.
            handler.cancel();
            String detail = getSslErrorMessage(error);
            showErrorState(detail);
            Toast.makeText(ViewerActivity.this, R.string.viewer_ssl_error_toast, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures replace the page; a failed image or script inside a page
            // that did load leaves it shown.
            if (request != null && request.isForMainFrame()) {
                CharSequence description = error == null ? null : error.getDescription();
                // An error with no description falls back to the same generic "invalid" text used
                // for unknown certificate errors.
                String message = description == null || description.length() <= 0
                        ? getString(R.string.viewer_ssl_error_invalid) : description.toString();
                showErrorState(message);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A failed load still reaches onPageFinished; the flag set by showErrorState keeps the
            // scripts below from running on the error page.
            if (mHasLoadError) {
                return;
            }
            // For hosted pages the launch context is set again once loading ends. Then a
            // contextmenu listener is added that, for a long-pressed img element, calls
            // $$HOST.syscall with type 117 and the image source, which routes into the
            // image-sharing code.
            if (mHideToolbar) {
                injectLaunchContext(view);
            }
            // 长按图片时通过JS接口分享图片
            view.loadUrl("javascript:document.addEventListener('contextmenu',function(ev){if(window." +
                    "$$HOST&&event.target.tagName.toLowerCase()=='img'){$$HOST.syscall(117," +
                    "event.target.src)}})");
        }
    };
    /**
     * Set by onShowFileChooser and cleared by the "file" branch or onCancel, so one set of
     * parameters builds the picker intent once.
     */
    private WebChromeClient.FileChooserParams mFileChooserParams;
    /**
     * While the WebView has history, back goes one page back inside it. Otherwise the callback
     * disables itself and dispatches back again, so the next handler or the default action,
     * finishing the activity, takes over.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (binding == null || !binding.webview.canGoBack()) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                // 网页返回
                binding.webview.goBack();
            }
        }
    };

    /**
     * Answers the pending file callback with null, which tells the WebView the chooser ended with
     * nothing selected; with no pending callback it does nothing.
     */
    private void cancelFileCallback() {
        ValueCallback<Uri[]> filePathCallback = mFilePathCallback;
        if (filePathCallback != null) {
            mFilePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
    }

    ////////////////////////////////// JS接口声明 //////////////////////////////////

    /**
     * 网页通过 $$HOST 调用的JS接口
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public class WebViewInterface {
        // Page script calls this with a type code and a string. Type 117 shares an image: data
        // URLs for PNG or JPEG are decoded locally, http and https URLs are downloaded; any other
        // type or format is ignored.
        @JavascriptInterface
        public void syscall(int type, String obj) {
            if (type == 117) {// 图片分享
                if (obj.startsWith("data:image/png;base64,")) {
                    // The offset skips the prefix: "data:image/png;base64," is 22 characters, so
                    // substring(22) leaves only the Base64 payload.
                    shareImageBase64(obj.substring(22), "png", "image/png");

                } else if (obj.startsWith("data:image/jpeg;base64,")) {
                    // "data:image/jpeg;base64," is one character longer, 23, because "jpeg" has
                    // four letters.
                    shareImageBase64(obj.substring(23), "jpg", "image/jpeg");

                } else if (obj.startsWith("http://") || obj.startsWith("https://")) {
                    shareImageUrl(obj);
                }
            }
        }

        // Builds the JSON again from the current intent extras and mHideToolbar on each call, so
        // it matches what injectLaunchContext writes.
        @JavascriptInterface
        public String getLaunchContext() {
            return buildLaunchContextJson();
        }

        // Lets page script tell a hosted launch from a normal one without parsing the launch
        // context.
        @JavascriptInterface
        public boolean isHostedApp() {
            return mHideToolbar;
        }
    }

    /**
     * Downloads on a new thread because Android does not allow network access on the main thread;
     * toasts and the share sheet are posted back with runOnUiThread.
     */
    private void shareImageUrl(String url) {
        new Thread(() -> {
            try {
                URL imgUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds for each read.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                // Any status other than 200, redirects included, ends with a toast naming the code
                // and no file written.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    runOnUiThread(() -> Toast.makeText(ViewerActivity.this,
                            "下载图片失败: HTTP " + code, Toast.LENGTH_SHORT).show());
                    conn.disconnect();
                    return;
                }

                // The Content-Type header is matched by substring, so "image/png; charset=..."
                // still selects png; an unknown or missing type keeps the jpg and image/jpeg
                // defaults.
                String contentType = conn.getContentType();
                String ext = "jpg";
                String mimeType = "image/jpeg";
                if (contentType != null) {
                    if (contentType.contains("png")) {
                        ext = "png";
                        mimeType = "image/png";
                    } else if (contentType.contains("gif")) {
                        ext = "gif";
                        mimeType = "image/gif";
                    } else if (contentType.contains("webp")) {
                        ext = "webp";
                        mimeType = "image/webp";
                    }
                }

                // Names are download_ plus the current time in milliseconds plus the extension, so
                // two downloads in the same millisecond would use the same name.
                Calendar calendar = Calendar.getInstance();
                String fileName = String.format(Locale.US, "download_%d.%s",
                        calendar.getTimeInMillis(), ext);
                // The sharedImages folder under app-private files is used by every path that
                // shares or captures a file; FileProvider.getUriForFile throws
                // IllegalArgumentException for a file outside the provider's configured roots.
                File dir = new File(getFilesDir(), "sharedImages");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File dst = new File(dir, fileName);

                // try-with-resources closes both streams even if the copy fails; the IOException
                // is then reported by the outer catch.
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(dst)) {
                    in.transferTo(out);
                }

                // The lambda needs an effectively final copy, since mimeType is reassigned above.
                String finalMimeType = mimeType;
                runOnUiThread(() -> {
                    // The content URI comes from the provider registered under
                    // getFileProviderAuthority, so the receiving app can read a file it could not
                    // open by path.
                    Uri uri = FileProvider.getUriForFile(ViewerActivity.this, getFileProviderAuthority(), dst);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(finalMimeType);
                    startActivity(Intent.createChooser(shareIntent, null));
                });
                conn.disconnect();

            } catch (IOException e) {
                runOnUiThread(() -> Toast.makeText(ViewerActivity.this,
                        "下载图片出错: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Decodes the payload, writes it to sharedImages as image_ plus the time in milliseconds plus
     * ext, and opens the share sheet with a FileProvider URI and the given MIME type.
     */
    private void shareImageBase64(String base, String ext, String mimeType) {
        try {
            // Base64.decode throws IllegalArgumentException on a malformed payload; the outer
            // catch turns it into a toast, so nothing is written.
            byte[] bytes = Base64.decode(base, Base64.DEFAULT);
            Calendar calendar = Calendar.getInstance();
            String fileName = String.format(Locale.US, "image_%d.%s", calendar.getTimeInMillis(), ext);
            File dir = new File(getFilesDir(), "sharedImages");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File file = new File(dir, fileName);
            // A write failure shows a toast and returns before the share intent is built.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            } catch (IOException e) {
                Toast.makeText(ViewerActivity.this,
                        String.format("图片保存失败:%s", e.getMessage()),
                        Toast.LENGTH_LONG).show();
                return;
            }

            Uri uri = FileProvider.getUriForFile(ViewerActivity.this, getFileProviderAuthority(), file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(mimeType);
            startActivity(Intent.createChooser(shareIntent, null));

        } catch (RuntimeException e) {// base64解码出错,通常是IllegalArgumentException
            // Also covers runtime failures after writing, such as getUriForFile rejecting the
            // file.
            Toast.makeText(ViewerActivity.this,
                    String.format("图片保存失败:%s", e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////// 辅助方法 //////////////////////////////////

    private static boolean hasVideo(String[] acceptTypes) {
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type != null) {
                    if (type.startsWith("video/")
                            || type.isEmpty()
                            || type.equalsIgnoreCase(".mp4")
                            || type.equals("*")
                            || type.equals("*/*")
                    ) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Same rule as hasVideo for images, with ".jpg" and ".jpeg" as the extension forms; an empty
     * entry or a wildcard also offers image capture.
     */
    private static boolean hasImage(String[] acceptTypes) {
        if (acceptTypes != null) {
            for (String type : acceptTypes) {
                if (type != null) {
                    if (type.startsWith("image/")
                            || type.isEmpty()
                            || type.equalsIgnoreCase(".jpg")
                            || type.equalsIgnoreCase(".jpeg")
                            || type.equals("*")
                            || type.equals("*/*")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The action bar Up button goes back through web history first and closes the activity only
     * when there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (binding.webview.canGoBack()) {
                binding.webview.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prepares an empty target file and hands its content URI to the camera app through
     * EXTRA_OUTPUT, so the photo is written straight into app storage and the result intent does
     * not need to carry it.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 拍摄结果写入应用私有目录下的文件
        Calendar calendar = Calendar.getInstance();
        String fileName = String.format(Locale.US, "image_%d.jpg", calendar.getTimeInMillis());
        File dir = new File(getFilesDir(), "sharedImages");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, fileName);
        // The provider URI is required because another app writes the file.
        Uri uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Stored before launch so the photo result callback can return the same URI to the page.
        mPendingLiveUri = uri;
        try {
            // If no camera app can handle the intent, the toast explains why and the file input is
            // released with null.
            mTakePictureLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.take_picture_failed, Toast.LENGTH_LONG)
                    .show();
            cancelFileCallback();
        }
    }

    /**
     * Same steps as takePicture, for a video_ file with the .mp4 extension and the video launcher.
     */
    private void takeVideo() {
        // 拍摄结果写入应用私有目录下的文件
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Calendar calendar = Calendar.getInstance();
        String fileName = String.format(Locale.US, "video_%d.mp4", calendar.getTimeInMillis());
        File dir = new File(getFilesDir(), "sharedImages");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Content URI for the camera app to write into, built through the same provider authority.
        Uri uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Read back by the video result callback on success.
        mPendingLiveUri = uri;
        try {
            mTakeVideoLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.take_video_failed, Toast.LENGTH_LONG)
                    .show();
            cancelFileCallback();
        }
    }

    /**
     * ChooserFragment reports the key of the picked entry, "image", "video" or "file", as
     * selectId.
     */
    @Override
    public void onSelect(ChooserFragment fragment, CharSequence selectId, CharSequence value) {
        handleSelection(selectId);
    }

    /**
     * Dispatches a chooser key. Capture keys first make sure CAMERA is held: held starts capture,
     * rationale-needed releases the file input and shows an explanation, and otherwise a
     * permission launcher asks and then captures or releases. An unknown key does nothing.
     */
    private void handleSelection(CharSequence selectId) {
        // 拍摄照片
        if ("image".contentEquals(selectId)) {
            // In the rationale branch the file callback is answered before the dialog, so the user
            // has to tap the input again after reading it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                takePicture();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA)) {
                // 调用shouldShowRequestPermissionRationale()如果返回true
                // –应该显示一个UI来向用户解释您的应用程序为什么需要权限。阅读消息然后再次尝试请求权限。
                cancelFileCallback();
                RationaleFragment.newInstance(new String[]{Manifest.permission.CAMERA})
                        .show(getSupportFragmentManager(), "HINT_DIALOG");

            } else {
                // 直接请求权限
                mTakePicturePermissionLauncher.launch(Manifest.permission.CAMERA);
            }

        }
        // 拍摄视频
        else if ("video".contentEquals(selectId)) {
            // Same permission steps as the photo branch, ending in takeVideo.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                takeVideo();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA)) {
                // 调用shouldShowRequestPermissionRationale()如果返回true
                // –应该显示一个UI来向用户解释您的应用程序为什么需要权限。阅读消息然后再次尝试请求权限。
                cancelFileCallback();
                RationaleFragment.newInstance(new String[]{Manifest.permission.CAMERA})
                        .show(getSupportFragmentManager(), "HINT_DIALOG");

            } else {
                // 直接请求权限
                mTakeVideoPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        }
        // 文件选择
        else if ("file".contentEquals(selectId)) {
            // The parameters are cleared before launch, so a second "file" selection for the same
            // chooser request does nothing.
            WebChromeClient.FileChooserParams params = mFileChooserParams;
            if (params != null) {
                // createIntent turns the input's accept types and multiple-selection setting into
                // a picker intent.
                Intent intent = params.createIntent();
                mFileChooserParams = null;
                try {
                    mFileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    // 可能没有找到文件选择app时抛出ActivityNotFoundException异常
                    Toast.makeText(this, R.string.choose_file_failed, Toast.LENGTH_LONG)
                            .show();
                    // When no picker app exists, the page gets null so its input is not left
                    // waiting.
                    cancelFileCallback();
                }
            }
        }
    }

    /**
     * The chooser was dismissed, so both the stored parameters and the callback are dropped, and
     * the callback is answered with null.
     */
    @Override
    public void onCancel(ChooserFragment fragment) {
        mFileChooserParams = null;
        cancelFileCallback();
    }

    /**
     * Decides whether a link leaves the WebView. Web and inline schemes return false so the
     * WebView loads them; any other scheme becomes an intent started for another app, and the
     * method then returns true whether or not that start succeeded.
     */
    private boolean handleUrlLoading(String url) {
        // 空的URL不交给系统处理
        if (url == null || url.isEmpty()) {
            return false;
        }
        // 没有scheme的URL交给WebView自身处理
        Uri uri = Uri.parse(url);
        // A relative link such as "page.html" has no scheme and is left to the WebView.
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        if ("http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            // An intent: URL is parsed into the intent it describes; any other scheme, for example
            // tel:, becomes a VIEW intent for that URI.
            Intent systemIntent = "intent".equalsIgnoreCase(scheme)
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // 网页链接只能打开可浏览的外部页面，不能指定组件或授予URI权限
            systemIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves resolution to the system, and only
            // activities that accept BROWSABLE can receive the link.
            systemIntent.setComponent(null);
            systemIntent.setSelector(null);
            // The mask removes only the four URI-grant flags and keeps any other flags that the
            // parsed intent carries.
            systemIntent.setFlags(systemIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            // Failures are shown as toasts carrying the exception message, and the link is still
            // treated as handled.
            startActivity(systemIntent);
        } catch (ActivityNotFoundException e) {
            // system cannot find the app
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (URISyntaxException e) {
            // invalid intent syntax
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (RuntimeException e) {
            // 其他启动异常，如SecurityException
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * The authority is the package name plus ".fileprovider", and it has to match a provider the
     * app declares, or getUriForFile throws.
     */
    private String getFileProviderAuthority() {
        return getPackageName() + ".fileprovider";
    }

    /**
     * Builds the context object: the embedded flag from mHideToolbar, fixed source and env values,
     * and url and title only when those extras exist. For example, a hosted launch with only a URL
     * yields {"embedded":true,"source":"park-android","env":"prod","url":"..."}.
     */
    private String buildLaunchContextJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("embedded", mHideToolbar);
            json.put("source", "park-android");
            json.put("env", "prod");

            String url = getIntent().getStringExtra(KEY_URL);
            if (url != null) {
                json.put("url", url);
            }
            String title = getIntent().getStringExtra(KEY_TITLE);
            if (title != null) {
                json.put("title", title);
            }
            return json.toString();
        } catch (JSONException e) {
            // If building the object fails, a fixed literal without url or title is returned, so
            // the injected script always receives valid JSON.
            return "{\"embedded\":true,\"source\":\"park-android\",\"env\":\"prod\"}";
        }
    }
}
