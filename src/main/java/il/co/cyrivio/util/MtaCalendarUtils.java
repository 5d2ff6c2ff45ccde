/*
 * Downloads the fixtures list and writes each dated match into the device calendar through the
 * Calendar provider, with a 15-minute alert reminder. syncCalendar shows a toast and starts
 * HttpAsyncTask. Its onPostExecute stores the parsed reply in calendarEventsJson and calls
 * addCalendarEvents, which walks the data array and inserts one event row and one reminder row per
 * match. Nothing here checks for events that already exist, so each sync inserts every dated match
 * again.
 */
package il.co.cyrivio.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;
import android.widget.Toast;

import il.co.cyrivio.R;
import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.home.module.Match;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtaCalendarUtils
{
   private Context context;
   public MtaSettings settings;
   /**
    * Set only in onPostExecute after a successful parse, and null until then.
    */
   private JSONObject calendarEventsJson;

   public MtaCalendarUtils(Context c)
   {
      context = c;
      settings = new MtaSettings(context.getApplicationContext());
   }

   public void syncCalendar()
   {
      Toast.makeText(context, context.getResources().getString(R.string.Syncing),
            Toast.LENGTH_SHORT).show();
      // The Syncing toast appears before the request. The Done or error toast comes later, from
      // the task's result.
      new HttpAsyncTask().execute(settings.getApiUrl("jsonapi/fixtures"));
   }

   public void addCalendarEvents()
   {
      // Does nothing until a sync has parsed a reply. After that, each call re-inserts every event
      // from the stored reply.
      if (calendarEventsJson != null)
         addCalendarEvents(calendarEventsJson);
   }

   private void addCalendarEvents(JSONObject json)
   {
      try
      {
         // Every event goes into the calendar whose id is 1.
         int calID = 1;

         // One ContentValues object is reused for every match. The same set of keys is put on each
         // pass, so each new value overwrites the previous one.
         ContentValues values = new ContentValues();

         // If data is missing, this throws into the outer catch, so no event is added and the Done
         // toast is not shown.
         JSONArray matches = json.getJSONArray("data");

         for (int i = 0; i < matches.length(); i++)
         {
            Match m = new Match(matches.getJSONObject(i));

            if (!m.has_match_date)
               continue;


            Log.i("ufo", "event " + m.getTitle());

            values.put(Events.CALENDAR_ID, calID);
            // The event title is home name, a dash, then away name, and the match title goes into
            // the description.
            values.put(Events.TITLE, m.getHomeName() + " - " + m.getAwayName());
            values.put(Events.DESCRIPTION, m.getTitle());
            values.put(Events.EVENT_LOCATION, m.getLocation());

            // Set event start date
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Non-lenient parsing makes a value such as month 13 fail instead of rolling over into
            // the next year.
            format.setLenient(false);

            String dateString = m.getDate();

            Date date = null;
            try
            {
               // No time zone is set on the format, so the date is read in the device's default
               // zone.
               date = format.parse(dateString);
            }
            catch (ParseException e)
            {
               e.printStackTrace();
               // A date that does not fit the pattern gives no event; the other matches go on.
               continue;
            }

            // The start is the parsed time plus two hours (7,200,000 ms), and the end is two hours
            // after that. For example, a parsed 20:00 becomes a 22:00 start and a 00:00 end on the
            // next day.
            long start_timestamp = date.getTime() + (2 * 60 * 60 * 1000);
            long end_timestamp   = start_timestamp + (2 * 60 * 60 * 1000);


            // Always confirmed here, since undated matches were skipped above.
            values.put(Events.STATUS, m.has_match_date == true ? Events.STATUS_CONFIRMED : Events.STATUS_TENTATIVE);
            values.put(Events.DTSTART, start_timestamp);
            values.put(Events.DTEND, end_timestamp);

            // The zone is only a label; DTSTART and DTEND are already absolute millisecond
            // timestamps.
            values.put(Events.EVENT_TIMEZONE, "Europe/London");

            values.put(Events.HAS_ALARM, 1);

            Uri eventUri = context.getApplicationContext().getContentResolver()
                  .insert(Uri.parse("content://com.android.calendar/events"), values);
            // The new event's id is the last segment of the returned Uri, and the reminder below
            // needs it. If insert returns null, this throws into the outer catch, and every later
            // match is skipped.
            long eventID = Long.parseLong(eventUri.getLastPathSegment());

            Log.i("ufo", "eventID " + eventID);

            ContentValues reminderValues = new ContentValues();

            reminderValues.put(Reminders.EVENT_ID, eventID);
            // The alert fires 15 minutes before DTSTART.
            reminderValues.put(Reminders.MINUTES, 15);
            reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);

            context.getApplicationContext().getContentResolver()
                  .insert(Uri.parse("content://com.android.calendar/reminders"), reminderValues);
         }

         // Shown only when the whole loop has finished without an exception.
         Toast.makeText(context, context.getResources().getString(R.string.Done),
               Toast.LENGTH_SHORT).show();
      }
      catch (Exception e)
      {
         // Any failure ends the loop early, and events already inserted stay in the calendar.
         e.printStackTrace();
      }
   }

   /**
    * Returns an empty string on any exception and "Did not work!" when there is no stream. Neither
    * parses as JSON, so onPostExecute shows the error toast.
    */
   public static String GET(String url)
   {
      InputStream inputStream = null;
      String result = "";
      try
      {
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
      }
      catch (Exception e)
      {
         Log.d("InputStream", String.valueOf(e.getMessage()));
      }

      return result;
   }

   /**
    * Lines are joined with no separator, using the platform default charset, and the stream is
    * closed even if reading fails.
    */
   private static String convertInputStreamToString(InputStream inputStream)
         throws IOException
   {
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader( inputStream ));
      String result = "";
      String line = "";
      try
      {
         while( ( line = bufferedReader.readLine() ) != null )
            result += line;
      }
      finally
      {
         inputStream.close();
      }
      return result;
   }

   private class HttpAsyncTask extends AsyncTask<String, Void, String>
   {
      @Override
      protected String doInBackground(String... urls)
      {

         // Only the first url is used, and it runs on a worker thread.
         return GET(urls[0]);
      }

      // Parses the fixtures and adds them to the calendar
      @Override
      protected void onPostExecute(String result)
      {
         try
         {
            // The parsed reply is stored before use, so a later call to addCalendarEvents() can
            // insert the same fixtures again without fetching them.
            calendarEventsJson = new JSONObject(result);

            addCalendarEvents();

         }
         catch (JSONException e)
         {
            e.printStackTrace();
            // Only a reply that is not valid JSON reaches this toast. Failures while inserting
            // events are caught inside addCalendarEvents and show nothing.
            Toast.makeText(context, context.getResources().getString(R.string.default_exception_message),
                  Toast.LENGTH_SHORT).show();
         }
      }
   }
}
