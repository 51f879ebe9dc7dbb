import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Java Applet ET_FadeText.
 *  Fades a sequence of text items between colors.
 */
public final class ET_FadeText extends Applet implements Runnable {
	
	/** Offscreen buffer and the applet's graphics. **/
	private Image offScreenImage; private Graphics offScreenGraphics; private Graphics appletGraphics;
	/** Delay between fade frames in milliseconds. **/
	private final static int SLEEPTIME = 50;
	private Thread kicker;
	/** The applets name. **/
	private final static String APPLETINFO = "ET FadeText v2.1. Visit http://www.applets.example/ for information and more applets.";

	/**
	 *  Applet Parameters.
	 */
	 private String[] parText, parFontName, parFontStyle, parTargetFrame, parALT;
	 private int[] parFromColor, parToColor, parStartDelay, parFadeTime, parFontSize;
	 private URL[] parURL;
	 private Color parBGColor;
	 private boolean parRepeat;

	/**
	 *  Cached color sequences, one per text item.
	 */
	private Vector parColors = new Vector();
	/**
	 * False while the intro shows; a demo-mode click in that window opens the info page.
	 */
	boolean isInited = false;
	/**
	 * Index of the item now fading; handleEvent reads its URL, frame and status text.
	 */
	int currentTextItem;

	/**
	 *  Applet Methods
	 */
	 public void init() {
		Dimension d = size();
		offScreenImage = createImage(d.width, d.height);
		offScreenGraphics = offScreenImage.getGraphics();
		appletGraphics = getGraphics();
		 
		// Fetch and allocate parameter values
		int itemCount = 0;
		while (!getStringP("B-"+(itemCount+1)+"-TextToColor","").equals("")) itemCount++;
		if (itemCount==0) System.err.println("ET Fade Text Error: No B-1-TextToColor parameter given.");
		parRepeat = true; // Repeat default true
		if (getStringP("Repeat","true").equalsIgnoreCase("false")) 
			parRepeat = false;
		parBGColor = new Color( getIntP("BGColor",0xffffff,16) );
		parText = new String[itemCount];
		parFromColor = new int[itemCount];
		parToColor = new int[itemCount];
		parStartDelay = new int[itemCount];
		parFadeTime = new int[itemCount];
		parFontName = new String[itemCount];
		parFontStyle = new String[itemCount];
		parFontSize = new int[itemCount];
		parURL = new URL[itemCount];
		parTargetFrame = new String[itemCount];
		parALT = new String[itemCount];
		// Fetch text params
		for (int i=0; i<itemCount; i++) {
			parText[i] = dStringP("B-","Text",i,"");
			// First color is different
			if (i==0) {
				parText[i] = dStringP("B-","Text",i,"");
				// The first item fades in from the background, alpha masked off; later items start
				// from the previous ToColor and reuse the previous text by default, so fades chain
				// without a jump.
				parFromColor[i] = dIntP("B-","TextFromColor",i,(parBGColor.getRGB()&0xffffff),16);
			} else {
				parText[i] = dStringP("B-","Text",i,parText[i-1]);
				parFromColor[i] = dIntP("B-","TextFromColor",i,parToColor[i-1],16);
			}
			parToColor[i] = dIntP("B-","TextToColor",i,0x000000,16);
			parStartDelay[i] = dIntP("B-","StartDelay",i,0,10);
			parFadeTime[i] = dIntP("B-","FadeTime",i,500,10);
			parFontName[i] = dStringP("B-","TextFont",i,"TimesRoman");
			parFontStyle[i] = dStringP("B-","TextStyle",i,"normal");
			parFontSize[i] = dIntP("B-","TextSize",i,13,10);
			parURL[i] = dURLP("B-","URL",i);
			parTargetFrame[i] = dStringP("B-","URLFrame",i,"_self");
			parALT[i] = dStringP("B-","URLText",i,null);
		}
    }

	/**
	 *  Fetches the String parameter name. If param not set, then it is defaulted.
	 */
	private String getStringP(String name, String defaultS) {
		String p = getParameter(name);
		if (p == null) {p = defaultS;}
		return p;
	}

	/**
	 *  Fetches the int parameter name. If param not set, then it is defaulted.
	 */
	private int getIntP(String name, int defaultI, int base) {
		String p = getParameter(name);
		if (p == null) {return defaultI;}
		// Only a missing value gets the default; a malformed one throws NumberFormatException.
		return Integer.parseInt(p,base);
	}

