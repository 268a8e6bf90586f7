/*
 * Application entry point that, before the DCloud base setup runs, wipes WebView and code caches
 * when the installed version code differs from the one saved under vc or when a flag file exists.
 * On a version change it also deletes the extracted app directories named by the appid in the
 * bundled control XML. It then builds the Room database and publishes itself through getInstance.
 */
package com.velnovo.mobile.park;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.room.Room;

import io.dcloud.application.DCloudApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParkApp extends DCloudApplication {
	/**
	 * Captures the quoted value after appid=, allowing spaces around the equals sign; e.g. appid =
	 * "X1" yields X1.
	 */
	private static final Pattern APP_ID_PATTERN = Pattern.compile("appid\\s*=\\s*\"([^\"]+)\"");
	private static ParkApp sInstance;
	private final AppCoroutineScope mAppScope = new AppCoroutineScope();
	private AppDatabase mDatabase;

	@Override
	public void onCreate() {
		// Runs before super.onCreate, so all deletion happens before any base-class setup.
		clearWebViewCacheOnUpgrade();
		super.onCreate();
		mDatabase = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "app1")
				.build();
		// Assigned last, so getInstance returns null until the database has been built.
		sInstance = this;
	}

	private void clearWebViewCacheOnUpgrade() {
		try {
			final SharedPreferences prefs = getSharedPreferences("_app_upgrade", MODE_PRIVATE);
			final long savedVersion = getSavedVersionCode(prefs);
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final long currentVersion = PackageInfoCompat.getLongVersionCode(packageInfo);
			// On first launch the saved value defaults to 0, so any nonzero current version also
			// triggers clearing.
			if (savedVersion != currentVersion) {
				clearWebViewCaches();
				clearReleasedAppResources();
				// Saved as a long only after clearing, so if the process dies mid-clear the next
				// launch clears again.
				prefs.edit().putLong("vc", currentVersion).apply();
			}
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		// Checked on every launch, independent of the version comparison and even when the package
		// lookup fails.
		clearWebViewCacheOnWgtFlag();
	}

	private void clearWebViewCacheOnWgtFlag() {
		final File flag = new File(getFilesDir(), "diw_wgt_cache_clear");
		if (flag.exists()) {
			clearWebViewCaches();
			// Deleted after clearing so that one flag triggers a single clear.
			flag.delete();
		}
	}

	private void clearWebViewCaches() {
		final File cacheDir = getCacheDir();
		if (cacheDir != null && cacheDir.isDirectory()) {
			final File[] children = cacheDir.listFiles();
			if (children != null) {
				for (File child : children) deleteDir(child);
			}
		}
		// Inside app_webview/Default beside the files directory, only subdirectories whose names
		// contain cache or shader, or equal service worker, are removed; other entries are kept.
		final File filesParent = getFilesDir().getParentFile();
		if (filesParent != null) {
			final File defaultDir = new File(new File(filesParent, "app_webview"), "Default");
			if (defaultDir.isDirectory()) {
				final File[] children = defaultDir.listFiles();
				if (children != null) {
					for (File child : children) {
						if (child.isDirectory() && isCacheDirectory(child.getName())) deleteDir(child);
					}
				}
			}
		}
		try {
			final File codeCache = getCodeCacheDir();
			if (codeCache != null && codeCache.exists()) deleteDir(codeCache);
		} catch (Exception ignored) {
		}
	}

	private static boolean isCacheDirectory(String name) {
		if (name == null) return false;
		// Matching ignores case, so Code Cache and GPUCache both match.
		final String lower = name.toLowerCase();
		return lower.contains("cache") || lower.contains("shader") || lower.equals("service worker");
	}

	private long getSavedVersionCode(SharedPreferences prefs) {
		try {
			return prefs.getLong("vc", 0);
		} catch (ClassCastException e) {
			// A value stored as an int makes getLong throw ClassCastException, so it is read again
			// as an int and widened.
			return prefs.getInt("vc", 0);
		}
	}

	/**
	 * 版本升级时删除已释放的 wgt 应用目录（含整个 App 子树）。
	 */
	private void clearReleasedAppResources() {
		final String appId = readAppIdFromControlFile();
		// Without an appid nothing is deleted, since an empty id would target the whole apps
		// directory.
		if (appId == null || appId.isEmpty()) return;

		final File filesParent = getFilesDir().getParentFile();
		if (filesParent != null) {
			// The same appid subtree is removed under three roots: beside the files directory,
			// inside it, and in external files storage when that is available.
			deleteDir(new File(new File(filesParent, "apps"), appId));
		}
		deleteDir(new File(new File(getFilesDir(), "apps"), appId));
		final File external = getExternalFilesDir(null);
		if (external != null) {
			deleteDir(new File(new File(external, "apps"), appId));
		}
	}

	private String readAppIdFromControlFile() {
		try (var input = getAssets().open("data/dcloud_control.xml");
			 var buffer = new ByteArrayOutputStream()) {
			final byte[] chunk = new byte[1024];
			int read;
			while ((read = input.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			final String xml = buffer.toString(StandardCharsets.UTF_8.name());
			final Matcher matcher = APP_ID_PATTERN.matcher(xml);
			// Only the first match is used; an IOException, including a missing asset, returns
			// null.
			return matcher.find() ? matcher.group(1) : null;
		} catch (IOException ignored) {
		}
		return null;
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; any failed delete is
	 * ignored.
	 */
	private static void deleteDir(File dir) {
		if (dir == null || !dir.exists()) return;
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) deleteDir(child);
			}
		}
		dir.delete();
	}

	public static ParkApp getInstance() {
		return sInstance;
	}

	public AppDatabase getDB() {
		return mDatabase;
	}

	public AppCoroutineScope getAppScope() {
		return mAppScope;
	}
}
