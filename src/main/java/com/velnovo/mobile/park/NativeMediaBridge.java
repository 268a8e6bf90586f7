/*
 * Shared helpers for native media calls. resolveResult turns a raw result string into a
 * Completion, and the log methods write one tagged line per start, finish or failure, each
 * prefixed with the syscall number and event name. A result counts as success when, after leading
 * whitespace, it starts with [ for array payloads or { otherwise; any other non-empty text becomes
 * the error message itself.
 */
package com.velnovo.mobile.park;

import android.util.Log;

public final class NativeMediaBridge {
    public static final String TAG = "NativeMediaBridge";

    public static final String ERROR_ENCODE_FAILED = "encode_failed";
    public static final String ERROR_NO_ACTIVITY = "no_activity";
    public static final String ERROR_LAUNCH_FAILED = "launch_failed";
    public static final String ERROR_PROCESS_FAILED = "process_failed";
    public static final String ERROR_CAMERA_UNAVAILABLE = "camera_unavailable";
    public static final String ERROR_CAMERA_PERMISSION_DENIED = "camera_permission_denied";
    public static final String ERROR_CANCEL = "cancel";
    public static final String ERROR_INVALID_PATH = "invalid_path";
    public static final String ERROR_SAVE_FAILED = "save_failed";

    private NativeMediaBridge() {
    }

    public static Completion resolveResult(String rawResult, boolean expectArrayPayload) {
        // Null or empty input is treated as a user cancel rather than a failure.
        if (rawResult == null || rawResult.isEmpty()) {
            return new Completion(false, ERROR_CANCEL, null);
        }
        if (isSuccessPayload(rawResult, expectArrayPayload)) {
            return new Completion(true, "", rawResult);
        }
        // e.g. rawResult encode_failed with an object expected yields ok=false, msg=encode_failed,
        // data=null.
        return new Completion(false, rawResult, null);
    }

    public static boolean isSuccessPayload(String resultMsg, boolean expectArrayPayload) {
        // resultMsg must be non-null; stripLeading lets a payload such as "  {...}" still count as
        // an object.
        final String payload = resultMsg.stripLeading();
        return payload.startsWith(expectArrayPayload ? "[" : "{");
    }

    public static void logStart(int syscall, String summary) {
        Log.i(TAG, format(syscall, "start", summary));
    }

    public static void logFinish(int syscall, long elapsedMs, Completion completion) {
        final String dataType;
        // Classified by the first character only: any non-null data not starting with [ is logged
        // as object.
        if (completion.data == null) dataType = "null";
        else if (completion.data.startsWith("[")) dataType = "array";
        else dataType = "object";

        final String summary = "ok=" + completion.ok
                + " msg=" + completion.msg
                + " elapsedMs=" + elapsedMs
                + " dataType=" + dataType;
        final int logLevel;
        // Cancels log at INFO like successes, so only other errors surface as warnings.
        if (completion.ok || ERROR_CANCEL.equals(completion.msg)) {
            logLevel = Log.INFO;
        } else {
            logLevel = Log.WARN;
        }
        Log.println(logLevel, TAG, format(syscall, "finish", summary));
    }

    public static void logFailure(int syscall, String code, String detail) {
        // e.g. syscall 7 with code save_failed and empty detail logs "syscall=7 event=failure
        // code=save_failed".
        Log.w(TAG, format(syscall, "failure", "code=" + code + (detail == null || detail.isEmpty() ? "" : " detail=" + detail)));
    }

    private static String format(int syscall, String event, String summary) {
        return "syscall=" + syscall
                + " event=" + event
                + (summary == null || summary.isEmpty() ? "" : " " + summary);
    }

    public static final class Completion {
        public final boolean ok;
        public final String msg;
        public final String data;

        public Completion(boolean ok, String msg, String data) {
            this.ok = ok;
            this.msg = msg;
            this.data = data;
        }
    }
}
