/*
 * Shows a matchday video thumbnail with a play button. Tapping the button starts VideoPlayer with
 * the video URL taken from the fragment arguments.
 */
package il.co.cyrivio.tabs.matchday;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import il.co.cyrivio.MatchdayProgramActivity;
import il.co.cyrivio.R;
import il.co.cyrivio.VideoPlayer;
import il.co.cyrivio.services.TCImageLoader;

public class MatchdayVideo extends Fragment {

	TCImageLoader downloader;

	public MatchdayVideo() {
		// Required empty public constructor
	}

	String url;
	String image; 

	public static MatchdayVideo newInstance(String url , String image) {
		MatchdayVideo fragment = new MatchdayVideo();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("image", image);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		image = getArguments().getString("image");
		// Built with the application context, so the loader does not hold the activity.
		downloader= new TCImageLoader(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.image_full_cell, container,
				false);

		ImageView bannerImage = view.findViewById(R.id.bannerImage);
		downloader.display(image, bannerImage, R.drawable.mta_placeholder);

		// The play icon belongs to the shared image_full_cell layout, which is why it is made
		// visible here.
		ImageView playVideo = view.findViewById(R.id.playVideo);

		playVideo.setVisibility(View.VISIBLE);
		playVideo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host must be a MatchdayProgramActivity; under any other activity this cast
				// throws ClassCastException.
				MatchdayProgramActivity act = (MatchdayProgramActivity) getActivity();
				Intent intent = new Intent(act, VideoPlayer.class);
				// Passes the URL under the "url" extra, the same key the report screen uses when
				// it starts VideoPlayer.
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});

		return view;
	}
}
