/*
 * Loads a table of UI label translations once, when the class is first used, and serves them
 * through static methods. The static initializer reads a tab-separated resource. Its LANGUAGES row
 * defines the language columns, and its LABELINFO rows give one label per language, keyed by the
 * English text. setLanguage picks the column that translate reads, and the menu built by
 * languageSelectionPanel changes it and restarts TSCreator.
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import path.ResPath;

import util.FileUtils;

public class Language {
	private static int SELECTED_LANGUAGE=0;
	private static String[] languages;
	/**
	 * Maps an upper-cased language name to its zero-based column in every translation row.
	 */
	private static HashMap<String,Integer> optionalLanguages = new HashMap<String,Integer>();
	/**
	 * Keyed by the English text of a label; each value holds that label in every language, in
	 * column order.
	 */
	private static HashMap<String,String[]> translations = new HashMap<String,String[]>();
	private static final InputStream languageInfo;

	static {
		languageInfo = FileUtils.getInputStream(ResPath.getPath("settings_xml.language_info"));

		try {
			//tab separated rows: COMMENT, LANGUAGES or LABELINFO
			BufferedReader reader = new BufferedReader(new InputStreamReader(languageInfo, "UTF-8"));
			String strRead;
			while((strRead = reader.readLine()) != null) {
				// The -1 limit keeps trailing empty cells, so a row with blank translations still
				// has one cell per language.
				String[] values = strRead.split("\t",-1);
				String rowType = values[0];
				if(rowType.equalsIgnoreCase("COMMENT")) {
					continue;
				} else if(rowType.equalsIgnoreCase("LANGUAGES")) {
					languages = new String[values.length-1];
					for(int i=1; i<values.length; i++) {
						optionalLanguages.put(values[i].toUpperCase(), i-1);
						languages[i-1] = values[i];
					}
				} else if(rowType.equalsIgnoreCase("LABELINFO")) {
					String[] lang = new String[values.length-1];
					for(int i=1; i<values.length; i++) {
						lang[i-1] = values[i];
					}
					// A LABELINFO row must come after the LANGUAGES row and have exactly one cell
					// per language; otherwise parsing stops here and the remaining rows are not
					// read.
					if(lang.length != optionalLanguages.size()) {
						throw new Exception("File not parsable: "+ResPath.getFilename("settings_xml.language_info"));
					}
					// When an English key repeats, the first row is kept.
					if(!translations.containsKey(lang[optionalLanguages.get("ENGLISH")])) {
						translations.put(lang[optionalLanguages.get("ENGLISH")], lang);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println(e.getStackTrace());
		}
	}
	
	private Language() {

	}

	public static String[] getLanguages() {
		return languages;
	}
	
	public static void setLanguage(String lang) {
		// Names are matched case-insensitively; for example the menu's "english" is looked up as
		// "ENGLISH".
		SELECTED_LANGUAGE = optionalLanguages.get(lang.toUpperCase());
		if(SELECTED_LANGUAGE == -1) {
			SELECTED_LANGUAGE = optionalLanguages.get("ENGLISH");
		}
	}
	
	public static String translate(String label, boolean yes) {
		String translatedLabel;
		// Falls back to the label itself when it has no row, when its cell is null, or when yes is
		// false.
		if(translations.containsKey(label)) {
			translatedLabel = translations.get(label)[SELECTED_LANGUAGE];
			if(translatedLabel != null && yes) {
				return translatedLabel;
			}
		}
		System.out.print(label); //no translation used
		return label;

	}

	public static JMenu languageSelectionPanel() {
		JMenu mLang = new JMenu(translate("Language", true));
		ButtonGroup group = new ButtonGroup();
		mLang.setMnemonic('0');

		String[] languages = getLanguages();
		for(int i=0; i<languages.length; i++) {
			JRadioButtonMenuItem lang = new JRadioButtonMenuItem(languages[i].toLowerCase());
			// Items get mnemonics '1', '2' and so on in order; i=0 gives 1+0+'0', which is '1'.
			lang.setMnemonic(1+i+'0');
			lang.setSelected(i==SELECTED_LANGUAGE);
			lang.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// The action command is the item's lower-cased text, which setLanguage
					// upper-cases again. The whole creator window is then torn down and started
					// again, so every label is rebuilt in the new language.
					Language.setLanguage(ae.getActionCommand());
					TSCreator.curCreator.clearData();
					TSCreator.tscFrame.dispose();
					TSCreator.curCreator.removeAll();
					TSCreator.curCreator = null;
					TSCreator.startTSC();
				}
			});
			group.add(lang);
			mLang.add(lang,i);
		}
		return mLang;
	}
}
