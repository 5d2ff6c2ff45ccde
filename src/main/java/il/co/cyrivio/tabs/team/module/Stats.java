/*
 * Copies team, min, yellow, red and goal from fixed positions 2, 4, 6, 7 and 9 of a JSON array,
 * and never reads position 0.
 */
package il.co.cyrivio.tabs.team.module;

import org.json.JSONArray;
import org.json.JSONException;

public class Stats
{
    public String team = "";
    public String min = "";
    public String yellow = "";
    public String red = "";
    public String goal = "";

    /**
     * Positions 1 to 10 are read in order, and the first failure stops the rest. For example, a
     * nine-element array (indices 0 to 8) fills every field except goal, which stays empty.
     */
    public Stats(JSONArray item)
    {
        try
        {
            item.getString(1);
            team = item.getString(2);
            item.getString(3);
            min    = item.getString(4);
            item.getString(5);
            yellow = item.getString(6);
            red    = item.getString(7);
            item.getString(8);
            goal = item.getString(9);
            item.getString(10);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

}
