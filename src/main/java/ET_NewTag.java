import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * Shows one of three tag images depending on how long ago the page at URL was last modified.
 * Everything is drawn into the offscreen image tag, and paint only copies it.
 */
public final class ET_NewTag
  extends Applet
  implements Runnable
{
  static final String APPLETINFO = "ET New Tag v2.1. Visit http://www.applets.example/ for information and more applets.";
  private Thread kicker;
  static final URL DEF_URL = null;
  static final Integer DEF_OLDLIMIT = new Integer(7);
  static final String DEF_NEWIMAGE = null;
  static final String DEF_OLDIMAGE = null;
  static final String DEF_UNKNOWNIMAGE = null;
  static final Integer DEF_BGCOLOR = new Integer(0xFFFFFF);
  /**
   * One day in milliseconds (24 * 60 * 60 * 1000).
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
    // OldLimit is read as decimal days and defaults to 7.
    this.parOldLimit = getIntegerParameter("OldLimit", DEF_OLDLIMIT, 10);
    this.parNewImage = 
      getStringParameter("NewImage", DEF_NEWIMAGE);
    this.parOldImage = 
      getStringParameter("OldImage", DEF_OLDIMAGE);
    this.parUnknownImage = 
      getStringParameter("UnknownImage", DEF_UNKNOWNIMAGE);
    // BGColor is read as hex, so "ff0000" gives 0xFF0000 (red). A missing or unparseable value
    // falls back to white.
    this.parBGColor = 
      getIntegerParameter("BGColor", DEF_BGCOLOR, 16);
    
    // The buffer is created here rather than in init, so it exists before anything copies it to
    // the screen.
    this.tag = 
      createImage(size().width, size().height);
    Graphics Tag_g = this.tag.getGraphics();
    Tag_g.setColor(new Color(this.parBGColor.intValue()));
    Tag_g.fillRect(0, 0, size().width, size().height);
    
    // Shows the background at once, before the possibly slow request for the modification date.
    getGraphics().drawImage(this.tag, 0, 0, this);
    
    Image Tag_I = null;
    if (this.parURL != null) {
      try
      {
        long Tag_lastModified = 
          this.parURL.openConnection().getLastModified();
        long Tag_now = 
          new Date().getTime();
        // a missing or implausibly early modification date counts as unknown
        if (Tag_lastModified <= 86400000L) {
          Tag_I = 
            getImage(getDocumentBase(), this.parUnknownImage);
        } else if (Tag_now - Tag_lastModified > 
          86400000L * this.parOldLimit.intValue()) {
          Tag_I = 
            getImage(getDocumentBase(), this.parOldImage);
        } else {
          Tag_I = 
            getImage(getDocumentBase(), this.parNewImage);
        }
      }
      catch (IOException localIOException) {}
    }
    if (Tag_I != null)
    {
      MediaTracker Tag_MT = new MediaTracker(this);
      Tag_MT.addImage(Tag_I, 1);
      try
      {
        // Waits so that the full image is drawn into the buffer. After an interrupt, whatever has
        // loaded so far is drawn.
        Tag_MT.waitForID(1);
      }
      catch (InterruptedException localInterruptedException) {}
      Tag_g.drawImage(Tag_I, 0, 0, this);
    }
    getGraphics().drawImage(this.tag, 0, 0, this);
  }
  
  private Integer getIntegerParameter(String Tag_parameterName, Integer Tag_defaultValue, int Tag_radix)
  {
    String Tag_URLparameterString = getParameter(Tag_parameterName);
    try
    {
      // Integer.parseInt throws NumberFormatException for a null string too, so an absent
      // parameter also yields the default.
      return new Integer(Integer.parseInt(
        Tag_URLparameterString, Tag_radix));
    }
    catch (NumberFormatException Tag_NumberFormatException)
    {
      return Tag_defaultValue;
    }
  }
  
  private String getStringParameter(String Tag_parameterName, String Tag_defaultValue)
  {
    String Tag_URLparameterString = getParameter(Tag_parameterName);
    if (Tag_URLparameterString == null) {
      return Tag_defaultValue;
    }
    return Tag_URLparameterString;
  }
  
  private URL getURLParameter(String Tag_parameterName, URL Tag_defaultValue)
  {
    String Tag_URLparameterString = 
      getStringParameter(Tag_parameterName, null);
    try
    {
      return new URL(getDocumentBase(), Tag_URLparameterString);
    }
    catch (MalformedURLException Tag_MalformedURLException)
    {
      return Tag_defaultValue;
    }
  }
  
  public String getAppletInfo()
  {
    return "ET New Tag v2.1. Visit http://www.applets.example/ for information and more applets.";
  }
  
  public void start()
  {
    // Only one worker thread is started. stop clears kicker, so the next start runs the whole
    // lookup again.
    if (this.kicker == null)
    {
      this.kicker = new Thread(this);
      this.kicker.start();
    }
    showStatus("ET New Tag v2.1. Visit http://www.applets.example/ for information and more applets.");
  }
  
  public void stop()
  {
    if ((this.kicker != null) && (this.kicker.isAlive())) {
      this.kicker.stop();
    }
    this.kicker = null;
  }
  
  /**
   * Copies the buffer without clearing the area first, which avoids flicker.
   */
  public final void update(Graphics Tag_g)
  {
    Tag_g.drawImage(this.tag, 0, 0, this);
  }
  
  public final void paint(Graphics Tag_g)
  {
    Tag_g.drawImage(this.tag, 0, 0, this);
  }
}
