/*
 * Reacts to a broadcast by sending the stored push token to the live server when it differs from
 * the last reported one, then stores the token the server returns. onReceive builds an MtaSettings
 * for the received context and starts a new thread. That thread builds the registration URL and
 * hands it to HttpAsyncTask, whose doInBackground performs the blocking GET and whose
 * onPostExecute parses the JSON reply. When the returned token is new, enableAllPushSettings turns
 * on seven topic switches and sends one notify request per topic through the same task class.
 */
package il.co.cyrivio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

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

public class PackageUpdateReceiver extends BroadcastReceiver {

    Context context;
    MtaSettings settings;

    @Override
    public void onReceive(Context c, Intent intent) {
        context = c;
        settings = new MtaSettings(c);
        // onReceive returns at once; the package lookup and the request run on the new thread.
        registerBackground();
    }

    private void registerBackground() {

        (new Thread(new Runnable() {

            public void run() {
                Log.i("ufo", "token ...");

                PackageInfo info;
                try {

                    // The package info supplies versionCode for the ver query parameter; if the
                    // lookup throws, the catch below skips the request.
                    info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    String push = settings.getPush();

                    // Skips the request when no token is stored or the stored token equals the
                    // recorded reported one.
                    if (!push.equals(settings.getPushUpdated()) && !push.isEmpty()) {
                        // The language code sent maps "iw" back to "he". For example, token "abc",
                        // language "iw" and versionCode 12 give
                        // "jsonapi/push?os=android&token=abc&lng=he&ver=12".
                        String endPointUrl = "jsonapi/push?os=android&token=" + push + "&lng=" + ((settings.getLanguage().equals("iw")) ? "he" : settings.getLanguage()) + "&ver=" + info.versionCode;
                        HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
                        httpAsyncTask.execute(settings.getApiLiveUrl(endPointUrl));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        })).start();
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL is fetched; any further arguments are ignored.
            return PackageUpdateReceiver.GET(urls[0]);
        }
        // Stores the returned push token and re-enables all push settings when it changed.
        @Override
        protected void onPostExecute(String result) {
            boolean refreshSettings = false;
            try {
                // A reply that fails to parse, such as the empty string from a failed GET or the
                // "Did not work!" text, goes to the catch with nothing stored.
                JSONObject jObj = new JSONObject(result);

                if (jObj.has("data")) {

                    JSONObject jObjData = jObj.getJSONObject("data");

                    String token = jObjData.getString("token");

                    // The notify replies sent by enableAllPushSettings also arrive here. If they
                    // carry the same token, no further refresh follows, and a reply with no data
                    // key changes nothing.
                    if (settings.getPush().isEmpty() || !settings.getPush().equals(token))
                        refreshSettings = true;

                    settings.setPush(token);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (refreshSettings)
              enableAllPushSettings();
        }
    }

    /**
     * Each topic is stored as on before its URL is built, so the val parameter reads "on" for all
     * seven. The requests run as separate tasks, and their replies come back to onPostExecute.
     */
    private void enableAllPushSettings() {

        PackageInfo info;
        try {

            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String[] flags = {
                    "PushNews",
                    "PushLinups",
                    "PushStart",
                    "PushSecondHTStart",
                    "PushGoals",
                    "PushHT",
                    "PushFT"
            };

            for (int i = 0; i < flags.length; i++) {
                String flag = flags[i];
                settings.setPushMode(flag, true);
                String pushUrl = "jsonapi/notify?os=android&token=" + settings.getPush() + "&slug=" + flag + "&val=" + ((settings.getPushMode(flag)) ? "on" : "off") + "&ver=" + info.versionCode;
                HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
                httpAsyncTask.execute(settings.getApiLiveUrl(pushUrl));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread. It returns the body as one string, "Did not work!" when the
     * entity gives no stream, or "" when any exception is thrown.
     */
    public static String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

            // receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * Joins lines with no separator, so line breaks in the body are dropped; the stream is closed
     * even if reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

}
