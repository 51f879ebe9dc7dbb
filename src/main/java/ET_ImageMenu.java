/*
 * Draws a menu of rectangular buttons cut from shared images: a tiled background plus normal,
 * hover and pressed images that each cover the whole menu. init only prepares the off-screen
 * buffer and a loading message. The thread started by start reads the B-n-* button parameters,
 * loads and crops the images, loads sounds, and then loops playing queued sounds and copying the
 * buffer to the screen. handleEvent acts on buttons only once isInited is true; it tracks the
 * hovered and pressed button, redraws changed buttons into the buffer and queues sounds under the
 * applet's lock. Per-button parameters fall back to B-D-* values, so one setting can cover every
 * button.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public final class ET_ImageMenu	extends Applet implements Runnable
{
	static final String APPLETINFO =
		"ET Image Menu v2.1. Visit http://www.applets.example/ for information and more applets.";

	private Image         offScreenImage;
	private Graphics      offScreenGraphics;
	private Graphics      appletGraphics;

	// 0 background, 1 button image, 2 over image, 3 clicked image
	private Image[]       img             =  new Image[4];
	private String[]      imgNames        =  { "BGImage",
	                                           "ButtonImage",
	                                           "ButtonImageOver",
	                                           "ButtonImageClick" };
	private String[]      soundNames      =  { "",
								               "SoundOver",
	                                           "SoundClick" };
	/**
	 * Indexed [state][button]. Row 0 is allocated but never filled, because sounds are loaded only
	 * for state 1 (SoundOver) and state 2 (SoundClick).
	 */
	private AudioClip[][] sound           =  new AudioClip[3][];
	/**
	 * Indexed [state][button], where state 0 is normal, 1 is over and 2 is pressed, matching the
	 * buttonState values. Each entry is a crop of the background with that state's image drawn on
	 * top.
	 */
	private Image[][]     buttonImage     =  new Image[3][];
	private Rectangle[]   buttonArea;
	private URL[]         buttonURL;
	private String[]      buttonTF;
	private String[]      buttonAlt;
	private boolean[]     buttonStayPushed;
	/**
	 * The last state drawn for each button. It is compared before redrawing, so an unchanged state
	 * is not drawn again.
	 */
	private int[]         buttonState;
	private int           buttonCount;
	private Color         BGColor;
	private Thread        kicker;
	private boolean       mouseDown =  false;
	/**
	 * Index of the button where MOUSE_DOWN happened, or -1. A release selects a button only when
	 * the release is over this same button.
	 */
	private int           buttonPushed =  -1;
	/**
	 * The button most recently selected by a click or by push. If that button has StayPushed, it
	 * keeps showing the pressed image.
	 */
	private int           lastSelected =  -1;
	/**
	 * Sound queued by handleEvent for the run loop, or -1 when none is queued. It is read and
	 * written only under the applet's lock, together with soundToBePlayedType, which holds its
	 * state row.
	 */
	private int           soundToBePlayed =  -1;
	private int           soundToBePlayedType;

	/**
	 * False until run has allocated the per-state arrays. handleEvent does no button work before
	 * that.
	 */
	boolean               isInited = false;

	private String getStringP(String s, String def) {
		String st;
		if ((st = getParameter(s))==null) return def; else return st;
	}

	private int getIntP(String s, int def, int numberbase) {
		String s1;
		if ((s1 = getParameter(s))==null) return def; else return Integer.parseInt(s1, numberbase);
	}

	private URL getURLP(String s, URL def) {
		URL u;
		try {
			String st;
			// A missing parameter makes getStringP return null, and calling equals on null throws,
			// which the catch turns into def. An empty value instead gives null and bypasses def.
			if ((st = getStringP(s, null)).equals("")) u = null; else u = new URL(getDocumentBase(), st);
		} catch (Exception e) {
			u = def;
		}
		return u;
	}

	/**
	 * Looks up B-D-pos as the shared default, then B-(index+1)-pos. For index 2 and URL, it tries
	 * B-D-URL and then B-3-URL. Because an empty value yields null rather than the default, an
	 * empty B-3-URL clears a B-D-URL for that button.
	 */
	private URL dURLP(String pre, String pos, int index) {
		URL u  = getURLP(pre + "D-" + pos, null);
		return   getURLP(pre + (index+1) + "-"+ pos, u);
	}

	/**
	 * Same two-step fallback as dURLP, for integers, with both lookups parsed in numberbase.
	 */
	private int dIntP(String pre, String pos, int index, int def, int numberbase) {
		int i  = getIntP(pre + "D-" + pos, def, numberbase);
		return   getIntP(pre + (index+1) + "-"+ pos, i, numberbase);
	}

	/**
	 * Same fallback for strings. def is used only if neither B-D-pos nor the numbered parameter
	 * exists.
	 */
	private String dStringP(String pre, String pos, int index, String def) {
		String s  = getStringP(pre + "D-" + pos, def);
		return   getStringP(pre + (index+1) + "-"+ pos, s);
	}

	// Called when the browser loads the page
	public void init()
	{
		// addNotify must create the peer before createImage, which needs a peer to build the
		// buffer.
		addNotify();
		offScreenImage = createImage(size().width, size().height);
		offScreenGraphics = offScreenImage.getGraphics();
		appletGraphics = getGraphics();

		drawIntroText(true);
	}

	private void drawIntroText(boolean isImmaturePhase) {
		// BGColor is assigned here, so the call from init sets it before run fills the background
		// with it.
		int textColor = getIntP("BGColor", 0xffffff, 16);
		BGColor = new Color(textColor);

		offScreenGraphics = offScreenImage.getGraphics();

		// The loading fill defaults to BGColor, so with no BGLoadingColor and BGColor=ffffff the
		// fill is white.
		textColor = getIntP("BGLoadingColor", textColor, 16);
		offScreenGraphics.setColor(new Color(textColor));
		offScreenGraphics.fillRect(0, 0, size().width, size().height);

		String textLines[] = { "",
		                       "Applet loading.",
		                       "Please wait.",
		                       "" };

		String demoLines[] = { "Demo version delay.",
		                       "Applet by Example Works.",
		                       "Only for private use.",
		                       "Click here for info!" };

		// Only the call from run passes false, so the alternate lines and the 3000 ms pause below
		// happen on the loader thread, after the wait for the background image.
		if (isDemoVersion() && !isImmaturePhase) textLines = demoLines;

		Font textFont = new Font("Helvetica", Font.PLAIN, 9);
		offScreenGraphics.setFont(textFont);
		FontMetrics fontMetrics = offScreenGraphics.getFontMetrics(textFont);
		// Picks a text grey that contrasts with the fill by comparing the packed RGB value, which
		// is dominated by red. 0xffffff gives dark 0x505050, and 0x000000 gives light 0xa0a0a0.
		if (textColor < 0x808080) textColor = 0xa0a0a0; else textColor = 0x505050;
		offScreenGraphics.setColor(new Color(textColor));

		// Places four lines of height h around the vertical middle. For a 100-pixel-high applet
		// and h = 12, the baselines are 50 - 18 = 32, then 44, 56 and 68.
		int posy = (size().height) / 2 - (fontMetrics.getHeight() * 3) / 2;
		for (int i=0; i<4; i++) {
			String s = textLines[i];
			int x = (size().width - fontMetrics.stringWidth(s)) / 2;
			offScreenGraphics.drawString(s, x, posy);
			posy += fontMetrics.getHeight();
		}

		appletGraphics.drawImage(offScreenImage, 0, 0, this);
		if (isDemoVersion() && !isImmaturePhase) {
			try {
				Thread.sleep(3000);
			} catch(InterruptedException e) {
			}
		}
	}


	public String getAppletInfo()
	{
		return APPLETINFO;
	}

	public void start()
	{
		if (kicker == null)
		{
			kicker = new Thread(this);
			kicker.start();
		}
	}

	public void stop()
	{
		if (kicker != null && kicker.isAlive()) kicker.stop();
		kicker = null;
	}

	public void destroy()
	{
		kicker = null;
	}

	/**
	 * update and paint only copy the buffer, because all drawing goes into offScreenGraphics
	 * elsewhere. update also skips the usual clear.
	 */
	public final void update(Graphics g)
	{
		g.drawImage(offScreenImage, 0, 0, this);
	}

	public final void paint(Graphics g)
	{
		g.drawImage(offScreenImage, 0, 0, this);
	}

	public boolean handleEvent(Event evt)
	{
		if (isInited)
		{
			switch (evt.id)
			{
				case Event.MOUSE_ENTER:
				case Event.MOUSE_EXIT:
				case Event.MOUSE_MOVE:
				case Event.MOUSE_DOWN:
				case Event.MOUSE_UP:
				case Event.MOUSE_DRAG:

				// The loop keeps the last match, so where button areas overlap, the
				// higher-numbered button wins. MOUSE_EXIT then forces no button.
				int mouseOver = -1;
				for (int i=0; i<buttonCount; i++)
					if (buttonArea[i].inside(evt.x, evt.y))
						mouseOver = i;
				if (evt.id==Event.MOUSE_EXIT) mouseOver = -1;
				if (mouseOver!=-1 && evt.id==Event.MOUSE_DOWN) buttonPushed = mouseOver;
				// A release selects only the button that was pressed and is still under the
				// pointer. Pressing on button 1 and releasing on button 2 selects nothing.
				// buttonPushed is reset on every release.
				if (evt.id == Event.MOUSE_UP)
				{
					if (mouseOver==buttonPushed && mouseOver!=-1)
					{
						lastSelected = mouseOver;
						if (buttonURL[lastSelected] != null)
							getAppletContext().showDocument(buttonURL[lastSelected], buttonTF[lastSelected]);
					}
					buttonPushed = -1;
				}

				// Each button gets exactly one state. It is pressed if it is the pressed button
				// under the pointer, or the stay-pushed last selection. It is over if hovered with
				// no press in progress. Otherwise it is normal, so during a drag from a pressed
				// button, other hovered buttons stay normal.
				for (int i=0; i<buttonCount; i++)
					if ((mouseOver==i && buttonPushed==i) || (buttonStayPushed[i] && lastSelected==i))
					{
						// Drawing, status and sound happen only on a state change, so mouse moves
						// inside one button do nothing further.
						if (buttonState[i]!=2)
						{
							buttonState[i] = 2;
							// Crops are null until run reaches that state, so early events change
							// the state without drawing. redrawButtons draws the crops later.
							if (buttonImage[2][i] != null)
							{
								offScreenGraphics.drawImage(buttonImage[2][i], buttonArea[i].x, buttonArea[i].y, this);
								appletGraphics.drawImage(offScreenImage, 0, 0, this);
							}
							showStatus("");
							// The sound is queued for the run loop, index and type together under the
							// lock; a later event overwrites an earlier one that has not played yet.
							if (sound[2][i]!=null) synchronized (this) { soundToBePlayed = i; soundToBePlayedType = 2; }
						}
					}
					else if (mouseOver==i && buttonPushed==-1)
					{
						if (buttonState[i]!=1)
						{
							buttonState[i] = 1;
							if (buttonImage[1][i] != null)
							{
								offScreenGraphics.drawImage(buttonImage[1][i], buttonArea[i].x, buttonArea[i].y, this);
								appletGraphics.drawImage(offScreenImage, 0, 0, this);
							}
							if (buttonAlt[i] != null)
								showStatus(buttonAlt[i]);
							if (sound[1][i]!=null) synchronized (this) { soundToBePlayed = i; soundToBePlayedType = 1; }
						}
					}
					else if (buttonState[i]!=0)
					{
						buttonState[i] = 0;
						if (buttonImage[0][i] != null)
						{
							offScreenGraphics.drawImage(buttonImage[0][i], buttonArea[i].x, buttonArea[i].y, this);
							appletGraphics.drawImage(offScreenImage, 0, 0, this);
						}
						showStatus("");
					}
				return true;
			}
		}
		else
		{
			// Before initialization, a click opens the info page, and only in demo mode.
			if (evt.id == Event.MOUSE_UP)
				if (isDemoVersion())
				{
					try {
						getAppletContext().showDocument(new URL("http://www.applets.example/Gate.html"));
					} catch (MalformedURLException e) {
					}
				}
		}

		return super.handleEvent(evt);
	}

	/**
	 * button must be a valid button index. Every other button is reset to the normal state.
	 */
	public void push(int button)
	{
		// Setting lastSelected lets handleEvent keep this button pressed if it is stay-pushed. Its
		// state becomes 2 without any sound or status change.
		for (int i=0; i<buttonCount; i++)
			buttonState[i] = 0;
		buttonState[button] = 2;
		lastSelected =  button;
		redrawButtons();
	}

	private void redrawButtons()
	{
		// buttonState picks the row, so each button gets the crop for its current state. Null
		// crops are skipped until run creates them.
		for (int i=0; i<buttonCount; i++)
			if (buttonImage[buttonState[i]][i] != null)
				offScreenGraphics.drawImage(buttonImage[buttonState[i]][i], buttonArea[i].x, buttonArea[i].y, this);
		appletGraphics.drawImage(offScreenImage, 0, 0, this);
	}

