/*
 * Reads a news post from JSON, keeping its permalink, title, thumbnail URL and video flag. Several
 * values are fetched and dropped. Those lookups still throw when their key is missing, which stops
 * parsing and leaves later fields at their defaults.
 */
package il.co.cyrivio.tabs.home.module;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsPost {

    public NewsPost(JSONObject jsonObject)
    {
        try {

            jsonObject.getString("ID");
            url = jsonObject.getString("post_permalink");

            // post_date and post_content are checked with has first, so their absence never stops
            // parsing.
            if (jsonObject.has("post_date")) {
                jsonObject.getString("post_date");
            }

            title = jsonObject.getString("post_title");
            jsonObject.getString("post_subtitle");
            if (jsonObject.has("post_content")) {
                jsonObject.getString("post_content");
            }

            // picture stuff
            picture = jsonObject.getJSONObject("thumbnail").getString("url");
            
            jsonObject.getJSONObject("thumbnail").getDouble("width");
            jsonObject.getJSONObject("thumbnail").getDouble("height");


            // Without is_video the post counts as not a video.
            if (jsonObject.has("is_video")) {
                is_video = jsonObject.getBoolean("is_video");
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }
	
	String url = "";
	String title ="";
	
	public String picture = "";

    public boolean is_video = false;

	public String getUrl() {
		return url;
	}
}
