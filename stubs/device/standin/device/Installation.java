/*
 * Stand-in for the app's installation on the phone (part of the device): an installed APK always carries the signing
 * certificate it was signed with, and PackageManager reports it; under Robolectric the package has none. This gives
 * the app's package a signature made from a key of this device, as if it had been signed and installed.
 */
package standin.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

public final class Installation {
    private Installation() {}

    /** Signs the app's installed package, once. */
    public static void sign(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        if (info.signatures == null) {
            info.signatures = new Signature[]{new Signature(("debug key of " + context.getPackageName()).getBytes(StandardCharsets.UTF_8))};
        }
    }
}
