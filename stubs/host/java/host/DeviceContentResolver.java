/*
 * Stand-in for the device's sync manager (part of the device stand-in, see Device): a sync
 * requested for a syncable account runs the app's sync adapter, as on a device.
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
}
