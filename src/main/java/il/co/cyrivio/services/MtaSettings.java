/*
 * Wraps the app's private preferences file "MTASHARED". It holds the chosen language, the push
 * token state, per-topic push switches, launch and page-view counters and a dialog flag, plus
 * three in-memory strings for the last push message. Every preference method opens the same file
 * through the held context, and writes use apply(), which updates memory at once and saves to disk
 * in the background. The stored language drives URL and font choice: getApiUrl, getApiLiveUrl and
 * getFontName all branch on getLanguage() equalling "en". setLanguage writes that value and also
 * switches the process default locale and the resource configuration.
 */
package il.co.cyrivio.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class MtaSettings {

    /**
     * setLanguage replaces this with a configuration context on API 19 and later, so later calls
     * on this instance read preferences through that new context.
     */
    Context context;

    public MtaSettings(Context context) {

        this.context = context;
    }

    /**
     * Any language other than "en" gets the unprefixed path, including when getLanguage finds
     * nothing stored.
     */
    public String getApiUrl(String endpoint) {

        if (getLanguage().equals("en")) {
            return "https://cdn.club-site.example/en/" + endpoint;
        } else {
            return "https://cdn.club-site.example/" + endpoint;
        }
    }

    /**
     * Uses the same language rule as getApiUrl but on the live host; PackageUpdateReceiver builds
     * its push and notify requests with it.
     */
    public String getApiLiveUrl(String endpoint) {

        if (getLanguage().equals("en")) {
            return "https://www.club-site.example/en/" + endpoint;
        } else {
            return "https://www.club-site.example/" + endpoint;
        }
    }

    /**
     * Any language other than "en" gets the second font file.
     */
    public String getFontName() {

        if (getLanguage().equals("en")) {
            return "LeagueGothic-Regular.otf";
        } else {
            return "FbPracticaNarrow-Regular.otf";
        }
    }



    /**
     * Stores lang exactly as given, then maps "he" or "iw" to the "iw" locale and anything else to
     * "en". For example, "fr" is stored as "fr" but loads English resources.
     */
    public Context  setLanguage(String lang) {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MTALANGUAGEKEY0", lang);
        editor.apply();

        String languageToLoad;

        if (lang.equals("he") || lang.equals("iw"))
            languageToLoad = "iw";
        else
            languageToLoad = "en";

        Locale locale = new Locale(languageToLoad);

        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        // Changes the process-wide default locale, so all later locale-dependent formatting is
        // affected too.
        Locale.setDefault(locale);

        // On API 19 and later the layout direction follows the locale, and the new configuration
        // context is kept in the field and returned. The older branch only changes the shared
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            config.setLayoutDirection(locale);
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
            res.updateConfiguration(config, res.getDisplayMetrics());
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return context;
    }

    /**
     * Returns the empty string when no language has ever been stored, so callers testing for "en"
     * fall into their non-English branch.
     */
    public String getLanguage() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        String val = "";
        if (prefs.contains("MTALANGUAGEKEY0")) {
            val = prefs.getString("MTALANGUAGEKEY0", "he");
        }
        return val;
    }

    /**
     * Records the token that has been reported. PackageUpdateReceiver sends a registration only
     * when getPush() differs from this value.
     */
    public void setPushUpdated(String pushUpdated) {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MTAPUSHKEY3UPDATED", pushUpdated);
        editor.apply();
    }

    public String getPushUpdated() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        String val = "";
        if (prefs.contains("MTAPUSHKEY3UPDATED")) {
            val = prefs.getString("MTAPUSHKEY3UPDATED", "");
        }
        return val;
    }

    public void setPush(String push) {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MTAPUSHKEY3", push);
        editor.apply();
    }

    public String getPush() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        String val = "";
        if (prefs.contains("MTAPUSHKEY3")) {
            val = prefs.getString("MTAPUSHKEY3", "");
        }
        return val;
    }

    /**
     * Each topic switch is its own key, made by appending flag to "MTAPUSHKEY3"; for example,
     * "PushGoals" becomes "MTAPUSHKEY3PushGoals". It is stored as the string "on" or "off".
     */
    public void setPushMode(String flag, Boolean mode) {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MTAPUSHKEY3" + flag, (mode) ? "on" : "off");
        editor.apply();
    }

    /**
     * A topic with no stored key counts as enabled, and a stored value other than "on" counts as
     * disabled.
     */
    public Boolean getPushMode(String flag) {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        Boolean val = true;
        if (prefs.contains("MTAPUSHKEY3" + flag)) {
            val = prefs.getString("MTAPUSHKEY3" + flag, "").equals("on") ? true : false;
        }
        return val;
    }
    /**
     * This is a static field, so the value is shared by every MtaSettings instance in the process
     * and lost when the process ends; the title and content below work the same way.
     */
    private static String lastPushMessageId = "";
    public String getLastPushMessageId() {
        return lastPushMessageId;
    }

    public void setLastPushMessageId(String value) {
        lastPushMessageId = value;
    }


    private static String lastPushMessageTitle = "";
    public String getLastPushMessageTitle() {
        return lastPushMessageTitle;
    }

    public void setLastPushMessageTitle(String value) {
        lastPushMessageTitle = value;
    }


    private static String lastPushMessageContent = "";
    public String getLastPushMessageContent() {
        return lastPushMessageContent;
    }

    public void setLastPushMessageContent(String value) {
        lastPushMessageContent = value;
    }


    public int getNumOfAppLaunches() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        return prefs.getInt("NumOfAppLaunchesKey", 0);
    }

    /**
     * The counter cycles through 0, 1 and 2: from 2 the next value is (2+1)%3 = 0.
     */
    public void incrementNumOfLaunches() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NumOfAppLaunchesKey", (getNumOfAppLaunches()+1) % 3);
        editor.apply();
    }


    public int getNumOfPageViews() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        return prefs.getInt("NumOfPageViewsKey", 0);
    }

    /**
     * The counter cycles through 0 to 14: from 14 it wraps to (14+1)%15 = 0.
     */
    public void incrementNumOfPageViews() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NumOfPageViewsKey", (getNumOfPageViews()+1) % 15);
        editor.apply();
    }


    /**
     * Reads true until a value has been written.
     */
    public boolean getShowPushNotificationDialog() {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        return prefs.getBoolean("ShowPushNotificationDialogKey", true);
    }

    public void setShowPushNotificationDialog(boolean value)
    {
        SharedPreferences prefs = context.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowPushNotificationDialogKey", value);
        editor.apply();
    }

}
