/*
 * Drives MainActivity's page pager with synthetic touch events and its page buttons, then checks
 * the shown bitmap, the view's scale and offset, the capture session's rotations, paths and
 * entries, and the crop area sent in the scan ticket. touch builds each MotionEvent and advances
 * the main looper's clock by one 16 ms frame; drag and pinchOut build whole gestures from it. The
 * gesture helpers share the downTime field so that every event of a gesture carries the time of
 * its ACTION_DOWN. Each test starts from pages set up by the inherited scanPages with an input
 * name.
 */
package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zennolor.scn.scan.ScanRequest;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page jobs from MainActivity's own buttons and touches: J11 view, J12 rotate, J13 delete,
 * J14 cropped scan.
 */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends StandInTestBase {

    /**
     * Time of the last ACTION_DOWN, given to every later event until the next down so that all
     * events of one gesture share it.
     */
    private long downTime;

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.pager_scan_image);
    }

    private static ScanImageView currentView(MainActivity main) {
        ScanPagerAdapter adapter = (ScanPagerAdapter) pager(main).getAdapter();
        // The adapter's current fragment is the page the pager shows; after a swipe it is a
        // different ScanImageView instance, which the tests compare by identity.
        return ((ScanDataFragment) adapter.getCurrentFragment()).getScanImageView();
    }

    private static Bitmap shown(ScanImageView view) {
        // Assumes the view's drawable is a BitmapDrawable; this bitmap's size is the fitted size
        // the asserts check, such as 230 x 326 for an A4 page.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** One touch event; xy holds x, y for each pointer down. */
    private void touch(View target, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // The action is masked so that pointer-index bits cannot hide a down; only ACTION_DOWN
        // starts a new gesture, while ACTION_POINTER_DOWN keeps the old down time.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Each x, y pair in xy becomes one pointer, so two pairs give the two-pointer events that
        // pinchOut sends.
        MotionEvent ev = motionEvent(downTime, now, action, xy);
        target.dispatchTouchEvent(ev);
        // The event goes back to the pool once dispatched, since nothing keeps a reference to it.
        ev.recycle();
        // Each event advances the looper's clock by one 16 ms frame and runs what is due, so
        // gesture timeouts and posted work see time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** A one-finger drag in small steps, then the page is left to settle. */
    private void drag(View target, float x0, float y0, float x1, float y1) {
        touch(target, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten equal steps with float division; from 280 to 40, for example, each move goes 24 px
        // left.
        for (int i = 1; i <= 10; i++) {
            touch(target, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(target, MotionEvent.ACTION_UP, x1, y1);
        // the host draws frames, and ViewPager scrolls in its computeScroll
        for (int i = 0; i < 60; i++) {
            // Sixty frames give the settle scroll about 960 ms of looper time.
            target.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Two fingers: the first stays put, the second moves away from it. */
    private void pinchOut(View target) {
        // Pointer 0 stays at (100, 150); pointer 1 starts 50 px to its right and then moves to 75
        // and 100 px away, so the span between the fingers doubles.
        touch(target, MotionEvent.ACTION_DOWN, 100, 150);
        // Index 1 shifted into the action marks the second pointer as the one going down; its
        // pointer-up below is marked the same way.
        touch(target, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 150, 150);
        touch(target, MotionEvent.ACTION_MOVE, 100, 150, 175, 150);
        touch(target, MotionEvent.ACTION_MOVE, 100, 150, 200, 150);
        touch(target, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        touch(target, MotionEvent.ACTION_UP, 100, 150);
    }

    @Test
    public void pagesSwipeZoomPanAndDoubleTapBackToFit() {
        MainActivity main = scanPages("adf");
        ViewPager pager = pager(main);
        ScanImageView page0 = currentView(main);
        // A4 at 200 dpi, fitted into the 320 x 326 view
        assertEquals(230, shown(page0).getWidth());
        assertEquals(326, shown(page0).getHeight());

        // A right-to-left swipe across most of the 320 px width moves to the next page.
        drag(pager, 280, 180, 40, 180);
        assertEquals(1, pager.getCurrentItem());
        ScanImageView page1 = currentView(main);
        assertTrue(page1 != page0);

        // The bounds check only that the page zoomed well past fit and stayed at no more than 5
        // times.
        pinchOut(pager);
        float zoom = page1.getScaleX();
        assertTrue("zoom " + zoom, zoom > 1.5f && zoom <= 5f);

        // a pan moves the zoomed page and keeps the pager where it is
        drag(pager, 160, 180, 100, 180);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page1.getX() < 0);

        // Two taps 60 ms apart, plus the 16 ms frame each touch adds, form a double tap that must
        // reset the scale to 1 and the offset to 0.
        touch(pager, MotionEvent.ACTION_DOWN, 160, 180);
        touch(pager, MotionEvent.ACTION_UP, 160, 180);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(pager, MotionEvent.ACTION_DOWN, 160, 180);
        touch(pager, MotionEvent.ACTION_UP, 160, 180);
        assertEquals(1f, page1.getScaleX(), 0.001f);
        assertEquals(0f, page1.getX(), 0.001f);

        // zoomed again: the drag pans to the page's edge, then leaves the page
        pinchOut(pager);
        assertTrue(page1.getScaleX() > 1.5f);
        drag(pager, 40, 180, 280, 180);
        assertEquals(0, pager.getCurrentItem());
        // come back to: fitted again
        drag(pager, 280, 180, 40, 180);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1f, currentView(main).getScaleX(), 0.001f);
    }

    @Test
    public void rotateTurnsThePageInQuarterTurns() {
        MainActivity main = scanPages("platen");
        View rotate = main.findViewById(R.id.button_rotate);
        // Each tap adds a quarter turn to page 0's stored rotation; four taps bring it back to 0,
        // so the value wraps at 360.
        tap(rotate);
        assertEquals(90, CaptureSession.getInstance().getRotation(0));
        Bitmap turned = shown(currentView(main));
        // Turned, the 1654 x 2339 page is 2339 wide; the width now limits the fit, scale 320/2339,
        // and 1654 x 320 / 2339 = 226.3 gives 226.
        assertEquals(320, turned.getWidth());
        assertEquals(226, turned.getHeight());
        tap(rotate);
        tap(rotate);
        tap(rotate);
        assertEquals(0, CaptureSession.getInstance().getRotation(0));
        assertEquals(230, shown(currentView(main)).getWidth());
    }

    @Test
    public void deleteAsksThenRemovesTheCurrentPage() {
        MainActivity main = scanPages("adf");
        // Swipe to page 1 so that the delete acts on the second page.
        drag(pager(main), 280, 180, 40, 180);
        // Paths are read before deleting: afterwards the second page's file must be gone and the
        // third page's path must sit at index 1.
        String second = CaptureSession.getInstance().getPath(1);
        String third = CaptureSession.getInstance().getPath(2);

        tap(main.findViewById(R.id.button_delete_page));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.EW_DELETE_CONFIRMATION), shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // The deletion completes later on the looper, so the test waits on the adapter count
        // instead of checking at once.
        idleUntil(() -> pager(main).getAdapter().getCount() == 2, 10000);
        assertEquals(2, CaptureSession.getInstance().getEntries().size());
        assertFalse(new File(second).exists());
        assertEquals(third, CaptureSession.getInstance().getPath(1));

        for (int left = 1; left >= 0; left--) {
            // A final copy of left for the lambda; left runs 1 then 0, deleting the last two
            // pages.
            final int count = left;
            tap(main.findViewById(R.id.button_delete_page));
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            idleUntil(() -> pager(main).getAdapter().getCount() == count, 10000);
        }
        // With no pages left, the page buttons go off while scanning stays on.
        for (int id : new int[] { R.id.button_save, R.id.button_rotate, R.id.button_delete_page }) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertTrue(main.findViewById(R.id.button_execute_scan).isEnabled());
        // the save button is off; a click that still reaches it finds nothing to save
        tap(main.findViewById(R.id.button_save));
        // Item 0 is the first save choice; with no pages it ends in the EW_ALERT_GET_IMAGE alert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(main.getString(R.string.EW_ALERT_GET_IMAGE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void croppedScanSendsTheDraggedAreaAndGivesAPageOfItsSize() {
        MainActivity main = scanPages("platen");
        // The custom scan button puts the shown page's view into crop-frame mode.
        tap(main.findViewById(R.id.button_custom_scan));
        ScanImageView view = currentView(main);
        assertTrue(view.getIsCustomScanMode());
        // the frame is drawn over the unrotated page, 230 x 326 centred in the view (left 45)
        assertEquals(230, shown(view).getWidth());

        // drag the top left corner in by 40 x 60, the right edge in by 64, the bottom up by 40
        drag(view, 47, 4, 87, 64);
        drag(view, 273, 200, 209, 200);
        drag(view, 148, 322, 148, 282);
        // After the drags the frame spans 230 - 40 - 64 = 126 by 326 - 60 - 40 = 226 view pixels,
        // with its origin 40, 60 from the page's corner.
        ScanRequest.CropArea area = view.getPageInfo(0);
        // view pixels x the fitted scale (2339 / 326) at 200 dpi, in 1/1000 inch
        float units = 2339f / 326 * 1000 / 200;
        assertEquals(Math.round(40 * units), area.origin.x);
        assertEquals(Math.round(60 * units), area.origin.y);
        assertEquals(Math.round(126 * units), area.extent.horizontal);
        assertEquals(Math.round(226 * units), area.extent.vertical);

        // Scanning while a page is held brings up a dialog whose positive button goes on, then a
        // list in which item 0 is chosen.
        tap(main.findViewById(R.id.button_execute_scan));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The wait ends once the settings button is enabled again after the scan.
        idleUntil(() -> main.findViewById(R.id.button_show_setting).isEnabled(), 30000);

        // The four region fields carry the crop area's numbers unchanged, in thousandths of an
        // inch.
        assertEquals(String.valueOf(area.origin.x), scanner.lastTicket().get("ScanRegionXOffset"));
        assertEquals(String.valueOf(area.origin.y), scanner.lastTicket().get("ScanRegionYOffset"));
        assertEquals(String.valueOf(area.extent.horizontal), scanner.lastTicket().get("ScanRegionWidth"));
        assertEquals(String.valueOf(area.extent.vertical), scanner.lastTicket().get("ScanRegionHeight"));
        assertEquals(1, CaptureSession.getInstance().getEntries().size());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CaptureSession.getInstance().getPath(0), bounds);
        // Multiplying by 0.2 turns thousandths of an inch into 200 dpi pixels: 4520 x 0.2 = 904
        // wide and 8108 x 0.2 = 1621.6, so 1622 high.
        assertEquals(Math.round(area.extent.horizontal * 0.2f), bounds.outWidth);
        assertEquals(Math.round(area.extent.vertical * 0.2f), bounds.outHeight);
    }
}
