/*
 * Pages through scanned images but takes a touch for paging only when the current page's
 * ScanImageView permits it. Each intercepted event first feeds swipeDetector, then canSwipe
 * combines its horizontal delta with the image's SwipePattern; custom scan mode blocks paging
 * entirely. A page-change listener resets the zoom and position of the adapter's current image
 * once a completed page change settles. Each layout pass asks a ScanPagerAdapter to clear errors
 * and alerts with a memory warning when it reports failure.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that only allows swiping when the current image permits it.
 */
public class ScanViewPager
        extends ViewPager
{
    /** スワイプ検出クラス */
    private PointerPanDetector swipeDetector = new PointerPanDetector();

    /**
     * scrolled is set by onPageSelected and read in onPageScrollStateChanged.
     */
    private OnPageChangeListener pageListener = new SimpleOnPageChangeListener() {
        // Stops a reset when a scroll settles without a page change, such as a drag released back
        // on the same page.
        boolean scrolled = false;

        @Override
        public void onPageSelected(int i) {
            scrolled = true;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // On SCROLL_STATE_IDLE the current image's transform is reset, but only if onPageSelected ran
            // since the last SCROLL_STATE_DRAGGING, which clears the flag.
            switch(i){
                case SCROLL_STATE_IDLE:
                    if(scrolled) {
                        //ステートが移動済終了の時
                        resetCurrentView();
                    }
                    scrolled = false;
                    break;
                case SCROLL_STATE_DRAGGING:
                    //移動開始
                    scrolled = false;
                    break;
            }
        }
    };



    public ScanViewPager(Context context) {
        super(context);
        register();
    }

    public ScanViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        register();
    }

    private void register(){
        // Both constructors register, so the reset behaviour holds however the pager is created.
        addOnPageChangeListener(pageListener);
    }

    /**
     * Allows the swipe by default when the adapter is not a ScanPagerAdapter or the current
     * fragment is not a ScanDataFragment.
     */
    private boolean canSwipe(){
        boolean canMove = true;
        PagerAdapter adapter = getAdapter();
        if(adapter != null && adapter instanceof ScanPagerAdapter){
            Fragment fragment = ((ScanPagerAdapter)adapter).getCurrentFragment();
            if(fragment != null && fragment instanceof ScanDataFragment){
                ScanImageView view = ((ScanDataFragment)fragment).getScanImageView();
                if(!view.getIsCustomScanMode()){
                    // スクロールの移動方向によって、スワイプを許可
                    ViewEnums.SwipePattern pattern = view.getSwipePattern();
                    // Ok allows any swipe, Left only a positive horizontal delta, Right only a
                    // negative one; No blocks paging, as PanHandler sets it while the image moves
                    // within its bounds.
                    if (pattern.equals(ViewEnums.SwipePattern.Ok)) {
                        canMove = true;
                    } else if (pattern.equals(ViewEnums.SwipePattern.Left)) {
                        canMove = swipeDetector.getDeltaX() > 0;
                    } else if (pattern.equals(ViewEnums.SwipePattern.Right)) {
                        canMove = swipeDetector.getDeltaX() < 0;
                    } else {
                        canMove = false;
                    }
                }else{
                    // カスタムスキャンモード中はスライドさせない
                    canMove = false;
                }
            }
        }

        return canMove;
    }

    private void resetCurrentView(){
        PagerAdapter adapter = getAdapter();
        if(adapter != null && adapter instanceof ScanPagerAdapter){
            Fragment fragment = ((ScanPagerAdapter)adapter).getCurrentFragment();
            if(fragment != null && fragment instanceof ScanDataFragment){
                ScanImageView view = ((ScanDataFragment)fragment).getScanImageView();
                view.resetTransform();
            }
        }
    }

    /**
     * Fire alert.
     *
     * @param title
     * @param message
     */
    public void showAlert(int title, int message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(title);
        // A null listener means the button just closes the dialog.
        dialog.setPositiveButton(R.string.EW_EXPORT_CLOSE, null);
        dialog.setMessage(message);

        dialog.create();
        dialog.show();
    }

    /*-------------------------------------
    Override methods
    ------------------------------------- */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isConsume = false;
        boolean allowSwipe = false;
        // The detector sees every event, blocked or not, so its delta is current for canSwipe.
        swipeDetector.handleTouch(ev);

        allowSwipe = canSwipe();
        // When blocked, returning false leaves the event to the child, where ScanImageView does
        // its own pan and zoom.
        if(allowSwipe){
            isConsume = super.onInterceptTouchEvent(ev);
        }

        return isConsume;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);

        // Runs on every layout pass, including the one ScanImageView requests after running out of
        // memory.
        PagerAdapter adapter = getAdapter();
        // check memory warning / print error
        if(adapter != null && adapter instanceof ScanPagerAdapter){
            boolean clear = ((ScanPagerAdapter)adapter).clearErrors();
            if(!clear){
                showAlert(R.string.EW_ALERT, R.string.EW_MEMORY_WARNING);
            }
        }
    }
}
