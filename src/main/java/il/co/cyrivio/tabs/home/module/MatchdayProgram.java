/*
 * Builds a matchday program from JSON: a thumbnail URL and one screen for each entry of "screens",
 * kept in array order. Unlike the other models here, it passes a JSONException to its caller
 * instead of keeping partial data.
 */
package il.co.cyrivio.tabs.home.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchdayProgram implements Serializable  {

	public MatchdayProgram(JSONObject jsonObject) throws JSONException {
		thumbnail = jsonObject.getJSONObject("thumbnail").getString("url");
		
		JSONArray jsonArray = jsonObject.getJSONArray("screens");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			screens.add(new MatchdayProgramScreen(object));
		}
	}
	
	public String thumbnail = "";
	public List<MatchdayProgramScreen> screens = new ArrayList<MatchdayProgramScreen>();
	
	/**
	 * Inner, non-static class, so each screen holds a reference to its program; both are
	 * Serializable, so the program and its screens serialize together. Only preview is optional.
	 */
	public class MatchdayProgramScreen implements Serializable {
	
		public MatchdayProgramScreen(JSONObject jsonObject) throws JSONException {
			type = jsonObject.getString("type");
			url = jsonObject.getString("url");
			media = jsonObject.getString("media");
			if (jsonObject.has("preview"))
				preview = jsonObject.getString("preview");
		}
		
		public String type = "";
		public String url = "";
		public String media = "";
		public String preview = "";
	}
}
