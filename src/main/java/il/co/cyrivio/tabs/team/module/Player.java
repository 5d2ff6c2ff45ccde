/*
 * Builds one player from a JSON object by copying the id, title, shirt number, position and
 * thumbnail url into public string fields. Keys are read in a fixed order, and the first missing
 * or unreadable key stops the reading, so every later field keeps its empty default.
 */
package il.co.cyrivio.tabs.team.module;

import org.json.JSONException;
import org.json.JSONObject;

public class Player
{
    public String id = "";
    public String title = "";
    public String shirt_number = "";
    public String position = "";
    public String picture = "";

    public Player(JSONObject item)
    {
        try
        {
            id = item.getString("ID");
            // The result is discarded, so this call only requires the key. If post_permalink is
            // absent, id is already set but title and every field after it stay empty.
            item.getString("post_permalink");
            if (item.has("post_date"))
                item.getString("post_date");
            title       = item.getString("post_title");
            shirt_number = item.getString("shirt_number");
            position     = item.getString("position");
            if (item.has("post_content"))
                item.getString("post_content");

            picture = item.getJSONObject("thumbnail").getString("url");

            item.getJSONObject("thumbnail").getDouble("width");
            item.getJSONObject("thumbnail").getDouble("height");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

}
