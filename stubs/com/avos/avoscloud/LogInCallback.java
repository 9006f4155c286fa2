// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

/** Called on the main thread when the operation has finished. */
public abstract class LogInCallback {
	public abstract void done(AVUser user, AVException e);
}
