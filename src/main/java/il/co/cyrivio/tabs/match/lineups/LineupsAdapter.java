/*
 * Turns the flat TableSection list built by Lineups into list rows, inflating a new view for every
 * position. A player row shows shirt number and name, then scans the whole plays list to fill
 * minute columns for goals, substitutions, yellow cards and red cards. A position-5 row shows only
 * its title, and every other type becomes a header cell. Each player row therefore costs one full
 * pass over all plays.
 */
package il.co.cyrivio.tabs.match.lineups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import il.co.cyrivio.R;
import il.co.cyrivio.tabs.home.module.TableSection;
import il.co.cyrivio.tabs.match.play.module.Play;

import java.util.ArrayList;
import java.util.List;

public class LineupsAdapter extends BaseAdapter {

    List<TableSection> sections = new ArrayList<TableSection>();
    /**
     * The match's play events, tied to players by comparing player1 and player2 with the lineup
     * id.
     */
    public List<Play> plays = new ArrayList<Play>();
    private Context ctx;

    public LineupsAdapter(List<TableSection> sections, Context _ctx, List<Play> _plays) {
        this.sections = sections;
        this.ctx = _ctx;
        this.plays = _plays;
    }

    @Override
    public int getCount() {
        return this.sections.size();
    }

    @Override
    public Object getItem(int i) {
        // No item objects or ids are exposed; getView looks up each row by position alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView;

        // The recycled view argument is not used; every call inflates a fresh row.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableSection section = this.sections.get(i);
        if (section.getType() == "lineup") {

            rowView = inflater.inflate(R.layout.lineups_cell, viewgroup, false);

            ((TextView) rowView.findViewById(R.id.playerName)).setText(section.getLineup().shirt_number + " " + section.getLineup().title.replace("\\", ""));

            ((TextView) rowView.findViewById(R.id.textMin)).setText("-");
            ((TextView) rowView.findViewById(R.id.textYellow)).setText("-");
            ((TextView) rowView.findViewById(R.id.textRed)).setText("-");
            ((TextView) rowView.findViewById(R.id.textGoals)).setText("-");

            // Each stat column starts as '-'. The first matching play replaces it with that
            // minute, and later plays append after a space, in the order of the plays list. For
            // example, goals at minutes 12 and 40 give '12 40', and a player with no events keeps
            // '-' in every column.
            for (int p = 0; p < plays.size(); p++) {
                Play play = plays.get(p);
                // player1 is the acting player, whose goals, substitutions and cards are recorded.
                // A null player1 would make this equals call throw.
                if (play.player1.equals(section.getLineup().id)) {

                    if (play.type.equals("Goal scored by player")) {
                        TextView textGoals = rowView.findViewById(R.id.textGoals);
                        // '-' marks a column that has no minute yet.
                        if (textGoals.getText().equals("-")) {
                            textGoals.setText(play.min);
                        } else {
                            textGoals.setText(textGoals.getText() + " " + play.min);
                        }
                    }

                    // A substitution is counted here for player1 and again below for player2, so
                    // both players involved get the minute in their textMin column.
                    if (play.type.equals("Substitution")) {
                        TextView textMin = rowView.findViewById(R.id.textMin);
                        if (textMin.getText().equals("-")) {
                            textMin.setText(play.min);
                        } else {
                            textMin.setText(textMin.getText() + " " + play.min);
                        }
                    }

                    if (play.type.equals("Yellow card")) {
                        TextView textYellow = rowView.findViewById(R.id.textYellow);
                        if (textYellow.getText().equals("-")) {
                            textYellow.setText(play.min);
                        } else {
                            textYellow.setText(textYellow.getText() + " " + play.min);
                        }
                    }

                    if (play.type.equals("Red card")) {
                        TextView textRed = rowView.findViewById(R.id.textRed);
                        if (textRed.getText().equals("-")) {
                            textRed.setText(play.min);
                        } else {
                            textRed.setText(textRed.getText() + " " + play.min);
                        }
                    }
                }

                // player2 is checked separately from player1, and only substitutions are shown for
                // it.
                if (play.player2.equals(section.getLineup().id)) {

                    if (play.type.equals("Substitution")) {
                        TextView textMin = rowView.findViewById(R.id.textMin);
                        if (textMin.getText().equals("-")) {
                            textMin.setText(play.min);
                        } else {
                            textMin.setText(textMin.getText() + " " + play.min);
                        }
                    }
                }

            }

        } else if (section.getType() == "lineup5") {

            // Position-5 rows reuse the player cell layout, but show the title without a shirt
            // number and leave the stat columns empty rather than '-'.
            rowView = inflater.inflate(R.layout.lineups_cell, viewgroup, false);

            ((TextView) rowView.findViewById(R.id.playerName)).setText(section.getLineup().title);

            ((TextView) rowView.findViewById(R.id.textMin)).setText("");
            ((TextView) rowView.findViewById(R.id.textYellow)).setText("");
            ((TextView) rowView.findViewById(R.id.textRed)).setText("");
            ((TextView) rowView.findViewById(R.id.textGoals)).setText("");

        } else {
            // Any type other than 'lineup', 'lineup5' or 'header_stats' gets the plain header
            // cell; this covers the coach headers typed 'header'.
            if (section.getType() == "header_stats") {
                rowView = inflater.inflate(R.layout.header_stats_cell, viewgroup, false);
                ((TextView) rowView.findViewById(R.id.name)).setText(section.getTitle());
            } else {
                rowView = inflater.inflate(R.layout.header_cell, viewgroup, false);
                ((TextView) rowView.findViewById(R.id.name)).setText(section.getTitle());
            }
        }

        return rowView;
    }

}
