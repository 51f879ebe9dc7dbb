/*
 * Scrolls a column or row of ET_Utility text blocks through an active area without end, in a
 * double-buffered applet. init shows the loading text; run reads the parameters, loads the images,
 * places the blocks just past the end of the area with waitForBlocks, and then loops: each tick
 * moves all blocks by ScrollMove, or by the pointer's movement while the button is held, wraps
 * them once scrollT passes scrollSize, and builds and paints a frame. handleEvent only records the
 * pointer state in X, Y and isMouseDown; the loop reads these fields on the next tick. At a wrap,
 * ParameterFileRefresh can make it drop this applet's cached parameters and rebuild the blocks.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;

public final class ET_MessageScroll extends Applet
implements Runnable {

    static final String APPLETINFO="ET Message Scroll v2.1. Visit http://www.softworks-applets.example/ for information and more applets.";

    Image offScreenImage;
    Graphics offScreenGraphics;
    Graphics appletGraphics;

    /**
     * Holds the blocks, their sizes, alignments and separations, and their mouse handling; the
     * scroll loop changes blockDimension positions directly.
     */
    ET_Utility block;

    Image[] BGFGimg=new Image[2];
    Color BGColor;
    boolean isVertical;
    /**
     * Target length of one loop tick in milliseconds, from ScrollDelay, which defaults to 50.
     */
    int updateDelay;
    /**
     * Pixels scrolled per tick when the mouse button is not held, from ScrollMove, which defaults
     * to 1.
     */
    int updateMove;
    /**
     * Length of one full cycle: the area extent plus every block and separation, set in
     * waitForBlocks.
     */
    int scrollSize;
    Rectangle area;

    private Thread kicker;
    private boolean updating=false;
    /**
     * Set while the button is held; the loop then drags the blocks with the pointer instead of
     * scrolling them.
     */
    private boolean isMouseDown=false;
    /**
     * Last pointer position seen by handleEvent; -1000,-1000 means the pointer is outside.
     */
    private int X=-1,Y=-1;

    boolean isInited=false;

    // Initialization.
    public void init() {
        addNotify();
        offScreenImage=createImage(size().width,size().height);
        offScreenGraphics=offScreenImage.getGraphics();
        appletGraphics=getGraphics();
        // Shows the loading text here and sets BGColor, which loadBlocks needs when run starts.
        drawIntroText(true);
    }

    private void drawIntroText(boolean isImmaturePhase) {
        // Set clean background.
        int bgColor=ET_Utility.getIntP("BGColor",0xffffff,16,this);
        BGColor=new Color(bgColor);
        // Takes a new Graphics from the buffer, so a clip left by an earlier run does not cut off
        // the loading screen after a restart.
        offScreenGraphics=offScreenImage.getGraphics();
        bgColor=ET_Utility.getIntP("BGLoadingColor",bgColor,16,this);
        offScreenGraphics.setColor(new Color(bgColor));
        offScreenGraphics.fillRect(0,0,size().width,size().height);

        // Define variables.
        String text[]={"","Applet loading.","Please wait.",""};
        String demoText[]={"Demo version delay.","Applet by Nordic Softworks.","Only for private use.","Click here for info!"};
        if (isDemoVersion() && !isImmaturePhase) text=demoText;
        Font introFont=new Font("Helvetica",Font.PLAIN,9);
        offScreenGraphics.setFont(introFont);
        FontMetrics introFontS=offScreenGraphics.getFontMetrics(introFont);
        // Picks text that contrasts with the loading colour by comparing the packed RGB value. The
        // default 0xffffff gives 0x505050 text, and 0x000000 gives 0xa0a0a0.
        bgColor=(bgColor<0x808080) ? 0xa0a0a0 : 0x505050;
        offScreenGraphics.setColor(new Color(bgColor));
        // Starts one and a half lines above the middle so the four lines sit around the centre;
        // with height 100 and a line height of 12 the first baseline is at 32.
        int ypos=(size().height/2)-(3*introFontS.getHeight()/2);

        // Draw intro text.
        for (int t=0; t<4; t++) {
            offScreenGraphics.drawString(text[t],
                                         (size().width-introFontS.stringWidth(text[t]))/2,
                                         ypos);
            ypos+=introFontS.getHeight();
        }

        // Update screen.
        paint(appletGraphics);

        // Demo version.
        if (isDemoVersion() && !isImmaturePhase)
        try {Thread.sleep(3000);} catch (InterruptedException e){}
    }

    /** Applet info string. */
    public String getAppletInfo() {
        return APPLETINFO;
    }

    // Start the scroll thread when displayed.
    public void start() {
        if (kicker==null) {
            kicker=new Thread(this);
            kicker.start();
        }
    }

    // Stop all threads when "hidden".
    public void stop() {
        // The kicker is cleared, so the next start runs run again from the beginning: loading,
        // positioning and the scroll loop.
        if (kicker!=null && kicker.isAlive()) kicker.stop();
        kicker=null;
        if (block!=null && block.isAlive())
        block.stop();
    }

    // Forget the thread when removed.
    public void destroy() {
        kicker=null;
    }

    // Smart drawing.
    public final void update(Graphics gfx) {
        paint(gfx);
    }
    /**
     * Unlike paint, this only builds the frame; the run loop calls paint itself afterwards.
     */
    private final void updateOffScreen() {
        if (!isInited) return; 
        updating=true;
        if (BGFGimg[0]!=null)
        offScreenGraphics.drawImage(BGFGimg[0],0,0,this);

        if (block!=null)
        for (int t=0; t<block.blockCount; t++) {
            Rectangle rect=block.blockDimension[t];
            // Draws only the blocks whose rectangle overlaps the area; touching edges do not
            // count, so blocks that have scrolled out cost nothing.
            if (area.x<rect.x+rect.width && area.x+area.width>rect.x &&
            area.y<rect.y+rect.height && area.y+area.height>rect.y)
            block.paint(t,offScreenGraphics);
        }

        if (BGFGimg[1]!=null)
        offScreenGraphics.drawImage(BGFGimg[1],0,0,this);
        updating=false;
    }

    // Paint text display.
    public final void paint(Graphics gfx) {
        // Without a screen Graphics it draws into offScreenGraphics; while updating is set,
        // nothing is copied.
        if (gfx==null) gfx=offScreenGraphics;
        if (!updating) gfx.drawImage(offScreenImage,0,0,this);
    }

    // Mouse handling
    public boolean handleEvent(Event event) {
        if (block!=null) {
            // Only move and drag update X and Y; press and release reuse the last recorded
            // position.
            if (event.id==Event.MOUSE_MOVE || event.id==Event.MOUSE_DRAG) {
                X=event.x; Y=event.y;
            }
            switch (event.id) {
                case Event.MOUSE_DOWN:{
                    try { // Info thing for demo version.
                        if (!isInited && isDemoVersion())
                            getAppletContext().showDocument(new URL("http://www.softworks-applets.example/Gate.html"));
                    } catch (Exception e) {}
                    isMouseDown=true;
                    // Code 2 marks a press and 1 a release, both at the stored position.
                    block.handleEvent(X,Y,2);
                    return true; }
                case Event.MOUSE_UP:
                    isMouseDown=false;
                    block.handleEvent(X,Y,1);
                    return true;
                case Event.MOUSE_MOVE:
                case Event.MOUSE_ENTER:
                case Event.MOUSE_DRAG:
                    break;
                case Event.MOUSE_EXIT:
                    // Keep the last position while dragging outside.
                    if (!isMouseDown) { X=-1000; Y=-1000; }
                    break;
                default:
                    return super.handleEvent(event);
            }
            // Move, enter, drag and exit end up here: the hover state is refreshed at once, and a
            // pointer outside the area goes to the block as -1000,-1000 with code 2.
            if (area.inside(X,Y)) block.handleEvent(X,Y,0);
            else block.handleEvent(-1000,-1000,2);
            return true;
        }
        return super.handleEvent(event);
    }

    /**
     * The vertical layout passes the area width and the horizontal layout passes 5000; BGColor
     * must already be set by drawIntroText.
     */
    private void loadBlocks() {
        if (isVertical)
            block=new ET_Utility("S-",area.width,this,getGraphics(),
                BGColor.getRGB());
        else
            block=new ET_Utility("S-",5000,this,getGraphics(),
                BGColor.getRGB());
    }

    /**
     * Blocks until the loader reports a blockStatus of zero or more, checking every 20 ms. It then
     * places the blocks and sets scrollSize, which run's wrap-around depends on.
     */
    private void waitForBlocks() {
        // Wait for blocks to finish loading.
        while (block.blockStatus<0)
        try {Thread.sleep(20);} catch (InterruptedException e){}

        // Position the blocks. (Initial position.)
        if (isVertical) {
            // Starts the blocks one area height past area.y, so they enter from the bottom edge.
            // With area height 100, blocks 20 and 30 high and gaps of 5, they start at area.y+100
            // and area.y+125, and scrollSize becomes 160.
            scrollSize=area.height;
            for (int t=0; t<block.blockCount; t++) {
                // blockAlign 0 is left, 1 centred and 2 right across the area width; in the
                // horizontal layout, blockVAlign 2 is top, 1 centred and 0 bottom.
                block.blockDimension[t].x=area.x+block.blockAlign[t]
                    *(area.width-block.blockDimension[t].width)/2;
                block.blockDimension[t].y=scrollSize+area.y;
                scrollSize+=block.blockDimension[t].height+block.blockSep[t];
            }
        } else {
            // In the horizontal layout the blocks start one area width past area.x and enter from
            // the right.
            scrollSize=area.width;
            for (int t=0; t<block.blockCount; t++) {
                block.blockDimension[t].y=area.y+(2-block.blockVAlign[t])
                    *(area.height-block.blockDimension[t].height)/2;
                block.blockDimension[t].x=scrollSize+area.x;
                scrollSize+=block.blockDimension[t].width+block.blockSep[t];
            }
        }
    }

    // LOAD! Major procedure here!
    public void run() {
        // Start init.
        isInited=false;

        // Set direction.
        isVertical=true;
        // This applet reads ScrollDirection; any value other than Horizontal, compared without
        // regard to case, scrolls vertically.
        if (ET_Utility.getStringP("ScrollDirection","",this)
            .equalsIgnoreCase("Horizontal")) isVertical=false;

        // Set active area.
        area=new Rectangle(0,0,size().width,size().height);
        // ActiveArea is read as x,y,width,height, separated by commas; each of the four tokens
        // goes through Integer.parseInt.
        String arealoader=ET_Utility.getStringP("ActiveArea",null,this);
        if (arealoader!=null) {
            StringTokenizer tok=new StringTokenizer(arealoader,",");
            area=new Rectangle(Integer.parseInt(tok.nextToken()),Integer.parseInt(tok.nextToken()),
                Integer.parseInt(tok.nextToken()),Integer.parseInt(tok.nextToken()));
        }

        // Load blocks, or restart the existing loader.
        if (block==null) loadBlocks();
         else block.start();

        // Load background images.
        URL img[]=new URL[2];
        img[0]=ET_Utility.getURLP("BGImage",null,this);
        img[1]=ET_Utility.getURLP("FGImage",null,this);
        ET_Utility.loadImages(img,BGFGimg,this);
        // Draw background to background image.
        Image tmp=createImage(size().width,size().height);
        Graphics gfx=tmp.getGraphics();
        gfx.setColor(BGColor);
        gfx.fillRect(0,0,size().width,size().height);
        // Tiles the background image from the top left corner, column by column, stepping by its
        // own width and height.
        if (BGFGimg[0]!=null) {
            int x=0, y=0;
            while (x<size().width) {
                while (y<size().height) {
                    gfx.drawImage(BGFGimg[0],x,y,this);
                    y+=BGFGimg[0].getHeight(this);
                }
                y=0; x+=BGFGimg[0].getWidth(this);
            }
        }
        // From here on index 0 holds the composed background, so each frame needs only one
        // drawImage.
        BGFGimg[0]=tmp;
        gfx.dispose();
        tmp=null;
        gfx=null;

        // Draw intro text.
        drawIntroText(false);

        waitForBlocks();

        // Load scroll delay and move.
        updateDelay=ET_Utility.getIntP("ScrollDelay",50,10,this);
        updateMove=ET_Utility.getIntP("ScrollMove",1,10,this);

        // Draw background and finish init.
        offScreenGraphics.drawImage(BGFGimg[0],0,0,this);
        if (BGFGimg[1]!=null)
        offScreenGraphics.drawImage(BGFGimg[1],0,0,this);
        paint(appletGraphics);
        // Clips the buffer to the area after the full background has been drawn once; later frames
        // only redraw inside the area.
        offScreenGraphics.clipRect(area.x,area.y,area.width,area.height);
        isInited=true;

        // MAIN LOOP!
        int scrollT=0;
        int oldX=0, oldY=0;
        while(true) {
            long sleepT=System.currentTimeMillis(); // Sleep time-check.
            // While dragging, the blocks follow the pointer's movement since the last tick. Moving
            // up by 4 pixels makes oldY-Y equal 4, so the blocks rise by 4 and scrollT grows by 4.
            if (isMouseDown) {
                if (isVertical) {
                    for (int t=0; t<block.blockCount; t++)
                    block.blockDimension[t].y-=oldY-Y;
                    scrollT+=oldY-Y;
                } else {
                    for (int t=0; t<block.blockCount; t++)
                    block.blockDimension[t].x-=oldX-X;
                    scrollT+=oldX-X;
                }
            } else {
                // Scrolling.
                for (int t=0; t<block.blockCount; t++) {
                    if (isVertical) block.blockDimension[t].y-=updateMove;
                    else block.blockDimension[t].x-=updateMove;
                }
                scrollT+=updateMove;
            }
            oldX=X; oldY=Y;

            // After one full cycle, adding scrollT back puts every block at its starting position
            // beyond the area. With scrollSize 160 and a move of 1, this happens when scrollT
            // reaches 161.
            if (scrollT>scrollSize) { // End and up again.
                for (int t=0; t<block.blockCount; t++) {
                    if (isVertical) block.blockDimension[t].y+=scrollT;
                    else block.blockDimension[t].x+=scrollT;
                }
                scrollT=0;
                // Removes this applet's entries from the three parallel lists at one index, so the
                // blocks reload with fresh parameters. All three lists must lose the same index to
                // stay aligned, under the lock that ET_Utility.getParameter holds.
                if (!isMouseDown && ET_Utility.getStringP("ParameterFileRefresh","false",this).equalsIgnoreCase("true")) {
                    synchronized (ET_Utility.class) {
                    int pos=ET_Utility.caller.indexOf(this);
                    ET_Utility.pName.removeElementAt(pos);
                    ET_Utility.pValue.removeElementAt(pos);
                    ET_Utility.caller.removeElementAt(pos);
                    }
                    // Rebuilds the blocks from the fresh parameters and places them at their
                    // starting positions; scrollT is already 0, so the cycle starts over.
                    loadBlocks();
                    waitForBlocks();
                }
            }
            // Dragging backwards past the start wraps to the end of the cycle: scrollT -3 becomes
            // 157 when scrollSize is 160.
            if (scrollT<0) {
                for (int t=0; t<block.blockCount; t++) {
                    if (isVertical) block.blockDimension[t].y-=scrollSize;
                    else block.blockDimension[t].x-=scrollSize;
                }
                scrollT+=scrollSize;
            }

            // Refreshes the hover state each tick, because blocks move under a pointer that stays
            // still.
            if (area.inside(X,Y)) block.handleEvent(X,Y,0);
            else block.handleEvent(-1000,-1000,0);
            updateOffScreen();
            paint(appletGraphics);
            // Sleeps what is left of updateDelay, measured from the start of the tick, but at
            // least 10 ms. With a delay of 50, 15 ms of work gives 35 ms of sleep, and 48 ms gives
            // 10.
            sleepT=Math.max(sleepT+updateDelay-System.currentTimeMillis(),10);
            try { Thread.sleep(sleepT); }
            catch (InterruptedException e){}
        }
    }

    /**
     * Pages opened through a file URL never count as demo. For others, the lower-case host name is
     * folded into an int by XOR with each character shifted by its index mod 8.
     */
    public boolean isDemoVersion() {
        URL docu=getDocumentBase();
        if (docu.getProtocol().equalsIgnoreCase("file"))
        return false;
        char sum[]=docu.getHost().toLowerCase().toCharArray();
        int result=23093;
        for (int k=0; k<sum.length; k++)
        result=result^(((int)sum[k])<<(k%8));
        boolean demo=true;
        // NumericalKey may hold several integers separated by commas; a match with any of them
        // turns off the demo mode.
        StringTokenizer tok=new StringTokenizer(ET_Utility.getStringP("NumericalKey","",this),",");
        while (tok.hasMoreTokens())
        if (result==Integer.parseInt(tok.nextToken().trim()))
        demo=false;
        return demo;
    }
}
