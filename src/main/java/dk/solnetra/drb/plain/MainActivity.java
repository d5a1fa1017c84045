package dk.solnetra.drb.plain;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import dk.solnetra.drb.appswitch.AppSwitch;
import dk.solnetra.drb.biometric.Biometric;
import dk.solnetra.drb.ci360.CI360Collector;
import dk.solnetra.drb.modals.LaunchScreenPlugin;
import dk.solnetra.drb.scanner.CameraPreview;
import dk.solnetra.drb.securestorage.SecureStorage;
import dk.solnetra.drb.webview.GenericWebView;
import dk.solnetra.drb.webview.PensionsInfoWebViewSso;
import dk.solnetra.relationsbank.pdf.PDFViewer;
import dk.solnetra.relationsbank.tax_consent.TaxConsentPlugin;
import dk.solnetra.relationsbank.xpays.XpaysPlugin;

/**
 * Host activity for the Capacitor bridge and all custom plugins.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered set.
        registerPlugin(CryptoPlugin.class);
        registerPlugin(CookiePlugin.class);
        registerPlugin(Biometric.class);
        registerPlugin(SecureStorage.class);
        registerPlugin(CameraPreview.class);
        registerPlugin(AppSwitch.class);
        registerPlugin(LaunchScreenPlugin.class);
        registerPlugin(GenericWebView.class);
        registerPlugin(PensionsInfoWebViewSso.class);
        registerPlugin(CI360Collector.class);
        registerPlugin(XpaysPlugin.class);
        registerPlugin(TaxConsentPlugin.class);
        registerPlugin(PDFViewer.class);

        super.onCreate(savedInstanceState);
    }

    /**
     * FLAG_SECURE is set only while paused. onResume clears it, so screenshots remain possible
     * while the app is in the foreground.
     */
    @Override
    public void onPause() {
        // Set the FLAG_SECURE flag to prevent screen capture on recent apps list
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Pause the app (call the superclass onPause method)
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clear the FLAG_SECURE flag to allow screen capture again
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Resume the app (call the superclass onResume method)
        super.onResume();
    }
}
