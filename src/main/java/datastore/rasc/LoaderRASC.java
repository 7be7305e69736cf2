/*
 * Loads one document from four sibling files whose names come from a base filename with its last
 * three characters swapped: DIC, then INP, then DAT, then DEP. The DIC stage fills doc.dic, the
 * INP stage fills doc's settings and flags in doc.dic, and the DAT and DEP stages fill doc.sec
 * through their own loader classes. Each stage has its own try block, so an exception is shown
 * through ErrorHandler and the later stages still run. parseDepLine reads the fixed-width numbers
 * of one depth line into DatData and tells its caller whether to go on.
 */
package datastore.rasc;

import datastore.loader.DatLoader;
import datastore.loader.DepLoader;
import datastore.loader.ParseException;

import gui.ErrorHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/**
	These static methods load a complete document from the
	.DIC, .INP, .DAT and .DEP files, in that order.  The files must
	all have the same name except the EXTENSION.  The EXTENSION is
	assumed to be 3 characters long.
*/
public class LoaderRASC{

	public static void load(Document doc, String filename){
		Exception e = null;
		try{
			FileInputStream fis = new FileInputStream( changeExtension(filename, "DIC") );
			loadDIC( doc.dic, new LineNumberReader( new InputStreamReader(fis) ) );
		}catch(FileNotFoundException ex){
			e = ex;
		}catch(Exception ex){
			e = ex;
		}
		if(e != null){
			ErrorHandler.showError(e, "NOTE THAT ALL THE FILES MUST HAVE THE SAME NAME AS THE .DAT FILE AND ONLY DIFFER BY THE 3 LETTER EXTENSION.", "There was an error loading the DIC file", 3);
		}

		// Reset so that an error from the DIC stage is not shown a second time for the INP stage;
		// the same reset comes before each later stage.
		e = null;
		try{
			FileInputStream fis = new FileInputStream( changeExtension(filename, "INP") );
			loadINP( doc, new LineNumberReader( new InputStreamReader(fis) ) );
		}catch(FileNotFoundException ex){
			e = ex;
		}catch(Exception ex){
			e = ex;
		}
		if(e != null){
			ErrorHandler.showError(e, "NOTE THAT ALL THE FILES MUST HAVE THE SAME NAME AS THE .DAT FILE AND ONLY DIFFER BY THE 3 LETTER EXTENSION.", "There was an error loading the INP file", 3);
		}

		e = null;
		try{
			FileInputStream fis = new FileInputStream( changeExtension(filename, "DAT") );
			new DatLoader( fis ).parseDat(doc.sec);
		}catch(FileNotFoundException ex){
			e = ex;
		}catch(ParseException ex){
			e = ex;
		}catch(Exception ex){
			e = ex;
		}
		if(e != null){
			ErrorHandler.showError(e, null, "There was an error loading the DAT file", 3);
		}

		e = null;
		try{
			FileInputStream fis = new FileInputStream( changeExtension(filename, "DEP") );
			new DepLoader( fis ).parseDep(doc.sec);
		}catch(FileNotFoundException ex){
			e = ex;
		}catch(ParseException ex){
			e = ex;
		}catch(Exception ex){
			e = ex;
		}
		if(e != null){
			ErrorHandler.showError(e, "NOTE THAT ALL THE FILES MUST HAVE THE SAME NAME AS THE .DAT FILE AND ONLY DIFFER BY THE 3 LETTER EXTENSION.", "There was an error loading the DEP file", 3);
		}
	}

	public static String changeExtension(String filename, String ext){
		// Drops the last three characters whether or not a dot comes before them, so "well.dat"
		// with "DIC" gives "well.DIC". A name shorter than three characters throws
		// StringIndexOutOfBoundsException, which load catches inside that stage.
		return filename.substring(0, filename.length() - 3) + ext;
	}

	/**
	 * Entries are stored at positions 0, 1, 2 and so on, one per line, until a line reading LAST
	 * in any case or the end of the stream. An IOException ends reading silently and keeps the
	 * entries already set.
	 */
	public static void loadDIC(DictionaryData data, LineNumberReader r){
		int lineNum = 0;
		try{
			for(String line = r.readLine(); line != null; line = r.readLine()){
				line = line.trim();


				if(line.compareToIgnoreCase("LAST") == 0){
					return;
				}

				int id = -1;

				//find the number on the line (it if exists)
				int cutPoint = line.lastIndexOf(' ');
				if(cutPoint > 0){

					String sid = line.substring(cutPoint+1);
					try{
						id = Integer.parseInt( sid );
					}catch(NumberFormatException e){
						id = -1;
						// If the last word is not a number, it stays part of the name: "ABC DEF"
						// keeps the whole line as the name.
						cutPoint = line.length();
					}

				}else{
					cutPoint = line.length();
				}
				// Example: "ABC DEF 17" gives name "ABC DEF" and id 17, while a bare "ABC" on the
				// third line (lineNum 2) gets id 3. An explicit id of -1 is also replaced in this
				// way.
				if(id == -1)
					id = lineNum + 1;
				String name = line.substring(0, cutPoint).trim();

				data.set(lineNum++, name, id);
			}
		}catch(IOException e){
		}
	}

