/*
 * Turns one match JSON object into display fields, and answers home and away questions by swapping
 * the club and opponent values on the home_away flag. Parsing stops at the first missing required
 * key, so fields after it keep their empty defaults. The constructor does not fill the lists or
 * status_display. The league and tv getters rebuild their stored links into quoted ASCII URLs.
 */
package il.co.cyrivio.tabs.home.module;

import il.co.cyrivio.tabs.match.lineups.module.Lineup;
import il.co.cyrivio.tabs.match.play.module.Play;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Match {

	public Match(JSONObject jsonObject) {
		try {
			id = jsonObject.getString("ID");
			if (jsonObject.has("post_date")) {
				date = jsonObject.getString("post_date");
			}
			// game_date overrides post_date when both exist, so date holds post_date only when
			// game_date is absent.
			if (jsonObject.has("game_date")) {
				date = jsonObject.getString("game_date");
			}
			if (jsonObject.has("game_title")) {
				title = jsonObject.getString("game_title");
			}
			
			// league, tv, game_home_away and game_date_set are required: if any is missing,
			// everything after it, including both team blocks, stays at its default.
			league = jsonObject.getString("league");
			tv = jsonObject.getString("tv");
			if (jsonObject.has("mode")) {
				mode = jsonObject.getString("mode"); 
			}
			if (jsonObject.has("game_location")) {
				location = jsonObject.getString("game_location");
			}
			home_away = jsonObject.getString("game_home_away");
			has_match_date = jsonObject.getBoolean("game_date_set");
			
			// Both team blocks must hold name, logo and score; a missing maccabi key also leaves
			// every opponent field empty.
			maccabi_name = jsonObject.getJSONObject("maccabi").getString("name");
			maccabi_logo = jsonObject.getJSONObject("maccabi").getString("logo");
			maccabi_score = jsonObject.getJSONObject("maccabi").getString("score");
			
			opponent_name = jsonObject.getJSONObject("opponent").getString("name");
			opponent_logo = jsonObject.getJSONObject("opponent").getString("logo");
			opponent_score = jsonObject.getJSONObject("opponent").getString("score");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	String id = "";
	String date = "";
	String title = "";
	String mode = "";
	public String home_away = "";
	public String location = "";
	String league = "";
	String tv = "";
	
	public String status_display = "";
	public Boolean has_match_date = false;
	
	public String maccabi_name = "";
	public String maccabi_logo = "";
	public String maccabi_score = "";
	
	public String opponent_name = "";
	public String opponent_logo = "";
	public String opponent_score = "";
	
	public List<Play> plays = new ArrayList<Play>();
	public List<String> gallery = new ArrayList<String>();
	public List<Lineup> maccabi = new ArrayList<Lineup>();
	public List<Lineup> opponent = new ArrayList<Lineup>();

	
	/**
	 * Only the exact value "Home" makes the club the home side; any other value, including the
	 * empty default, puts the opponent at home.
	 */
	public String getHomeName() {
		return home_away.equals("Home") ? maccabi_name : opponent_name;
	}
	
	public String getHomeLogo() {
		return home_away.equals("Home") ? maccabi_logo : opponent_logo;
	}
	
	public String getHomeScore() {
		return home_away.equals("Home") ? maccabi_score : opponent_score;
	}
	
	
	/**
	 * Mirror of the home getters: for any home_away other than "Home", the club's values come back
	 * here.
	 */
	public String getAwayName() {
		return home_away.equals("Home") ? opponent_name : maccabi_name;
	}
	
	public String getAwayLogo() {
		return home_away.equals("Home") ? opponent_logo: maccabi_logo;
	}
	
	public String getAwayScore() {
		return home_away.equals("Home") ? opponent_score: maccabi_score;
	}
	
	
	
	public String getDate() {
		return date;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getId() {
		return id;
	}
	
	public String getMode() {
		return mode;
	}
	
	public String getLocation() {
		return location;
	}
	
	/**
	 * Rebuilding through the multi-argument URI constructor quotes illegal characters such as
	 * spaces, and toASCIIString also escapes non-ASCII; escapes already in the link stay as they
	 * are. An empty link returns "" instead of throwing MalformedURLException.
	 */
	public String getLeague() throws UnsupportedEncodingException, URISyntaxException, MalformedURLException{
		if(league.isEmpty())
			return "";
	    URL url = new URL(league);
	    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	    // The constructor quotes every '%', so escapes already in the link are given back.
	    return uri.toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}
	
	/**
	 * Same rebuild as getLeague, on the tv link: a path "/a b%20c" comes out of the constructor as
	 * "/a%20b%2520c" and after the replace as "/a%20b%20c".
	 */
	public String getTv() throws UnsupportedEncodingException, URISyntaxException, MalformedURLException{
		if(tv.isEmpty())
			return "";
	    URL url = new URL(tv);
	    URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	    // The constructor quotes every '%', so escapes already in the link are given back.
	    return uri.toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}

}
