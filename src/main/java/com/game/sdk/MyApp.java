/*
 * Application subclass that reads the "game_id" and "game_key" entries from the app's manifest
 * meta-data. It returns 0 or "" when the meta-data can't be read.
 */
package com.game.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public int getBundleGameID() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			// Reads the id as an int, while GameSdkActivity reads it as a string; a value stored
			// as text gives 0 here.
			return info.metaData.getInt("game_id");
		} catch (Exception e) {
			return 0;
		}
	}

	public String getBundleGameKey() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData.getString("game_key");
		} catch (Exception e) {
			return "";
		}
	}
}
