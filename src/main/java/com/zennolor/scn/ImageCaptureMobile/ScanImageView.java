/*
 * Shows a scanned page image that can be pinch-zoomed, panned and double-tapped, or, in custom
 * scan mode, passes the image and all touches to a CropOverlay. loadImage decodes the file
 * downsampled to about one megapixel, then scales and rotates it to fit the view. It then either
 * sets it as the ImageView bitmap (displayBitmap) or centres it for the overlay (layoutBitmap).
 * Zoom and pan change the view's own scale and translation, not the bitmap; PanHandler keeps the
 * translation within the scaled image's overhang and records a SwipePattern that ScanViewPager
 * reads before it starts a page swipe. loadImage needs the view laid out first, since a zero width
 * or height means nothing is decoded.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zennolor.scn.scan.ErrorCode;
import com.zennolor.scn.scan.ScanRequest;

import java.io.File;

/**
 * {@link ImageView} class for showing a scanned image.
 */
public class ScanImageView extends ImageView implements View.OnTouchListener {
    /** スケール変更検出クラス */
    private PinchZoomDetector scaleDetector;
    /** スワイプ検出クラス */
    private PointerPanDetector panDetector;
    /** タッチ時の描画処理クラス */
    private CropOverlay  renderer;

    /**
     * Handles double taps through gestureListener; it is fed only outside custom scan mode.
     */
    private GestureDetector gestureDetector;

    /**
     * When true, loadImage gives the overlay an unrotated bitmap, and onTouch routes every touch
     * to the overlay instead of the zoom, pan and tap detectors.
     */
    private boolean customScanMode = false;
    /** カスタムスキャンを動かしたかどうかの判定用フラグ */
    private boolean moveCustomScan = false;
    /** adjusted image scale */
    private float fitScale = 1.0f;
    /** スワイプパターン */
    private ViewEnums.SwipePattern swipePattern = ViewEnums.SwipePattern.Ok;

    /** 表示画像情報クラス */
    CropOverlay.CropParams imageBounds = new CropOverlay.CropParams();

    /** エラーコード */
    private ErrorCode error = ErrorCode.NO_ERROR;

    /**
     * Notified from onDraw; null means no callback.
     */
    private DrawListener		drawListener = null;

    /**
     * Set at the start of loadImage; onDraw skips the draw listener while it is true.
     */
    private boolean loading = false;

    /**
     * Interface for controller callback
     */
    public interface DrawListener {
        /**
         * Called after the view has been drawn while no image is loading.
         */
        public void onDrawFinished();
    }

    /**
     * Public constructor
     *
     * @param context {@link Context}
     */
    public ScanImageView(Context context) {
        super(context);
        // Every constructor ends here, so the touch listener, detectors and overlay exist
        // whichever way the view was created.
        initControllers();
    }

