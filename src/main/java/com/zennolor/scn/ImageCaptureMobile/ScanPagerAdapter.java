package com.zennolor.scn.ImageCaptureMobile;

import android.support.a.a.g;
import android.support.a.a.l;
import android.support.a.a.q;
import android.support.a.a.r;
import android.view.ViewGroup;
import com.zennolor.scn.scan.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are backed by a copy of the session entries. The page count follows this list, not the
 * session, until reloadItems or removeItem changes it.
 */
public class ScanPagerAdapter extends q {
	private ArrayList<CaptureSession.Entry> items;
	private g currentFragment = null;
	
	/* Keep hold of the main FragmentManager here */
	private l fm = null;
	
	public ScanPagerAdapter(l fm) {
		super(fm);
		this.fm = fm;
		
		items = new ArrayList<CaptureSession.Entry>(); 
	}

	/* POSITION_NONE (-2): every page is recreated when the data set changes */
	@Override
	public int a(Object object) {
		return -2;
	}

	@Override
	public g a(int position) {
		// A page carries only its position and reads its data from the session by that index.
		return ScanDataFragment.newInstance(position);
	}

	@Override
	public void a(ViewGroup container, int position, Object object) {

		super.a(container, position, object);

		// b() returns items.size(), so this compares against the count after any removeItem call.
		if(position <= b()){
			/* also remove the destroyed fragment from its fragment manager */
			r removeTransaction = ((g) object).f().a();
			removeTransaction.a((g) object);
			removeTransaction.c();
		}
	}
	
	@Override
	public int b() {
		return items.size();
	}

	@Override
	public void b(ViewGroup container, int position, Object object) {
		// getCurrentFragment returns whatever was last passed here, and null before the first
		// call.
		if (this.currentFragment != object) {
			this.currentFragment = ((g) object);
		}
		super.b(container, position, object);
	}

	public void removeItem(int pos) {
		// Positions at or beyond the list size are ignored without any notification.
		if (this.items.size() > pos) {
			this.items.remove(pos);
			this.c();
		}
	}

	public g getCurrentFragment() {
		return this.currentFragment;
	}
	
	public void reloadItems() {
		CaptureSession s = CaptureSession.getInstance();
		// Cleared first, so a null entry list from the session leaves the adapter empty.
		this.items.clear();
		ArrayList<CaptureSession.Entry> re = s.getEntries();
		if (re != null) {
			this.items.addAll(re);
		}
		/* force a reload of all the pages in this adapter */
		this.c();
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
		List<g> runningFragments = this.fm.c();
		for (g fragment : runningFragments) {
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
