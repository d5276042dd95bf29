/*
 * Shows one captured scan page: newInstance stores the page index in the fragment arguments,
 * onActivityCreated reads it back, and after the view's first layout the image at that index is
 * loaded from the CaptureSession path and rotation. The fragment registers as the view's draw
 * listener, so each onDrawFinished callback reloads the image, as do refresh and
 * toggleCustomScanMode. The listener is detached in onDestroyView and the view is released in
 * onDestroy.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ScanDataFragment extends Fragment implements ScanImageView.DrawListener{

    private ScanImageView scanImageView;
    private int scanDataIndex;

    /**
     * When the session has no path for this index nothing is loaded and the view keeps whatever it
     * already shows; otherwise the stored rotation is passed along with the path.
     */
    private void loadScanData(){
        String path = CaptureSession.getInstance().getPath(scanDataIndex);
        if (path != null) {
            int orientation = CaptureSession.getInstance().getRotation(scanDataIndex);
            scanImageView.loadImage(path, orientation);
        }
    }

    private void clearImage(){
        scanImageView.setImageBitmap(null);
    }

    /**
     * Creates a fragment, adds the position of the scan data associated with it to a Bundle
     * to pass along
     * @param position to serve up
     * @return the ScanDataFragment
     */
    public static ScanDataFragment newInstance(int position){
        ScanDataFragment fragment = new ScanDataFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onActivityCreated(Bundle).
        args.putInt("scanDataIndex", position);
        fragment.setArguments(args);
        return fragment;
    }

    public ScanImageView getScanImageView(){
        return scanImageView;
    }

    public void refresh() {

        if(this.scanImageView != null) {
            clearImage();
        }

        loadScanData();
    }

    /**
     * Flips the view's mode and then reloads, so the same image is drawn again under the new mode.
     */
    public void toggleCustomScanMode() {
        boolean isCustom = scanImageView.getIsCustomScanMode();
        scanImageView.setCustomScanMode(!isCustom);
        loadScanData();
    }

    @Override
    public void onDrawFinished(){
        loadScanData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.scandatafragment,
                container,
                false);

        this.scanImageView = (ScanImageView)rootView.findViewById(R.id.datafragment_view);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        scanDataIndex = bundle.getInt("scanDataIndex");
        scanImageView.setListener(this);
        scanImageView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself before loading, so the load runs
                                // once, after the first layout pass has given the view its size,
                                // and later layout passes do not reload the image.
                                scanImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                loadScanData();
                            }
                        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unhooking here stops onDrawFinished calls from reaching this fragment once its view is
        // gone.
        scanImageView.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        scanImageView.release();
        scanImageView.setImageDrawable(null);
    }
}
