/*
 * Base activity that builds settings from the base context in onCreate and reapplies the stored
 * language there and on each configuration change.
 */
package il.co.cyrivio;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import il.co.cyrivio.services.MtaSettings;

public class MtaActivity extends Activity {

    MtaSettings settings;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // onConfigurationChanged uses this field, which is set here first.
        settings = new MtaSettings(getBaseContext());
        settings.setLanguage(settings.getLanguage());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        settings.setLanguage(settings.getLanguage());
    }
}
