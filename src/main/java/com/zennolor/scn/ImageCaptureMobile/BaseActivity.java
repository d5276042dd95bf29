package com.zennolor.scn.ImageCaptureMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * BaseActivity
 * provide some access method to UI elements from Activities inherit this class.
 *
 */
public class BaseActivity extends FragmentActivity {
    /**
     * At most one dialog is kept. showProgressDialog replaces it and dismissProgress clears it.
     */
    ProgressDialog progressDialog;

    /*-------------------------------------
     get ui elements
    ------------------------------------- */
    private ImageButton findLeftButton(){
        // Returns null if the current layout has no such button, and every caller checks for that.
        return (ImageButton)findViewById(R.id.button_lefttitle_image);
    }

    private ImageButton findRightButton(){
        return (ImageButton)findViewById(R.id.button_righttitle_image);
    }

    /*-------------------------------------
     methods
    ------------------------------------- */
    /**
     * Shows confirmation dialog
     *
     * @param message Message
     * @param yesListener Listener for yes button
     * @param noListener Listener for no button
     */
    public AlertDialog.Builder buildConfirmDialog(int message,
                                                    final DialogInterface.OnClickListener yesListener,
                                                    final DialogInterface.OnClickListener noListener){

        // Returns the builder without showing it; the caller must call show().
        return new AlertDialog.Builder(this)
                .setMessage(this.getString(message))
                .setPositiveButton(getString(R.string.EW_YES),yesListener)
                .setNegativeButton(getString(R.string.EW_NO), noListener);
    }

    /**
     * Shows alert dialog
     *
     * @param title Title
     * @param message Message
     */
    protected void showAlertDialog(int title, int message) {
        // OK sets RESULT_OK on this activity but does not finish it.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(title);
        dlg.setPositiveButton(R.string.EW_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int value) {
                setResult(Activity.RESULT_OK);
            }
        });
        dlg.setMessage(message);
        dlg.create();
        dlg.show();
    }

    /**
     * Builds the progress dialog without showing it: the caller adds any button, then calls show().
     *
     * @param c Context
     * @param message Message to display
     * @param canCancel true if cancelable
     */
    public void showProgressById(Context c, int message, boolean canCancel){
        // message is a string resource id resolved through c, not through this activity.
        showProgressDialog(c, c.getResources().getString(message), canCancel);
    }

    /**
     * Builds the progress dialog without showing it: the caller adds any button, then calls show().
     *
     * @param c Context
     * @param message Message to display
     * @param canCancel true if cancelable
     */
    public void showProgressDialog(Context c, String message, boolean canCancel){
        // Dismisses any previous dialog so its window is not left open behind the new one.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(c);
        progressDialog.setTitle(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setCancelable(canCancel);
    }

    /*-------------------------------------
    ui functions
    ------------------------------------- */

    /**
     * Set click listener for left button
     * @param listener
     */
    public void setLeftClickListener(View.OnClickListener listener){
        ImageButton view = findLeftButton();
        if(view != null){
            view.setOnClickListener(listener);
        }
    }

    /**
     * Change visibility of the left button
     *
     * @param v
     */
    public void setLeftVisibility(int v){
        ImageButton view = findLeftButton();
        if(view != null){
            // Skips setVisibility when the value already matches.
            if(view.getVisibility() != v) {
                view.setVisibility(v);
            }
        }
    }

    /**
     * Set click listener for right button
     * @param listener
     */
    public void setRightClickListener(View.OnClickListener listener){
        ImageButton view = findRightButton();
        if(view != null){
            view.setOnClickListener(listener);
        }
    }

    /**
     * Change visibility of the right button
     * @param v
     */
    public void setRightVisibility(int v){
        ImageButton view = findRightButton();
        if(view != null){
            if(view.getVisibility() != v) {
                view.setVisibility(v);
            }
        }
    }

    /**
     * Set icon image for left button
     *
     * @param image
     */
    public void setLeftIcon(int image){
        ImageButton view = findLeftButton();
        if(view != null){
            view.setImageResource(image);
        }
    }

    /**
     * Set icon image for right button
     * @param image
     */
    public void setRightIcon(int image){
        ImageButton view = findRightButton();
        if(view != null){
            view.setImageResource(image);
        }
    }

    /**
     * Dismiss progress dialog
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*-------------------------------------
    Override
    ------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before any content is set, so subclasses call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /*-------------------------------------
    Ovverride Title setter
    ------------------------------------- */
    @Override
    public void setTitle(int titleId) {
        // Writes into the layout's own title_textview instead of the window title, which onCreate
        // removes. Does nothing when the view is absent.
        TextView textView = (TextView)findViewById(R.id.title_textview);
        if (null != textView) {
            textView.setText(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Same as setTitle(int), but for text.
        TextView	textView = (TextView)findViewById(R.id.title_textview);
        if (null != textView) {
            textView.setText(title);
        }
    }
}
