import java.net.URL;
import java.util.Vector;

/**
 *  Central communication class.
 *
 */
public abstract class ET_Com {

	// Local variables
	private static Vector pushURL = new Vector();
	/**
	 * Parallel lists: entry i of pushURL, pushButton and pushObject form one registration.
	 */
	private static Vector pushButton = new Vector();
	private static Vector pushObject = new Vector();
	private static URL lastPushed = null;

	/**
	 *  Pushes every registered button connected to the url.
	 */
	public static synchronized void push(URL url) {
		
		// Store the url
		lastPushed = url;
		
		// Iterate through all buttons and see if url and file match
		for (int i=0; i<ET_Com.pushURL.size(); i++) {
			// A button registered without a url is passed over. sameFile ignores the #fragment.
			// Only objects whose class is named ET_Utility use that cast; all others must be ET_ImageMenu.
			if (ET_Com.pushURL.elementAt(i)!=null && ((URL)ET_Com.pushURL.elementAt(i)).sameFile(url)) {
				// It was a hit. Push the button with id pushButton[i]
				if (pushObject.elementAt(i).getClass().getName().equalsIgnoreCase("ET_Utility")) {
					((ET_Utility)pushObject.elementAt(i)).push(
						((Integer)pushButton.elementAt(i)).intValue() );
				} else {
					((ET_ImageMenu)pushObject.elementAt(i)).push(
						((Integer)pushButton.elementAt(i)).intValue() );
				}
			}
		}
	}

	/**
	 *  Registers a new button, also pushes it if necessary
	 */
	public static synchronized void registerButton(URL url, int buttonNum, Object o) {
		
		// Store url and button
		pushURL.addElement(url);
		pushObject.addElement(o);
		pushButton.addElement(new Integer(buttonNum));
		
		// Push the button if the url matches the last pushed
		if (url!=null && lastPushed!=null) {
			// A late registration is still pushed if its page was pushed before.
			if (url.sameFile(lastPushed)) {
				push(lastPushed);
			}
		}		
	}

}
