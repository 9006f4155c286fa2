// Stand-in for the AVOS Cloud backend SDK (com.avos.avoscloud), written from the app's callers.
package com.avos.avoscloud;

import java.util.List;

/** Called on the main thread when the operation has finished. */
public abstract class FindCallback<T extends AVObject> {
	public abstract void done(List<T> list, AVException e);
}
