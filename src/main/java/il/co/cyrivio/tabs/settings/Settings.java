/*
 * Builds the settings screen: a language picker, a link to a contact web page and seven switches
 * that each turn one kind of push notification on or off. Each switch is loaded from and saved to
 * MtaSettings under a slug key. Each change is also sent to the server by updatePushSettings,
 * which runs GET on a background HttpAsyncTask. The reply is parsed on the UI thread and its token
 * is stored back in MtaSettings, so the next request carries that token. A language change is
 * saved first, and then the host activity is finished and restarted from its own intent.
 */
package il.co.cyrivio.tabs.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.R;
import il.co.cyrivio.services.MtaSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends Fragment {

    /**
     * Context of the inflated view, used later by the contact-form click to start the browser
     * intent.
     */
    Context ctx;
    /**
     * Created in onCreateView and read by the click listeners, by updatePushSettings and by
     * HttpAsyncTask, so none of them may run before the view is built.
     */
    MtaSettings settings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, null);
        ctx = view.getContext();
        settings = new MtaSettings(view.getContext());
        TextView currentLanguage = view.findViewById(R.id.currentLanguage);
        // Only the stored code "en" shows English; any other stored value, including "iw", shows
        // the Hebrew label.
        String lang = settings.getLanguage().equals("en") ? "English" : "עברית";
        currentLanguage.setText(lang);
        RelativeLayout changeLanguage = view.findViewById(R.id.changeLanguage);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final CharSequence[] items = {"אנגלית (English)", "עברית (Hebrew)"};
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(view.getContext().getResources().getString(R.string.ChooseLanguage));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // A pick only acts when it differs from the stored language: item 0 while
                        // "iw" is stored switches to "en", and item 1 while "en" is stored
                        // switches to "iw". Picking the current language, or any pick while some
                        // other code is stored, does nothing.
                        if (item == 0 && settings.getLanguage().equals("iw")) {
                            settings.setLanguage("en");
                            // The activity is finished and relaunched from its own intent, so the
                            // whole screen is rebuilt after the new language is saved.
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        } else if (item == 1 && settings.getLanguage().equals("en")) {
                            settings.setLanguage("iw");
                            getActivity().finish();
                            startActivity(getActivity().getIntent());
                        }
                    }
                });
                builder.show();
            }
        });

        RelativeLayout contactForm = view.findViewById(R.id.contactForm);
        contactForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first page is used only for "en"; every other stored language gets the
                // second address.
                String url = "https://www.club-site.example/en/info/contact-us/";
                if (!settings.getLanguage().equals("en")) {
                    url = "https://www.club-site.example/%D7%9E%D7%99%D7%93%D7%A2/%D7%A6%D7%95%D7%A8-%D7%A7%D7%A9%D7%A8/";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ctx.startActivity(intent);
            }
        });

        // Each of the seven switches follows the same pattern. The checked state is read from the
        // stored push mode before the listener is attached, because setChecked would otherwise
        // fire the listener and send a server request on every screen load. The slug given to
        // getPushMode and to updatePushSettings must be the same string, spelling included.
        Switch switch1 = view.findViewById(R.id.switch1);
        switch1.setChecked(settings.getPushMode("PushNews"));
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushNews", isChecked);
            }
        });

        Switch switch2 = view.findViewById(R.id.switch2);
        switch2.setChecked(settings.getPushMode("PushLinups"));
        switch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushLinups", isChecked);
            }
        });

        Switch switch3 = view.findViewById(R.id.switch3);
        switch3.setChecked(settings.getPushMode("PushStart"));
        switch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushStart", isChecked);
            }
        });

        Switch switch4 = view.findViewById(R.id.switch4);
        switch4.setChecked(settings.getPushMode("PushGoals"));
        switch4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushGoals", isChecked);
            }
        });

        Switch switch5 = view.findViewById(R.id.switch5);
        switch5.setChecked(settings.getPushMode("PushHT"));
        switch5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushHT", isChecked);
            }
        });

        Switch switch6 = view.findViewById(R.id.switch6);
        switch6.setChecked(settings.getPushMode("PushFT"));
        switch6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushFT", isChecked);
            }
        });

        Switch switch7 = view.findViewById(R.id.switch7);
        switch7.setChecked(settings.getPushMode("PushSecondHTStart"));
        switch7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updatePushSettings("PushSecondHTStart", isChecked);
            }
        });

        // Reports a screen view named Settings. The cast requires the host activity to be
        // MainActivity, otherwise a ClassCastException is thrown here.
        Tracker t = ((MainActivity)getActivity()).getDefaultTracker();
        t.setScreenName("Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return view;
    }

    /**
     * Saves the new state locally first, then tells the server. For push "PushGoals" and val
     * false, the path becomes jsonapi/notify?os=android&token=<stored
     * token>&slug=PushGoals&val=off, which getApiLiveUrl turns into the full address. The local
     * value stays changed even if the request fails. val is unboxed, so it must not be null.
     */
    public void updatePushSettings(String push, Boolean val) {
        settings.setPushMode(push, val);
        String onOff = val ? "on" : "off";
        String url = "jsonapi/notify?os=android&token=" + settings.getPush() + "&slug=" + push + "&val=" + onOff;
        new HttpAsyncTask().execute(settings.getApiLiveUrl(url));
    }

    /**
     * Blocking HTTP GET that returns the response body as one string. Any exception is logged and
     * yields the empty string, which the JSON parsing in onPostExecute then rejects. It must run
     * off the UI thread, so it is called only from doInBackground.
     */
    public static String GET(String url){
        String result = "";
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
            InputStream inputStream = httpResponse.getEntity().getContent();
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
        }

        return result;
    }

    /**
     * Reads the stream line by line and joins the lines with their line breaks removed, so a body
     * of {"a": and 1} on two lines becomes {"a":1}. The stream is closed in the finally block even
     * if reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

    /**
     * Runs GET on a background thread and handles the reply on the UI thread. A new instance is
     * created for each request because an AsyncTask can be executed only once.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is fetched; updatePushSettings always passes exactly one.
            return GET(urls[0]);
        }
        // Stores the push token returned by the server.
        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply must be an object with a data object that holds a token string. If the
                // body is empty, is not JSON or lacks either key, the JSONException is printed and
                // the stored token stays as it was.
                JSONObject json = new JSONObject(result);
                JSONObject dataObject = json.getJSONObject("data");
                settings.setPush(dataObject.getString("token"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
