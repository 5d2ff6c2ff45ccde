/*
 * Builds a match's lineup list from the Match stored by newInstance, flattening its two player
 * lists into an ordered list of TableSection rows that LineupsAdapter turns into views. There are
 * six groups, each opened by a header row: starters of each side (position below 5, sub 0), then
 * substitutes of each side (position below 5, sub 1), then each side's position-5 entries. The
 * match's plays list goes to the adapter so each player row can show that player's events. Without
 * a Match, the layout is returned with no adapter set.
 */
package il.co.cyrivio.tabs.match.lineups;

import android.content.Context;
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

public class Lineups extends MtaFragment {

    ListView listView;
    LineupsAdapter adapter;
    private Match match;
    /**
     * Rebuilt on every onCreateView call.
     */
    List<TableSection> sections = new ArrayList<TableSection>();

    /**
     * The match is assigned straight to the field, not passed through fragment arguments; it must
     * be set before the view is created, or the list stays empty.
     */
    public static Lineups newInstance(Match match) {
        Lineups fragment = new Lineups();
        fragment.match = match;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.homepage_no_refresh, container, false);
        // The view's context supplies the localized substitution and coach labels used in the
        // header titles.
        Context ctx = view.getContext();

        if (match != null) {
            // Cleared first so a recreated view does not append a second copy of every group.
            sections.clear();

            // A header row carries a title and a type string; 'header_stats' headers get a
            // different cell layout from the 'header' ones used for the coach groups.
            sections.add(new TableSection(match.maccabi_name, "header_stats"));
            for (int i = 0; i < match.maccabi.size(); i++) {
                // A starter has position under 5 and sub 0. For example, position 2 with sub 0
                // lands here, while position 2 with sub 1 goes to the substitutes group further
                // down.
                if (match.maccabi.get(i).position < 5 && match.maccabi.get(i).sub == 0) {
                    sections.add(new TableSection("lineup", match.maccabi.get(i)));
                }
            }

            // Opponent
            sections.add(new TableSection(match.opponent_name, "header_stats"));
            for (int i = 0; i < match.opponent.size(); i++) {
                if (match.opponent.get(i).position < 5 && match.opponent.get(i).sub == 0) {
                    sections.add(new TableSection("lineup", match.opponent.get(i)));
                }
            }

            // Maccabi sub
            sections.add(new TableSection(match.maccabi_name + " (" + ctx.getResources().getString(R.string.substitution) + ")", "header_stats"));
            for (int i = 0; i < match.maccabi.size(); i++) {
                if (match.maccabi.get(i).position < 5 && match.maccabi.get(i).sub == 1) {
                    sections.add(new TableSection("lineup", match.maccabi.get(i)));
                }
            }

            // Opponent sub
            sections.add(new TableSection(match.opponent_name + " (" + ctx.getResources().getString(R.string.substitution) + ")", "header_stats"));
            for (int i = 0; i < match.opponent.size(); i++) {
                if (match.opponent.get(i).position < 5 && match.opponent.get(i).sub == 1) {
                    sections.add(new TableSection("lineup", match.opponent.get(i)));
                }
            }

            // Maccabi coach
            sections.add(new TableSection(match.maccabi_name + " (" + ctx.getResources().getString(R.string.coach) + ")", "header"));
            for (int i = 0; i < match.maccabi.size(); i++) {
                // Position-5 entries get type 'lineup5', which the adapter renders with the title
                // only. An entry with position above 5 appears in no group at all.
                if (match.maccabi.get(i).position == 5) {
                    sections.add(new TableSection("lineup5", match.maccabi.get(i)));
                }
            }

            // Opponent coach
            sections.add(new TableSection(match.opponent_name + " (" + ctx.getResources().getString(R.string.coach) + ")", "header"));
            for (int i = 0; i < match.opponent.size(); i++) {
                if (match.opponent.get(i).position == 5) {
                    sections.add(new TableSection("lineup5", match.opponent.get(i)));
                }
            }

            // The adapter is given this same sections list object and the match's plays list.
            adapter = new LineupsAdapter(sections, view.getContext(), match.plays);

            listView = view.findViewById(R.id.listHome);
            listView.setAdapter(adapter);

        }

        return view;
    }
}
