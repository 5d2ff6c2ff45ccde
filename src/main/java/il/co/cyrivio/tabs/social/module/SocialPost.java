package il.co.cyrivio.tabs.social.module;

import android.text.format.DateFormat;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPost {
    String source = "";
    String message = "";
    String picture = "";
    String created_time = "";
    String from_name = "";
    String url = "";
    /**
     * A missing message, picture or time is read as "". Any other missing key throws and ends the
     * parse, so fields read before the failing key keep their values and the rest stay "".
     */
    public SocialPost(JSONObject singleJson){
        try {
            source = singleJson.getString("source");
            message = singleJson.optString("message");
            picture = singleJson.optString("picture");
            // Only a string value is kept; a missing one or a value of any other type leaves the
            // time empty.
            if(singleJson.opt("created_time") instanceof String) {
                created_time = singleJson.getString("created_time");
            }else{
                created_time = "";
            }

            from_name = singleJson.getString("from_name");
            url = singleJson.getString("url");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName(){
        return from_name;
    }
    public String getSource(){
        return source;
    }

    public String getMessage(){
        return message;
    }
    public String getTime() {
        String date = "";
        try {
            // created_time holds seconds since the epoch; ×1000 gives milliseconds, e.g. "1000" →
            // 1000000 ms. An empty time fails to parse and yields "".
            Date dateF = new Date(Long.parseLong(created_time)*1000);
            date = DateFormat.format("dd/MM HH:mm",dateF ).toString();
        }catch (Exception e){
            // an unparseable time is shown as an empty string
        }
        return date;
    }
    public String getPicture(){
        return picture;
    }
    public String getUrl(){return url;}
}
