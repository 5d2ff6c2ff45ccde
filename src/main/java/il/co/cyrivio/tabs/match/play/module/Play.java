/*
 * Builds one play entry from a JSON object, copying its fields as strings. Fields not reached
 * before a parse error stay empty.
 */
package il.co.cyrivio.tabs.match.play.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Play {
	public String min = "";
	public String type = "";
	public String line = "";
	public String player1 = "";
	public String player2 = "";
	public Play(JSONObject json){
		// Fields are read in this order, so a missing key stops assignment there. Earlier fields
		// keep their values, and later ones, including line, stay empty.
		try {
			this.min = json.getString("min");
			this.type = json.getString("type");
			this.player1 = json.getString("player1");
			this.player2 = json.getString("player2");
			String comment = json.getString("comment");
			String line = json.getString("line");
			// Joins line and comment with a space and then trims, so "Goal" with an empty comment
			// gives "Goal".
			this.line = (line+" "+comment).trim();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
