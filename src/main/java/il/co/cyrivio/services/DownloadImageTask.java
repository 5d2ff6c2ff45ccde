/*
 * Downloads one image off the main thread and shows it in the given ImageView: doInBackground
 * opens the first URL and decodes its stream into a Bitmap, and onPostExecute sets that result on
 * the view back on the main thread.
 */
package il.co.cyrivio.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
   ImageView bmImage;

   public DownloadImageTask(ImageView bmImage)
   {
      this.bmImage = bmImage;
   }

   protected Bitmap doInBackground(String... urls)
   {
      String urldisplay = urls[0];
      Log.d("ufo", urldisplay);
      Bitmap bitmap = null;
      try
      {
         InputStream in = new URL(urldisplay).openStream();
         bitmap = BitmapFactory.decodeStream(in);
      }
      catch (Exception e)
      {
         Log.e("Error", String.valueOf(e.getMessage()));
         e.printStackTrace();
      }
      // Stays null when opening or decoding fails, and that null is what onPostExecute hands to
      // the view.
      return bitmap;
   }

   protected void onPostExecute(Bitmap result)
   {
      this.bmImage.setImageBitmap(result);
   }
}