//	The kicker thread
	public void run()
	{
		isInited = false;
		buttonCount = 0;
		// Counts consecutive B-1-Area, B-2-Area, and so on until one is missing or empty. With
		// B-1, B-2 and B-4 defined, only 2 buttons exist.
		while (!getStringP("B-" + (buttonCount+1) + "-Area", "").equals(""))
			buttonCount++;
		buttonArea = new Rectangle[buttonCount];
		buttonURL = new URL[buttonCount];
		buttonTF = new String[buttonCount];
		buttonAlt = new String[buttonCount];
		buttonStayPushed = new boolean[buttonCount];
		buttonState = new int[buttonCount];

		for (int i=0; i<buttonCount; i++)
		{
			String cord = getStringP("B-" + (i+1) + "-Area", null);
			StringTokenizer stCords = new StringTokenizer(cord, ",");
			try {
				// An area is x,y,width,height in applet pixels, for example 10,20,50,15. A
				// non-numeric part leaves that entry null.
				buttonArea[i] = new Rectangle(Integer.parseInt(stCords.nextToken()),
										      Integer.parseInt(stCords.nextToken()),
										      Integer.parseInt(stCords.nextToken()),
										      Integer.parseInt(stCords.nextToken()));
			} catch (NumberFormatException e) {
				System.out.println("Error: \"" + cord + "\" does not look like 4 numbers separated by commas.");
			}

			buttonURL[i] = dURLP("B-", "URL", i);
			buttonTF[i] = dStringP("B-", "URLFrame", i, "_self");
			buttonAlt[i] = dStringP("B-", "URLText", i, null);
		}

		MediaTracker loadTracker = new MediaTracker(this);

		URL inURL[] = new URL[4];
		Image image;
		for (int i=0; i<4; i++)
		{
			// IDs follow imgNames: 0 is the background and 1 to 3 are the state images, each
			// awaited separately below.
			inURL[i] = getURLP(imgNames[i], null);
			if (inURL[i] != null)
			{
				image = getAppletContext().getImage(inURL[i]);
				if (image != null)
				{
					img[i] = image;
					loadTracker.addImage(image, i);
                }
			}
		}

		try {
		// wait for the background image to load
			loadTracker.waitForID(0);
		//	draw background

		// tile the background image over the whole applet
			Image background = createImage(size().width, size().height);
			Graphics backgroundGraphics = background.getGraphics();
			backgroundGraphics.setColor(BGColor);
			backgroundGraphics.fillRect(0, 0, size().width, size().height);

			// Tiles down each column, then moves across. A 40x30 tile on a 100x70 applet is drawn
			// at x = 0, 40, 80 and, in each column, at y = 0, 30, 60. Without a usable image, the
			// background stays filled with BGColor.
			if (img[0] != null && !loadTracker.isErrorID(0))
			{
				int x,y;
				x = y = 0;
				while (x < size().width) {
					while (y < size().height) {
						backgroundGraphics.drawImage(img[0], x, y, this);
						y += img[0].getHeight(this);
					}
					y = 0;
					x += img[0].getWidth(this);
				}
			}
			// The composed background replaces img[0], so the crops below and any state image
			// falling back to img[0] use it.
			img[0] = background;

			drawIntroText(false);

			offScreenGraphics.drawImage(img[0], 0, 0, this);
			// The buffer is copied here only if a background image was named; otherwise the run
			// loop's periodic copy shows it.
			if (inURL[0] != null) appletGraphics.drawImage(offScreenImage, 0, 0, this);

			// These arrays must exist before isInited is set, because handleEvent indexes them
			// right away. Their entries stay null until cropped.
			for (int i=0; i<3; i++)
			{
				buttonImage[i] = new Image[buttonCount];
				sound[i] = new AudioClip[buttonCount];
			}

			isInited = true;

			int iniPosX = 0;
			int iniPosY = 0;

		//	load the button state images
			for (int i=0; i<3; i++)
			{
			//	wait for id=1..3, the button, over and clicked images
				loadTracker.waitForID(i+1);
				// A missing state image falls back to the previous one. With no over image, the
				// button image is reused; with no clicked image, the over image is reused. Without
				// ButtonImage, img[1] becomes the composed background.
				if (img[i+1] == null) img[i+1] = img[i];

				// Offsets carry over: a state without its own ...Offset parameter reuses the last
				// offset read, starting from 0,0.
				String cord = getStringP(imgNames[i+1] + "Offset", null);
				if (cord != null)
				{
					StringTokenizer stCords = new StringTokenizer(cord, ",");
					try {
						int posX = Integer.parseInt(stCords.nextToken());
						int posY = Integer.parseInt(stCords.nextToken());
						iniPosX = posX;
						iniPosY = posY;
					} catch (NumberFormatException e) {
						System.out.println("Error: \"" + cord + "\" does not look like an 2 numbers separated by commas.");
					}
				}

			//	draw the button image once it is loaded
				if (img[1] != null)
					if (i == 0)
					{
						// Only the first pass draws the whole button image into the buffer, giving
						// the base look of every button.
						offScreenGraphics.drawImage(img[1], iniPosX, iniPosY, this);
						appletGraphics.drawImage(offScreenImage, 0, 0, this);
					}

			//	crop the state image for each button
				for (int j=0; j<buttonCount; j++)
				{
					// Each crop is the size of its area and is drawn with negative offsets. For
					// area 10,20,50,15 and offset 0,0, the background pixel and the state-image
					// pixel at (10,20) both land at (0,0).
					buttonImage[i][j] = createImage(buttonArea[j].width, buttonArea[j].height);
					Graphics g = buttonImage[i][j].getGraphics();
					g.drawImage(img[0], -buttonArea[j].x, -buttonArea[j].y, this);
					g.drawImage(img[i+1], iniPosX-buttonArea[j].x, iniPosY-buttonArea[j].y, this);
				}
			// Redrawing after each state lets normal buttons show before the later images finish
			// loading.
			redrawButtons();
			}
		} catch (InterruptedException e) { System.out.println("Error: The images could not be loaded."); }

		for (int i=0; i<inURL.length; i++)
			if (loadTracker.isErrorID(i))
				System.err.println("ET Image Menu Error: \"" + inURL[i] + "\" not found.");
			else if (inURL[i] != null)
				System.err.println("ET Image Menu: Image \"" + inURL[i] + "\" loaded.");

		for (int i=0; i<buttonCount; i++)
		{
		//	if StayPushed is true the button stays pushed
			buttonStayPushed[i] = false;
			String s = dStringP("B-", "StayPushed", i, "");
			if (s.equalsIgnoreCase("true"))
			{
				// Stay-pushed buttons are registered with ET_Com by URL, index and this applet.
				ET_Com.registerButton(buttonURL[i], i, this);
				buttonStayPushed[i] = true;
			}
		}


		// Starts at 1 because index 1 is SoundOver and index 2 is SoundClick, matching the state
		// rows handleEvent queues.
		for (int i=1; i<3; i++)
		{
			for (int j=0; j<buttonCount; j++)
			{
				URL soundURL = dURLP("B-", soundNames[i], j);
				if (soundURL!=null) sound[i][j] = getAppletContext().getAudioClip(soundURL);
			}
		}

		// Runs until the thread is stopped. Every 100 ms it plays at most one queued sound, then
		// copies the buffer, so drawing done without a screen copy, such as push, still appears.
		while (true)
		{
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
			}
			// Uses the same lock as the queueing in handleEvent, so the index and type are read as
			// the pair that was written together.
			synchronized (this) {
				if (soundToBePlayed!=-1) {
					sound[soundToBePlayedType][soundToBePlayed].play();
					soundToBePlayed = -1;
				}
			}
			appletGraphics.drawImage(offScreenImage, 0, 0, this);
		}
	}

	// Demo mode unless the page is local or NumericalKey holds the hash of the host
	public boolean isDemoVersion()
	{
		URL doc = getDocumentBase();
		// Pages loaded from a file URL never count as demo.
		if (doc.getProtocol().equalsIgnoreCase("file")) return false;
		char[] host = doc.getHost().toLowerCase().toCharArray();
		int hash = 23093;
		for (int i=0; i<host.length; i++)
			hash ^= host[i] << i % 8;
		boolean demo = true;
		// NumericalKey is a comma-separated list of decimal integers. Any one that equals the hash
		// turns demo off, and a non-numeric entry makes parseInt throw.
		StringTokenizer keys = new StringTokenizer(getStringP("NumericalKey", ""), ",");
		while (keys.hasMoreTokens())
			if (hash == Integer.parseInt(keys.nextToken().trim())) demo = false;
		return demo;
	}
}
