// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A row of _User. The logged-in user is kept on the device: its objectId is stored in the SDK's
 * preferences of the initialized context, so after a restart getCurrentUser finds it again on the
 * server, and a new device starts logged out.
 */
@AVClassName("_User")
public class AVUser extends AVObject {
	private static AVUser currentUser;
	// the device (application context) that currentUser belongs to
	private static Context currentUserContext;

	public void setUsername(String username) {
		put("username", username);
	}

	public String getUsername() {
		return getString("username");
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		put("mobilePhoneNumber", mobilePhoneNumber);
	}

	public String getMobilePhoneNumber() {
		return getString("mobilePhoneNumber");
	}

	public void setEmail(String email) {
		put("email", email);
	}

	public String getEmail() {
		return getString("email");
	}

	/** Null when logged out. */
	public static synchronized AVUser getCurrentUser() {
		Context context = AVOSCloud.applicationContext;
		if (context != null && context != currentUserContext) {
			currentUserContext = context;
			currentUser = null;
			String objectId = AVOSCloud.preferences().getString("currentUser", null);
			CloudServer.Row row = objectId == null ? null : CloudServer.get("_User", objectId);
			if (row != null) {
				currentUser = new AVUser();
				currentUser.fill(row, null);
			}
		}
		return currentUser;
	}

	private static synchronized void setCurrentUser(AVUser user) {
		currentUser = user;
		currentUserContext = AVOSCloud.applicationContext;
		SharedPreferences preferences = AVOSCloud.preferences();
		if (preferences != null) {
			if (user == null) {
				preferences.edit().remove("currentUser").commit();
			} else {
				preferences.edit().putString("currentUser", user.getObjectId()).commit();
			}
		}
	}

	/** Creates the user (username must be free, else code 202); it becomes the current user. */
	public void signUpInBackground(final SignUpCallback callback) {
		AVException error = null;
		try {
			save();
			setCurrentUser(this);
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(e);
			}
		});
	}

	/** Fails with 211 for an unknown user and 210 for a wrong password. */
	public static void logInInBackground(String username, String password, final LogInCallback callback) {
		AVUser user = null;
		AVException error = null;
		try {
			CloudServer.Row row = CloudServer.logIn(username, password);
			user = new AVUser();
			user.fill(row, null);
			setCurrentUser(user);
		} catch (AVException e) {
			error = e;
		}
		final AVUser u = user;
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(u, e);
			}
		});
	}

	public static void logOut() {
		setCurrentUser(null);
	}

	/** Adds the _Followee row (user = this, followee = that user); code 137 when it exists already. */
	public void followInBackground(String userObjectId, final FollowCallback callback) {
		AVObject object = null;
		AVException error = null;
		try {
			object = create("_Followee", AVObject.class, CloudServer.follow(getObjectId(), userObjectId), null);
		} catch (AVException e) {
			error = e;
		}
		final AVObject o = object;
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(o, e);
			}
		});
	}

	public void unfollowInBackground(String userObjectId, final FollowCallback callback) {
		AVException error = null;
		try {
			CloudServer.unfollow(getObjectId(), userObjectId);
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		AVOSCloud.post(new Runnable() {
			@Override
			public void run() {
				callback.done(null, e);
			}
		});
	}
}
