/*
 * Shows the photo URLs from the launching intent in a swipeable pager, one inflated page per URL.
 * The image loader fills each page's image view and shows the placeholder drawable until the photo
 * arrives. The pager opens on the index given in the intent, or on the first page when none is
 * given.
 */
package il.co.cyrivio;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import il.co.cyrivio.services.TCImageLoader;

import java.util.ArrayList;

/**
 * Pages through the "photos" extra, opening at the "position" extra (0 when absent).
 */
public class SliderActivity extends MtaActivity {

    /**
     * Read once in onCreate; the adapter's callbacks read this field rather than a copy.
     */
    ArrayList<String> photos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider);

        photos = getIntent().getStringArrayListExtra("photos");
        final TCImageLoader downloader = new TCImageLoader(getApplicationContext());

        ViewPager pager = findViewById(R.id.vpPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Without the "photos" extra the pager simply has no pages.
                return photos == null ? 0 : photos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Passing false for attachToRoot leaves the adding to addView below, so the page
                // is attached exactly once.
                View page = getLayoutInflater().inflate(R.layout.team_player, container, false);
                downloader.display(photos.get(position), page.findViewById(R.id.playerImage), R.drawable.mta_placeholder);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Balances the addView in instantiateItem, so pages scrolled out of range leave
                // the container.
                container.removeView((View) object);
            }
        });
        // This runs after setAdapter, so the pager knows the page count; false jumps straight to
        // the page with no scroll animation.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }
}
