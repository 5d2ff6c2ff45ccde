/*
 * Supplies the rows of Team's detail list from TableSection items and picks a layout for each row
 * from its type. The list is held by reference, so Team's changes to its sections show after
 * notifyDataSetChanged or invalidateViews.
 */
package il.co.cyrivio.tabs.team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import il.co.cyrivio.R;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

public class TeamAdaptor extends BaseAdapter {


    private Context ctx;

    List<TableSection> sections = new ArrayList<TableSection>();
    public TeamAdaptor(List<TableSection> items , Context context) {

        // Keeps the caller's list itself, so later changes to it are seen here.
        sections = items;
        ctx = context;
    }

    public void updateSections(List<TableSection> items){
        sections = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    /**
     * Rows carry no item object or id: getItem gives null and getItemId gives 0.
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate the layout for each list row

        LayoutInflater vi;
        // A new row is inflated on every call and convertView is not reused. Stats rows fill five
        // fields from the item's Stats, and the two header types show the title. Any other type,
        // such as Team's profile bio, shows its title in report_cell's stadiumName field.
        vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableSection item = sections.get(position);
        View view;

        if(item.getType() == "stats"){
            view = vi.inflate(R.layout.stats_cell, parent,false);

            TextView matchName = view.findViewById(R.id.matchName);
            TextView textGoals = view.findViewById(R.id.textGoals);
            TextView textMin = view.findViewById(R.id.textMin);
            TextView textRed = view.findViewById(R.id.textRed);
            TextView textYellow = view.findViewById(R.id.textYellow);

            // Backslashes are removed from the team name before it is shown.
            matchName.setText(item.getStats().team.replace("\\", ""));
            textGoals.setText(item.getStats().goal);
            textMin.setText(item.getStats().min);
            textRed.setText(item.getStats().red);
            textYellow.setText(item.getStats().yellow);
        }else if(item.getType() == "header_stats"){
            view = vi.inflate(R.layout.header_stats_cell, parent,false);
            TextView name = view.findViewById(R.id.name);
            name.setText(item.getTitle());
        }
        else if(item.getType() == "header"){
            view = vi.inflate(R.layout.header_cell, parent,false);
            TextView name = view.findViewById(R.id.name);
            name.setText(item.getTitle());
        }
        else{
            view = vi.inflate(R.layout.report_cell, parent,false);
            TextView name = view.findViewById(R.id.stadiumName);
            name.setText(item.getTitle());
        }

        return view;

    }

}
