/*
 * Shows a matchday post in a WebView. The page's URL comes from the fragment arguments, and the
 * embed query is added before loading. Later link taps stay in the same WebView, and the loading
 * panel is hidden once a page finishes.
 */
package il.co.cyrivio.tabs.matchday;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import il.co.cyrivio.R;

public class MatchdayPost extends Fragment {
	String url;

	/**
	 * Kept as a field so onPageFinished can find the loading panel after onCreateView has
	 * returned.
	 */
	View v;

	public MatchdayPost() {
		// Required empty public constructor
	}

	public static MatchdayPost newInstance(String url) {
		MatchdayPost fragment = new MatchdayPost();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, which runs before onCreateView appends the embed query to it.
		url = getArguments().getString("url");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.web_standby,container, false);

		if (!url.contains("embedapp")) {
			url += url.indexOf("?") == -1 ? "?embedapp=app" : "&embedapp=app"; 
		}


		// These settings enable JavaScript, DOM storage, zoom, popups and autoplay without a user
		// gesture, and they turn off caching so each load fetches fresh content.
		WebView htmlreport = v.findViewById(R.id.webView);
		htmlreport.getSettings().setJavaScriptEnabled(true);
		htmlreport.getSettings().setUseWideViewPort(true);
		htmlreport.getSettings().setSupportZoom(true);
		htmlreport.getSettings().setUserAgentString("Android");
		htmlreport.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		htmlreport.getSettings().setSupportMultipleWindows(true);
		htmlreport.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		htmlreport.getSettings().setLoadWithOverviewMode(true);
		htmlreport.getSettings().setAllowContentAccess(true);
		htmlreport.getSettings().setDomStorageEnabled(true);
		htmlreport.getSettings().setMediaPlaybackRequiresUserGesture(false);
		htmlreport.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		htmlreport.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {  
				// Only club-site links get the query, and other links load unchanged. Returning
				// true keeps every navigation inside this WebView.
				if (urlNewString.contains("club-site.example") && !urlNewString.contains("embedapp")) {
					urlNewString += urlNewString.indexOf("?") == -1 ? "?embedapp=app" : "&embedapp=app";
				}
				view.loadUrl(urlNewString);
				return true;
			}

			// Hides the panel after every finished page, but nothing in this class shows it again
			// for later navigations.
			public void onPageFinished(WebView view, String url){
				v.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
		});

		htmlreport.loadUrl(url);

		return v;
	}
}
