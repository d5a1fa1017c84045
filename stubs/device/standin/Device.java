package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up what a phone has before the app starts, for the start example and the tests: the
 * install-time permissions, the system WebView, the key store (DeviceKeyStore), an enrolled fingerprint (BiometricSensor answers its
 * prompts), Bluetooth switched on and ML Kit started with the app; and, while the app runs, its location fix and the
 * iBeacons in range.
 */
public final class Device {
    private Device() {
    }

    /** The device's position fix: the last known GPS location, taken now. */
    public static void location(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** An iBeacon comes in range: the Bluetooth LE scans that match its advertisement report it. */
    public static void beacon(Context context, String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer frame = ByteBuffer.allocate(31);
        frame.put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        frame.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        frame.putShort((short) major).putShort((short) minor).put((byte) -59);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, frame.array()));
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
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
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // What ML Kit's init provider does when the app process starts.
        MlKitContext.initializeIfNeeded(context);
    }
}
