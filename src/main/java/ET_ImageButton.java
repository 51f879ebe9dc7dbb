/*
 * Draws a single image button that swaps among a normal, hover and pressed image and opens a URL
 * when the mouse is released. init reads the color, link and status parameters and creates an
 * off-screen buffer. start launches a thread whose run loads up to three images and repaints after
 * each one. paint redraws the whole buffer and then copies it out. handleEvent sets isOver and
 * isClicked before calling paint, so those two flags alone decide which image is shown.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

public final class ET_ImageButton extends Applet implements Runnable {
	static final String APPLETINFO = "ET Image Button v2.1. Visit http://www.applets.example/ for information and more applets.";

	/**
	 * The loader thread. start creates it only when this is null, and stop clears it so that a
	 * later start makes a new one.
	 */
	private Thread kicker;

	private Image offScreenImage;
	private Graphics offScreenGraphics;
	private Graphics appletGraphics;

	private URL parURL;
	private String parTargetFrame;
	private String statusText;
	private Color BGColor;

	// Images for the normal, isOver and isClicked states
	private Image[] img = new Image[3];

	// Image names for the normal, isOver and isClicked states
	private String[] imgNames ={"ButtonImage",
		   						"ButtonImageOver",
		   						"ButtonImageClick"};

	/**
	 * True while the pointer is inside the applet. MOUSE_UP opens parURL only while this is still
	 * true, so releasing outside the applet cancels the link.
	 */
	boolean isOver;
	boolean isClicked;

	public ET_ImageButton() {
		isOver = false;
		isClicked = false;
	}

	// Called when the browser loads the page
	public void init() {
		// addNotify must create the native peer first, because createImage needs a peer to build
		// the buffer below.
		addNotify();

		// The value is parsed as hexadecimal, so BGColor=ff0000 gives 0xff0000 (red) and a missing
		// parameter gives white. A value that is not hex makes parseInt throw.
		BGColor = new Color(getIntP("BGColor", 0xffffff, 16));

		parURL = getURLParameter("URL", null);
		parTargetFrame = getStringParameter("URLFrame", "_self");
		statusText = getStringParameter("URLText", null);

		Dimension d = size();

		offScreenImage = createImage(d.width, d.height);
		offScreenGraphics = offScreenImage.getGraphics();
		appletGraphics = getGraphics();

		paint(appletGraphics);
	}

	// Returns an integer parameter or a default value if not found
	private int getIntP(String s, int def, int numberbase) {
		String st;
		if ((st = getParameter(s)) == null)
			return def;
		else
			return Integer.parseInt(st, numberbase);
	}

	// Returns an String parameter or a default value if not found
	private String getStringParameter(String s, String def) {
		String param = getParameter(s);
		if (param == null)
			return def;
		else
			return param;
	}

	// Returns an URL parameter or a default value if not found
	private URL getURLParameter(String p, URL defaultValue) {
		String tempString = getStringParameter(p, null);
		URL tempURL;
		try {
			// Relative values are resolved against the page's document base. A malformed value
			// yields defaultValue.
			tempURL = new URL(getDocumentBase(), tempString);
		} catch (MalformedURLException e) {
			tempURL = defaultValue;
		}
		return tempURL;
	}

	public String getAppletInfo() {
		return APPLETINFO;
	}

	public final void update(Graphics g) {
		paint(g);
	}

	/**
	 * Every paint rebuilds the whole buffer and then copies it in one drawImage, one thread at a
	 * time. update calls paint directly, so the screen is never cleared first.
	 */
	public final synchronized void paint(Graphics g) {
		offScreenGraphics.setColor(BGColor);

		// Clearing the whole buffer to BGColor first keeps transparent parts of an image from
		// showing the previous state.
		offScreenGraphics.fillRect(0, 0, size().width, size().height);

		// Until run stores the normal image, a grey "(loading)" is centered horizontally. For
		// example, a 100-pixel-wide applet and 50-pixel-wide text start the text at x = 25.
		if (img[0] == null) {
			FontMetrics fontMetrics = offScreenGraphics.getFontMetrics(offScreenGraphics.getFont());
			offScreenGraphics.setColor(Color.gray);
			offScreenGraphics.drawString("(loading)", (size().width - fontMetrics.stringWidth("(loading)")) / 2, size().height / 2);
		}

		// A null-pointer exception while drawing is swallowed, so the cleared buffer is still
		// copied to g.
		try {
			// && binds tighter than ||. Pressed with a pressed image shows img[2]. Hovering, or
			// pressed without img[2], shows img[1], falling back to img[0]. Anything else shows
			// img[0].
			if (isClicked && img[2] != null) {
				offScreenGraphics.drawImage(img[2], 0, 0, this);
			} else if (isOver || isClicked && img[2] == null) {
				if (img[1] != null)
					offScreenGraphics.drawImage(img[1], 0, 0, this);
				else
					offScreenGraphics.drawImage(img[0], 0, 0, this);
			} else {
				offScreenGraphics.drawImage(img[0], 0, 0, this);
			}
		} catch (NullPointerException e) {
		}

		g.drawImage(offScreenImage, 0, 0, this);
	}

	public void start() {
		if (kicker == null) {
			kicker = new Thread(this);
			kicker.start();
		}
	}

	public void stop() {
		if (kicker != null && kicker.isAlive()) 
			kicker.stop();
		kicker = null;
	}

	public void run() {
		// Each state image is tracked under its own ID, 0 to 2, so each can be awaited separately.
		// A missing parameter adds nothing under that ID.
		MediaTracker loadTracker = new MediaTracker(this);
		Image image;
		URL imageURL[] = new URL[3];
		Image inImg[] = new Image[3];
		for (int i = 0; i < 3; i++) {
			imageURL[i] = getURLParameter(imgNames[i], null);
			if (imageURL[i] != null) {
				image = getAppletContext().getImage(imageURL[i]);
				if (image != null) {
					inImg[i] = image;
					loadTracker.addImage(image, i);
				}
			}
		}

		try {
			for (int i = 0; i < 3; i++) {
				// IDs are awaited in order, and an image is stored into img only after its wait.
				// This means paint never draws an image that is still loading, and the normal
				// image appears before the others arrive.
				loadTracker.waitForID(i);
				img[i] = inImg[i];
				paint(appletGraphics);
			}
		} catch (InterruptedException e) {
		}

		// Load results go to standard error. isErrorID flags failed images, and an absent
		// parameter reports nothing.
		for (int i = 0; i < 3; i++)
			if (loadTracker.isErrorID(i))
				System.err.println("Error: \"" + imageURL[i] + "\" not found.");
			else if (imageURL[i] != null)
				System.err.println("Image \"" + imageURL[i] + "\" loaded.");
	}

	public boolean handleEvent(Event event) {
		switch (event.id) {
		case Event.MOUSE_ENTER :
			isOver = true;
			paint(getGraphics());
			if (statusText != null)
				showStatus(statusText);
			return true;
		case Event.MOUSE_EXIT :
			isOver = false;
			paint(getGraphics());
			if (statusText != null)
				showStatus("");
			return true;
		case Event.MOUSE_DOWN :
			isClicked = true;
			paint(getGraphics());
			return true;
		case Event.MOUSE_UP :
			isClicked = false;
			paint(getGraphics());
			// With no URL parameter, a release only redraws.
			if (parURL != null)
				if (isOver)
					getAppletContext().showDocument(parURL, parTargetFrame);
			return true;
		}
		return super.handleEvent(event);
	}
}
