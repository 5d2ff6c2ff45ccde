/*
 * Splash activity that shows an image picked at random from a list of drawables, then closes
 * itself four seconds later. Back presses are ignored while it is up.
 */
package il.co.cyrivio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Loading extends Activity {

    ArrayList<Integer> splashImages = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        splashImages.add(R.drawable.loading1);

        Random r = new Random();
        // With one entry in the list, nextInt(1) always returns 0.
        int splashitem = r.nextInt(splashImages.size());
        Log.d("SPLASHITEM",String.valueOf(splashitem));

        ImageView loadingImage = findViewById(R.id.loadingImage);
        long time = System.currentTimeMillis();
        // Cache key changes once per day
        Glide.with(getApplicationContext())
                .load(splashImages.get(splashitem))
                .signature(new ObjectKey(time / (24 * 60 * 60 * 1000)))
                .into(loadingImage);

        dismissView();
    }

    public void dismissView(){
        // The task runs once on the Timer's own thread, then cancels the Timer so its thread ends.
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                finish();
                timerObj.cancel();
            }
        };
        // 4000 ms delay before the splash finishes.
        timerObj.schedule(timerTaskObj,4000);
    }

    @Override
    public void onBackPressed() {
        // Swallowing back keeps the splash from being skipped.
        return;
    }
}
