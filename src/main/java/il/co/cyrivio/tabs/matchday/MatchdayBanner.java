/*
 * Shows one matchday banner image loaded through TCImageLoader, with a placeholder until it
 * arrives. When a link URL is given, a tap on the image opens that URL with an ACTION_VIEW intent.
 */
package il.co.cyrivio.tabs.matchday;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import il.co.cyrivio.R;
import il.co.cyrivio.services.TCImageLoader;

public class MatchdayBanner extends Fragment {

	TCImageLoader downloader;


	public MatchdayBanner() {
		// Required empty public constructor
	}

	/**
	 * Both values are read from the arguments in onCreate, which runs before onCreateView uses
	 * them.
	 */
	String url;
	String image;

	public static MatchdayBanner newInstance(String url,String image) {
		MatchdayBanner fragment = new MatchdayBanner();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("image", image);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments set by newInstance; url must be non-null because onCreateView
		// calls isEmpty on it.
		url = getArguments().getString("url");
		image = getArguments().getString("image");
		// Built with the application context, so the loader does not keep a reference to the
		// activity.
		downloader= new TCImageLoader(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_full_cell, container,false); 
		ImageView bannerImage = view.findViewById(R.id.bannerImage);
		downloader.display(image,bannerImage,R.drawable.mta_placeholder);  

		// An empty URL leaves the image without a click listener, so the banner is display-only.
		if (!url.isEmpty()) {
			bannerImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try { 		
						Intent i = new
								Intent(android.content.Intent.ACTION_VIEW,Uri
										.parse(url)); 
						startActivity(i);
					} catch(ActivityNotFoundException anf) {
						Toast.makeText(getContext(), getString(R.string.intent_redirection_error), Toast.LENGTH_LONG).show();
					}
				}
			});
		}


		return view;
	}

}
