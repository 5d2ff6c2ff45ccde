/*
 * Checks rules that need no screen: how MtaSettings maps the stored language to resources, API
 * hosts and fonts, how it stores push flags, how its wrapping counters and dialog flag behave, how
 * DateUtils parses, formats and steps to a weekday, and how Match places the club and the opponent
 * and encodes links. Settings are read back both through MtaSettings and straight from the
 * MTASHARED preferences to pin the stored keys and values.
 */
package il.co.cyrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import il.co.cyrivio.services.MtaSettings;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void settingsFollowTheStoredLanguageAndWrapCounters() {
        Application app = RuntimeEnvironment.getApplication();
        MtaSettings settings = new MtaSettings(app);
        SharedPreferences prefs = app.getSharedPreferences("MTASHARED", Context.MODE_PRIVATE);

        // An unsupported code is stored as given, but the returned context falls back to English
        // resources, and the API url carries no language segment.
        Context english = settings.setLanguage("fr");
        assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fr", settings.getLanguage());
        assertEquals("https://cdn.club-site.example/jsonapi/news", settings.getApiUrl("jsonapi/news"));
        settings.setLanguage("en");
        // Only English adds an /en/ segment, on both the cdn and the live host.
        assertEquals("https://cdn.club-site.example/en/jsonapi/news", settings.getApiUrl("jsonapi/news"));
        assertEquals("https://www.club-site.example/en/jsonapi/push", settings.getApiLiveUrl("jsonapi/push"));
        assertEquals("LeagueGothic-Regular.otf", settings.getFontName());
        // "he" and "iw" both give Hebrew strings, no language segment and the Hebrew font.
        Context hebrew = settings.setLanguage("he");
        assertEquals("גלריה", hebrew.getString(R.string.gallery));
        assertEquals("https://www.club-site.example/jsonapi/push", settings.getApiLiveUrl("jsonapi/push"));
        assertEquals("FbPracticaNarrow-Regular.otf", settings.getFontName());
        assertEquals("גלריה", settings.setLanguage("iw").getString(R.string.gallery));

        // Push flags default to on and are stored as "on" or "off" under MTAPUSHKEY3 followed by
        // the flag name.
        assertTrue(settings.getPushMode("PushGoals"));
        settings.setPushMode("PushGoals", false);
        assertEquals("off", prefs.getString("MTAPUSHKEY3PushGoals", null));
        assertFalse(settings.getPushMode("PushGoals"));
        settings.setPushMode("PushGoals", true);
        assertEquals("on", prefs.getString("MTAPUSHKEY3PushGoals", null));
        assertTrue(settings.getPushMode("PushGoals"));

        // Counters wrap to zero: launches go 1 to 2 and then back to 0, and page views go 13 to 14
        // and then back to 0.
        prefs.edit().putInt("NumOfAppLaunchesKey", 1).putInt("NumOfPageViewsKey", 13).commit();
        settings.incrementNumOfLaunches();
        settings.incrementNumOfPageViews();
        assertEquals(2, settings.getNumOfAppLaunches());
        assertEquals(14, settings.getNumOfPageViews());
        settings.incrementNumOfLaunches();
        settings.incrementNumOfPageViews();
        assertEquals(0, settings.getNumOfAppLaunches());
        assertEquals(0, settings.getNumOfPageViews());

        // The notification dialog flag defaults to true until it is set.
        assertTrue(settings.getShowPushNotificationDialog());
        settings.setShowPushNotificationDialog(false);
        assertFalse(settings.getShowPushNotificationDialog());
    }

    @Test
    public void datesParseFormatAndStepToTheWeekday() {
        long now = System.currentTimeMillis();
        // Empty or unparseable text gives the current time, checked to within five seconds.
        assertTrue(Math.abs(DateUtils.convertDate("yyyy-MM-dd HH:mm:ss", "").getTimeInMillis() - now) < 5000);
        assertTrue(Math.abs(DateUtils.convertDate("yyyy-MM-dd HH:mm:ss", "soon").getTimeInMillis() - now) < 5000);

        // Stepping to Saturday from Tuesday 27/04 goes back to 24/04, from Wednesday 28/04 forward
        // to 01/05, and a Saturday stays on itself.
        Calendar tuesday = DateUtils.convertDate("yyyy-MM-dd HH:mm:ss", "2027-04-27 19:30:00");
        assertEquals("27/04/2027 19:30", DateUtils.convertCalendarToStringFormat("dd/MM/yyyy HH:mm", tuesday));
        assertEquals("24/04", DateUtils.convertCalendarToStringFormat("dd/MM", DateUtils.getNextDate(Calendar.SATURDAY, tuesday)));
        Calendar wednesday = DateUtils.convertDate("yyyy-MM-dd", "2027-04-28");
        assertEquals("01/05", DateUtils.convertCalendarToStringFormat("dd/MM", DateUtils.getNextDate(Calendar.SATURDAY, wednesday)));
        Calendar saturday = DateUtils.convertDate("yyyy-MM-dd", "2027-05-01");
        assertEquals("01/05", DateUtils.convertCalendarToStringFormat("dd/MM", DateUtils.getNextDate(Calendar.SATURDAY, saturday)));
        // Stepping from Wednesday 28/04 to Monday gives the coming Monday, 03/05.
        Calendar monday = DateUtils.getNextDate(Calendar.MONDAY, DateUtils.convertDate("yyyy-MM-dd", "2027-04-28"));
        assertEquals("03/05", DateUtils.convertCalendarToStringFormat("dd/MM", monday));
    }

    @Test
    public void matchSidesFollowHomeAwayAndLinksAreEncoded() throws Exception {
        JSONObject json = ClubTest.sample().getJSONObject("homepage").getJSONObject("match");
        // A league link with non-ASCII letters and a space comes back percent-encoded.
        json.put("league", "https://cdn.club.example/media/ליגה 1.png");
        json.getJSONObject("maccabi").put("score", "2");
        json.getJSONObject("opponent").put("score", "0");
        // In a home game the club's own object gives the home name, score and logo, and the
        // opponent takes the away side.
        Match home = new Match(json);
        assertEquals("Cyrivio FC", home.getHomeName());
        assertEquals("2", home.getHomeScore());
        assertEquals("https://cdn.club.example/media/rival_a.png", home.getAwayLogo());
        assertEquals("https://cdn.club.example/media/%D7%9C%D7%99%D7%92%D7%94%201.png", home.getLeague());

        // "Away" swaps the sides, so the opponent becomes home; an empty league stays empty.
        Match away = new Match(json.put("game_home_away", "Away").put("league", ""));
        assertEquals("Harbor Town", away.getHomeName());
        assertEquals("0", away.getHomeScore());
        assertEquals("Cyrivio FC", away.getAwayName());
        assertEquals("2", away.getAwayScore());
        assertEquals("https://cdn.club.example/media/club.png", away.getAwayLogo());
        assertEquals("", away.getLeague());

        // Links that are already percent-encoded are returned unchanged, not encoded a second
        // time.
        String encoded = "https://cdn.club.example/media/tv%201.png?q=a%26b";
        Match links = new Match(json.put("league", encoded).put("tv", encoded));
        assertEquals(encoded + " " + encoded, links.getLeague() + " " + links.getTv());
    }
}
