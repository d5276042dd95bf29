package com.zennolor.scn.ImageCaptureMobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import com.zennolor.scn.scan.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are backed by a copy of the session entries. The page count follows this list, not the
 * session, until reloadItems or removeItem changes it.
 */
public class ScanPagerAdapter extends FragmentStatePagerAdapter {
	private ArrayList<CaptureSession.Entry> items;
	private Fragment currentFragment = null;
	
	/* Keep hold of the main FragmentManager here */
	private FragmentManager fm = null;
	
	public ScanPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fm = fm;
		
		items = new ArrayList<CaptureSession.Entry>(); 
	}

	/* POSITION_NONE: every page is recreated when the data set changes */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		// A page carries only its position and reads its data from the session by that index.
		return ScanDataFragment.newInstance(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		super.destroyItem(container, position, object);

		// getCount() returns items.size(), so this compares against the count after any removeItem call.
		if(position <= getCount()){
			/* also remove the destroyed fragment from its fragment manager */
			FragmentTransaction removeTransaction = ((Fragment) object).getFragmentManager().beginTransaction();
			removeTransaction.remove((Fragment) object);
			removeTransaction.commit();
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// getCurrentFragment returns whatever was last passed here, and null before the first
		// call.
		if (this.currentFragment != object) {
			this.currentFragment = ((Fragment) object);
		}
		super.setPrimaryItem(container, position, object);
	}

	public void removeItem(int pos) {
		// Positions at or beyond the list size are ignored without any notification.
		if (this.items.size() > pos) {
			this.items.remove(pos);
			this.notifyDataSetChanged();
		}
	}

	public Fragment getCurrentFragment() {
		return this.currentFragment;
	}
	
	public void reloadItems() {
		CaptureSession session = CaptureSession.getInstance();
		// Cleared first, so a null entry list from the session leaves the adapter empty.
		this.items.clear();
		ArrayList<CaptureSession.Entry> entries = session.getEntries();
		if (entries != null) {
			this.items.addAll(entries);
		}
		/* force a reload of all the pages in this adapter */
		this.notifyDataSetChanged();
	}

	/**
	 * Loops over all Fragments and notifies them that the memory warning has been resolved. 
	 * 
	 * @return true when no ScanDataFragments have error caught during a memory warning. False otherwise.
	 */
	public boolean clearErrors() {
		// Keeps looping after the first match so that every fragment still holding MEMWARNING is
		// reset, not just the first.
		boolean rc = true;
		
		/* tell the current ScanDataFragments that the memory warnings cleared
		*/
		List<Fragment> runningFragments = this.fm.getFragments();
		for (Fragment fragment : runningFragments) {
			if (fragment instanceof ScanDataFragment) {
				final ScanDataFragment df = (ScanDataFragment) fragment;
				
				if (df.getScanImageView().getError() == ErrorCode.MEMWARNING) {
					rc = false;
					df.getScanImageView().setError(ErrorCode.NO_ERROR);
				}
			}
		}
		
		return rc;
	}
}
