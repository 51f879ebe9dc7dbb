import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;
import java.util.Random;

/**
 * Shows one randomly chosen image from the B-n-Image parameters. A click on it opens that image's
 * URL in the given frame.
 */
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
    int Tag_buttons = 0;
    // Counts B-1-Image, B-2-Image and so on until the first one that is missing or empty. A gap
    // therefore ends the list.
    while (!getStringP(new StringBuffer("B-").append(Tag_buttons + 1).append("-Image").toString(), "").equals("")) {
      Tag_buttons++;
    }
    this.parImage = new String[Tag_buttons];
    this.parURL = new URL[Tag_buttons];
    this.parTargetFrame = new String[Tag_buttons];
    this.parALT = new String[Tag_buttons];
    for (int Tag_b = 0; Tag_b < Tag_buttons; Tag_b++)
    {
      // Each per-button value falls back to B-D-<name>, then to the given default. For example, if
      // B-3-URLFrame is absent and B-D-URLFrame is "main", the result is "main".
      this.parImage[Tag_b] = dStringP("B-", "Image", Tag_b, null);
      this.parURL[Tag_b] = dURLP("B-", "URL", Tag_b);
      this.parTargetFrame[Tag_b] = dStringP("B-", "URLFrame", Tag_b, "_self");
      this.parALT[Tag_b] = dStringP("B-", "URLText", Tag_b, null);
    }
    // BGColor is hex and defaults to white. An unparseable value throws NumberFormatException,
    // which is not caught here.
    this.BGColor = new Color(Integer.parseInt(
      getStringP("BGColor", "ffffff"), 16));
    
    this.tag = createImage(size().width, size().height);
    this.tagG = this.tag.getGraphics();
  }
  
  private String getStringP(String Tag_paramName, String Tag_def)
  {
    String Tag_parameterString = getParameter(Tag_paramName);
    if (Tag_parameterString == null) {
      return Tag_def;
    }
    return Tag_parameterString;
  }
  
  private URL getURLP(String Tag_paramName, URL Tag_def)
  {
    try
    {
      String Tag_parameterString = getStringP(Tag_paramName, null);
      // An empty string means "no link" and deliberately skips the default. A null string throws
      // on equals, is caught, and yields the default.
      if (Tag_parameterString.equals("")) {
        return null;
      }
      return new URL(getDocumentBase(), Tag_parameterString);
    }
    catch (Exception Tag_Exception) {}
    return Tag_def;
  }
  
  private URL dURLP(String Tag_side, String Tag_paramName, int Tag_b)
  {
    URL Tag_def = getURLP(
      new StringBuffer(String.valueOf(Tag_side)).append("D-").append(Tag_paramName).toString(), null);
    return getURLP(
      new StringBuffer(String.valueOf(Tag_side))
      .append(Tag_b + 1).append("-")
      .append(Tag_paramName).toString(), Tag_def);
  }
  
  private String dStringP(String Tag_side, String Tag_paramName, int Tag_b, String Tag_def)
  {
    String Tag_parameterString = getStringP(
      new StringBuffer(String.valueOf(Tag_side)).append("D-").append(Tag_paramName).toString(), Tag_def);
    return getStringP(
      new StringBuffer(String.valueOf(Tag_side))
      .append(Tag_b + 1).append("-")
      .append(Tag_paramName).toString(), Tag_parameterString);
  }
  
  public void run()
  {
    this.tagG.setColor(this.BGColor);
    this.tagG.fillRect(0, 0, size().width, size().height);
    getGraphics().drawImage(this.tag, 0, 0, this);
    
    // nextFloat is in [0,1), so with 3 images the index is 0, 1 or 2. At least one B-n-Image is
    // needed.
    this.chosen = ((int)(new Random().nextFloat() * this.parImage.length));
    
    this.loading = getImage(getDocumentBase(), this.parImage[this.chosen]);
    if (this.loading != null)
    {
      MediaTracker statusNow = new MediaTracker(this);
      statusNow.addImage(this.loading, 1);
      // statusID with true starts the load. While the status is LOADING (1), the partly loaded
      // image is redrawn every 300 ms.
      while (statusNow.statusID(1, true) == 1)
      {
        paintImage();
        try
        {
          Thread.sleep(300L);
        }
        catch (InterruptedException localInterruptedException) {}
      }
      if (statusNow.isErrorID(1))
      {
        System.err.println(
          new StringBuffer("ET Random Image Error: \"").append(this.parImage[this.chosen])
          .append("\" not found.").toString());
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
    showStatus("ET Random Image v2.1. Visit http://www.applets.example/ for information and more applets.");
  }
  
  public void stop()
  {
    if ((this.kicker != null) && (this.kicker.isAlive())) {
      this.kicker.stop();
    }
    this.kicker = null;
  }
  
  private void paintImage()
  {
    // Centres the image. A 150-wide image in a 200-wide applet starts at x = 25. While the image's
    // size is still unknown, getWidth and getHeight return -1.
    this.tagG.drawImage(this.loading, 
      (size().width - this.loading.getWidth(this)) / 2, 
      (size().height - this.loading.getHeight(this)) / 2, this);
    
    getGraphics().drawImage(this.tag, 0, 0, this);
  }
  
  public String getAppletInfo()
  {
    return "ET Random Image v2.1. Visit http://www.applets.example/ for information and more applets.";
  }
  
  /**
   * Copies the buffer without clearing the area first, so there is no flicker.
   */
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
    // 502 is Event.MOUSE_UP: open the chosen image's link, if any.
    case 502: 
      if (this.parURL[this.chosen] != null) {
        getAppletContext().showDocument(
          this.parURL[this.chosen], 
          this.parTargetFrame[this.chosen]);
      }
      return true;
    // 504 is MOUSE_ENTER: show the URLText in the status bar.
    case 504: 
      if (this.parALT[this.chosen] != null) {
        showStatus(this.parALT[this.chosen]);
      }
      return true;
    // 505 is MOUSE_EXIT: clear the status bar, but only if text was shown.
    case 505: 
      if (this.parALT[this.chosen] != null) {
        showStatus("");
      }
      return true;
    }
    return super.handleEvent(evt);
  }
}
