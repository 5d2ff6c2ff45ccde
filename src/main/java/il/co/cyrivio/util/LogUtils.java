package il.co.cyrivio.util;

/**
 * logDebug is a no-op. Calls cost only building their arguments and can stay in place.
 */
public class LogUtils {
	
	/**
	 * Debug logging hook; currently prints nothing
	 * @param tag the tag / title of the log
	 * @param msg the message to print
	 */
	public static void logDebug(String tag, String msg){
	}
}
