/*
 * SwipePattern is set by ScanImageView while panning and read by ScanViewPager to allow or block
 * page swipes; EdgeAnchor lists edges and corners.
 */
package com.zennolor.scn.ImageCaptureMobile;

/**
 * Enums used by the image views.
 */
public class ViewEnums {
    /** スワイプ方向パターン */
    public enum SwipePattern{
        Left("Left"),
        Right("Right"),
        No("No"),
        Ok("Ok");

        private String label;
        SwipePattern(String label){
            this.label = label;
        }
    };

    /** エッジアンカー */
    public enum EdgeAnchor {
        NONE, TOP, LEFT, RIGHT, BOTTOM, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM,
    }
}
