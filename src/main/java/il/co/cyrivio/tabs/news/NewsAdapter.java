/*
 * Adapts the shared list of TableSection rows for the news ListView. Rows of type "news" get a
 * title, a thumbnail from TCImageLoader and a camera icon for videos. Any other type is drawn as a
 * header cell showing its title.
 */
package il.co.cyrivio.tabs.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.cyrivio.R;
import il.co.cyrivio.services.TCImageLoader;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
	
	/**
	 * Replaced in the constructor by the caller's list, so changes made by the caller show up
	 * after notifyDataSetChanged.
	 */
	List<TableSection> sections = new ArrayList<TableSection>();
	private Context ctx;
	TCImageLoader downloader;

	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public NewsAdapter(List<TableSection> sections, Context context) {
		this.sections = sections;
		  ctx = context;
		  downloader = new TCImageLoader(ctx);
	}

    public int getCount() {
		// The row count follows the shared list, so a refresh that clears it shows an empty list.
		return sections.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// convertView is never reused: a new cell is inflated for every call.
		LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		TableSection section = sections.get(position);
		if (section.getType() == "news") {
	        view = mInflater.inflate(R.layout.news_cell, parent, false);
	        TextView titleText = view.findViewById(R.id.newsTitle);
	        
	        titleText.setText(section.getTitle());

	        ImageView cameraView = view.findViewById(R.id.imgCamera);
	        
	        // The camera icon is visible by default in the layout and hidden for posts that are
	        // not videos.
	        if(!section.getNews().is_video)
	        	cameraView.setVisibility(View.GONE);
	        
	        ImageView newsImage = view.findViewById(R.id.newsImage);
	        downloader.display(section.getNews().picture,newsImage,R.drawable.mta_placeholder); 
		} else {
			// Any type other than "news" falls through to a header cell showing only the title.
			view = mInflater.inflate(R.layout.header_cell, parent, false);

	        TextView nameText = view.findViewById(R.id.name);
	        String cellTitle = section.getTitle();
	        nameText.setText(cellTitle);
		}
		
        return view;
    }
}
