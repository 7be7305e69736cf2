package gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Checks with the activation server whether this installation is activated.
 *
 */
public class ActivationCheckThread extends Thread {
	/**
	 * Constants to define check state
	 */
	public static final int WAITING = 0;
	public static final int SUCCESS = 1;
	public static final int FAILED = 2;
	public static final int EXPIRED = 3;

	/** The following methods should be used to read & write thread
	 * state, so that access from other threads is synchronized.  */
	final Object monitor = new Object();
	/**
	 * Starts at WAITING; each run() ends by setting SUCCESS, FAILED or EXPIRED.
	 */
	protected int state = WAITING;
	protected String error = "";
	public int getCheckState() {
		synchronized (monitor) { return state; }
	}
	public void setCheckState(int state) {
		synchronized (monitor) { this.state = state; }
	}
	public String getError() {
		synchronized (monitor) { return error; }
	}
	public void setError(String error) {
		synchronized (monitor) { this.error = error; }
	}

	public static final String checkURL="http://www.chartserver.example/activatecheck.php";
	public static final int length = 10;

	String version;
	/**
	 * @param version Not used; TSCreator.activationVersionString is sent instead.
	 */
	public ActivationCheckThread(String version) {
		try {
			this.version = URLEncoder.encode(TSCreator.activationVersionString,"US-ASCII");
		} catch (UnsupportedEncodingException e) { /* never */ }
	}

	/**
	 * Run method contains all thread activity
	 */
	public void run() {
		// Positions the reply does not fill stay '\0', and verifyRandom rejects them.
		char []ret = new char[length];
		char []orig = getRandom();

		setError("");
		// do the exchange
		try {
			// The challenge goes to the server as the r parameter, with the encoded version string
			// as v.
			URL u = new URL(checkURL+"?v="+version+"&r="+new String(orig));
			InputStream in = u.openStream();
			InputStreamReader reader = new InputStreamReader(in);
			reader.read(ret);
		} catch (MalformedURLException e) { e.printStackTrace(System.out); setCheckState(FAILED); return; }
		catch (UnknownHostException e) { setCheckState(FAILED); setError("Unknown host"); return; }
		catch (SocketException e) { setCheckState(FAILED); setError("Network error"); return; }
		catch (IOException e) { e.printStackTrace(System.out); setCheckState(FAILED); return; }
		catch (Exception e) { e.printStackTrace(System.out); setCheckState(FAILED); return; }

		// A valid answer is checked first; the expiry marker counts only if the reply does not
		// verify.
		if (verifyRandom(orig,ret)) {
			setCheckState(SUCCESS);
		} else if (isExpired(ret)) {
			setCheckState(EXPIRED);
		} else {
			setCheckState(FAILED);
		}
	}

	/**
	 * Builds a fresh challenge of length characters, each 'a' or 'b'.
	 */
	public char[] getRandom() {
        Random r = new Random();
        char[] orig = new char[length];
        for(int i=0;i<length;i++) {
            if (r.nextBoolean())
                orig[i]='a';
            else
                orig[i]='b';
        }
		return orig;
	}
	public boolean verifyRandom(char[] orig, char[] ret) {
		// make sure they're all the correct length
		if (orig.length != length || ret.length != length) return false;

        for(int i=0;i<length;i++) {
            char oc = orig[i];
            // Reply position i+5 (mod 10) must hold the opposite letter, e.g. orig[0]='a' needs
            // ret[5]='b' and orig[7]='b' needs ret[2]='a'.
            char rc = ret[(i+length/2)%length];
            if (oc == 'a' && rc == 'b') continue;
            if (oc == 'b' && rc == 'a') continue;
            return false;
        }
        return true;
	}
	public boolean isExpired(char[] ret) {
		// an empty reply is never an expiry notice
		if (ret.length == 0) return false;
		// A reply starting with 'x' marks an expired trial.
		if (ret[0] == 'x') return true;

		return false;
	}
}
