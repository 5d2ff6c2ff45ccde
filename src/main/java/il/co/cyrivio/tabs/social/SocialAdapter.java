/*
 * Renders each TableSection's social post as a freshly inflated cell with name, time, message, a
 * source icon and an optional picture loaded through TCImageLoader. It reads the same list
 * instance the fragment fills, so its count and contents follow the fragment's changes once
 * notifyDataSetChanged is called.
 */
package il.co.cyrivio.tabs.social;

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

public class SocialAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the caller's list in the constructor.
     */
    List<TableSection> sections = new ArrayList<>();
    TCImageLoader downloader;

    private Context ctx;
    public SocialAdapter(List<TableSection> sec, Context context) {
        sections = sec;
        ctx = context;
        downloader = new TCImageLoader(context);
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here and 0 from getItemId for every position. Callers look posts up in the
        // sections list themselves, as the item-click handler in Social does.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final TableSection s = sections.get(position);

        // A new cell is inflated on every call; convertView is not reused.
        View socialPost = inflater.inflate(R.layout.social_post_cell, parent, false);

        TextView title = socialPost.findViewById(R.id.lblTitle);
        title.setText(s.getSocial().getName());

        TextView date = socialPost.findViewById(R.id.lblDate);
        date.setText(s.getSocial().getTime());

        TextView message = socialPost.findViewById(R.id.lblMessage);
        message.setText(s.getSocial().getMessage());

        ImageView imgType = socialPost.findViewById(R.id.imgType);
        // Only the sources facebook, instagram and twitter set an icon. Any other source keeps
        // whatever the layout defines for imgType.
        if (s.getSocial().getSource().equals("facebook")) {
            imgType.setImageDrawable(ctx.getResources().getDrawable(R.drawable.facebook));
        } else if (s.getSocial().getSource().equals("instagram")) {
            imgType.setImageDrawable(ctx.getResources().getDrawable(R.drawable.instagram));
        } else if (s.getSocial().getSource().equals("twitter")) {
            imgType.setImageDrawable(ctx.getResources().getDrawable(R.drawable.twitter));
        }

        ImageView imgPic = socialPost.findViewById(R.id.imgPicture);
        // The picture is shown only when its value is neither the text "null" nor empty, with the
        // drawable passed to display as the placeholder. Otherwise the view is hidden with GONE,
        // so it takes no space.
        if (!s.getSocial().getPicture().equals("null") && !s.getSocial().getPicture().isEmpty()) {
            downloader.display(s.getSocial().getPicture(), imgPic, R.drawable.maccabi);
            imgPic.setVisibility(View.VISIBLE);
        }
        else {
            imgPic.setVisibility(View.GONE);
        }
        return socialPost;
    }
}
