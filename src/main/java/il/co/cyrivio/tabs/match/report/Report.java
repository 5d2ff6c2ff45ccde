/*
 * Shows a match report page in a WebView, with a progress bar while pages load. The starting URL
 * arrives through the fragment arguments and is rewritten for club-site hosts before loading. A
 * custom WebViewClient handles every later navigation. Links containing ".mp4" open in the
 * VideoPlayer activity. Any other link is rewritten the same way and loaded in this WebView, and
 * the bar is shown again until onPageFinished hides it.
 */
package il.co.cyrivio.tabs.match.report;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import il.co.cyrivio.MainActivity;
import il.co.cyrivio.MatchActivity;
import il.co.cyrivio.MtaFragment;
import il.co.cyrivio.R;
import il.co.cyrivio.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class Report extends MtaFragment {

	/**
	 * Loading indicator shared by the initial view and the WebViewClient callbacks; shown on each
	 * in-view navigation and hidden when a page finishes.
	 */
	ProgressBar bar;
	public Report() {
		// Required empty public constructor
	}

	List<String> images = new ArrayList<String>();

	/**
	 * Stores the URL under "someUrl", the key onCreateView reads back, so fragments must be built
	 * through this method.
	 */
	public static Report newInstance(String url) {
		Report fragment = new Report();
		Bundle args = new Bundle();
		args.putString("someUrl", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_standby,
				container, false);

		bar = view.findViewById(R.id.loadingPanel); 

		String webUrl = getArguments().getString("someUrl");

		if (webUrl.contains("club-site.example") && !webUrl.contains("embedapp")) {  
			webUrl += webUrl.indexOf("?") == -1 ? "?embedapp=app&video=redirect" : "&embedapp=app&video=redirect"; 
		}

		// Runs after the query step, so the www host is swapped for the cdn host whether or not
		// the query was added.
		webUrl = webUrl.replace("www.club-site.example", "cdn.club-site.example");

		WebView htmlreport = view.findViewById(R.id.webView);
		htmlreport.getSettings().setJavaScriptEnabled(true);
		htmlreport.getSettings().setUseWideViewPort(true);
		htmlreport.getSettings().setSupportZoom(true);
		htmlreport.getSettings().setUserAgentString("Android");
		htmlreport.getSettings().setSupportMultipleWindows(true);
		htmlreport.getSettings().setAllowContentAccess(true);
		htmlreport.getSettings().setMediaPlaybackRequiresUserGesture(false);
		htmlreport.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		htmlreport.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  		
		htmlreport.getSettings().setLoadWithOverviewMode(true);
		htmlreport.getSettings().setDomStorageEnabled(true);
		htmlreport.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH     );
		htmlreport.setLayerType(View.LAYER_TYPE_HARDWARE, null);  

		htmlreport.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

				Log.i("ufo", "urlNewString "+urlNewString);

				// Video links start VideoPlayer only when the host is MainActivity or
				// MatchActivity. Under any other activity nothing happens, and the link is not
				// loaded in the page either.
				if(urlNewString.indexOf(".mp4") > -1) {
					Log.i("ufo", "mp4 " + urlNewString);
					if(getActivity() instanceof MainActivity) {
						MainActivity act = (MainActivity)getActivity();
						Intent intent = new Intent(act, VideoPlayer.class);
						intent.putExtra("url", urlNewString);
						startActivity(intent); 
					} else if(getActivity() instanceof MatchActivity) {
						MatchActivity act = (MatchActivity)getActivity();
						Intent intent = new Intent(act, VideoPlayer.class);
						intent.putExtra("url", urlNewString);
						startActivity(intent); 
					}
				} else {  
					if (urlNewString.contains("www.club-site.example") && !urlNewString.contains("embedapp")) {
						urlNewString += urlNewString.indexOf("?") == -1 ? "?embedapp=app&video=redirect" : "&embedapp=app&video=redirect";
					}

					// Requests to admin-ajax.php keep the www host; every other link is moved to
					// the cdn host.
					if(urlNewString.indexOf("admin-ajax.php") == -1)
						urlNewString =  urlNewString.replace("www.club-site.example", "cdn.club-site.example");

					if (!urlNewString.isEmpty()) {
						Log.i("ufo","urlNewString2 : " + urlNewString);
						view.loadUrl(urlNewString);
						bar.setVisibility(View.VISIBLE);
					}

				}	

				// Returning true stops the WebView from navigating on its own; every load goes
				// through the loadUrl call above.
				return true;
			}

			public void onPageFinished(WebView view, String url){
				bar.setVisibility(View.GONE);
			}
		});

		htmlreport.setWebChromeClient(new WebChromeClient() {

		});

		htmlreport.loadUrl(webUrl);

		return view;
	}

}
