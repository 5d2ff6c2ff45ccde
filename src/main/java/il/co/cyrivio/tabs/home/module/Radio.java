/*
 * Reads a radio entry's title and stream URL from a JSON object into fields that start as empty
 * strings.
 */
package il.co.cyrivio.tabs.home.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Radio {

	public Radio(JSONObject jsonObject) {
		// Reading stops at the first missing key, so without "title" the stream URL stays empty as
		// well.
		try {
			title = jsonObject.getString("title");
			radio = jsonObject.getString("radio");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	String title = "";
	String radio = "";

	public String getTitle() {
		return this.title;
	}

	/**
	 * The stream URL.
	 */
	public String getRadio() {
		return this.radio;
	}
}
