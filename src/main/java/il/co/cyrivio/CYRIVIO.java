/*
 * Application subclass that, at process start, builds the shared settings, counts a launch, sets
 * the push-prompt flag to true and logs an app-loaded analytics event.
 */
package il.co.cyrivio;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import il.co.cyrivio.services.MtaSettings;

public class CYRIVIO extends Application {

    MtaSettings settings;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // settings already exists here because attachBaseContext runs before onCreate.
        settings.incrementNumOfLaunches();
        // MtaFragment shows its notification prompt only while this flag is on, and turns it off
        // after showing it.
        settings.setShowPushNotificationDialog(true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LOADED");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "APP_LOADED");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "APP");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Built from the raw base context before the framework attaches it.
        settings = new MtaSettings(base);
        super.attachBaseContext(base);
    }

}
