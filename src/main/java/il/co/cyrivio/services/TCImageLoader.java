/*
 * Loads an image URL into an ImageView through CustomPicasso, showing the given drawable resource
 * as a placeholder until the image arrives.
 */
package il.co.cyrivio.services;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class TCImageLoader {

    private Context mContext;

    public TCImageLoader(Context ctx) {
        this.mContext = ctx;
    }

    public void display(String url, ImageView holder, int drawable) {

        RequestCreator requestCreator = CustomPicasso.with(mContext).load(Uri.parse (url));
        requestCreator.placeholder(drawable);
        requestCreator.into(holder);
    }

}