	/**
	 *  Fetches the URL parameter name. If param not set, then it is defaulted.
	 */
	private URL getURLP(String name, URL defaultURL) {
		try {
			String url;
			url = getStringP(name,null);
			// An unset name throws on url.equals and returns defaultURL; an empty value gives
			// null, turning a shared link off for that item.
			if (url.equals("")) return null;
			return new URL(getDocumentBase(),url);
		} catch (Exception e) {return defaultURL;}
	}

	/**
	 *  A simplified URL parameter fetch. 
	 */
	private URL dURLP(String prefix, String name, int number) {
		URL def = getURLP(prefix+"D-"+name,null);
		return getURLP(prefix+(number+1)+"-"+name,def);
	}

	/**
	 *  A simplified Integer parameter fetch. 
	 */
	private int dIntP(String prefix, String name, int number, int defaultI, int base) {
		// Lookup order: B-<number+1>-Name, then the shared B-D-Name, then defaultI.
		int def = getIntP(prefix+"D-"+name,defaultI,base);
		return getIntP(prefix+(number+1)+"-"+name,def,base);
	}

	/**
	 *  A simplified String parameter fetch. 
	 */
	private String dStringP(String prefix, String name, int number, String defaultS) {
		String def = getStringP(prefix+"D-"+name,defaultS);
		return getStringP(prefix+(number+1)+"-"+name,def);
	}

	public String getAppletInfo() {
		return APPLETINFO;
	}

	public void start() {
		if (kicker == null) {
			kicker = new Thread(this);
			kicker.start();
		}
		showStatus(APPLETINFO);
	}

	/**
	 * After stop, start reruns the intro and begins again at the first item; cached colors
	 * survive.
	 */
	public void stop() {
		if (kicker!=null && kicker.isAlive())
			kicker.stop();
		kicker = null;
	}

	/**
	 * No clear before drawing, so repaints copy the buffer without flicker.
	 */
	public final void update(Graphics g) {
		g.drawImage(offScreenImage, 0, 0, this);
	}

	public final void paint(Graphics g) {
		g.drawImage(offScreenImage, 0, 0, this);
	}

	/**
	 *  Displays introduction text.
	 */
	private void drawIntroText(boolean force) {
		// Init screen
		offScreenGraphics.setColor(parBGColor);
		offScreenGraphics.fillRect(0,0,size().width,size().height);

		// Write intro text
		String[] normalText = {"",".","",""};
		String[] demoText = {"Demo version delay.","Applet by Widgetworks.","Only for private use.","Click here for info!"};
		String[] introText = normalText;
		// Display demo text?
		if (isDemoVersion() && !force) introText = demoText;
		// Setup graphics
		Font smallFont = new Font("Helvetica",Font.PLAIN,9);
		offScreenGraphics.setFont(smallFont);
		FontMetrics fm = offScreenGraphics.getFontMetrics(smallFont);
		int col = 0x505050;
		// Setup color accordingly
		if ((parBGColor.getRGB()&0xffffff) < 0x808080) col = 0xa0a0a0;
		offScreenGraphics.setColor(new Color(col));
		// Draw text
		int offset = size().height/2-(fm.getHeight()*3/2);
		for (int i=0; i<4; i++) {
			offScreenGraphics.drawString(introText[i],(size().width-fm.stringWidth(introText[i]))/2,offset);
			offset += fm.getHeight();
		}
		// Echo!
		appletGraphics.drawImage(offScreenImage,0,0,this);
		// Pause so the demo text can be read
		if (isDemoVersion() && !force)
			try { Thread.sleep(3000); } catch (InterruptedException e) {}
	}


	/**
	 *  Check for demo version.
	 */
	public boolean isDemoVersion(){
		URL u = getDocumentBase();
		if (u.getProtocol().equalsIgnoreCase("file")) return false;
		// Hash the host name and compare it to the given keys.
	    char word[] = u.getHost().toLowerCase().toCharArray();
	    int wordHash = 0x5a35;
	    for (int i=0;i<word.length;i++)
		    wordHash ^= word[i]<<(i%8);
		// NumericalKey is comma-separated decimal; any match with the host hash clears demo mode,
		// and a non-numeric entry throws NumberFormatException.
		StringTokenizer keys = new StringTokenizer(getStringP("NumericalKey",""),",");
		boolean result = true;
		while (keys.hasMoreTokens()) {
			int key2 = Integer.parseInt(keys.nextToken().trim());
			if (wordHash == key2) result = false;
		}
		return result;
	}

