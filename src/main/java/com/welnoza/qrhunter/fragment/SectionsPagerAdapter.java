/*
 * Builds a fixed set of four tutorial pages for a view pager. The pager asks getCount for the page
 * range and calls getItem to create a fresh fragment whenever a page is first needed or its saved
 * state was dropped. Each fragment gets an empty arguments Bundle.
 */
package com.welnoza.qrhunter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

	Context mContext;

	public SectionsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.mContext = context;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object instantiateItem = super.instantiateItem(container, position);
		return instantiateItem;
	}

	@Override
	public Fragment getItem(int position) {

		// Positions outside 0 to 3 leave this null, so null is returned; getCount returning 4
		// keeps the pager from asking for them.
		Fragment fragment = null;

		if (position == 0) {
			fragment = new TutorialFragmentA();
		} else if (position == 1) {
			fragment = new TutorialFragmentB();
		} else if (position == 2) {
			fragment = new TutorialFragmentC();
		} else if (position == 3) {
			fragment = new TutorialFragmentD();
		}

		Bundle args = new Bundle();
		if (fragment != null) {
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	@Override
	public int getCount() {
		return 4;
	}
}
