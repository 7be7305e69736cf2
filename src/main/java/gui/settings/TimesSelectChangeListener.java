package gui.settings;

import datastore.Unit;

/** This interface should be implemented by all classes that wish to listen to 
 * the time settings (the top age, base age, vertical scale) set in the TimesPanel.
 */
public interface TimesSelectChangeListener {
	/** A constant that indicates that the changed parameter is the top-age, base-age
	 * or selected time interval.
	 */
	public static final int TIME_INTERVAL_CHANGED = 0;
	
	/** A constant that indicates that the changed parameter is the "gray out columns without data" checkbox. */
	public static final int EMPTY_GRAYOUT_CHANGED = 1;
	
	/** A constant that indicates that the changed parameter is the "cm per data unit" field. */
	public static final int VERTSCALE_CHANGED = 2;
	
	/** A constant that indicates that the changed parameter is the color of some element. */
	public static final int COLORS_CHANGED = 3;
	
	/** A constant that indicates that the popups of some element have changed. */
	public static final int POPUPS_CHANGED = 4;
	
	/**
	 * TimesPanel passes its own unit and sends only TIME_INTERVAL_CHANGED, EMPTY_GRAYOUT_CHANGED
	 * or VERTSCALE_CHANGED, often several times for a single user change.
	 */
	public void timesChanged(int changeType, Unit unit);
}