	/**
	 *  Handles mouse events: opens the item's URL and shows its status text.
	 */
	public boolean handleEvent(Event evt) {
		switch (evt.id) {
			case Event.MOUSE_UP:
				if (isDemoVersion() && !isInited) {
					try {getAppletContext().showDocument(new URL("http://www.applets.example/Gate.html"));}
					catch (MalformedURLException e) {}
				}
				if (parURL[currentTextItem]!=null) getAppletContext().showDocument(parURL[currentTextItem],parTargetFrame[currentTextItem]);
				return true;
			case Event.MOUSE_ENTER:
				if (parALT[currentTextItem]!=null) showStatus(parALT[currentTextItem]);
				return true;
			case Event.MOUSE_EXIT:
				if (parALT[currentTextItem]!=null) showStatus("");
				return true;
		}
		return super.handleEvent(evt);
	}

	/**
	 *  Main Thread.
	 */
	 public void run() {
		isInited = false;
		// The intro blocks this thread, 3 s in demo mode, before the first item starts.
		drawIntroText(false);
		isInited = true;

		// Intialize clear screen and offscreen
		offScreenGraphics.setColor(parBGColor);
		offScreenGraphics.fillRect(0,0,size().width,size().height);

		// Echo!
		appletGraphics.drawImage(offScreenImage,0,0,this);

		while (true) {
			// Iterate text items
			for (int i=0; i<parText.length; i++) {
				currentTextItem = i;
				// Delays
				delay(parStartDelay[i]);
				// Color lists are built on first visit and reused on repeats; since items run in
				// order, size() equals i when one is added.
				if (i>=parColors.size())
					parColors.addElement(makeColors(parFromColor[i],parToColor[i],parFadeTime[i]));
				// Set Font and prepare for drawing the text
				String fontStyle = parFontStyle[i];
				int style = Font.PLAIN;
				if (fontStyle.equalsIgnoreCase("Plain")) style = Font.PLAIN;
				if (fontStyle.equalsIgnoreCase("Bold")) style = Font.BOLD;
				if (fontStyle.equalsIgnoreCase("Italic")) style = Font.ITALIC;
				if (fontStyle.equalsIgnoreCase("BoldItalic")) style = Font.BOLD+Font.ITALIC;
				offScreenGraphics.setFont(new Font(parFontName[i],style,parFontSize[i]));
				FontMetrics fm = offScreenGraphics.getFontMetrics(offScreenGraphics.getFont());
				// Centered horizontally; baseline at mid-height plus descent.
				int hPos = (size().width-fm.stringWidth(parText[i]))/2;
				int vPos = size().height/2+fm.getDescent();
				// Draw frames in all colors of the fading length
				fade((Vector)parColors.elementAt(i),parFadeTime[i],hPos,vPos,parText[i]);
			}

			// End thread if not looping
			if (!parRepeat) break;
		}

	}

	private Vector makeColors(int start, int end, int time) {
		// Create colors vector
		Vector colors = new Vector();

		// Calculate the deltas for the colors
		int dr = ((end&0xff0000)>>16)-((start&0xff0000)>>16);
		int dg = ((end&0xff00)>>8)-((start&0xff00)>>8);
		int db = (end&0xff)-(start&0xff);
		int r2 = (start&0xff0000)>>16;
		int g2 = (start&0xff00)>>8;
		int b2 = start&0xff;

		// One color per frame at i = 0, 50, and so on up to the first i at or past time: FadeTime
		// 500 gives 11 colors, and the frame at or past time is end itself.
		for (int i=0; i<time+SLEEPTIME; i+=SLEEPTIME) {
			if (i>=time) { colors.addElement(new Color(end)); continue; }
			colors.addElement(new Color(
				r2+(dr*i/time), // Add to sequence
				g2+(dg*i/time),
				b2+(db*i/time)));
		}

		return colors;
	}

	/**
	 * Same loop bounds as makeColors, so i/SLEEPTIME indexes each stored color once; time must be
	 * the one the list was built with.
	 */
	private void fade(Vector colors, int time, int hPos, int vPos, String text) {
		// Draw frames
		for (int i=0; i<time+SLEEPTIME; i+=SLEEPTIME) {
			// Set color and draw text
			offScreenGraphics.setColor(parBGColor);
			offScreenGraphics.fillRect(0,0,size().width,size().height);
			offScreenGraphics.setColor((Color)colors.elementAt(i/SLEEPTIME));
			offScreenGraphics.drawString(text,hPos,vPos);

			// Echo!
			appletGraphics.drawImage(offScreenImage,0,0,this);

			// Delay
			delay(SLEEPTIME);
		}
	}

	private void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) { 
			// Interrupts are ignored
		}
	}

}
