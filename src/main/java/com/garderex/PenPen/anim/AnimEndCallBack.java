/*
 * Callback interface that passes a single string to its implementer through Notice.
 */
package com.garderex.PenPen.anim;

public interface AnimEndCallBack
{
	public void Notice(String contents);
}
