/*
 * Supplies the four top-level tab pages to a pager. The tab count and each page's title and icon
 * come from the TabIndicator array, while the fragment for a position is chosen by a fixed switch
 * on the index constants. Each fragment built in getItem is also stored under its string key, so
 * other code can fetch it later through getFragment. getPageKeyByPosition maps an index back to
 * that key.
 */
package com.beldavio.sound.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beldavio.sound.fragment.AboutFragment;
import com.beldavio.sound.fragment.ContactFragment;
import com.beldavio.sound.fragment.HomeFragment;
import com.beldavio.sound.fragment.NewsFragment;
import com.beldavio.sound.view.TabIndicator;

import java.util.HashMap;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	public static final String FRAGMENT_HOME = "fragment-home";
	public static final String FRAGMENT_NEWS = "fragment-news";
	public static final String FRAGMENT_CONTACT = "fragment-contact";
	public static final String FRAGMENT_ABOUT = "fragment-about";

	public static final int FRAGMENT_INDEX_HOME = 0;
	public static final int FRAGMENT_INDEX_NEWS = 1;
	public static final int FRAGMENT_INDEX_CONTACT = 2;
	public static final int FRAGMENT_INDEX_ABOUT = 3;

	private TabIndicator[] 					mTabIndicators;
	private int 							mNumberOfTabs;
	private Context 						mContext;
	/**
	 * Holds the last fragment created for each page key; an entry is replaced whenever getItem
	 * builds that page again.
	 */
	private HashMap<String, Fragment> 		mFragments;

	public ViewPagerAdapter(FragmentManager fm, TabIndicator[] tabIndicators, Context context) {
		super(fm);
		mTabIndicators 	= tabIndicators;
		mNumberOfTabs   = mTabIndicators.length;
		mContext 		= context;
		mFragments 		= new HashMap<>();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
			case FRAGMENT_INDEX_HOME:
				fragment = new HomeFragment();
				mFragments.put(FRAGMENT_HOME, fragment);
				break;

			case FRAGMENT_INDEX_NEWS:
				fragment = new NewsFragment();
				mFragments.put(FRAGMENT_NEWS, fragment);
				break;

			case FRAGMENT_INDEX_CONTACT:
				fragment = new ContactFragment();
				mFragments.put(FRAGMENT_CONTACT, fragment);
				break;

			case FRAGMENT_INDEX_ABOUT:
				fragment = new AboutFragment();
				mFragments.put(FRAGMENT_ABOUT, fragment);
				break;
		}
		return fragment;
	}

	/**
	 * Returns null until getItem has run for that page.
	 */
	public Object getFragment(String fragmentKey) {
		return mFragments.get(fragmentKey);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mContext.getResources().getString(mTabIndicators[position].getTitle());
	}

	public int getPageIcon(int position) {
		return mTabIndicators[position].getIcon();
	}

	@Override
	public int getCount() {
		return mNumberOfTabs;
	}

	public String getPageKeyByPosition(int position) {
		switch (position) {
			case FRAGMENT_INDEX_HOME:
				return FRAGMENT_HOME;

			case FRAGMENT_INDEX_NEWS:
				return FRAGMENT_NEWS;

			case FRAGMENT_INDEX_CONTACT:
				return FRAGMENT_CONTACT;

			case FRAGMENT_INDEX_ABOUT:
				return FRAGMENT_ABOUT;

			default:
				return null;
		}
	}
}
