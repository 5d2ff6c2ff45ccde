package il.co.cyrivio.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import il.co.cyrivio.R;

/**
 * 
 * Helper object to manage a custom layout that 
 * serves as an empty view. 
 * 
 */
public class EmptyViewHelper {

	private LinearLayout wrapperView;
	private ImageView ivEmptyIcon;
	private TextView tvTitle;
	private Button btnRefresh;

	/**
	 * All four views must exist under the given root. A missing ID leaves a null field, and later
	 * calls on it throw.
	 */
	public EmptyViewHelper(Context context, View rootView){
		
		// find all necessary View components of 
		// the custom layout
		this.wrapperView = rootView.findViewById(R.id.wrapper_empty_view);
		this.tvTitle = rootView.findViewById(R.id.tv_emptyview);
		this.ivEmptyIcon = rootView.findViewById(R.id.iv_empty_icon);
		this.btnRefresh = rootView.findViewById(R.id.btn_emptyview_refresh);
	}
	
	/**
	 * 
	 * Shows the refresh button and 
	 * sets the click listener
	 * 
	 * @param listener
	 */
	public void setRefreshButton(final RefreshClickListener listener){
		
		// The button is shown only here. Otherwise it keeps the visibility set in the layout.
		btnRefresh.setVisibility(View.VISIBLE);
		
		// A null listener is allowed: the button is shown, but clicks do nothing.
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// refresh button was clicked
				// fire event back to owner of this object
				if(listener != null)
					listener.onRefreshClicked();
			}
		});
	}
	
	
	/**
	 * Shows the empty view
	 */
	public void showEmptyView(){
		
		wrapperView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the empty view
	 */
	public void hideEmptyView(){
		
		// GONE rather than INVISIBLE, so the wrapper takes no layout space.
		wrapperView.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the empty view (with custom icon)
	 * @param msg a message to display to the user
	 * @param iconResId the resource id of the icon image
	 */
	public void showEmptyView(String msg, int iconResId){
		
		// Every overload ends up in showEmptyView(), so the wrapper is made visible before text
		// and icon are set.
		showEmptyView(msg);
		ivEmptyIcon.setImageResource(iconResId);
	}
	
	/**
	 * Shows the empty view (with a given message)
	 * @param msg the message to show
	 */
	public void showEmptyView(String msg){
		
		showEmptyView();
		tvTitle.setText(msg);
	}
}
