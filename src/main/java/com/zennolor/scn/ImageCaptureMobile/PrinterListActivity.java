/*
 * Scanner picker. onCreate starts a device search through the shared ScannerManager, with this
 * activity as the callback and a progress dialog on screen. onDeviceList closes the dialog,
 * unregisters the callback and fills the list, marking the selected address. Tapping a row returns
 * that address to the caller as SelectIPAddress and finishes. It asks for confirmation first when
 * the address differs from the selection and the capture session holds entries. Back returns the
 * selection only if the last search still contains it; otherwise it clears the selection and
 * reports a cancel. The reload button repeats the search.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterListActivity extends BaseActivity implements ScannerManager.DeviceCallback {

    /**
     * Copy of the latest device list; it is cleared when each search starts and refilled in
     * onDeviceList.
     */
    ArrayList<Map> printers = new ArrayList<Map>();

    /**
     * 再取得ボタンのクリックリスナ
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchPrinters();
        }
    };

    /** 製品名クリック時のリスナ */
    private AdapterView.OnItemClickListener printerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            ScannerManager manager = ScannerManager.getInstance();
            // The row position is passed straight to the manager as a device index.
            String address = manager.getAddressAt(position);
            String selected = manager.getSelectedAddress();

            CaptureSession session = CaptureSession.getInstance();
            // A null selection counts as different, so with entries pending the confirmation
            // appears even when nothing was chosen before.
            if (! address.equals(selected) && session.getEntries().size()> 0) {
                // Only the confirm listener returns the address and finishes; the other listener
                // is null.
                buildConfirmDialog(R.string.EW_RESET_CONFIRMATION,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnSelectedAddress(address);
                        PrinterListActivity.this.finish();
                    }
                }, null).show();
            } else {
                returnSelectedAddress(address);
                PrinterListActivity.this.finish();
            }



        }
    };

    /**
     * Only sets the result; the callers finish or go through back handling themselves.
     */
    private void returnSelectedAddress(String address) {
        final Intent intent = new Intent();
        intent.putExtra("SelectIPAddress", address);
        setResult( RESULT_OK, intent );
    }

    /**
     * スキャナーの再取得処理
     */
    private void searchPrinters() {
        // showProgressById prepares progressDialog, which is shown below and dismissed in
        // onDeviceList.
        showProgressById(this, R.string.EW_SEARCHING, false);

        printers.clear();

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(printerClickListener);

        progressDialog.show();

        ScannerManager manager = ScannerManager.getInstance();
        // The callback is registered before searchDevices so results reach onDeviceList, which
        // clears it again.
        manager.setDeviceCallback(this);
        manager.searchDevices();
    }

    private void showNoScannerAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.EW_ALERT_OPEN );
        builder.setPositiveButton( R.string.EW_OK, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sets RESULT_OK with no data and leaves the activity open.
                setResult( RESULT_OK );
            }
        } );

        builder.setMessage( R.string.EW_CANT_FIND_SCANNER );

        builder.create();

        builder.show();
    }

    /**
     * Checks the manager's current device list, not the printers field; returns false when that
     * list is empty or nothing is selected.
     */
    private boolean containsCurrentAddress() {
        ScannerManager manager = ScannerManager.getInstance();
        ArrayList<Map> printers = manager.getDeviceList();
        if (printers.size() > 0) {
            String address = manager.getSelectedAddress();
            if (address != null) {
                for (Map printer : printers) {
                    String printerAddress = (String) printer.get("IPAddress");
                    if (address.equals(printerAddress)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onDeviceList(ArrayList<Map> printers) {
        dismissProgress();

        ScannerManager manager = ScannerManager.getInstance();
        // Unregistering stops later results from reaching this activity until the next search
        // registers again.
        manager.setDeviceCallback(null);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(printerClickListener);

        // A null or empty result clears the list with an empty adapter and shows the not-found
        // alert.
        if (printers == null || printers.size() == 0) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            adapter.clear();
            lv.setAdapter(adapter);
            showNoScannerAlert();
            return;
        }

        String current = manager.getSelectedAddress();

        ArrayList<PrinterItem> items = new ArrayList<PrinterItem>();
        // this.printers is the field; the parameter of the same name holds the new result.
        this.printers.addAll(printers);
        for (int i = 0; i < printers.size(); i++) {
            Map printer = printers.get(i);

            PrinterItem item = new PrinterItem();
            String model = (String) printer.get("ModelNumber");
            String address = (String) printer.get("IPAddress");
            String ipaddr = address.replace("http://", "").replaceAll(":.*", "").trim();
            String serial = (String) printer.get("SerialNumber");
            serial = serial.trim();

            String title = null;
            // With both IP and serial the subtitle is M [host, serial]; with one of them,
            // concatenating drops the empty one, giving M [host]; with neither, just M.
            if (false == serial.isEmpty() || false == ipaddr.isEmpty()) {
                if ( ! serial.isEmpty() && ! ipaddr.isEmpty()) {
                    title = String.format("%s [%s, %s]", model, ipaddr, serial);
                } else {
                    title = String.format("%s [%s]", model, ipaddr + serial);
                }
            } else {
                title = String.format("%s", model);
            }
            // The title is the bare model; the composed string goes into the subtitle.
            item.setTitle( model );
            item.setSubtitle(title);

            // Compares the full address string, scheme and port included, with the current
            // selection.
            boolean checked = (current != null && current.equals(address));
            item.setChecked( checked );
            items.add(item);
        }
        PrinterAdapter adapter = new PrinterAdapter(this, items);
        lv.setAdapter(adapter);
    }

    @Override
    public void onDeviceFound(Map<String, String> printer) {

    }

    @Override
    public void onBackPressed() {
        ScannerManager manager = ScannerManager.getInstance();
        // Keeps the selection only when the last search still contains it; otherwise it calls
        // selectDevice(-1) and reports RESULT_CANCELED.
        if ( this.containsCurrentAddress() ) {
            this.returnSelectedAddress( manager.getSelectedAddress() );
        } else {
            if (manager.getSelectedAddress() != null) {
                manager.selectDevice(-1);
            }
            setResult( RESULT_CANCELED );
        }
        // Called last so the result set above is delivered when back finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printerlist);
        setTitle(R.string.EW_SCANNER);

        setLeftVisibility(View.INVISIBLE);
        setRightVisibility(View.VISIBLE);
        setRightIcon(R.drawable.reload_enable);
        setRightClickListener(reloadClickListener);

        // The search starts as soon as the screen is created.
        this.searchPrinters();
    }


    /**
     *プリンタリストのアダプタ
     */
    private static class PrinterAdapter extends ArrayAdapter<PrinterItem>
    {
        private LayoutInflater inflater;

        public PrinterAdapter(Context context, List<PrinterItem> items) {
            super(context, 0, items);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            PrinterItem item = this.getItem(position);

            // inflate
            if (null == row) {
                // A recycled row is reused when the list supplies one; only new rows are inflated.
                row = this.inflater.inflate(R.layout.printerlist_item, null);
            }

            // set text
            {
                ((TextView) row.findViewById(R.id.text_main)).setText(item.getTitle());
                ((TextView) row.findViewById(R.id.text_sub)).setText(item.getSubtitle());

                CheckedTextView textSelected = (CheckedTextView) row.findViewById(R.id.checktext_selected);
                if (item.isChecked()) {
                    // Visibility is set back to VISIBLE because a reused row may have been hidden
                    // for an unchecked item.
                    textSelected.setVisibility(View.VISIBLE);
                    textSelected.setChecked(item.isChecked());
                    textSelected.setText( "" );
                } else {
                    textSelected.setVisibility(View.GONE);
                }
            }

            return row;
        }
    }

    /**
     * プリンタリストの項目
     */
    private static class PrinterItem
    {

        private String title = null;
        private String subtitle = null;
        private boolean checked = false;

        public String getTitle() {
            return this.title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public boolean isChecked() {
            return this.checked;
        }




    }
}
