/*
 * Subclasses the shared sync adapter unchanged, forwarding the context and auto-initialize flag to
 * its constructor.
 */
package com.lanrenix.sync;

import android.content.Context;

import com.dratetia.api.sync.PearsonAPISyncAdapter;

public class OpenClassSyncAdapter extends PearsonAPISyncAdapter {

	public OpenClassSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}
}
