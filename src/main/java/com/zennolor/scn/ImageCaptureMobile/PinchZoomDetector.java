package com.zennolor.scn.ImageCaptureMobile;

import android.view.MotionEvent;

/**
 * The PinchZoomDetector can be used to detect pinch-zoom events (two finger touch and move on mobile screen).
 */
public class PinchZoomDetector {
    /**
     * Fired after span is updated but before previousSpan is, so the listener can compare the two.
     * When the second finger goes down, previousSpan still holds its old value, which is 0 after a
     * reset.
     */
    public interface ScaleListener {
        public void onScaleChanged(PinchZoomDetector pzd);
    }

    private ScaleListener listener = null;

    /* the distance between pointers */
    private float span;
    private float previousSpan;

    /* general scale factor that can be used to keep track of a zooming window */
    private float scaleFactor;

    /**
     * Factor 1 and zero spans: the same state that ACTION_POINTER_UP restores.
     */
    public PinchZoomDetector(ScaleListener l) {
        this.span = 0;
        this.previousSpan = 0;
        this.scaleFactor = 1;
        this.listener = l;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public float getSpan() {
        return this.span;
    }

    public float getPreviousSpan() {
        return this.previousSpan;
    }

    public synchronized boolean handleTouch(MotionEvent event) {
        // Positions are multiplied by the running scale factor, so spans are measured in that
        // scaled space.
        float p1x = event.getX() * this.scaleFactor;
        float p1y = event.getY() * this.scaleFactor;

        int pointerCount = event.getPointerCount();
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        float newSpan = 0;

        switch (actionCode) {
            case MotionEvent.ACTION_MOVE: {
                // Only exactly two pointers are measured, at indices 0 and 1. Moves with any other
                // count leave all state unchanged.
                if (pointerCount == 2) {
                    float p2x = event.getX(1) * this.scaleFactor;
                    float p2y = event.getY(1) * this.scaleFactor;

                    newSpan = distance(p1x, p1y, p2x, p2y);

                    if (!Float.isNaN(newSpan)) {
                        this.span = newSpan;
                        this.listener.onScaleChanged(this);
                        // The factor is multiplied by the ratio of new span to old. For example,
                        // spans of 100 then 120 multiply it by 1.2. After a reset there is no old
                        // span yet, and this move only sets it.
                        if (this.previousSpan != 0) {
                            this.scaleFactor *= (this.span / this.previousSpan);
                        }
                        this.previousSpan = this.span;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                /* when two fingers are down, a 'span' can be gathered */
                if (pointerCount == 2) {
                    // The span is taken between index 0 and the pointer that just went down.
                    float p2x = event.getX(pointerIndex) * this.scaleFactor;
                    float p2y = event.getY(pointerIndex) * this.scaleFactor;

                    newSpan = distance(p1x, p1y, p2x, p2y);

                    if (!Float.isNaN(newSpan)) {
                        this.span = newSpan;
                        this.listener.onScaleChanged(this);

                        this.previousSpan = this.span;
                    }
                }
            }
            break;
            // Any pointer lifting resets span, previousSpan and the factor, even if two or more
            // pointers remain down.
            case MotionEvent.ACTION_POINTER_UP: {
                /* when going from a pointer down to a pointer up (the state of one
                   finger on wards)
                   reset the state of the zoom object */
                this.span = 0;
                this.previousSpan = 0;
                this.scaleFactor = 1.0f;
            }
            break;
        }

        return false;
    }
}
