/*
 * Renders the shared list of TableSection rows for the TV list. A row of type video inflates
 * video_cell with its title and starts a thumbnail download, and any other type inflates
 * header_cell showing only its title. Every call inflates a fresh row, and the recycled view
 * argument is never read.
 */
package il.co.cyrivio.tabs.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.cyrivio.R;
import il.co.cyrivio.services.DownloadImageTask;
import il.co.cyrivio.tabs.home.module.TableSection;

import java.util.ArrayList;
import java.util.List;

public class TvAdapter extends BaseAdapter
{
   /**
    * The constructor replaces this with the caller's own list, not a copy, so the row count
    * follows whatever the owner puts in it.
    */
   List<TableSection> sections = new ArrayList<>();
   private Context ctx;

   public TvAdapter(List<TableSection> items, Context ctx)
   {
      this.sections = items;
      this.ctx       = ctx;
   }

   public int getCount()
   {
      return this.sections.size();
   }

   /**
    * getItem returns null and getItemId returns 0 for every row, so callers index the list
    * themselves, as Tv's click handler does.
    */
   public Object getItem(int i)
   {
      return null;
   }

   public long getItemId(int i)
   {
      return 0;
   }

   public View getView(final int index, View view, ViewGroup parent)
   {
      final LayoutInflater inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final TableSection section = this.sections.get(index);

      // Only a section whose type is video has a VideoPost behind it, and getVideo is called only
      // in this branch.
      if (section.getType() == "video")
      {
         final View cell = inflater.inflate(R.layout.video_cell, parent, false);

         TextView title = cell.findViewById(R.id.newsTitle);
         title.setText(section.getTitle());
         ImageView image = cell.findViewById(R.id.newsImage);
         // A new DownloadImageTask is started on every getView call for this row, using the clip's
         // thumbnail url.
         new DownloadImageTask(image)
               .execute(section.getVideo().picture);
         return cell;

      }
      else
      {
         final View cell = inflater.inflate(R.layout.header_cell, parent, false);
         TextView name = cell.findViewById(R.id.name);
         name.setText(section.getTitle());
         return cell;
      }


   }
}
