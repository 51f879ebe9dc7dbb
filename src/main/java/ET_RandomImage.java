/*
 * Shows one image picked at random from a numbered list of applet parameters, and opens the link
 * set for that image when it is clicked. The init method counts the images, reads each image's
 * name, link, target frame and status text, and creates an offscreen buffer. The start method
 * launches a worker thread whose run fills the buffer with the background, picks an index, and
 * keeps drawing the image centred into the buffer while it loads. The chosen index is shared with
 * handleEvent, which uses it for clicks and for the status-bar text on mouse entry and exit.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Random;

public final class ET_RandomImage
  extends Applet
  implements Runnable
{
  private Thread kicker;
  static final String APPLETINFO = "ET Random Image v2.1. Visit http://www.applets.example/ for information and more applets.";
  private String[] parImage;
  private URL[] parURL;
  private String[] parTargetFrame;
  private String[] parALT;
  private Color BGColor;
  private Image loading;
  private Image tag;
  private Graphics tagG;
  private URL url;
  private int chosen;
  
  public void init()
  {
    // Counts buttons by probing B-1-Image, B-2-Image and so on until the first missing or empty
    // one; a gap ends the list, so B-1 and B-3 without B-2 gives one button.
    int buttons = 0;
    while (!getStringP("B-" + (buttons + 1) + "-Image", "").equals("")) {
      buttons++;
    }
    this.parImage = new String[buttons];
    this.parURL = new URL[buttons];
    this.parTargetFrame = new String[buttons];
    this.parALT = new String[buttons];
    for (int b = 0; b < buttons; b++)
    {
      // Each value comes from the numbered parameter, else from the shared B-D- parameter, else
      // from the given default; for b = 0 the frame comes from B-1-URLFrame, then B-D-URLFrame,
      // then _self.
      this.parImage[b] = dStringP("B-", "Image", b, null);
      this.parURL[b] = dURLP("B-", "URL", b);
      this.parTargetFrame[b] = dStringP("B-", "URLFrame", b, "_self");
      this.parALT[b] = dStringP("B-", "URLText", b, null);
    }
    this.BGColor = new Color(Integer.parseInt(
      getStringP("BGColor", "ffffff"), 16));
    
    this.tag = createImage(size().width, size().height);
    this.tagG = this.tag.getGraphics();
  }
  
  private String getStringP(String paramName, String def)
  {
    String parameterString = getParameter(paramName);
    if (parameterString == null) {
      return def;
    }
    return parameterString;
  }
  
  private URL getURLP(String paramName, URL def)
  {
    try
    {
      String parameterString = getStringP(paramName, null);
      // A missing parameter makes this call throw, and the catch turns that into the default; an
      // empty string returns null instead, so an empty per-button URL cancels a shared B-D-URL.
      if (parameterString.equals("")) {
        return null;
      }
      return new URL(getDocumentBase(), parameterString);
    }
    catch (Exception e) {}
    return def;
  }
  
  private URL dURLP(String prefix, String paramName, int b)
  {
    URL def = getURLP(prefix + "D-" + paramName, null);
    return getURLP(prefix + (b + 1) + "-" + paramName, def);
  }
  
  private String dStringP(String prefix, String paramName, int b, String def)
  {
    String parameterString = getStringP(prefix + "D-" + paramName, def);
    return getStringP(prefix + (b + 1) + "-" + paramName, parameterString);
  }
  
  public void run()
  {
    this.tagG.setColor(this.BGColor);
    this.tagG.fillRect(0, 0, size().width, size().height);
    getGraphics().drawImage(this.tag, 0, 0, this);
    
    // nextFloat lies in [0, 1), so the truncated product is a valid index: with 3 images, 0.7
    // gives 2.1 and index 2.
    this.chosen = ((int)(new Random().nextFloat() * this.parImage.length));
    
    this.loading = getImage(getDocumentBase(), this.parImage[this.chosen]);
    if (this.loading != null)
    {
      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(this.loading, 1);
      // statusID with true starts the load. While the status is LOADING, the partly loaded
      // image is redrawn every 300 ms.
      while (tracker.statusID(1, true) == MediaTracker.LOADING)
      {
        paintImage();
        try
        {
          Thread.sleep(300L);
        }
        catch (InterruptedException e) {}
      }
      // A load error is reported on standard error, and the final paintImage call below still
      // runs.
      if (tracker.isErrorID(1))
      {
        System.err.println("ET Random Image Error: \"" + this.parImage[this.chosen] + "\" not found.");
      }
    }
    paintImage();
  }
  
  public void start()
  {
    if (this.kicker == null)
    {
      this.kicker = new Thread(this);
      this.kicker.start();
    }
    showStatus(APPLETINFO);
  }
  
  public void stop()
  {
    if ((this.kicker != null) && (this.kicker.isAlive())) {
      this.kicker.stop();
    }
    // Clearing kicker lets a later start launch a new thread, which runs again and may pick a
    // different image.
    this.kicker = null;
  }
  
  private void paintImage()
  {
    // Centres the image: in a 200-pixel-wide applet, a 120-pixel-wide image is drawn at x = 40.
    this.tagG.drawImage(this.loading, 
      (size().width - this.loading.getWidth(this)) / 2, 
      (size().height - this.loading.getHeight(this)) / 2, this);
    
    // The buffer is copied to the screen after each draw, so partial loads show up during the
    // polling loop.
    getGraphics().drawImage(this.tag, 0, 0, this);
  }
  
  public String getAppletInfo()
  {
    return APPLETINFO;
  }
  
  public final void update(Graphics g)
  {
    g.drawImage(this.tag, 0, 0, this);
  }
  
  public final void paint(Graphics g)
  {
    g.drawImage(this.tag, 0, 0, this);
  }
  
  public boolean handleEvent(Event evt)
  {
    switch (evt.id)
    {
    // Open the chosen image's link, if any.
    case Event.MOUSE_UP: 
      if (this.parURL[this.chosen] != null) {
        getAppletContext().showDocument(
          this.parURL[this.chosen], 
          this.parTargetFrame[this.chosen]);
      }
      // Returning true marks these three events as handled; all other events go to the default
      // handler.
      return true;
    // Show the URLText in the status bar.
    case Event.MOUSE_ENTER: 
      if (this.parALT[this.chosen] != null) {
        showStatus(this.parALT[this.chosen]);
      }
      return true;
    // Clear the status bar, but only if text was shown.
    case Event.MOUSE_EXIT: 
      if (this.parALT[this.chosen] != null) {
        showStatus("");
      }
      return true;
    }
    return super.handleEvent(evt);
  }
}
