/*
 * Holds one lineup entry parsed from JSON: id, title, shirt number, position and substitute flag.
 */
package il.co.cyrivio.tabs.match.lineups.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Lineup {
    public String id = "";
    public String title = "";
    public String shirt_number = "";
    public int position;
    public int sub;

    public Lineup(JSONObject obj) {

        // On the first missing or mistyped key the exception is printed, and later fields keep
        // their defaults: empty strings and 0.
        try {
            this.id = obj.getString("ID");
            this.title = obj.getString("post_title");
            this.shirt_number = obj.getString("shirt_number");
            this.position = obj.getInt("position");
            this.sub = obj.getInt("sub");
            obj.getInt("cap");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
