import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 *  Java Applet ET_DateTag.
 *  Shows the last modified date of a file in a configurable format.
 */
public final class ET_DateTag extends Applet implements Runnable {

	
	/**
	 *  Applet Information Methods.
	 */
	final static String APPLETINFO = "ET Date Tag v2.1. Visit http://www.applets.example/ for information and more applets.";
	private Thread kicker; // The thread that drives it all
	URL parURL; String parFormat, parAlign; int parColor, parBGColor; Font parFont;
	/**
	 * Filled by run; paint and update only copy it, so repaints never refetch the date.
	 */
	Image tag; // The tag image, because double buffering
	final static String[] DAYS = {
		"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	final static String[] MONTHS = {
		"January","February","March","April","May","June","July","August","September","October","November","December"};
	
	
	public void run() {
		// Parse all parameters
		parURL = getURLParameter("URL",getDocumentBase());
		parFormat = getStringParameter("Format","#Date#-#MonthName#-#Year#");
		parAlign = getStringParameter("TextAlign","Left");
		parFont = getFontParameter("TextFont","TextStyle","TextSize",new Font("TimesRoman",Font.PLAIN,13));
		parColor = getIntegerParameter("TextColor",0,16);
		parBGColor = getIntegerParameter("BGColor",0xffffff,16);
		
		// Sized once per run; later resizes are not tracked.
		tag = createImage(size().width,size().height);
		Graphics g = tag.getGraphics();
		
		// Clear it
		g.setColor(new Color(parBGColor));
		g.fillRect(0,0,size().width,size().height);
		// Shown before the connection opens, so old text is gone even if the fetch fails or
		// stalls.
		getGraphics().drawImage(tag,0,0,this); // Make sure we wipe out previous text
		
		// If we have a url
		if (parURL != null) {
			try {
				// Get last modified date
				long lastModified = parURL.openConnection().getLastModified();
				Date d = new Date(lastModified);

				// If last modified was supported by server
				if (lastModified != 0) {
					// Build the text from the format tokens
					String text = "";
					// # splits the format; tokens naming a field are replaced, anything else is
					// copied as is, and ## yields nothing. Year is the full year (2001); Month is
					// 1-based; no zero padding.
					StringTokenizer divider = new StringTokenizer(parFormat,"#");
					while (divider.hasMoreTokens()) {
						String token = divider.nextToken();	
						// Check and replace tokens
						if (token.equalsIgnoreCase("Year"))
							text += d.getYear()+1900;
						else if (token.equalsIgnoreCase("Month"))
							text += d.getMonth()+1;
						else if (token.equalsIgnoreCase("MonthName"))
							text += MONTHS[d.getMonth()];
						else if (token.equalsIgnoreCase("Date"))
							text += d.getDate();
						else if (token.equalsIgnoreCase("DayName"))
							text += DAYS[d.getDay()];
						else if (token.equalsIgnoreCase("Hours"))
							text += d.getHours();
						else if (token.equalsIgnoreCase("Minutes"))
							text += d.getMinutes();
						else if (token.equalsIgnoreCase("Seconds"))
							text += d.getSeconds();
						else
							text += token;
					}

					// Position the text
					g.setFont(parFont);
					FontMetrics fm = g.getFontMetrics(g.getFont());
					g.setColor(new Color(parColor));
					// Text wider than the applet gets a negative x under Center or Right and is
					// clipped on the left.
					int align = 0; // Left align
					if (parAlign.equalsIgnoreCase("Center"))
						align = (size().width-fm.stringWidth(text))/2; // Center
					if (parAlign.equalsIgnoreCase("Right"))
						align = size().width-fm.stringWidth(text); // Right
					// Baseline sits at mid-height plus descent and leading: height 40, font height
					// 15, ascent 12 gives y=23.
					g.drawString(text,align,size().height/2+fm.getHeight()-fm.getAscent());
				} else {
					// Display error
					System.out.println("ET_DateTag Error: File date could not be accessed on file \"" + parURL + "\"");
				}

			} catch (IOException ie) {}
		}
		// Drawing the tag
		getGraphics().drawImage(tag,0,0,this);
	}

	/**
	 *  Fetches the String parameter name. If param not set, then it is defaulted.
	 */
	private String getStringParameter(String name, String defaultS) {
		String p = getParameter(name);
		if (p == null) p = defaultS;
		return p;
	}

	/**
	 *  Fetches the int parameter name. If param not set, then it is defaulted.
	 */
	private int getIntegerParameter(String name, int defaultI, int base) {
		String p = getParameter(name);
		try {
			// Parsing null throws NumberFormatException too, so a missing parameter also yields
			// defaultI.
			return Integer.parseInt(p,base);
		} catch (NumberFormatException e) {
			return defaultI;
		}
	}

	/**
	 *  Fetches the URL parameter name. If param not set, then it is defaulted.
	 */
	private URL getURLParameter(String name, URL defaultURL) {
		String urlString = getStringParameter(name, null);
		try { return new URL(getDocumentBase(),urlString); }
		catch (MalformedURLException e) { return defaultURL; }
	}

	/**
	 *  Fetches the Font parameter name. If param not set, then it is defaulted.
	 */
	private Font getFontParameter(String name, String name2, String name3, Font defaultFont) {
		String fname = getStringParameter(name,defaultFont.getName());
		String fstyle = getStringParameter(name2,"");
		// TextSize is decimal, unlike the hex colors.
		int size = getIntegerParameter(name3,defaultFont.getSize(),10);
		// An unrecognised TextStyle keeps the default font's style.
		int style = defaultFont.getStyle();
		if (fstyle.equalsIgnoreCase("Plain")) style = Font.PLAIN;
		if (fstyle.equalsIgnoreCase("Bold")) style = Font.BOLD;
		if (fstyle.equalsIgnoreCase("Italic")) style = Font.ITALIC;
		if (fstyle.equalsIgnoreCase("BoldItalic")) style = Font.BOLD+Font.ITALIC;
		return new Font(fname,style,size);
	}


	public String getAppletInfo() {
		return APPLETINFO;
	}

	public void start() {
		// stop clears kicker, so each revisit starts a fresh run that reparses and redraws.
		if (kicker == null) {
			kicker = new Thread(this);
			kicker.start();
		}
		showStatus(APPLETINFO);
	}

	public void stop() {
		if (kicker!=null && kicker.isAlive())
			kicker.stop();
		kicker = null;
	}

	public final void update(Graphics g) {
		g.drawImage(tag, 0, 0, this);
	}

	public final void paint(Graphics g) {
		g.drawImage(tag, 0, 0, this);
	}

}
