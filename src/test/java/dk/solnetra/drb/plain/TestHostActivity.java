package dk.solnetra.drb.plain;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import dk.solnetra.drb.appswitch.AppSwitch;
import dk.solnetra.drb.biometric.Biometric;
import dk.solnetra.drb.modals.LaunchScreenPlugin;
import dk.solnetra.drb.scanner.CameraPreview;
import dk.solnetra.drb.securestorage.SecureStorage;
import dk.solnetra.drb.webview.GenericWebView;
import dk.solnetra.drb.webview.PensionsInfoWebViewSso;
import dk.solnetra.relationsbank.tax_consent.TaxConsentPlugin;
import dk.solnetra.relationsbank.xpays.XpaysPlugin;

/** Interim host for the plugins that compile before MainActivity does. */
public class TestHostActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CryptoPlugin.class);
        registerPlugin(CookiePlugin.class);
        registerPlugin(Biometric.class);
        registerPlugin(SecureStorage.class);
        registerPlugin(CameraPreview.class);
        registerPlugin(AppSwitch.class);
        registerPlugin(LaunchScreenPlugin.class);
        registerPlugin(GenericWebView.class);
        registerPlugin(PensionsInfoWebViewSso.class);
        registerPlugin(XpaysPlugin.class);
        registerPlugin(TaxConsentPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
