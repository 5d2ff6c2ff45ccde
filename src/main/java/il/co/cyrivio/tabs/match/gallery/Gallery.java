/*
 * Fragment that lists a match's photo URLs three to a row and opens a full-screen slider at the
 * tapped photo. onCreateView wraps each URL in a TableSection for GalleryAdapter. A touch listener
 * remembers the last finger x, and the item click combines that x with the row position to find
 * the photo index. The match is set only through newInstance; without it, or with no photos, the
 * list is empty.
 */
package il.co.cyrivio.tabs.match.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import il.co.cyrivio.MatchActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.SliderActivity;
import il.co.cyrivio.tabs.home.module.Match;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends MtaFragment {

    GalleryAdapter adapter;
    ListView listView;
    List<TableSection> sections = new ArrayList<TableSection>();
    private Match match;

	public static Gallery newInstance(Match match){
        Gallery f = new Gallery();
        f.match = match;
        return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homepage_no_refresh, container, false);

        // Clearing first keeps the rows from doubling when the view is created again for the same
        // fragment instance.
        sections.clear();

		if (match != null && match.gallery != null) {
	        for (int i=0 ; i < match.gallery.size(); i++) {
	        	sections.add(new TableSection("gallery", match.gallery.get(i)));
	        }
		}
 
        adapter = new GalleryAdapter(sections, view.getContext());
        listView = view.findViewById(R.id.listHome);

        listView.setAdapter(adapter);
        listView.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
		        // Returning false lets the list go on to its own click handling; the x stored here
		        // is read by the click handler below.
		        touchPositionX = (int) event.getX();
				return false;
			}
         });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemview, int position, long id) {
				
		        // The slider gets every photo URL, not only those in the tapped row.
		        ArrayList<String> list = new ArrayList<String>();
		        for (int i=0; i < match.gallery.size(); i++) {
		        	list.add(match.gallery.get(i).toString());
		        }

			    DisplayMetrics displayMetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	            int colWidth = displayMetrics.widthPixels/3;
	            
	            // columns are counted from the right edge of the row
	            int index = 2 - touchPositionX / colWidth;
	            // Example: on a 1080-pixel screen colWidth is 360; a tap at x=100 on row 1 gives
	            // column 2 - 0 = 2 and index 3 + 2 = 5.
	            index = (position * 3) + index;
	            // An empty cell of the last row has no photo to open.
	            if (index >= list.size())
	                return;
	            
	            Log.i("ufo","touchPositionX "+index);
	            
				MatchActivity activity = (MatchActivity) getActivity();
	        	Intent intent = new Intent(activity, SliderActivity.class);
	        	Bundle bundle = new Bundle();
	        	bundle.putStringArrayList("photos",list );
	        	bundle.putInt("position", index);
                intent.putExtras(bundle);  
	        	startActivity(intent);
 			}
        });
        return view;
    }
    private int touchPositionX;

    
    

}
