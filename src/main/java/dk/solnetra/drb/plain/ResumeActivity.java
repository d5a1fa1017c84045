/*
 * Finishes itself immediately after creation, showing no interface of its own.
 */
package dk.solnetra.drb.plain;

import android.app.Activity;
import android.os.Bundle;

public class ResumeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
