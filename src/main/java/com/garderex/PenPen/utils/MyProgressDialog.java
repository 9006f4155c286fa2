/*
 * Wraps a ProgressDialog that has a fixed title. show and dismiss first check isShowing, so
 * repeated calls to either one do nothing.
 */
package com.garderex.PenPen.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog {
	
	private Dialog loadingDialog;
	
	public MyProgressDialog(Context context){
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setTitle("正在通信");
	}
	
	public void setCancelable(boolean b){
		loadingDialog.setCancelable(b);
	}
	
	public void dismiss(){
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	public void show() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
}
