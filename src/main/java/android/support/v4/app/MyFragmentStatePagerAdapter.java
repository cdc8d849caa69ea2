/*
 * Supplies fragment pages to a ViewPager and keys each page by its tag, not by its position.
 * instantiateItem reuses the fragment already held under the position's tag. If there is none, it
 * creates one through getItem, gives it any state saved under that tag, and adds it in a
 * transaction that destroyItem also uses. finishUpdate commits that shared transaction and clears
 * it, so all adds and removes between two pager updates land together. Because destroyItem saves a
 * departing fragment's state under its tag, a page whose position changed still gets its state
 * back. saveState and restoreState carry both maps across recreation, using 's' and 'f' key
 * prefixes.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * The app's own pager adapter (not a support-library class): like FragmentStatePagerAdapter, but a
 * page's fragment and its saved state are kept under the tag that {@link #getFragmentTag(int)}
 * gives, so a page keeps its fragment when the pages are added, removed or reordered.
 */
public abstract class MyFragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	/**
	 * Opened by the first add or remove of an update and committed in finishUpdate, so it is null
	 * between updates.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * Holds the states of fragments that were destroyed while added, waiting by tag for the next
	 * instantiateItem of that tag.
	 */
	private final HashMap<String, Fragment.SavedState> mSavedState = new HashMap<String, Fragment.SavedState>();
	/**
	 * Holds the live fragments by tag; restoreState refills it with the fragments the manager
	 * gives back.
	 */
	protected final HashMap<String, Fragment> mFragments = new HashMap<String, Fragment>();
	/**
	 * The fragment whose menu and user-visible hint are on; it is null when there is none or after
	 * that fragment is destroyed.
	 */
	private Fragment mCurrentPrimaryItem = null;

	public MyFragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/** The tag under which the fragment of this position is kept. */
	public abstract String getFragmentTag(int position);

	/** Creates the fragment of this position. */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = getFragmentTag(position);
		Fragment fragment = mFragments.get(tag);
		// A fragment already held for the tag is returned as is and opens no transaction.
		// Reordering the pages therefore moves a fragment instead of creating it again.
		if (fragment != null) {
			return fragment;
		}
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		fragment = getItem(position);
		// The state is removed rather than read, so it is applied once; after that the fragment's
		// own state governs.
		Fragment.SavedState state = mSavedState.remove(tag);
		if (state != null) {
			fragment.setInitialSavedState(state);
		}
		// New pages start hidden; setPrimaryItem turns the menu and hint on for the page in view.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.put(tag, fragment);
		// The tag given here is what destroyItem reads back through getTag to find the map
		// entries.
		mCurTransaction.add(container.getId(), fragment, tag);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		String tag = fragment.getTag();
		// This is an identity check. If another fragment has since been stored under the same tag,
		// that entry and its state stay, and only this fragment is removed.
		if (mFragments.get(tag) == fragment) {
			mFragments.remove(tag);
			// State is saved only for a fragment still attached; one that was never committed has
			// nothing to save.
			if (fragment.isAdded()) {
				mSavedState.put(tag, mFragmentManager.saveFragmentInstanceState(fragment));
			}
		}
		mCurTransaction.remove(fragment);
		if (fragment == mCurrentPrimaryItem) {
			mCurrentPrimaryItem = null;
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// The menu and hint are switched only when the primary page changes, so repeated calls for
		// the same page do nothing.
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
			// commitNow runs the adds and removes before it returns, so the pages' views exist
			// when the pager next matches views to objects. Allowing state loss keeps a commit
			// after the host has saved its state from throwing.
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		// Each key is the tag with a one-letter prefix: tag 'p2' is stored as 'sp2' for a saved
		// state and as 'fp2' for a live fragment.
		for (String tag : mSavedState.keySet()) {
			state.putParcelable("s" + tag, mSavedState.get(tag));
		}
		for (String tag : mFragments.keySet()) {
			Fragment fragment = mFragments.get(tag);
			// Only attached fragments are stored, through putFragment, as references the manager
			// can resolve after recreation.
			if (fragment.isAdded()) {
				mFragmentManager.putFragment(state, "f" + tag, fragment);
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
		// Both maps are replaced by what the bundle holds; keys with neither prefix are skipped.
		mFragments.clear();
		for (String key : bundle.keySet()) {
			String tag = key.substring(1);
			if (key.startsWith("s")) {
				mSavedState.put(tag, (Fragment.SavedState) bundle.getParcelable(key));
			} else if (key.startsWith("f")) {
				Fragment fragment = mFragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					// Restored fragments start with their menu hidden, like new ones, until
					// setPrimaryItem picks one.
					fragment.setMenuVisibility(false);
					mFragments.put(tag, fragment);
				}
			}
		}
	}
}