	public static void loadINP(Document doc, LineNumberReader r){
		String header = "";
		String ue = "";
		String mh = "";

		try{
			header = r.readLine();
			try{
				 ue = r.readLine();
			}catch(IOException e){
			}
			try{
				mh = r.readLine();
			}catch(IOException e){
			}
		}catch(IOException e){
			return;
		}

		// The five two-character fields take columns 2 to 11, so the header needs at least 12
		// characters. A shorter header leaves doc unchanged and also skips the UE and MH lines.
		if(header.length() < 12){
			return;
		}


		try{
			// Example header "   8 1 1 2 3" gives wellCutoff 8, indicators 1, 1 and 2, and
			// pairCutoff 3. A blank field throws in parseInt and gets the default instead.
			doc.wellCutoff	= Integer.parseInt(header.substring(2, 4).trim());
		}catch(NumberFormatException e){
			doc.wellCutoff = 6;
		}
		try{
			doc.indicator1	= Integer.parseInt(header.substring(4, 6).trim());
		}catch(NumberFormatException e){
			doc.indicator1 = 1;
		}
		try{
			doc.indicator2	= Integer.parseInt(header.substring(6, 8).trim());
		}catch(NumberFormatException e){
			doc.indicator2 = 1;
		}
		try{
			doc.indicator3	= Integer.parseInt(header.substring(8, 10).trim());
		}catch(NumberFormatException e){
			doc.indicator3 = 1;
		}
		try{
			doc.pairCutoff	= Integer.parseInt(header.substring(10, 12).trim());
		}catch(NumberFormatException e){
			doc.pairCutoff = 3;
		}

		// The line is read as four-character fields: "   3  12" sets 3 and 12. A trailing piece
		// shorter than four characters is ignored, and a blank or non-numeric field is skipped.
		for(int i = 0; ue.length() >= ((i+1) * 4); ++i){
			String sub = ue.substring(i*4, (i+1) * 4);
			try{
				doc.dic.setUE(Integer.parseInt( sub.trim() ), true);
			}catch(NumberFormatException e){
			}
		}

		for(int i = 0; mh.length() >= ((i+1) * 4); ++i){
			String sub = mh.substring(i*4, (i+1) * 4);
			try{
				doc.dic.setMH(Integer.parseInt( sub.trim() ), true);
			}catch(NumberFormatException e){
			}
		}
	}

	/**
	 * Sentinels that parseDepLine returns in place of a next index.
	 */
	public static int TITLE_LINE = 0;
	public static int FINISHED_LINE = -99999;

	/**
		Parses a line from a depth file (decimal or non-decimal).
		Returns the next index, TITLE_LINE or FINISHED_LINE.
	*/
	public static int parseDepLine(String line, boolean decimalFile, int index, DatData data){
		// Decimal files use seven-character fields, each of which may be followed by a comma;
		// other files use six-character fields. Float.parseFloat ignores the padding spaces, while
		// a blank or text field throws, which marks the line as a title (first field) or the end
		// of the data (any later field). Each number is written at index, index+1 and so on. A
		// line shorter than 71 characters (decimal) or 78 characters (thirteen six-character
		// fields) ends the data even when every field parsed. Example: a non-decimal line "  12.5
		// 30.0" with index 5 stores 12.5 at 5 and 30.0 at 6, then returns FINISHED_LINE.
		int charsPerNum = decimalFile ? 7 : 6;
		String numS;
		float num;
		int i = 0;

		for(i = 0; i < line.length(); ){
			if(i + charsPerNum > line.length()){
				numS = line.substring(i);
			}else{
				numS = line.substring(i, i+charsPerNum);
			}
			try{
				num = Float.parseFloat(numS);
			}catch(NumberFormatException e){
				if(i == 0){
					return TITLE_LINE;
				}else{
					return FINISHED_LINE;
				}
			}
			data.modifyWellData(index++, num, decimalFile == false);
			i += charsPerNum;
			if(decimalFile && i < line.length() && line.charAt(i) == ','){
				++i;
			}
		}
		if(decimalFile && line.length() < 71){
			return FINISHED_LINE;
		}else
		if(decimalFile == false && line.length() < 78){
			return FINISHED_LINE;
		}
		return index;
	}
}
