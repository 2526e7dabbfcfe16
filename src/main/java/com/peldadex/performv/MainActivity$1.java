package com.peldadex.performv;

import android.content.DialogInterface;

/**
 * The click handler holds the activity and ignores every click.
 */
final class MainActivity$1 implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	
	MainActivity$1(MainActivity v) {
		activity = v;
	}
	
	@Override
	public final void onClick(android.content.DialogInterface dialoginterface, int i) {}
}
