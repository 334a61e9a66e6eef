/*
 * Shows the fourth tutorial page. The layout comes from onCreateView, and onActivityCreated later
 * fills its image view through the shared image loader using a fixed drawable URI.
 */
package com.welnoza.qrhunter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welnoza.qrhunter.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TutorialFragmentD extends Fragment {
	
	private ImageView imageView8;
	
	public TutorialFragmentD() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.tutorial_d_fragment, null);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		imageView8 = (ImageView) getView().findViewById(R.id.imageView8);
		
		ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
		
		  // The loader works asynchronously, so the image view can stay empty for a moment after
		  // this call returns.
		  imageLoader.displayImage("drawable://2130837694", imageView8);
	}
	
}
