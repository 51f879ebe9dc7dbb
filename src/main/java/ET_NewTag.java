/*
 * Shows one of three images, chosen by how recently the document at the URL parameter was last
 * modified: new, old once past a limit in days, or unknown when no usable date comes back. The
 * start method launches a worker thread whose run reads the parameters, fills an offscreen image
 * with the background color, picks and fully loads the tag image into it, and then draws it to the
 * screen. The paint and update methods only copy that offscreen image, so the screen shows
 * whatever run has drawn so far.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public final class ET_NewTag
  extends Applet
  implements Runnable
{
  static final String APPLETINFO = "ET New Tag v2.1. Visit http://www.applets.example/ for information and more applets.";
  /**
   * Worker thread that executes run; it is null when none is active, so start creates at most one
   * at a time.
   */
  private Thread kicker;
  static final URL DEF_URL = null;
  static final Integer DEF_OLDLIMIT = new Integer(7);
  static final String DEF_NEWIMAGE = null;
  static final String DEF_OLDIMAGE = null;
  static final String DEF_UNKNOWNIMAGE = null;
  static final Integer DEF_BGCOLOR = new Integer(0xFFFFFF);
  /**
   * One day in milliseconds, used both as the lower bound for a plausible date and as the unit of
   * the age limit.
   */
  static final long DAY = 86400000L;
  URL parURL;
  Integer parOldLimit;
  String parNewImage;
  String parOldImage;
  String parUnknownImage;
  Integer parBGColor;
  Color BGColor;
  Image tag;
  
  public void run()
  {
    this.parURL = getURLParameter("URL", DEF_URL);
    // OldLimit is read in base 10 and BGColor in base 16, so a BGColor of ff0000 gives red; an
    // unparsable value falls back to the default.
    this.parOldLimit = getIntegerParameter("OldLimit", DEF_OLDLIMIT, 10);
    this.parNewImage = 
      getStringParameter("NewImage", DEF_NEWIMAGE);
    this.parOldImage = 
      getStringParameter("OldImage", DEF_OLDIMAGE);
    this.parUnknownImage = 
      getStringParameter("UnknownImage", DEF_UNKNOWNIMAGE);
    this.parBGColor = 
      getIntegerParameter("BGColor", DEF_BGCOLOR, 16);
    
    // The offscreen buffer has the applet's size and is filled with the background first, so the
    // area is painted before any image loads.
    this.tag = 
      createImage(size().width, size().height);
    Graphics tagG = this.tag.getGraphics();
    tagG.setColor(new Color(this.parBGColor.intValue()));
    tagG.fillRect(0, 0, size().width, size().height);
    
    getGraphics().drawImage(this.tag, 0, 0, this);
    
    Image image = null;
    if (this.parURL != null) {
      // If the connection fails, image stays null and only the background is shown.
      try
      {
        long lastModified = 
          this.parURL.openConnection().getLastModified();
        long now = 
          new Date().getTime();
        // a missing or implausibly early modification date counts as unknown
        if (lastModified <= DAY) {
          image = 
            getImage(getDocumentBase(), this.parUnknownImage);
        } else if (now - lastModified > 
          DAY * this.parOldLimit.intValue()) {
          image = 
            getImage(getDocumentBase(), this.parOldImage);
        } else {
          image = 
            getImage(getDocumentBase(), this.parNewImage);
        }
      }
      catch (IOException e) {}
    }
    if (image != null)
    {
      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(image, 1);
      try
      {
        // Blocks until the image has loaded or failed, so it is drawn into the buffer in one
        // piece.
        tracker.waitForID(1);
      }
      catch (InterruptedException e) {}
      tagG.drawImage(image, 0, 0, this);
    }
    getGraphics().drawImage(this.tag, 0, 0, this);
  }
  
  private Integer getIntegerParameter(String name, Integer defaultValue, int radix)
  {
    String parameterString = getParameter(name);
    try
    {
      // Integer.parseInt throws NumberFormatException on null, so a missing parameter also returns
      // the default.
      return new Integer(Integer.parseInt(
        parameterString, radix));
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }
  
  private String getStringParameter(String name, String defaultValue)
  {
    String parameterString = getParameter(name);
    if (parameterString == null) {
      return defaultValue;
    }
    return parameterString;
  }
  
  private URL getURLParameter(String name, URL defaultValue)
  {
    String parameterString = 
      getStringParameter(name, null);
    try
    {
      return new URL(getDocumentBase(), parameterString);
    }
    catch (MalformedURLException e)
    {
      return defaultValue;
    }
  }
  
  public String getAppletInfo()
  {
    return APPLETINFO;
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
    // Clearing kicker lets a later start launch a fresh thread, which reads the parameters again
    // and redraws.
    this.kicker = null;
  }
  
  /**
   * Drawing the buffer directly replaces the default update, which would clear the area first.
   */
  public final void update(Graphics g)
  {
    g.drawImage(this.tag, 0, 0, this);
  }
  
  public final void paint(Graphics g)
  {
    g.drawImage(this.tag, 0, 0, this);
  }
}
