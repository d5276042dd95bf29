package com.zennolor.scn.ImageCaptureMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zennolor.scn.scan.ScanRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the page jobs: CropOverlay's edges and its area conversion, PinchZoomDetector's
 * span ratio and PointerPanDetector's deltas.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest extends AppTestBase {

    private static MotionEvent event(int action, float... xy) {
        return motionEvent(0, 0, action, xy);
    }

    private static void drag(CropOverlay overlay, float x0, float y0, float x1, float y1) {
        overlay.onTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        overlay.onTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
        overlay.onTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
    }

    /** A 400 x 300 bitmap shown 1:1 in a 400 x 300 view, fitted from a scan twice its size. */
    private static CropOverlay overlay() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 300);
        CropOverlay overlay = new CropOverlay(view);
        CropOverlay.CropParams params = new CropOverlay.CropParams();
        params.scale = 2f;
        params.right = 400;
        params.bottom = 300;
        params.width = 400;
        params.height = 300;
        overlay.setImage(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), params);
        return overlay;
    }

    @Test
    public void cropEdgesFollowDragsStayInsideAndKeepTheMinimum() {
        CropOverlay overlay = overlay();
        // a corner moves both coordinates
        drag(overlay, 5, 5, 55, 35);
        assertEquals(50, overlay.topLeft.x);
        assertEquals(30, overlay.topLeft.y);
        // an edge (more than 120 px from the others) moves one
        drag(overlay, 395, 165, 345, 185);
        assertEquals(350, overlay.bottomRight.x);
        assertEquals(300, overlay.bottomRight.y);
        // pushed past the image, an edge stops at it
        drag(overlay, 55, 35, 2, 35);
        assertEquals(0, overlay.topLeft.x);
        drag(overlay, 200, 295, 200, 245);
        assertEquals(250, overlay.bottomRight.y);
        drag(overlay, 200, 245, 200, 299);
        assertEquals(300, overlay.bottomRight.y);
        // pushed onto the other edge, the frame keeps 120 px
        drag(overlay, 345, 165, 10, 165);
        assertEquals(120, overlay.bottomRight.x);
        assertEquals(0, overlay.topLeft.x);
        drag(overlay, 60, 290, 60, 0);
        assertEquals(overlay.topLeft.y + 120, overlay.bottomRight.y);
    }

    @Test
    public void cropAreaIsInTicketUnitsFromScaleAndDpi() {
        CaptureSession session = CaptureSession.getInstance();
        session.clearEntries();
        session.addEntry("page-300.jpg", 300, 150);
        CropOverlay overlay = overlay();
        drag(overlay, 5, 5, 75, 45);
        ScanRequest.CropArea area = overlay.getCropArea(0);
        // 70 px x scale 2 = 140 scanned px at 300 dpi = 0.4667 inch; 40 x 2 at 150 dpi = 0.5333 inch
        assertEquals(467, area.origin.x);
        assertEquals(533, area.origin.y);
        assertEquals(Math.round((400 - 70) * 2 * 1000 / 300f), area.extent.horizontal);
        assertEquals(Math.round((300 - 40) * 2 * 1000 / 150f), area.extent.vertical);
    }

    @Test
    public void pinchReportsTheSpanRatioInScreenSpaceAndResetsOnLift() {
        List<float[]> seen = new ArrayList<float[]>();
        PinchZoomDetector pinch = new PinchZoomDetector(d -> seen.add(new float[] { d.getSpan(), d.getPreviousSpan() }));
        pinch.handleTouch(event(MotionEvent.ACTION_DOWN, 100, 100));
        pinch.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        assertEquals(0f, seen.get(0)[1], 0f);
        pinch.handleTouch(event(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
        assertEquals(150f / 100f, seen.get(1)[0] / seen.get(1)[1], 0.001f);
        // the view is now 1.5 times larger, so the same fingers report a third less: no change
        pinch.handleTouch(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        assertEquals(1f, seen.get(2)[0] / seen.get(2)[1], 0.001f);
        // three fingers are not measured
        pinch.handleTouch(event(MotionEvent.ACTION_MOVE, 0, 0, 100, 0, 300, 0));
        assertEquals(3, seen.size());
        pinch.handleTouch(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        pinch.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 180, 100));
        assertEquals(80f, seen.get(3)[0], 0.001f);
        assertEquals(0f, seen.get(3)[1], 0f);
        // a third finger down and up again: the two left zoom on from their next move
        pinch.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 180, 100, 300, 300));
        pinch.handleTouch(event(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 180, 100, 300, 300));
        pinch.handleTouch(event(MotionEvent.ACTION_MOVE, 100, 100, 180, 100));
        pinch.handleTouch(event(MotionEvent.ACTION_MOVE, 100, 100, 220, 100));
        assertEquals(120f / 80f, seen.get(5)[0] / seen.get(5)[1], 0.001f);
    }

    @Test
    public void panDeltasRunFromTheDownPointAndFollowTheActivePointer() {
        List<float[]> moves = new ArrayList<float[]>();
        int[] ended = new int[1];
        PointerPanDetector pan = new PointerPanDetector(new PointerPanDetector.PanListener() {
            public void onPanMoved(PointerPanDetector d) {
                moves.add(new float[] { d.getDeltaX(), d.getDeltaY() });
            }

            public void onPanEnded() {
                ended[0]++;
            }
        });
        pan.handleTouch(event(MotionEvent.ACTION_DOWN, 100, 100));
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 130, 90));
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 150, 120));
        assertEquals(30f, moves.get(0)[0], 0f);
        assertEquals(-10f, moves.get(0)[1], 0f);
        assertEquals(50f, moves.get(1)[0], 0f);
        assertEquals(20f, moves.get(1)[1], 0f);
        // a second finger going down does not take over
        pan.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 120, 300, 300));
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 160, 120, 400, 400));
        assertEquals(60f, moves.get(2)[0], 0f);
        // three fingers are ignored
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 0, 0, 1, 1, 2, 2));
        assertEquals(3, moves.size());
        pan.handleTouch(event(MotionEvent.ACTION_UP, 160, 120));
        assertEquals(1, ended[0]);
        // a set start point is where the next delta runs from
        pan.setStartPoint(10, 10);
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 25, 5));
        assertEquals(15f, moves.get(3)[0], 0f);
        assertEquals(-5f, moves.get(3)[1], 0f);
        assertTrue(ended[0] == 1);
        // the first finger lifts: the second takes over from where it is
        pan.handleTouch(event(MotionEvent.ACTION_DOWN, 100, 100));
        pan.handleTouch(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        pan.handleTouch(event(MotionEvent.ACTION_POINTER_UP, 100, 100, 210, 200));
        pan.handleTouch(event(MotionEvent.ACTION_MOVE, 240, 230));
        assertEquals(30f, moves.get(4)[0], 0f);
        assertEquals(30f, moves.get(4)[1], 0f);
    }
}
