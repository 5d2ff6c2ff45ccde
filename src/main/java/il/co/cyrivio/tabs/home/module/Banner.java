/*
 * Holds one banner read from a JSON object: its link and image. A missing key stops parsing, so
 * later fields stay empty strings.
 */
package il.co.cyrivio.tabs.home.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {

	public Banner(JSONObject jsonObject) {
		try {
			jsonObject.getString("ID");
			url = jsonObject.getString("url");
			picture = jsonObject.getString("media");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	String url = "";
	public String picture = "";
	
	public String getUrl() {
		return this.url;
	}
	
	
}
