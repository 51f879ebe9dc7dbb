/*
 * Builds, lays out and draws a row of applet buttons from parameters named with a prefix, a button
 * number and a setting name, with optional "D-" values for every button and "U-" values for
 * buttons with a link. The constructor counts the numbered buttons, sizes the per-button arrays
 * and starts the thread. run then loads images and computes layout for the normal, over and click
 * states in that order, publishing each finished state through blockStatus, and afterwards loads
 * sounds and loops playing queued ones. handleEvent and push change per-button states and set
 * blockUpdate, which paint clears when it draws a button. getParameter merges an optional
 * parameter file over the applet's HTML parameters for all lookups.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ET_Utility extends Thread {

    /**
     * Button states; they also index imgTypes, defColor, textRowsColor, sound and the state
     * dimension of block.
     */
    public static final int NORMAL_OK = 0, OVER_OK = 1, CLICK_OK = 2;

    /**
     * blockStatus is the highest state run has finished, -1 before the first; blockCount stays 0
     * until state 0 is done, so push and handleEvent loops see no buttons before then.
     */
    public int blockStatus = -1, blockCount;
    public int[] blockState, blockAlign, blockVAlign, blockSep;
    public Rectangle[] blockDimension;
    public boolean[] blockUpdate, blockClickable, blockStayPushed;
    public URL[] blockURL;
    public String[] blockTF, blockAlt;

    private int bCount;
    /**
     * Indexed as [layer][state][button]: layer 0 is the filled background, layer 1 the loaded
     * image; paint draws those two layers.
     */
    private Image[][][] block = new Image[3][3][];
    /**
     * Rectangles relative to a button's origin: [0] the whole button, [1] the image, [2] the text
     * area.
     */
    private Rectangle[][] blockDim = new Rectangle[3][];
    /**
     * Indexed as [state][button]; only the over and click rows are filled.
     */
    private AudioClip[][] sound = new AudioClip[3][];
    /**
     * Per button: the wrapped text rows, and each row's x offset, baseline y and pixel width
     * inside the text area.
     */
    private Vector[] textRows, textRowsX, textRowsY, textRowsW;
    private Color[][] textRowsColor = new Color[3][];
    private Font[] textRowsFont;
    private String prefix;
    private int maxBlockWidth;
    private Applet host;
    private Graphics hostG;
    private int hostBGColor;
    private Image scratchImage;
    private Graphics tmpG;
    /**
     * Clickable button under the pointer when a push started (event 2), reset to -1 by any event
     * 1.
     */
    private int blockPushed = -1;
    private int lastSelected = -1;
    /**
     * Hand-off from handleEvent to run's loop; a newer sound overwrites one not yet played.
     */
    private int soundToBePlayedBlock = -1, soundToBePlayedType = -1;

    /**
     * Parallel lists: entry i of pName and pValue belongs to the applet at index i of caller.
     */
    static Vector caller = new Vector(), pName = new Vector(), pValue = new Vector();
    /**
     * Appended to setting names per state, e.g. "ImageOver" or "TextColorClick"; state 0 uses the
     * bare name.
     */
    public static final String[]
        imgTypes = {"", "Over", "Click"};
    /**
     * Default text colors per state: black, blue, red.
     */
    public static final int[]
        defColor = {0x000000, 0x0000FF, 0xFF0000};
    /**
     * autoStringP returns the index in these lists, and layout uses it as a factor 0, 1 or 2, so
     * index*gap/2 gives no shift, half the gap or the whole gap.
     */
    private static final String[]
        ALIGNTYPES = {"Left", "Center", "Right"},
        VALIGNTYPES = {"Top", "Center", "Bottom"};

    /**
     * The parameter file is read once per applet and cached by index in the three static Vectors,
     * which must stay the same length, so one caller at a time runs this. Each line is a name, a
     * space, then a value with one wrapping character stripped at each end; names match without
     * case and the last match wins over the HTML parameter.
     */
    public static synchronized String getParameter(String pNM, Applet host) {
        // Only the first lookup for an applet reads the file; later ones use the cached lists.
        if (!caller.contains(host)) {
            caller.addElement(host);
            String pfile = host.getParameter("ParameterFile");
            if (pfile == null) {
                // Null entries still keep the three lists aligned by index.
                pName.addElement(null);
                pValue.addElement(null);
            } else {
                DataInputStream dis; String d, n; Vector dName = null, dValue = null;
                try {
                    dis = new DataInputStream(new URL(host.getDocumentBase(), pfile).openStream());
                    dName = new Vector();
                    dValue = new Vector();
                    while ((d = dis.readLine()) != null) {
                        // Lines of two characters or fewer are skipped; e.g. the line Label "Home"
                        // gives name Label and value Home.
                        if (d.length() > 2) {
                            n = d.substring(0, d.indexOf(' ')).trim();
                            d = d.substring(d.indexOf(' '), d.length()).trim();
                            // The value is stored before the name, so if its substring throws,
                            // neither list grows and names stay paired with values.
                            dValue.addElement(d.substring(1, d.length() - 1));
                            dName.addElement(n);
                        }
                    }
                    dis.close();
                } catch (Exception e) {
                    System.out.println("Error: File \"" + pfile + "\" could not be loaded.");
                }
                pName.addElement(dName);
                pValue.addElement(dValue);
            }
        }
        // The HTML value is the fallback that any matching file entry replaces.
        String d = host.getParameter(pNM);
        Vector c = (Vector)pName.elementAt(caller.indexOf(host));
        if (c != null) {
            for (int q=0; q<c.size(); q++) {
                if (((String)c.elementAt(q)).equalsIgnoreCase(pNM)) {
                    d = (String)((Vector)pValue.elementAt(caller.indexOf(host))).elementAt(q);
                }
            }
            return(d);
        } else {
            return(d);
        }
    }

    /**
     * Only a missing parameter yields dflt; an empty value is returned as it is.
     */
    public static String getStringP(String pNM, String dflt, Applet host) {
        String result = getParameter(pNM, host);
        if (result == null) {
            return(dflt);
        } else {
            return(result);
        }
    }

    /**
     * base 16 is used for colors, so "FF0000" gives 16711680; text that is not a number throws
     * NumberFormatException to the caller.
     */
    public static int getIntP(String pNM, int dflt, int base, Applet host) {
        String result = getParameter(pNM, host);
        if (result == null) {
            return(dflt);
        } else {
            return(Integer.parseInt(result, base));
        }
    }

    /**
     * A missing parameter makes result.equals throw, which returns dflt, as does a malformed URL;
     * an empty value returns null, which lets a numbered setting switch off an inherited URL.
     * Relative values resolve against the document base.
     */
    public static URL getURLP(String pNM, URL dflt, Applet host) {
        try {
            String result = getStringP(pNM, null, host);
            if (result.equals("")) {
                return(null);
            } else {
                return(new URL(host.getDocumentBase(), result));
            }
        } catch (Exception e) {
            return(dflt);
        }
    }

    /**
     * Three levels, each overriding the last: prefix+"D-"+name, then prefix+"U-"+name only if the
     * button's own numbered URL is set, then prefix+(n+1)+"-"+name; button 0 reads the "1-" names.
     */
    public static URL dURLP(String prefix, String pNM, int n, Applet host) {
        URL result = getURLP(prefix + "D-" + pNM, null, host);
        if (getURLP(prefix + (n+1) + "-URL", null, host) != null) {
            result = getURLP(prefix + "U-" + pNM, result, host);
        }
        result = getURLP(prefix + (n+1) + "-" + pNM, result, host);
        return(result);
    }

    /**
     * Same layering as dURLP, but the "U-" level applies when dURLP finds any URL for the button,
     * so a "D-URL" makes every button take the "U-" values.
     */
    public static int dIntP(String prefix, String pNM, int n, int dflt, int base, Applet host) {
        int result = getIntP(prefix + "D-" + pNM, dflt, base, host);
        if (dURLP(prefix, "URL", n, host) != null) {
            result = getIntP(prefix + "U-" + pNM, result, base, host);
        }
        result = getIntP(prefix + (n+1) + "-" + pNM, result, base, host);
        return(result);
    }

    public static String dStringP(String prefix, String pNM, int n, String dflt, Applet host) {
        String result = getStringP(prefix + "D-" + pNM, dflt, host);
        if (dURLP(prefix, "URL", n, host) != null) {
            result = getStringP(prefix + "U-" + pNM, result, host);
        }
        result = getStringP(prefix + (n+1) + "-" + pNM, result, host);
        return(result);
    }

    /**
     * A value matching none of the alternatives gives 0, the first alternative; e.g. "center" with
     * ALIGNTYPES gives 1. Every caller passes a non-null default, so result is never null.
     */
    public static int autoStringP(String prefix, String pNM, int n, String dflt, String[] alternatives, Applet host) {
        String result = dStringP(prefix, pNM, n, dflt, host);
        int rInt = 0;
        for (int q=0; q<alternatives.length; q++) {
            if (result.equalsIgnoreCase(alternatives[q])) {
                rInt = q;
            }
        }
        return(rInt);
    }

    /**
     * which must be a valid button index; calling the host's paint with null means the host's
     * paint has to handle a null Graphics.
     */
    public synchronized void push(int which) {
        lastSelected = which;
        blockState[which] = CLICK_OK;
        blockUpdate[which] = true;
        for (int q=0; q<blockCount; q++) {
            if (blockState[q] == CLICK_OK && q != which) {
                blockState[q] = NORMAL_OK;
                blockUpdate[q] = true;
            }
        }
        host.paint(null);
    }

    /**
     * Event 2 starts a push on the clickable button under the point, event 1 ends it, and other
     * codes only update hovering; states change only when they differ, so repeated moves neither
     * set flags nor queue sounds again.
     */
    public synchronized void handleEvent(int xPos, int yPos, int what) {
        int h = -1;
        // Only buttons with a link are hit; where rectangles overlap, the highest index wins.
        for (int q=0; q<blockCount; q++) {
            if (blockDimension[q].inside(xPos, yPos)) {
                if (blockClickable[q]) {
                    h = q;
                }
            }
        }
        if (h != -1 && what == 2) {
            blockPushed = h;
        }
        // The link opens only when the push ends on the same button where it started.
        if (h == blockPushed && h != -1 && what == 1) {
            lastSelected = h;
            if (blockURL[lastSelected] != null) {
                host.getAppletContext().showDocument(blockURL[lastSelected], blockTF[lastSelected]);
            }
        }
        // Any release clears the push, even off every button.
        if (what == 1) {
            blockPushed = -1;
        }
        for (int q=0; q<blockCount; q++) {
            // A button shows clicked while held under the pointer, or while it stays pushed as the
            // last selected one.
            if ((h == q && blockPushed == q) || (blockStayPushed[q] && lastSelected == q)) {
                if (blockState[q] != CLICK_OK) {
                    blockState[q] = CLICK_OK;
                    blockUpdate[q] = true;
                    host.showStatus("");
                    if (sound[2][q] != null) {
                        soundToBePlayedBlock = q;
                        soundToBePlayedType = 2;
                    }
                }
            } else if (h == q && blockPushed == -1) {
                if (blockState[q] != OVER_OK) {
                    blockState[q] = OVER_OK;
                    blockUpdate[q] = true;
                    if (blockAlt[q] != null) {
                        host.showStatus(blockAlt[q]);
                    }
                    if (sound[1][q] != null) {
                        soundToBePlayedBlock = q;
                        soundToBePlayedType = 1;
                    }
                }
            } else {
                if (blockState[q] != NORMAL_OK) {
                    blockState[q] = NORMAL_OK;
                    blockUpdate[q] = true;
                    host.showStatus("");
                }
            }
        }
    }

    /**
     * The state is clamped to what run has finished: a clicked button drawn while only state 0 is
     * ready uses the normal images and color.
     */
    public void paint(int which, Graphics g) {
        if (blockStatus != -1) {
            int state = Math.min(blockState[which], blockStatus);
            for (int q=0; q<2; q++) {
                if (block[q][state][which] != null) {
                    g.drawImage(
                        block[q][state][which],
                        blockDimension[which].x + blockDim[q][which].x,
                        blockDimension[which].y + blockDim[q][which].y,
                        host
                    );
                }
            }
            // Read on each paint call rather than stored.
            boolean underline = dStringP(prefix, "TextUnderline", which, "", host).equalsIgnoreCase("true");
            if (textRows[which] != null) {
                // textRowsColor[state] is set before blockStatus reaches that state, so it is
                // never read before being filled.
                g.setColor(textRowsColor[state][which]);
                g.setFont(textRowsFont[which]);
                for (int q=0; q<textRows[which].size(); q++) {
                    int px = ((Integer)textRowsX[which].elementAt(q)).intValue()
                        + blockDimension[which].x + blockDim[2][which].x;
                    int py = ((Integer)textRowsY[which].elementAt(q)).intValue()
                        + blockDimension[which].y + blockDim[2][which].y;
                    int pw = ((Integer)textRowsW[which].elementAt(q)).intValue();
                    g.drawString((String)textRows[which].elementAt(q), px, py);
                    if (underline) {
                        // One pixel below the baseline, across the row's measured width.
                        g.drawLine(px, py+1, px+pw-1, py+1);
                    }
                }
            }
            // blockUpdate is cleared only here, so true means the button changed since it was last
            // drawn.
            blockUpdate[which] = false;
        }
    }

    /**
     * The arrays are only allocated here; run fills them, and blockCount stays 0 until run
     * finishes state 0.
     */
    public ET_Utility(String prefix, int maxBlockWidth, Applet host, Graphics hostG, int hostBGColor) {
        this.prefix = prefix;
        this.maxBlockWidth = maxBlockWidth;
        this.host = host;
        this.hostG = hostG;
        this.hostBGColor = hostBGColor;
        // The small image exists only to supply a Graphics for font metrics in run.
        scratchImage = host.createImage(4, 4);
        tmpG = scratchImage.getGraphics();
        int q = 0;
        // Counting stops at the first number with neither Text nor Image, so with buttons 1, 2 and
        // 4 set, bCount is 2; "D-" values do not count.
        while (!(getStringP(prefix + (q+1) + "-Text", "", host).equals(""))
            || !(getStringP(prefix + (q+1) + "-Image", "", host).equals(""))) {
            q++;                // Search for the last button
        }
        bCount = q;
        blockState = new int[bCount];
        blockDimension = new Rectangle[bCount];
        blockUpdate = new boolean[bCount];
        blockURL = new URL[bCount];
        blockTF = new String[bCount];
        blockAlt = new String[bCount];
        blockAlign = new int[bCount];
        blockVAlign = new int[bCount];
        blockSep = new int[bCount];
        blockClickable = new boolean[bCount];
        blockStayPushed = new boolean[bCount];
        textRows = new Vector[bCount];
        textRowsX = new Vector[bCount];
        textRowsY = new Vector[bCount];
        textRowsW = new Vector[bCount];
        textRowsFont = new Font[bCount];
        for (q=0; q<3; q++) {
            blockDim[q] = new Rectangle[bCount];
            sound[q] = new AudioClip[bCount];
            textRowsColor[q] = new Color[bCount];
            for (int w=0; w<3; w++) {
                block[q][w] = new Image[bCount];
            }
        }
        // Started last, after every array run uses exists.
        this.start();
    }

    /**
     * The MediaTracker ID is the list index, which lets errors be looked up by the same index;
     * null URLs are skipped, and an image that fails to load is dropped, as if it were not given.
     */
    public static void loadImages(URL[] urls, Image[] images, Applet host) {
        // waitForAll blocks the calling thread until every added image loads or fails.
        MediaTracker tracker = new MediaTracker(host);
        for (int q=0; q<urls.length; q++) {
            URL url = urls[q];
            if (url != null) {
                Image image = host.getAppletContext().getImage(url);
                if (image != null) {
                    images[q] = image;
                    tracker.addImage(image, q);
                }
            }
        }
        try {
            tracker.waitForAll();
            for (int q=0; q<images.length; q++) {
                if (tracker.isErrorID(q)) {
                    System.err.println("Error: \"" + urls[q] + "\" at " + urls[q] + " not found.");
                    images[q] = null;
                }
            }
        } catch (InterruptedException e) {}
    }

    public void run() {
        // One pass per state, so normal images appear before over and click images finish loading.
        for (int q=0; q<3; q++) {
            URL[] u = new URL[bCount];
            for (int w=0; w<bCount; w++) {
                u[w] = dURLP(prefix, "Image" + imgTypes[q], w, host);
            }
            // Copying this state's images into the later states makes them the fallback: with no
            // ImageOver URL, loadImages leaves the normal image in place, while a failed load sets
            // null.
            loadImages(u, block[1][q], host);
            for (int r=(q+1); r<3; r++) {
                for (int w=0; w<bCount; w++) {
                    block[1][r][w] = block[1][q][w];
                }
            }
            // Layout is recomputed on each pass from that state's image size, but blockDimension
            // is only set on the first pass.
            for (int e=0; e<bCount; e++) {
                int w = 0, h = 0;
                Image c = block[1][q][e];
                if (c != null) {
                    w = c.getWidth(host);
                    h = c.getHeight(host);
                }
                String t = dStringP(prefix, "Text", e, "", host);
                int b = dIntP(prefix, "Margin", e, 0, 10, host);
                int s = 0;
                // Spacing only applies when there are both text and an image.
                if (!t.equals("") && c != null) {
                    s = dIntP(prefix, "Spacing", e, 5, 10, host);
                }
                String i = dStringP(prefix, "ImagePosition", e, "Left", host);
                // hr 1 puts image and text side by side, 0 stacks them; im 1 puts the image first
                // (left or top). "Center" keeps the defaults and is handled after the formulas.
                int hr = 1, im = 1;
                if (i.equalsIgnoreCase("Right")) {
                    im = 0;
                } else if (i.equalsIgnoreCase("Top")) {
                    hr = 0;
                } else if (i.equalsIgnoreCase("Bottom")) {
                    hr = 0;
                    im = 0;
                }
                int al = autoStringP(prefix, "Align", e, "Left", ALIGNTYPES, host);
                int va = autoStringP(prefix, "VAlign", e, "Top", VALIGNTYPES, host);
                int bg = -1;
                // Colors cascade through states: over uses BGColor unless BGColorOver is set; -1
                // means no background.
                for (int state=0; state<=q; state++) {
                    bg = dIntP(prefix, "BGColor" + imgTypes[state], e, bg, 16, host);
                }
                int tb = 0, tW = 0, tH = 0;
                if (!t.equals("")) {
                    // 10000 marks an unset SectionWidth. E.g. width budget 120, margin 4, image 20
                    // wide beside text, spacing 5: tW is 120-8-25 = 87.
                    tb = maxBlockWidth;
                    int sectionWidth = dIntP(prefix, "SectionWidth", e, 10000, 10, host);
                    if (sectionWidth != 10000) {
                        tb = sectionWidth;
                    }
                    tW = tb - 2 * b;
                    if (c != null && hr == 1 && !i.equalsIgnoreCase("center")) {
                        tW -= s + w;
                    }
                    // Index 0 to 3 equals Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC.
                    String[] styles = {"Plain", "Bold", "Italic", "BoldItalic"};
                    String fontName = dStringP(prefix, "TextFont", e, "TimesRoman", host);
                    int style = autoStringP(prefix,"TextStyle",e,"Plain",styles,host);
                    int size = dIntP(prefix, "TextSize", e, 13, 10, host);
                    Font font = new Font(fontName, style, size);
                    textRowsFont[e] = font;
                    FontMetrics fm = tmpG.getFontMetrics(font);
                    // Text is wrapped only on the first pass; later passes reuse the rows.
                    if (q == 0) {
                        Vector rows = new Vector();
                        textRows[e] = rows;
                        // Spaces come back as tokens, so rows keep inner spaces and trim drops
                        // edge ones.
                        StringTokenizer st = new StringTokenizer(t, " ", true);
                        String currentString = "", nextToken = "";
                        try {
                            nextToken = st.nextToken();
                            while (true) {
                                currentString = "";
                                // Tokens join the row while it stays under tW; a "<BR>" token ends
                                // the row and is consumed, and a token too wide on its own forms
                                // its own row. With tW wide enough, "Home <BR> Page" gives rows
                                // "Home" and "Page".
                                if (fm.stringWidth(nextToken) < tW) {
                                    while (fm.stringWidth(currentString + nextToken) < tW) {
                                        if (nextToken.trim().equalsIgnoreCase("<BR>")) {
                                            nextToken = st.nextToken();
                                            break;
                                        }
                                        currentString += nextToken;
                                        nextToken = st.nextToken();
                                    }
                                    if (nextToken.trim().equalsIgnoreCase("<BR>")) {
                                        nextToken = "";
                                    }
                                } else {
                                    currentString = nextToken;
                                    nextToken = st.nextToken();
                                }
                                rows.addElement(currentString.trim());
                            }
                        } catch (NoSuchElementException nse) {
                            if (currentString != "") {
                                rows.addElement(currentString.trim());
                            }
                            // A single row with no SectionWidth shrinks the text area to the
                            // text's width.
                            if (rows.size() == 1) {
                                if (dIntP(prefix, "SectionWidth", e, 10000, 10, host) == 10000) {
                                    tW = fm.stringWidth(t);
                                }
                            }
                            textRowsW[e] = new Vector();
                            textRowsX[e] = new Vector();
                            textRowsY[e] = new Vector();
                            for (int row=0; row<rows.size(); row++) {
                                int rowWidth = fm.stringWidth((String)rows.elementAt(row));
                                textRowsW[e].addElement(new Integer(rowWidth));
                                // Left gives 0, center half the slack, right all of it; e.g. tW
                                // 87, row 47 wide, centered: x = 20.
                                textRowsX[e].addElement(new Integer(al * (tW - rowWidth) / 2));
                                // y is the baseline of this row: row full line heights down plus
                                // the ascent.
                                textRowsY[e].addElement(new Integer(fm.getHeight()*row+fm.getAscent()));
                            }
                        }
                    }
                    // Repeated on later passes because tW was reset to the full budget above.
                    if (textRows[e].size() == 1) {
                        if (dIntP(prefix, "SectionWidth", e, 10000, 10, host) == 10000) {
                            tW = fm.stringWidth((String)textRows[e].elementAt(0));
                        }
                    }
                    tH = textRows[e].size() * fm.getHeight();
                    if (tW < 1) {
                        System.out.println("Error: Maybe the image is wider that the active area.");
                    }
                    // Text color per state, falling back to defColor for that state.
                    textRowsColor[q][e] = new Color(dIntP(prefix, "TextColor" + imgTypes[q], e, defColor[q], 16, host));
                }
                // When the text is wider (or taller) than the image, the text sits at the start
                // and the image takes the alignment shift, and the other way round.
                int topj = 1, topjY = 1;

                if (tW > w) {
                    topj = 0;
                }
                if (tH > h) {
                    topjY = 0;
                }

                // hr chooses the side-by-side or stacked terms. E.g. b 4, tW 87, s 5, w 20, tH 30,
                // h 20, image left, VAlign center: 120 by 38, text at (29,4), image at (4,9).
                int
                    blockWidth = 2 * b + hr * (tW + s + w) + (1-hr) * Math.max(tW, w),
                    blockHeight = 2 * b + hr * Math.max(tH, h) + (1-hr) * (tH + s + h),
                    textX = b + hr * im * (s + w) + (1-hr) * topj * al * Math.abs(tW-w) / 2,
                    imageX = b + hr * (1-im) * (s + tW) + (1-hr) * (1-topj) * al * Math.abs(tW-w) / 2,
                    textY = b + (1-hr) * im * (s + h) + hr * topjY * va * Math.abs(tH-h) / 2,
                    imageY = b + (1-hr) * (1-im) * (s + tH) + hr * (1-topjY) * va * Math.abs(tH-h) / 2;

                // Center lays image and text over each other, both aligned within the larger of
                // the two.
                if (i.equalsIgnoreCase("Center")) {
                    blockWidth = 2 * b + Math.max(tW, w);
                    blockHeight = 2 * b + Math.max(tH, h);
                    textX = b + topj * al * Math.abs(tW-w) / 2;
                    imageX = b + (1-topj) * al * Math.abs(tW-w) / 2;
                    textY = b + topjY * va * Math.abs(tH-h) / 2;
                    imageY = b + (1-topjY) * va * Math.abs(tH-h) / 2;
                }

                blockDim[0][e] = new Rectangle(0, 0, blockWidth, blockHeight);
                blockDim[1][e] = new Rectangle(imageX, imageY, w, h);
                blockDim[2][e] = new Rectangle(textX, textY, tW, tH);
                // The background serves this state and later ones until a later pass builds its
                // own.
                if (bg != -1) {
                    Image background = host.createImage(blockWidth, blockHeight);
                    Graphics backgroundGraphics = background.getGraphics();
                    backgroundGraphics.setColor(new Color(bg));
                    backgroundGraphics.fillRect(0, 0, blockWidth, blockHeight);
                    // Draw the border
                    String[] borderTypes = {"None", "Plain", "Button"};
                    int borderType = autoStringP(prefix, "BorderType", e, "None", borderTypes, host);
                    if (borderType != 0) {
                        int borderColor = 0;
                        // Button borders default to the background color; BorderColor cascades
                        // through states like BGColor.
                        if (borderType == 2) {
                            borderColor = bg;
                        }
                        for (int state=0; state<=q; state++) {
                            borderColor = dIntP(prefix,
                                "BorderColor" + imgTypes[state],
                                e, borderColor, 16, host);
                        }
                        Color
                            b1 = new Color(borderColor),
                            b2 = b1;
                        // Light top-left, dark bottom-right, swapped in the click state so the
                        // button looks pressed in.
                        if (borderType == 2) {
                            b1 = b1.brighter();
                            b2 = b2.darker();
                            if (q == 2) {
                                Color swap = b1;
                                b1 = b2;
                                b2 = swap;
                            }
                        }
                        int borderThickness = dIntP(prefix, "BorderThickness", e, 2, 10, host);
                        // Nested outlines, one per pixel of thickness (default 2), drawn from the
                        // innermost out.
                        for (int r=(borderThickness-1); r>=0; r--) {
                            // set color
                            backgroundGraphics.setColor(b1);
                            backgroundGraphics.drawLine(r, r, blockWidth-r, r);
                            backgroundGraphics.drawLine(r, r, r, blockHeight-r);
                            // set color
                            backgroundGraphics.setColor(b2);
                            backgroundGraphics.drawLine(r, blockHeight-r-1, blockWidth-r, blockHeight-r-1);
                            backgroundGraphics.drawLine(blockWidth-r-1, r, blockWidth-r-1, blockHeight-r);
                        }
                    }
                    for (int r=q; r<3; r++) {
                        block[0][r][e] = background;
                    }
                }
                // The outer rectangle starts at 0,0 and only first-pass layout sets it; the link
                // comes only from the button's numbered URL, not from "D-" or "U-" values.
                if (q == 0) {
                    blockDimension[e] = new Rectangle(0, 0, blockWidth, blockHeight);
                    blockURL[e] = getURLP(prefix + (e+1) + "-URL", null, host);
                    blockTF[e] = dStringP(prefix, "URLFrame", e, "_self", host);
                    blockAlt[e] = dStringP(prefix, "URLText", e, null, host);
                    // SectionAlign defaults to the text Align value.
                    blockAlign[e] = autoStringP(prefix, "SectionAlign", e, ALIGNTYPES[al], ALIGNTYPES, host);
                    blockVAlign[e] = autoStringP(prefix, "SectionVAlign", e, "Bottom", VALIGNTYPES, host);
                    blockSep[e] = dIntP(prefix, "SectionSpacing", e, 1, 10, host);
                    if (blockURL[e] != null) {
                        blockClickable[e] = true;
                    }
                }
            }
            // From here the buttons are visible to events, and the remaining loading runs at
            // lowest priority.
            if (q == 0) {
                blockCount = bCount;
                    this.setPriority(Thread.MIN_PRIORITY);
            }
            blockStatus = q;
        }
        for (int q=0; q<bCount; q++) {
            // Staying pushed also needs the button's own URL; the URL, index and this object are
            // passed to ET_Com.registerButton.
            if (dStringP(prefix, "StayPushed", q, "", host).equalsIgnoreCase("true")
                && blockURL[q] != null) {
                ET_Com.registerButton(blockURL[q], q, this);
                blockStayPushed[q] = true;
            }
        }
        // Sounds for over and click only, loaded after every image state.
        for (int q=1; q<3; q++) {
            for (int w=0; w<bCount; w++) {
                URL sURL = dURLP(prefix, "Sound" + imgTypes[q], w, host);
                if (sURL != null) {
                    sound[q][w] = host.getAppletContext().getAudioClip(sURL);
                }
            }
        }
        while (true) {
            try {
                // Polls every 300 ms, so only the newest sound queued since the last poll plays.
                Thread.sleep(300);
            } catch (InterruptedException e) {}
            // The lock matches handleEvent's, so the sound pair is read and cleared without a
            // queued value being overwritten midway.
            synchronized (this) {
                if (soundToBePlayedBlock != -1) {
                    sound[soundToBePlayedType][soundToBePlayedBlock].play();
                    soundToBePlayedBlock = -1;
                }
            }
        }
    }

}
