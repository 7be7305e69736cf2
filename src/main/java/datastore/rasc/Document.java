/*
 * Holds one data set: the section list, the fossil dictionary, cutoff and indicator settings, and
 * flags for whether it was edited or is empty. modify and clear set those flags.
 */
package datastore.rasc;

import java.util.Iterator;

public class Document {

	public Document() {
		sec = new SecData();
	}

	public void modify() {
		modified = true;
		empty = false;
	}

	public void clear() {
		dic.clear();
		sec.clear();
		modified = false;
		empty = true;
	}

	/**
	 * Removes every data row with the given fossil id from all sections. When a removed row had an
	 * explicit depth and the next row inherits its depth, that next row receives the depth so it
	 * keeps its place.
	 */
	public void deleteReferences(int toDelete) {
		for (Iterator secIter = sec.iterator(); secIter.hasNext();) {
			SecData.SectionRow section = (SecData.SectionRow)secIter.next();
			boolean cachingHaveDepth = false;
			float cachingDepth = 0f;
			for (Iterator dataIter = section.datData.iterator(); dataIter.hasNext();) {
				DatData.DataRow data = (DatData.DataRow)dataIter.next();

				if (data.getID() == toDelete) {
					dataIter.remove();

					if (data.getBuddy() == false) {
						cachingHaveDepth = true;
						cachingDepth = data.getDepth();
					} else
						cachingHaveDepth = false;
				} else {
					// a removed row's depth passes on to the following row that took it over
					if (cachingHaveDepth) {
						if (data.getBuddy()) {
							data.setDepth(cachingDepth);
						}
						cachingHaveDepth = false;
					}
				}

			}
		}
	}

	public int wellCutoff = 6;

	public int indicator1 = DatData.RELATIVE;

	public int indicator2 = DatData.RELATIVE;

	public int indicator3 = DatData.RELATIVE;

	public int pairCutoff = 3;

	public SecData sec;

	public DictionaryData dic = new DictionaryData();

	boolean modified = false;

	boolean empty = true;
}
