/*
 * Shows a match's event feed. newInstance stores the Match, and onCreateView builds a NextMatch
 * section wrapping it, followed by one 'play' section per entry in match.plays in list order, then
 * hands them to PlayByPlayAdapter. updateLive writes new status and scores into that same Match
 * object and asks the list to redraw.
 */
package il.co.cyrivio.tabs.match.play;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayByPlay extends MtaFragment {

    ListView listView;
    PlayByPlayAdapter adapter;
    private Match match;
    List<TableSection> sections = new ArrayList<TableSection>();

    public static PlayByPlay newInstance(Match match) {
        PlayByPlay fragment = new PlayByPlay();
        fragment.match = match;
        return fragment;
    }

    /**
     * Copies the live fields from the JSON into the shared Match; a missing key throws before the
     * later fields are written. The redraw is skipped until onCreateView has created the adapter
     * and the list.
     */
    public void updateLive(JSONObject obj) throws JSONException {
        match.status_display = obj.getString("status_display");
        match.maccabi_score = obj.getString("maccabi_score");
        match.opponent_score = obj.getString("not_maccabi_score");

        if (adapter != null && listView != null) {
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.homepage_no_refresh, container, false);

        if (match != null) {
            // Cleared so that a recreated view does not duplicate rows.
            sections.clear();

            sections.add(new TableSection("NextMatch", match));

            for (int i = 0; i < match.plays.size(); i++) {
                sections.add(new TableSection("play", match.plays.get(i)));
            }

            adapter = new PlayByPlayAdapter(sections, view.getContext());

            listView = view.findViewById(R.id.listHome);
            listView.setAdapter(adapter);

        }

        return view;
    }
}
