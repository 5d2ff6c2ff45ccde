/*
 * Holds the title, video url and thumbnail url of one clip read from a JSON object. A missing key
 * is logged and stops the reading, so the remaining fields stay empty.
 */
package il.co.cyrivio.tabs.tv.module;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPost
{
    public String title = "";
    String video_url = "";
    public String picture = "";

    public VideoPost(JSONObject item)
    {
        try
        {
            // ID and post_permalink are read only to require them. If either is missing, all three
            // fields stay empty.
            item.getString("ID");
            item.getString("post_permalink");
            title       = item.getString("post_title");
            video_url = item.getString("video_url");
            // The thumbnail is a nested object, and only its url is kept.
            picture        = item.getJSONObject("thumbnail").getString("url");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    public String getUrl()
    {
        return this.video_url;
    }
}
