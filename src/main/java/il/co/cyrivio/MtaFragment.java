/*
 * Base fragment that, on creation, builds settings from the application context, reapplies the
 * stored language, counts a page view and may ask the user to turn notifications on.
 */
package il.co.cyrivio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.util.IntentUtils;

public class MtaFragment extends Fragment {

    public MtaSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is non-null here because onCreate runs while the fragment is attached.
        settings = new MtaSettings(getActivity().getApplicationContext());
        settings.setLanguage(settings.getLanguage());
        settings.incrementNumOfPageViews();
        checkNotificationSettings();
    }

    public void checkNotificationSettings() {
        int numOfAppLaunches = settings.getNumOfAppLaunches();
        // Read after the increment in onCreate.
        int numOfPageViews = settings.getNumOfPageViews();
        boolean showPushNotificationDialog = settings.getShowPushNotificationDialog();

        NotificationManagerCompat compat = NotificationManagerCompat.from(getActivity());
        boolean notificationsEnabled = compat.areNotificationsEnabled();

        // The prompt needs notifications off, plus the flag set or zero page views, plus zero page
        // views or zero launches. Example: flag on, 5 page views, 0 launches and notifications off
        // show it; flag on, 5 views and 3 launches do not.
        if ((showPushNotificationDialog == true || numOfPageViews == 0) && notificationsEnabled == false
            && (numOfPageViews == 0 || numOfAppLaunches == 0)) {
            showPushNotificationDialog();

            // Set showPushNotificationDialog to false in our settings so it doesn't prompt again.
            settings.setShowPushNotificationDialog(false);
        }
    }

    /**
     * Asks the user to turn notifications on, and opens the app's notification settings when
     * they agree.
     */
    public void showPushNotificationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.notifications_prompt)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the notification settings page for this app's package.
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        IntentUtils.startIntentIfAvailable(getActivity(), intent);
                    }
                })
                .setNegativeButton(R.string.No, null)
                .show();
    }
}