    /**
     * Public constructor
     *
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     */
    public ScanImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControllers();
    }

    /**
     * Public constructor
     *
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     * @param defStyle Default style.
     */
    public ScanImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControllers();
    }

    /**カスタムスキャン画像の位置、サイズの設定・描画開始*/
    private void layoutBitmap(Bitmap src) {
        // Centres the bitmap on the view's visible rect, in the view's own (touch) coordinates. With a rect
        // 0..1080 wide and w = 800, left = 540 - 400 = 140 and right = 940.
        int w = src.getWidth();
        int h = src.getHeight();
        Rect rect = new Rect();
        this.getLocalVisibleRect(rect);

        // Integer halving drops a pixel on odd sizes: h = 801 gives h / 2 = 400, so top to bottom
        // spans 800 while height stays 801.
        imageBounds.top = rect.top + (rect.bottom - rect.top) / 2 - h / 2;
        imageBounds.bottom = rect.top + (rect.bottom - rect.top) / 2 + h / 2;
        imageBounds.left = rect.left + (rect.right - rect.left) / 2 - w / 2;
        imageBounds.right = rect.left + (rect.right - rect.left) / 2 + w / 2;

        imageBounds.width = w;
        imageBounds.height= h;

        // The overlay receives these bounds together with the scale that decodeRotatedBitmap
        // stored in the same shared imageBounds object.
        renderer.setImage(src, imageBounds);
        renderer.drawOverlay();
    }

    /** Bitmap作成*/
    private Bitmap decodeRotatedBitmap(String scanDataPath, int rotation){
        // Decodes in two passes: a bounds-only pass to read the pixel size, then a real decode
        // with a sample size that keeps it near one megapixel, followed by a matrix scale and
        // rotation to fit the view.
        Matrix matrix = new Matrix();
        int sampleSize = 1;
        int w;
        int h;
        int size;

        File scanFile = new File(scanDataPath);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scanFile.getAbsolutePath(), options);
        w = options.outWidth;
        h = options.outHeight;

        size = options.outWidth * options.outHeight;

        int MAX_SIZE = 1024 * 1024;

        // Example: a 4000 x 3000 file has 12,000,000 pixels, about 11.44 times MAX_SIZE; the
        // square root is 3.38, plus one truncates to 4, so the decode is 1000 x 750. Smaller files
        // keep sample size 1.
        if(size > MAX_SIZE){
            // 約1Mピクセル以下に縮小する
            sampleSize = (int)(Math.sqrt(size / (double)MAX_SIZE)+1);
        }

        options.inSampleSize = sampleSize;

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(scanFile.getAbsolutePath(), options);

        float scaleX = 1;
        float scaleY = 1;

        int outWidth = w;
        int outHeight = h;
        // 回転角度が90または270の場合
        if(!customScanMode && (rotation == 90 || rotation == 270)){
            // A quarter turn puts the file's height along the view's width, so the axes swap: 4000
            // x 3000 at 90 in a 1000 x 1500 view gives scaleX 3000/1000 = 3 and scaleY 4000/1500 ≈
            // 2.67.
            scaleX = (float) outHeight / (getWidth() * 1.0f);
            scaleY = (float) outWidth / (getHeight() * 1.0f);
        }else {
            // 回転無し、180度回転、またはカスタムスキャンの場合
            scaleX = (float) outWidth / (getWidth() * 1.0f);
            scaleY = (float) outHeight / (getHeight() * 1.0f);
        }
        // The larger ratio wins so both sides fit; in that example scale 3 gives pw 1333 and ph
        // 1000, which becomes 1000 x 1333 after rotation, inside the 1000 x 1500 view.
        imageBounds.scale = Math.max(scaleX, scaleY);

        int pw = (int)(outWidth  / imageBounds.scale);
        int ph = (int)(outHeight / imageBounds.scale);

        // check scale
        if((pw == 0) || (ph == 0) || (outWidth < 0) || (outHeight < 0)){
            return null;
        }

        // Ratios are taken against the sampled bitmap, not the file: 1333/1000 and 1000/750 bring
        // the 1000 x 750 decode to 1333 x 1000.
        float scaleWidth  = ((float) pw) / bitmap.getWidth();
        float scaleHeight = ((float) ph) / bitmap.getHeight();
        matrix.setScale(scaleWidth, scaleHeight);

        int displayRotation = rotation;
        // カスタムスキャンの場合は回転は行わない
        if(customScanMode){
            displayRotation = 0;
        }
        if (displayRotation != 0){
            matrix.postRotate(displayRotation);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return rotatedBitmap;
    }

    /** Bitmapの表示・効果設定*/
    private void displayBitmap(Bitmap bitmap) {
        renderer.release();
        imageBounds.width = bitmap.getWidth();
        imageBounds.height = bitmap.getHeight();
        // The view scale at which the whole bitmap fits: 1000 x 1333 in a 1000 x 1500 view gives
        // min(1.0, 1.125) = 1.0; double tap returns to it, and onPanEnded recentres at or below
        // it.
        fitScale = Math.min((float)getWidth()/imageBounds.width, (float)getHeight()/imageBounds.height);
        setImageBitmap(bitmap);
    }

    /**
     * controller init.
     */
    private void initControllers(){
        setOnTouchListener(this);

        scaleDetector = new PinchZoomDetector(new ZoomHandler());
        panDetector = new PointerPanDetector(new PanHandler());
        renderer = new CropOverlay(this);
        gestureDetector = new GestureDetector(null, gestureListener);
    }

    /**
     * 表示しているページ情報のNew情報
     *
     * @param inputIndex : 取得する対象のページindex
     * @return インデックスページ情報
     */
    public ScanRequest.CropArea getPageInfo(int inputIndex) {
        return renderer.getCropArea(inputIndex);
    }

    /**
     * Release all resources.
     */
    public void release() {
        // onTouch null-checks every detector and the overlay, so touches after this change
        // nothing.
        scaleDetector = null;
        panDetector = null;
        renderer = null;
        gestureDetector = null;
    }

    /**
     * Load image from path.
     * @param imagePath
     * @param rotation
     */
    public void loadImage(String imagePath, int rotation) {
        // Only OutOfMemoryError is caught, whether it comes from decoding or from building the
        // scaled bitmap.
        try {
            loading = true;
            if (imagePath != null) {
                // Fitting needs the view's size, so a view that has not been laid out loads
                // nothing until a later call.
                if (getWidth() == 0
                        || getHeight() == 0) {
                    // not layouted
                    loading = false;

                }else{
                    Bitmap bitmap = decodeRotatedBitmap(imagePath, rotation);
                    if (bitmap != null) {
                        // A new image starts with the custom scan area unmoved; the next touch in
                        // custom scan mode sets the flag again.
                        moveCustomScan = false;

                        if (customScanMode) {
                            // Any zoom or pan left from normal mode is cleared before the overlay
                            // lays out the bitmap.
                            setScaleX(1.0f);
                            setScaleY(1.0f);
                            setX(0);
                            setY(0);
                            layoutBitmap(bitmap);
                        } else {
                            displayBitmap(bitmap);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // The error stays readable through getError; requestLayout leads to a layout pass in
            // which ScanViewPager asks its adapter to clear errors and shows a memory warning when
            // that fails.
            error = ErrorCode.MEMWARNING;
            e.printStackTrace();
            requestLayout();
        }
    }

    /* ---- View Value Settings ----*/
    /**
     * Reset scale / pos / rotation
     */
    public void resetTransform(){
        // Sets scale 1.0, not fitScale; ScanViewPager calls this once a page change settles.
        setScaleX(1.0f);
        setScaleY(1.0f);
        setX(0);
        setY(0);
    }

    /** エラー取得*/
    public ErrorCode getError() {
        return error;
    }

    /** カスタムスキャンモード状態取得 */
    public boolean getIsCustomScanMode() {return customScanMode;}

    /** カスタムスキャン時の移動変化取得 */
    public boolean getIsMoveCustomScan() {return moveCustomScan;}

    /** スワイプパターン取得 */
    public ViewEnums.SwipePattern getSwipePattern() {return swipePattern;}

    /** Drawメッソットが呼ばれた時、コールバックを呼び出すことが出来る **/
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fires after every draw while loading is false, not once per image.
        if (this.drawListener != null && !loading) {
            this.drawListener.onDrawFinished();
        }
    }

    /* ---- Touch Events ---- */
    /**
     * {@inheritDoc}
     * <p>
     * override to handle custom touch events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!customScanMode) {
            if (scaleDetector != null) {
                scaleDetector.handleTouch(event);
            }

            if (panDetector != null) {
                panDetector.handleTouch(event);
            }

            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }

        // In custom scan mode only the overlay sees touches, and any touch marks the area as
        // moved, even one that changes nothing.
        if (customScanMode && renderer != null) {
            moveCustomScan = true;
            renderer.onTouchEvent(event);
        }

        // Returning true consumes every event, so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Touch gesture listener.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Gives the pan detector the tap point shifted by the view's current translation as
            // its start point, then returns to fit scale, centred.
            panDetector.setStartPoint(e.getX(0) + getX(), e.getY(0) + getY());
            setScaleX(fitScale);
            setScaleY(fitScale);
            setX(0);
            setY(0);

            return false;
        }
    };

    /* ---- Setters ---- */
    /**
     * Sets the customScanMode.
     *
     * @param customScanMode
     *            the new customScanMode
     */
    public void setCustomScanMode(boolean customScanMode) {
        // Takes effect on the next loadImage and the next touch; an image already shown is not
        // laid out again.
        this.customScanMode = customScanMode;
    }

    /**
     * エラーセット
     *
     * @param error
     */
    public void setError(ErrorCode error) {
        this.error = error;
    }

    public void setListener(DrawListener listener) { this.drawListener = listener; }

    /**
     * Handles pan gestures on multiple touch pointers.
     *
     * Moves the image while panning and records the swipe pattern.
     * After the pan ends at fit scale or below, the image position is reset.
     */
    private class PanHandler implements PointerPanDetector.PanListener {


        @Override
        public synchronized void onPanMoved(PointerPanDetector detector) {
            // The pan delta is multiplied by the current scale: a delta of 10 at scale 2 moves the
            // view 20 pixels.
            float newX =  getX() + getScaleX() * detector.getDeltaX();
            float newY = getY() + getScaleY() * detector.getDeltaY();

            // Largest offset that keeps the scaled image over the view's edges: a 1000-pixel-wide
            // image at scale 2 in a 1000-pixel view may move 500 either way; negative means the
            // scaled image is narrower than the view.
            float maxDistX = (imageBounds.width * getScaleX() - (float) getWidth()) / 2;
            float maxDistY = (imageBounds.height * getScaleY() - (float) getHeight()) / 2;

            // move image
            if (maxDistX >= Math.abs(newX)) {
                setX(newX);
                swipePattern = ViewEnums.SwipePattern.No;
            } else {
                // Past the limit, a move is still applied when it heads back toward the centre,
                // that is when the offset and the delta have opposite signs.
                if (getX() * detector.getDeltaX() < 0) {
                    setX(newX);
                } else {
                    // Otherwise the view stays put, and the pattern tells the pager which way it
                    // may page: Ok when the image is narrower than the view, Left for a positive
                    // delta, Right for a negative one; a zero delta keeps the old pattern.
                    if (maxDistX < 0) {
                        swipePattern = ViewEnums.SwipePattern.Ok;
                    }else{

                        if (detector.getDeltaX() > 0) {
                            swipePattern = ViewEnums.SwipePattern.Left;
                        }
                        if (detector.getDeltaX() < 0) {
                            swipePattern = ViewEnums.SwipePattern.Right;
                        }

                    }
                }
            }

            // Vertical movement uses the same limits but never changes the swipe pattern.
            if (maxDistY >= Math.abs(newY)) {
                setY(newY);
            } else {
                if (getY() * detector.getDeltaY() < 0) {
                    setY(newY);
                }
            }
        }

        @Override
        public synchronized void onPanEnded() {
            // Recentres only a moved view at or below fit scale on both axes; a zoomed-in view
            // keeps its offset.
            if (getScaleX() <= fitScale && getScaleY() <= fitScale &&
                   (getX() != 0 || getY() != 0)) {
                setX(0);
                setY(0);
            }
        }


    }

    /**
     * Handles the zoom level changes.
     */
    private class ZoomHandler implements PinchZoomDetector.ScaleListener {
        @Override
        public void onScaleChanged(PinchZoomDetector detector) {
            // A previous span of zero would divide by zero, so that event is skipped.
            if (detector.getPreviousSpan() != 0) {
                // The current scale times the span ratio, kept between 1 and 5: spans 300 over 200
                // at scale 2 give 3, while at scale 4 they give 6, clamped to 5.
                float scale = detector.getSpan() / detector.getPreviousSpan()
                        * getScaleX();

                scale = 1.0f > scale ? 1.0f : scale;
                scale = 5.0f < scale ? 5.0f : scale;

                if (Math.abs(getScaleX() - scale) < 0.0000001) {
                    return;
                }

                // Both axes get the same value, so the pan checks see equal X and Y scales.
                setScaleX(scale);
                setScaleY(scale);
            }
        }
    }
}
