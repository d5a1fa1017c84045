package dk.solnetra.drb.plain;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Interim host for the plugins that compile before MainActivity does. */
public class TestHostActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CookiePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
