// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The record of this device in _Installation. Its installation id is made once and kept in the
 * SDK's preferences; the saved row is found again by that id.
 */
@AVClassName("_Installation")
public class AVInstallation extends AVObject {
	private static AVInstallation currentInstallation;
	private static Context currentContext;

	public static synchronized AVInstallation getCurrentInstallation() {
		Context context = AVOSCloud.applicationContext;
		if (currentInstallation == null || context != currentContext) {
			currentContext = context;
			SharedPreferences preferences = AVOSCloud.preferences();
			String installationId = preferences == null ? null : preferences.getString("installationId", null);
			if (installationId == null) {
				installationId = UUID.randomUUID().toString();
				if (preferences != null) {
					preferences.edit().putString("installationId", installationId).commit();
				}
			}
			currentInstallation = new AVInstallation();
			currentInstallation.put("installationId", installationId);
			for (CloudServer.Row row : CloudServer.rows("_Installation")) {
				if (installationId.equals(row.data.get("installationId"))) {
					currentInstallation.fill(row, null);
				}
			}
		}
		return currentInstallation;
	}

	public String getInstallationId() {
		return getString("installationId");
	}
}
