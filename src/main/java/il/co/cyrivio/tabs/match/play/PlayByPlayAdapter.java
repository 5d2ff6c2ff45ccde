/*
 * Renders play-by-play rows. A 'match' section becomes a summary cell with team logos, names,
 * scores, title, and league and TV images. A 'play' section becomes a cell with the minute and
 * text. Each of these rows is inflated fresh; any other type returns the recycled view unchanged.
 */
package il.co.cyrivio.tabs.match.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import il.co.cyrivio.R;
import il.co.cyrivio.services.TCImageLoader;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class PlayByPlayAdapter extends BaseAdapter {

    List<TableSection> sections = new ArrayList<TableSection>();
    private Context ctx;
    /**
     * One loader per adapter, built from the adapter's context and used for every image in the
     * match cell.
     */
    TCImageLoader imageLoader;

    public PlayByPlayAdapter(List<TableSection> sections, Context _ctx) {
        this.sections = sections;
        this.ctx = _ctx;
        this.imageLoader = new TCImageLoader(ctx);
    }

    @Override
    public int getCount() {
        return this.sections.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // Falls back to the recycled view when the section type is unknown
        View rowView = view;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableSection section = this.sections.get(i);
        if (section.getType() == "match") {
            rowView = inflater.inflate(R.layout.match_cell, viewgroup, false);

            imageLoader.display(section.getMatch().getHomeLogo(), rowView.findViewById(R.id.matchTeamHome), R.drawable.image_placeholder);
            ((TextView) rowView.findViewById(R.id.matchTitleHome)).setText(section.getMatch().getHomeName());
            imageLoader.display(section.getMatch().getAwayLogo(), rowView.findViewById(R.id.matchTeamAway), R.drawable.image_placeholder);
            ((TextView) rowView.findViewById(R.id.matchTitleAway)).setText(section.getMatch().getAwayName());

            ((TextView) rowView.findViewById(R.id.matchTitle)).setText(section.getMatch().getTitle());
            ((TextView) rowView.findViewById(R.id.matchLive)).setText("");
            ((TextView) rowView.findViewById(R.id.teamScoreHome)).setText(section.getMatch().getHomeScore());
            ((TextView) rowView.findViewById(R.id.teamScoreAway)).setText(section.getMatch().getAwayScore());
            // INVISIBLE hides the match-center label but keeps its space in the layout.
            rowView.findViewById(R.id.textMatchCenter).setVisibility(View.INVISIBLE);

            // The matchLive text, cleared just above, gets the status text only in live mode;
            // otherwise it stays blank.
            if (section.getMatch().getMode().equals("live")) {
                ((TextView) rowView.findViewById(R.id.matchLive)).setText(section.getMatch().status_display);
            }

            // getLeague and getTv can throw encoding, URI or URL exceptions. Any of them is
            // printed and skips the rest of the block, so a failing league image also leaves the
            // TV image unloaded.
            try {
                imageLoader.display(section.getMatch().getLeague(), rowView.findViewById(R.id.matchLeague), R.drawable.image_placeholder);
                imageLoader.display(section.getMatch().getTv(), rowView.findViewById(R.id.macthTv), R.drawable.image_placeholder);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            if (section.getType() == "play") {
                // The play text has its backslashes removed before display, just as player names
                // are cleaned in the lineup rows.
                rowView = inflater.inflate(R.layout.playbyplay_cell, viewgroup, false);

                ((TextView) rowView.findViewById(R.id.playMin)).setText(section.getPlay().min);
                ((TextView) rowView.findViewById(R.id.playText)).setText(section.getPlay().line.replace("\\", ""));
            }
        }

        return rowView;

    }

}
