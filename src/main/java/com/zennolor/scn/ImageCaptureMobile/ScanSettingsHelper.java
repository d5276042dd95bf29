/*
 * Maps the scan settings screen to stored preferences and to what the scanner reports. Fixed
 * tables of input, color and paper size options pair resource strings with scanner values and
 * sizes. The setXxxEntries methods filter the preference arrays against ScannerManager's scan
 * settings, and the getters read SharedPreferences under resource-string keys and translate the
 * stored strings through the same tables. resetSettings writes defaults back. The constructor
 * already reads resources through ScanApplication's app context.
 */
package com.zennolor.scn.ImageCaptureMobile;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import com.zennolor.scn.scan.ScanRequest.ColorMode;
import com.zennolor.scn.scan.ScanRequest.FeedType;
import com.zennolor.scn.scan.ScanSettings.SideSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanSettingsHelper {
	
	/**
	 * Width and height are read from integer resources when the option is built, so they stay
	 * fixed for the life of the helper; the class is inner because those lookups use the enclosing
	 * instance.
	 */
	private class PaperSizeOption {
		public int nameResId;
		public int width;
		public int height;
		
		PaperSizeOption(int nameResId,int widthResId,int heightResId){
			this.nameResId = nameResId;
			width = getResInt(widthResId);
			height = getResInt(heightResId);
		}
	}
	/**
	 * Pairs the id of a string resource, matched against stored preference values, with the value
	 * string that the scanner enums parse.
	 */
	private static class ChoiceOption{
		public int labelResId;
		public String value;
		ChoiceOption(int l, String v){
			labelResId = l;
			value = v;
		}
	}
	/**
	 * Filled once by the constructor. Order matters: lookups return the first match, and
	 * resetSettings picks the first supported input in this order.
	 */
	List<ChoiceOption> inputOptions = new ArrayList<ChoiceOption>();
	List<ChoiceOption> colorOptions = new ArrayList<ChoiceOption>();
	List<ChoiceOption> otherOptions = new ArrayList<ChoiceOption>();
	List<PaperSizeOption> paperSizes = new ArrayList<PaperSizeOption>();
	public ScanSettingsHelper() {
		populateOptions();
	}
	private String getResString(int rId) {
		return  ScanApplication.getAppContext().getResources().getString(rId);
	}
	private String[] getResStringArray(int rId) {
		return  ScanApplication.getAppContext().getResources().getStringArray(rId);
	}
	private int getResInt(int rId){
		return ScanApplication.getAppContext().getResources().getInteger(rId);
	}
	private void populateOptions() {
		inputOptions.add(new ChoiceOption(R.string.select_value_input_adf,"ADF"));
		inputOptions.add(new ChoiceOption(R.string.select_value_input_adfduplex,"ADFDuplex"));
		inputOptions.add(new ChoiceOption(R.string.select_value_input_platen,"Platen"));
		
		colorOptions.add(new ChoiceOption(R.string.select_value_color_auto,"panaAutoColor"));
		colorOptions.add(new ChoiceOption(R.string.select_value_color_blackandwhite,"BlackAndWhite1"));
		colorOptions.add(new ChoiceOption(R.string.select_value_color_grayscale,"Grayscale8"));
		colorOptions.add(new ChoiceOption(R.string.select_value_color_rgb,"RGB24"));
		
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_a4,R.integer.papersize_a4_width,R.integer.papersize_a4_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_a5,R.integer.papersize_a5_width,R.integer.papersize_a5_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_a6,R.integer.papersize_a6_width,R.integer.papersize_a6_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_b5,R.integer.papersize_b5_width,R.integer.papersize_b5_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_b6,R.integer.papersize_b6_width,R.integer.papersize_b6_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_hagaki,R.integer.papersize_hagaki_width,R.integer.papersize_hagaki_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_businesscard,R.integer.papersize_businesscard_width,R.integer.papersize_businesscard_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_let,R.integer.papersize_let_width,R.integer.papersize_let_height));
		paperSizes.add(new PaperSizeOption(R.string.select_value_papersize_leg,R.integer.papersize_leg_width,R.integer.papersize_leg_height));
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(ScanApplication.getAppContext());
	}
	/**
	 * Compares the text of each option's label resource with the given string and returns that
	 * option's value, such as "ADF"; returns null when nothing matches.
	 */
	public String findInputValue(String label) {
		String result = null;
		for(ChoiceOption o: inputOptions) {
			if(getResString(o.labelResId).equals(label)){
				result = o.value;
				break;
			}
		}
		return result;
	}

	/**
	 * Both key and value are resource ids resolved to strings; apply updates the in-memory
	 * preferences at once and writes to disk in the background.
	 */
	public void putStringSetting(int keyId,int valueId){
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(getResString(keyId), getResString(valueId));
		editor.apply();
	}

	public void putBooleanSetting(int keyId,boolean value){
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(getResString(keyId), value);
		editor.apply();
	}
	
	/**
	 * The label and value arrays are read as parallel lists, index i of one naming index i of the
	 * other. A value is kept when a non-auto color option's label string equals it and that
	 * option's mode, parsed from strings such as "Grayscale8", is in either the
	 * scanSettings.colorModes list or the ADF list. The inner break stops at the first matching
	 * option, so no value is added twice. For example, if only grayscale modes are reported, the
	 * entries are auto and the grayscale entry.
	 */
	public void setColorEntries(ListPreference colorListPref) {
		
		String[] labels = getResStringArray(R.array.color_list_preference);
		List<String> allColorLabels = new ArrayList<String>(Arrays.asList(labels));
		
		String[] values = getResStringArray(R.array.color_values_list_preference);
		List<String> allColorValues = new ArrayList<String>(Arrays.asList(values));
		
		ScannerManager manager = ScannerManager.getInstance();
		List<ColorMode> supportedColors = manager.scanSettings.colorModes;
		List<ColorMode> supportedContent = manager.scanSettings.adf.colorModes;
		
		ArrayList<String> entryItems =new ArrayList<String>();
		ArrayList<String> entryValues =new ArrayList<String>();
		
		
		// Add auto option always
		entryItems.add(ScanApplication.getAppContext().getString(R.string.EW_COLOR_AUTO));
		entryValues.add(ScanApplication.getAppContext().getString(R.string.select_value_color_auto));
		for(int i=0; i < allColorValues.size();++i) {
			for(ChoiceOption o: colorOptions) {
				if(o.labelResId != R.string.select_value_color_auto &&
						allColorValues.get(i).equals(getResString(o.labelResId)) &&
						(supportedColors.contains(ColorMode.fromLabel(o.value)) || 
							supportedContent.contains(ColorMode.fromLabel(o.value)))){
					entryItems.add(allColorLabels.get(i));
					entryValues.add(allColorValues.get(i));
					break;
				}	
			}
		}
		
		colorListPref.setEntries(entryItems.toArray(new String[0]));
		colorListPref.setEntryValues(entryValues.toArray(new String[0]));
		
	}

	/**
	 * With no stored input the default is the ADF value, which is not duplex, so a fresh install
	 * reports false.
	 */
	public boolean isAdfDuplex() {
		return getPrefs().getString(getResString(R.string.setting_input_key), getResString(R.string.select_value_input_adf))
				.equals(getResString(R.string.select_value_input_adfduplex));
	}
	
	/**
	 * Returns 0 for any string that matches no entry in paperSizes.
	 */
	public int findPaperWidth(String label) {
		int result = 0;
		for(PaperSizeOption o: paperSizes) {
			if(getResString(o.nameResId).equals(label)){
				result = o.width;
				break;
			}
		}
		return result;
	}
	
	public void setPaperSizeEntries(ListPreference paperSizeListPref) {
		
		String[] labels = getResStringArray(R.array.papersize_list_preference);
		List<String> allSizeLabels = new ArrayList<String>(Arrays.asList(labels));
		
		String[] values = getResStringArray(R.array.papersize_values_list_preference);
		List<String> allSizeValues = new ArrayList<String>(Arrays.asList(values));
		
		ScannerManager manager = ScannerManager.getInstance();

		SideSettings platen = manager.scanSettings.platen;
		SideSettings adf = manager.scanSettings.adf.sizes;
		
		int maxWidth = 0;
		int maxHeight = 0;
		
		// Both bounds come from each feeder's maximum size, taking the larger of each.
		// For example, widths of 2100 and 2160 give maxWidth 2160.
		maxWidth = adf.maximumSize.width > platen.maximumSize.width ? adf.maximumSize.width : platen.maximumSize.width;
		maxHeight = adf.maximumSize.height > platen.maximumSize.height ? adf.maximumSize.height : platen.maximumSize.height;
		
		ArrayList<String> entryItems =new ArrayList<String>();
		ArrayList<String> entryValues =new ArrayList<String>();

		// Put auto choice first
		entryItems.add(ScanApplication.getAppContext().getString(R.string.EW_SIZE_AUTO));
		entryValues.add(ScanApplication.getAppContext().getString(R.string.select_value_papersize_auto));
		for(int i=0; i < allSizeValues.size();++i) {
			int paperWidth = findPaperWidth(allSizeValues.get(i));
			int paperHeight = findPaperHeight(allSizeValues.get(i));
			// Auto is skipped here because it was added first. A size is kept when both its width
			// and height fit the larger feeder bounds: with bounds 2160 by 3556, a 2100 by 2970
			// size stays and a 2160 by 3600 one is dropped. A value not found in paperSizes gives
			// 0 for both and always passes.
			if(!allSizeValues.get(i).equals(getResString(R.string.select_value_papersize_auto)) &&
					maxHeight >= paperHeight && maxWidth >= paperWidth){
				entryItems.add(allSizeLabels.get(i));
				entryValues.add(allSizeValues.get(i));
			}	
		}

		paperSizeListPref.setEntries(entryItems.toArray(new String[0]));
		paperSizeListPref.setEntryValues(entryValues.toArray(new String[0]));
	}

	/**
	 * Uses the same ADF default as isAdfDuplex, so a missing setting counts as not platen.
	 */
	public boolean isPlaten() {
		return getPrefs().getString(getResString(R.string.setting_input_key), getResString(R.string.select_value_input_adf))
				.equals(getResString(R.string.select_value_input_platen));
	}
	public int findPaperHeight(String label) {
		int result =0;
		for(PaperSizeOption o: paperSizes) {
			if(getResString(o.nameResId).equals(label)){
				result = o.height;
				break;
			}
		}
		return result;
	}
	/**
	 * Looks up the stored color label, defaulting to auto, in colorOptions and returns its scanner
	 * value, such as "panaAutoColor" for auto; a stored string matching no option returns null.
	 */
	public String getColorValue() {
		String result = null;
		String label = getPrefs().getString(getResString(R.string.setting_color_key), 
				getResString(R.string.select_value_color_auto));
		
		ScannerManager manager = ScannerManager.getInstance();
		List<ColorMode> supportedColors = isPlaten() ? 
				manager.scanSettings.colorModes :
					manager.scanSettings.adf.colorModes;
		
		for(ChoiceOption o: colorOptions) {
			if(getResString(o.labelResId).equals(label)){
				result = o.value;
				break;
			}
		}
		return result;
	}
	public void setInputEntries(ListPreference inputListPref) {
		String[] labels = getResStringArray(R.array.input_list_preference);
		List<String> allInputLabels = new ArrayList<String>(Arrays.asList(labels));
		
		String[] values = getResStringArray(R.array.input_values_list_preference);
		List<String> allInputValues = new ArrayList<String>(Arrays.asList(values));
		
		ScannerManager manager = ScannerManager.getInstance();
		List<FeedType> supportedInputs = manager.scanSettings.feedTypes;
		
		ArrayList<String> entryItems =new ArrayList<String>();
		ArrayList<String> entryValues =new ArrayList<String>();
		for(int i=0; i < allInputValues.size();++i) {
			
				// Each value is turned into a scanner value by findInputValue and then into a
				// FeedType; entries whose type is not among the reported feed types are dropped,
				// and unlike the other lists no auto entry is added.
				if(supportedInputs.contains(FeedType.fromLabel(findInputValue(allInputValues.get(i))))){
					entryItems.add(allInputLabels.get(i));
					entryValues.add(allInputValues.get(i));
				}
		}
		inputListPref.setEntries(entryItems.toArray(new String[0]));
		inputListPref.setEntryValues(entryValues.toArray(new String[0]));
	}

	/**
	 * True when nothing has been stored, because the default is the auto value itself.
	 */
	public boolean isPaperSizeAuto() {
		return getPrefs().getString(getResString(R.string.setting_papersize_key), getResString(R.string.select_value_papersize_auto)).equals(getResString(R.string.select_value_papersize_auto));
	}
	
	/**
	 * Reads the stored size string, defaulting to auto, and converts it through findPaperWidth, so
	 * a string with no entry in paperSizes gives 0.
	 */
	public int getPaperWidth() {
		return findPaperWidth(
				getPrefs().getString(getResString(R.string.setting_papersize_key), 
				getResString(R.string.select_value_papersize_auto)));
	}
	public int getPaperHeight() {
		return findPaperHeight(
				getPrefs().getString(getResString(R.string.setting_papersize_key), 
				getResString(R.string.select_value_papersize_auto)));
	}

	/**
	 * Returns the fixed option fragment when the flag is on, which is the default when it was
	 * never stored, and the empty string otherwise.
	 */
	public String getMultifeedOption() {
		return getPrefs().getBoolean(getResString(R.string.setting_multifeed_key), true) ?
				"&amp;optDFD" : "";
	}

	public String getBlankPageOption() {
		return getPrefs().getBoolean(getResString(R.string.setting_blankpage_key), true) ?
				"&amp;optBPS" : "";
	}
	
	/**
	 * A missing file setting counts as JPEG, so isJpegFile is true and isPdfFile false until
	 * another value is stored.
	 */
	public boolean isJpegFile() {
		return getPrefs().getString(getResString(R.string.setting_file_key), 
				getResString(R.string.select_value_file_jpeg)).equals(
				getResString(R.string.select_value_file_jpeg));
	}
	
	public boolean isPdfFile() {
		return getPrefs().getString(getResString(R.string.setting_file_key), 
				getResString(R.string.select_value_file_jpeg)).equals(
				getResString(R.string.select_value_file_pdf));
	}
	/**
	 * Resolutions are stored as strings and parsed to int, defaulting to the 200 value; a stored
	 * string that is not a number makes parseInt throw NumberFormatException.
	 */
	public int getResolution() {
		return Integer.parseInt(getPrefs().getString(getResString(R.string.setting_resolution_key),
				getResString(R.string.select_value_resolution_200)));
	}

	public int getResolutionSetting() {
		return Integer.parseInt(getPrefs().getString(getResString(R.string.setting_resolution_key),
				getResString(R.string.select_value_resolution_200)));
	}

	/**
	 * Input is set to the first of ADF, ADFDuplex and Platen, in that order, whose FeedType the
	 * scanner reports; if none is reported the input setting is left as it was. Each put applies
	 * its own editor, so there is one write per setting.
	 */
	public void resetSettings() {
		putStringSetting(R.string.setting_papersize_key, R.string.select_value_papersize_auto);
		putStringSetting(R.string.setting_color_key, R.string.select_value_color_auto);
		putStringSetting(R.string.setting_resolution_key, R.string.select_value_resolution_200);

		List<FeedType> supportedFeeders = ScannerManager.getInstance().scanSettings.feedTypes;
		for (ChoiceOption o : inputOptions) {
			if (supportedFeeders.contains(FeedType.fromLabel(o.value))) {
				putStringSetting(R.string.setting_input_key, o.labelResId);
				break;
			}
		}

		putBooleanSetting(R.string.setting_blankpage_key, true);
		putBooleanSetting(R.string.setting_multifeed_key, true);
		putStringSetting(R.string.setting_file_key, R.string.select_value_file_jpeg);
	}
	
	
}
