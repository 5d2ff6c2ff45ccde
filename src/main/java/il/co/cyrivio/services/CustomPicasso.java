package il.co.cyrivio.services;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Hands out the app's one Picasso, built on the application context.
 */
public class CustomPicasso {

    private static Picasso picasso;

    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
