/*
 * Drives a ViewPager with android.app fragments. mFragments holds the live page fragment at each
 * position. mSavedState holds the state saved for each page that was removed. instantiateItem and
 * destroyItem only queue adds and removes on one shared transaction, and finishUpdate commits it
 * and runs it at once. setPrimaryItem switches the menu and user-visible flags between pages.
 * saveState and restoreState carry both lists across a recreation of the pager.
 */
package au.net.ralvenia.fragments.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are android.app fragments, added to the pager's container through
 * the given FragmentManager. A page that leaves the pager is removed and its state kept, so that
 * it comes back as it was.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	/**
	 * One transaction batches all adds and removes of a pager update until finishUpdate commits
	 * it.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * Indexed by position, with null where no state was saved.
	 */
	private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	/**
	 * Indexed by position, with null where no fragment is currently live.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment shown at position.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page that is already live is returned as it is, with nothing added to the transaction.
		if (mFragments.size() > position && mFragments.get(position) != null) {
			return mFragments.get(position);
		}
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		Fragment fragment = getItem(position);
		// The saved state must be set before the fragment is added, so the page comes back as it
		// was left.
		if (mSavedState.size() > position && mSavedState.get(position) != null) {
			fragment.setInitialSavedState(mSavedState.get(position));
		}
		// Pads with nulls so that set at position is in range, for example when position 3 is
		// created first.
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		// New pages start hidden; setPrimaryItem shows only the current page.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.set(position, fragment);
		mCurTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}
		// A fragment that was never added has no state to save, so its slot holds null.
		mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		mFragments.set(position, null);
		mCurTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// Acts only when the primary page changes, so repeated calls for the same page do nothing.
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// Commits even after the activity has saved its state. executePendingTransactions then
			// runs it at once, so each page's view exists before isViewFromObject compares views.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches a view only when that fragment's own root view is the same object.
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		// Saved states go in one array under "states", keeping their positions, with null gaps
		// included.
		state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				// Each live page goes under "f" plus its position, for example "f2".
				mFragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mSavedState.clear();
		mFragments.clear();
		Parcelable[] states = bundle.getParcelableArray("states");
		if (states != null) {
			for (Parcelable savedState : states) {
				mSavedState.add((Fragment.SavedState) savedState);
			}
		}
		for (String key : bundle.keySet()) {
			// Only the page keys start with "f". For "f3", substring(1) parses to index 3;
			// "states" is skipped.
			if (key.startsWith("f")) {
				int index = Integer.parseInt(key.substring(1));
				Fragment fragment = mFragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					while (mFragments.size() <= index) {
						mFragments.add(null);
					}
					// Restored pages start with their menu hidden until setPrimaryItem chooses the
					// current one.
					fragment.setMenuVisibility(false);
					mFragments.set(index, fragment);
				}
			}
		}
	}
}
