/*
 * Stand-in for the device's sync manager (part of the device stand-in, see Device): a sync
 * requested for a syncable account runs the app's sync adapter, as on a device, and so does
 * switching a syncable account's automatic sync on while the device's master sync is on.
 */
package host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        if (getIsSyncable(account, authority) > 0) {
            Device.requestSync(account, authority, extras);
        }
    }

    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        boolean wasOn = getSyncAutomatically(account, authority);
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        if (sync && !wasOn && getMasterSyncAutomatically() && getIsSyncable(account, authority) > 0) {
            Device.requestSync(account, authority, new Bundle());
        }
    }
}
