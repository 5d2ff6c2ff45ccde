package il.co.cyrivio.util;

/**
 * 
 * Interface for handling clicks of the
 * refresh button in this custom layout
 * 
 */
public interface RefreshClickListener {
	
	/**
	 * Called when the refresh button was clicked
	 */
	void onRefreshClicked();
}
