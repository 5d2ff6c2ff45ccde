/*
 * Pager adapter that gives one page per entry of the player list, each showing that player's
 * picture. Each page is inflated from team_player, added to the container and returned as its own
 * key; isViewFromObject compares that key by identity and destroyItem removes it.
 */
package il.co.cyrivio.tabs.team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import il.co.cyrivio.R;
import il.co.cyrivio.services.TCImageLoader;
import il.co.cyrivio.tabs.team.module.Player;

import java.util.ArrayList;
import java.util.List;

public class TeamSlider extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    List<Player> players = new ArrayList<Player>();

    public TeamSlider(Context context, List<Player> list){
        mContext = context;
        // Holds the caller's list, so Team's doubled roster gives twice as many pages as there are
        // players.
        players = list;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This cast needs team_player's root view to be a RelativeLayout; any other root throws
        // here and in destroyItem.
        return view == ((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.team_player, container, false);
        ImageView imageView = itemView.findViewById(R.id.playerImage);

        new TCImageLoader(mContext).display(players.get(position).picture,imageView, R.drawable.image_placeholder);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public float getPageWidth(int position) {

        return 1.0f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }
}
