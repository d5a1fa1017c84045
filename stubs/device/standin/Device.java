package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import java.util.Arrays;
import java.util.List;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Sets up what a phone has before the app starts, for the start example and the tests: the
 * install-time permissions, the system WebView, the key store (DeviceKeyStore), an enrolled fingerprint (BiometricSensor answers its
 * prompts) and ML Kit started with the app.
 */
public final class Device {
    private Device() {
    }

    /** Permissions granted when the app is installed, once its manifest asks for them. */
    private static final List<String> INSTALL_TIME = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

    public static void setUp(Context context) {
        try {
            for (String permission : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (INSTALL_TIME.contains(permission)) {
                    shadowOf((Application) context.getApplicationContext()).grantPermissions(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        DeviceKeyStore.install();
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // What ML Kit's init provider does when the app process starts.
        MlKitContext.initializeIfNeeded(context);
    }
}
