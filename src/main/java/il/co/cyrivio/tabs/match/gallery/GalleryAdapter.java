/*
 * Shows a list of gallery TableSections as rows of three images, taking each image URL from
 * getGallery. Row count and slot positions both use index = position * 3, which Gallery repeats to
 * map a tap back to a photo.
 */
package il.co.cyrivio.tabs.match.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import il.co.cyrivio.R;
import il.co.cyrivio.services.DownloadImageTask;
import il.co.cyrivio.services.TCImageLoader;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	
	List<TableSection> sections = new ArrayList<TableSection>();
	

	private TCImageLoader tcImageLoader;
	private Context ctx;

	public GalleryAdapter(List<TableSection> sections, Context ctx) {
		
		this.sections = sections;
		this.ctx = ctx;
		
		tcImageLoader = new TCImageLoader (ctx);
	}
	
	
	@Override
	public int getCount() {
		// Rounds up so a partial last row still shows: 7 photos give ceil(7/3.0) = 3 rows.
		return Double.valueOf(Math.ceil(sections.size() / 3.0)).intValue();
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed; the click handler works from the row position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new cell is inflated on every call and convertView is not reused, so no earlier images
		// carry over.
		View itemview = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gallery_cell, parent, false);

		// each row shows up to three images
		int index = position * 3;
		TableSection sec = sections.get(index);
		ImageView image = itemview.findViewById(R.id.imageGallery1);
		// The first slot loads through DownloadImageTask, the other two through TCImageLoader with
		// a blank placeholder.
		new DownloadImageTask(image)
		        .execute(sec.getGallery());
		
		// With 7 photos, row 2 starts at index 6, so both checks fail and only the first slot is
		// filled.
		if (sections.size() > (index + 1)) {
			sec = sections.get(index + 1);
			 image = itemview.findViewById(R.id.imageGallery2);
			 tcImageLoader.display(sec.getGallery(), image, R.drawable.blank);
		}
		if (sections.size() > (index + 2)) {
			sec = sections.get(index + 2);
			image = itemview.findViewById(R.id.imageGallery3);
			tcImageLoader.display(sec.getGallery(), image, R.drawable.blank);
		}

				
		
	
		return itemview;

	}
}
