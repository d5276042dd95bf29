/*
 * Test screen for checking alert texts in each language. Started without extras, it lists the
 * supported locales; tapping one starts this same activity with SCREEN=true and that locale's
 * index. In that screen mode the activity lists each title/message pair, read from the Japanese
 * resources. Tapping a pair there switches the default locale and the resources to the chosen
 * language, then shows the alert through showAlertDialog. onCreate reads screenMode and
 * localeIndex from the launching intent, and both the title and the list contents depend on them.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import java.util.Locale;

public class AlertListActivity extends BaseActivity {

	//選択言語用
	boolean screenMode = false;
	int selectedIndex = -1;
	/**
	 * Index into localeCodes and localeNames; it is -1 when the intent has no LOCALE extra, and
	 * screen mode uses it directly as an array index.
	 */
	int localeIndex = -1;

	//文字列のリソースID
	int[] alertTitleIds =
			{
					R.string.EW_ALERT,
					R.string.EW_ALERT_OPEN,
					R.string.EW_ALERT_START_SCAN,
					R.string.EW_ALERT_GET_IMAGE,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
					R.string.EW_ALERT,
			};
	/**
	 * Paired by position with alertTitleIds; the screen-mode list runs over this array's length,
	 * so this array sets how many alerts appear.
	 */
	int[] alertMessageIds =
			{
					R.string.EW_CANT_FIND_SCANNER,
					R.string.EW_SCANNER_COMMUNICATION_ERROR,
					R.string.EW_NOT_ACCEPT_JOB,
					R.string.EW_SERVER_ERROR_INTERNAL,
					R.string.EW_SERVER_ERROR_TEMPORARY,
					R.string.EW_ACTION_NOT_SUPPORT,
					R.string.EW_OPERATION_FAILED,
					R.string.EW_UNDEFINED_ERROR,
					R.string.EW_INVARID_ARGUMENT,
					R.string.EW_TIMEOUT,
					R.string.EW_CANT_SAVE_IMAGE,
					R.string.EW_CHECK_SCANNER_DEVICE,
					R.string.EW_MEMORY_WARNING,
					R.string.EW_RESET_CONFIRMATION,
					R.string.EW_DELETE_CONFIRMATION,
			};

	/**
	 * Labels aligned by index with localeCodes; they appear as list rows and in the screen-mode
	 * title.
	 */
	String [] localeNames =
			{
					"日本語 [日本語]",
					"英語 [English]",
					"簡体中国 [簡体中文]",
					"フランス語 [Français]",
					"ドイツ語 [Deutsch]",
					"イタリア語 [italiano]",
					"韓国語 [한국어]",
					"ブラジルポルトガル語 [Portugues]",
					"スペイン語 [español]",
					"ロシア語 [русский]",
					"トルコ語 [Türkçe]",
			};
	/**
	 * Android resource qualifiers; a code containing -r is split into a language and a region when
	 * the Locale is built.
	 */
	String [] localeCodes =
			{
					"ja",
					"en",
					"zh-rCN",
					"fr",
					"de",
					"it",
					"ko",
					"pt-rBR",
					"es",
					"ru",
					"tr",
			};

	//項目クリック時のリスナ
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// In list mode, position is a locale index; in screen mode it indexes both alert id
			// arrays.
			if (false == screenMode) {
				//列挙された言語毎に全画面表示させる
				Intent intent = new Intent(getApplicationContext(), AlertListActivity.class);
				intent.putExtra("SCREEN", true);
				intent.putExtra("LOCALE", position);
				// Opens a new instance of this activity for the chosen language.
				startActivityForResult(intent, 999);

			} else {
				Configuration config = new Configuration();
				Locale locale;
				// zh-rCN splits into zh and CN, giving new Locale(zh, CN); ja has no -r and
				// becomes new Locale(ja).
				if (localeCodes[localeIndex].indexOf("-r")>=0) {
					String[] parts = localeCodes[localeIndex].split("-r");
					locale = new Locale(parts[0], parts[1]);
				} else {
					locale = new Locale(localeCodes[localeIndex]);
				}
				Locale.setDefault(locale);
				config.locale = locale;
				// The configuration is updated before showAlertDialog so the dialog strings
				// resolve in the selected language instead of the Japanese used for the list.
				getResources().updateConfiguration(config, null);

				showAlertDialog(alertTitleIds[position], alertMessageIds[position]);

			}
		}
	};

	private void populateList() {


		//一覧は日本語のリソースで表示する
		Configuration config = new Configuration();
		// Forces Japanese so the rows read the same whichever language was switched to last; this
		// also resets the process default locale.
		Locale locale = new Locale("ja");
		Locale.setDefault(locale);
		config.locale = locale;
		getResources().updateConfiguration(config, null);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemClickListener(itemClickListener);


		ArrayList<AlertItem> items = new ArrayList<AlertItem>();


		// Screen mode wraps each alert's title and message as [T:...] and [M:...]; list mode gives
		// one row per locale with its code underneath.
		if (screenMode) {
			for (int i = 0; i < alertMessageIds.length; i++) {
				AlertItem item = new AlertItem();
				item.setTitle(String.format("[T:%s]", this.getResources().getString(alertTitleIds[i])));
				item.setSubtitle(String.format("[M:%s]", this.getResources().getString(alertMessageIds[i])));
				item.setChecked(false);
				items.add(item);
			}
		} else {
			for (int i = 0; i < localeCodes.length; i++) {
				AlertItem item = new AlertItem();
				item.setTitle(localeNames[i]);
				item.setSubtitle(localeCodes[i]);
				item.setChecked(false);
				items.add(item);
			}
		}

		AlertAdapter adapter = new AlertAdapter(this, items);
		lv.setAdapter(adapter);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printerlist);

		Intent intent = getIntent();
		screenMode = intent.getBooleanExtra("SCREEN", false);
		localeIndex = intent.getIntExtra("LOCALE", -1);

		if (screenMode) {
			// localeIndex must be a valid index here, or the array lookup throws.
			setTitle(String.format("アラート一覧 %s", localeNames[localeIndex]));
		} else {
			setTitle("言語選択");
		}
		setLeftVisibility(View.INVISIBLE);
		setRightVisibility(View.INVISIBLE);

		// populateList depends on screenMode, so it has to run after the intent is read.
		populateList();
	}

	/**
	 * リストの項目
	 */
	private static class AlertItem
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

	private static class AlertAdapter extends ArrayAdapter<AlertItem> {

		private LayoutInflater inflater;

		public AlertAdapter(Context context, List<AlertItem> items) {
			super(context, 0, items);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}



		@Override
		public View getView(int position, View row, ViewGroup parent) {

			AlertItem item = this.getItem(position);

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
				// Every item is built unchecked, so each row takes the branch that hides the check
				// view.
				if (item.isChecked()) {
					textSelected.setChecked(item.isChecked());
					textSelected.setText("");
				} else {
					textSelected.setVisibility(View.GONE);
				}
			}

			return row;
		}
	}

}
