/*
 * Dialog click listener that keeps a MainActivity reference but runs no code when clicked.
 */
package com.peldadex.performv;

import android.content.DialogInterface;

final class OkButtonListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	
	OkButtonListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {}
}
