package il.co.cyrivio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {

	/**
	 * Starts the intent and returns true, or returns false when no activity can handle it.
	 */
	public static boolean startIntentIfAvailable(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
