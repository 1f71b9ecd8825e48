/*
 * Stand-in for the system side of Context.startService (part of the device stand-in, see
 * Device): Robolectric records the started intent, and the service the manifest names for it
 * then gets it in onStartCommand, as on a device; an implicit intent is refused only as Android
 * refuses it.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName started = super.startService(service);
        Device.startService(service);
        return started;
    }

    /** Android refuses an implicit service intent only from apps that target Lollipop or later. */
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
