import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.net.URL;

/**
 *  Java Applet ET_ButtonPusher.
 *  Pushes the buttons registered for this page (or the page given by the
 *  Push parameter).
 */
public class ET_ButtonPusher extends Applet {
	
	/**
	 *  Applet Methods
	 */
	public void start() {
		// Fetch param values
		String parPush = getParameter("Push");
		// Push resolves against the page URL; a malformed value pushes nothing.
		if (parPush!=null) {
			try {
				ET_Com.push(new URL(getDocumentBase(),parPush));
			} catch (Exception e) {}
		} else 
			ET_Com.push(getDocumentBase());
	}
	
	/**
	 * Skips the default background clear; paint fills the whole area itself.
	 */
	public final void update(Graphics g) {
		paint(g);
	}

	public final void paint(Graphics g) {
		// Fetch param values
		int parBGColor;
		try {parBGColor = Integer.parseInt(getParameter("BGColor"),16);}
		catch (Exception e) {parBGColor = 0xffffff;}
		
		// Draw this empty applet
		g.setColor(new Color(parBGColor));
		g.fillRect(0,0,size().width,size().height);
	}

}
