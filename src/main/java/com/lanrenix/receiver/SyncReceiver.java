/*
 * Reacts to sync broadcasts: when the intent's keySyncAvatar extra is true, it clears the image
 * loader's disc and memory caches and then rebroadcasts the incoming extras under
 * AvatarView.ACTION_AVATAR_CHANGED. Intents without that flag are ignored.
 */
package com.lanrenix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanrenix.view.AvatarView;

/**
 * BroadcastReceiver for Sync Adapter Status
 */
public class SyncReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getBooleanExtra("keySyncAvatar", false)) {
			// clear image cache
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			
			// broadcast to UIs listening
			Intent avatarIntent = new Intent(AvatarView.ACTION_AVATAR_CHANGED);
			// All extras of the sync intent are copied over, so receivers of the avatar action see
			// the same keys.
			avatarIntent.putExtras(intent.getExtras());
			context.sendBroadcast(avatarIntent);
		}
		
	}
}
