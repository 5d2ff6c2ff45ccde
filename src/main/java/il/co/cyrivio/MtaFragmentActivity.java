package il.co.cyrivio;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import il.co.cyrivio.services.MtaSettings;

public class MtaFragmentActivity extends FragmentActivity {

    MtaSettings settings;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Same as MtaActivity: the saved language is applied on create and after every
        // configuration change.
        settings = new MtaSettings(getBaseContext());
        settings.setLanguage(settings.getLanguage());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        settings.setLanguage(settings.getLanguage());
    }
}
