/*
 * Shows a fixed layout of text blocks, built by ET_Utility, inside a double-buffered applet, with
 * an optional active area and background and foreground images. start launches a thread whose run
 * method shows loading text, reads the parameters, loads the images, waits for the blocks,
 * positions them once and then sets isInited. updateOffScreen builds each frame in offScreenImage
 * (background, then blocks, then foreground) and copies it to the screen; update and paint only
 * copy the buffer. Mouse events go to the block object, and each one rebuilds the frame, but
 * nothing is built before isInited is true.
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

public final class ET_MessageMenu extends Applet
implements Runnable {

    static final String APPLETINFO="ET Message Menu v2.1. Visit http://www.softworks-applets.example/ for information and more applets.";

    Image offScreenImage;
    Graphics offScreenGraphics;
    Graphics appletGraphics;

    /**
     * Holds the blocks, their sizes, alignments and separations, and their mouse handling; run
     * creates it, and stop halts it if it is alive.
     */
    ET_Utility block;

    /**
     * Index 0 is the background and index 1 the foreground; after run, index 0 is replaced by a
     * full-size image with the colour fill and the tiles already drawn.
     */
    Image[] BGFGimg=new Image[2];
    Color BGColor;
    boolean isVertical;
    /**
     * Region the blocks are laid out in and clipped to; it defaults to the whole applet.
     */
    Rectangle area;

    private Thread kicker;
    /**
     * True while updateOffScreen is drawing into the buffer, so paint and update skip copying a
     * half-built frame.
     */
    private boolean updating=false;

    /**
     * Stays false until run has positioned the blocks; until then updateOffScreen does nothing and
     * a click in demo mode opens the info page.
     */
    boolean isInited=false;

    // Initialization
    public void init() {
        // Creates the peer first, so that createImage and getGraphics have a displayable component
        // to work with.
        addNotify();
        offScreenImage=createImage(size().width,size().height);
        offScreenGraphics=offScreenImage.getGraphics();
        appletGraphics=getGraphics();
    }

    /**
     * Called twice by run: first with true for plain loading text, then with false, when the demo
     * text and the three-second pause can apply. It also sets BGColor, which the block constructor
     * in run needs.
     */
    private void drawIntroText(boolean isImmaturePhase) {
        // Set clean background.
        int bgColor=ET_Utility.getIntP("BGColor",0xffffff,16,this);
        BGColor=new Color(bgColor);
        // BGLoadingColor falls back to BGColor, so the loading screen uses the normal background
        // unless it is set.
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
        // default 0xffffff gives dark 0x505050 text, and 0x000000 gives light 0xa0a0a0 text.
        bgColor=(bgColor<0x808080) ? 0xa0a0a0 : 0x505050;
        offScreenGraphics.setColor(new Color(bgColor));
        // Starts one and a half lines above the middle so the four lines sit around the centre;
        // with height 100 and a line height of 12 the first baseline is at 50-18=32.
        int ypos=(size().height/2)-(3*introFontS.getHeight()/2);

        // Draw intro text.
        for (int t=0; t<4; t++) {
            // Centres each line horizontally from its measured width; the empty strings still use
            // up a line.
            offScreenGraphics.drawString(text[t],
                                         (size().width-introFontS.stringWidth(text[t]))/2,
                                         ypos);
            ypos+=introFontS.getHeight();
        }

        // Update screen.
        if (appletGraphics==null) updateOffScreen();
        else if (!updating) appletGraphics.drawImage(offScreenImage,0,0,this);

        // Demo version.
        if (isDemoVersion() && !isImmaturePhase)
        try {Thread.sleep(3000);} catch (InterruptedException e){}
    }

    /** Applet info string. */
    public String getAppletInfo() {
        return APPLETINFO;
    }

    // Start the loader thread when displayed.
    public void start() {
        if (kicker==null) {
            kicker=new Thread(this);
            kicker.start();
        }
    }

    // Stop all threads when "hidden".
    public void stop() {
        // The kicker is cleared, so the next start creates a new thread and run executes again
        // from the beginning.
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
        // With no Graphics it rebuilds the frame, which also paints it; otherwise it only copies
        // the existing buffer.
        if (gfx==null) updateOffScreen();
        else if (!updating) gfx.drawImage(offScreenImage,0,0,this);
    }
    private final void updateOffScreen() {
        if (!isInited) return; 
        // The order matters: background, then blocks, then foreground, so the foreground image
        // overlays the blocks.
        updating=true;
        if (BGFGimg[0]!=null)
        offScreenGraphics.drawImage(BGFGimg[0],0,0,this);

        if (block!=null)
        for (int t=0; t<block.blockCount; t++)
        block.paint(t,offScreenGraphics);

        if (BGFGimg[1]!=null)
        offScreenGraphics.drawImage(BGFGimg[1],0,0,this);
        updating=false;
        // Sends the finished frame to the screen; this is how every mouse event becomes visible.
        paint(appletGraphics);
    }

    // Paint text display.
    public final void paint(Graphics gfx) {
        if (gfx==null) updateOffScreen();
        else if (!updating) gfx.drawImage(offScreenImage,0,0,this);
    }

    // Mouse handling
    public boolean handleEvent(Event event) {
        // Events are only handled once the block object exists; before that they go to the
        // superclass.
        if (block!=null)
        switch(event.id){
            case Event.MOUSE_DOWN: {
                try { // Info thing for demo version.
                    if (!isInited && isDemoVersion())
                    getAppletContext().showDocument(new URL("http://www.softworks-applets.example/Gate.html"));
                } catch (Exception e) {}
                // The third argument tells the block what happened: 2 for a press, 1 for a release
                // and 0 for movement. Each call is followed by a rebuild so hover and press states
                // show at once.
                block.handleEvent(event.x,event.y,2);
                updateOffScreen();
                return true; }
            case Event.MOUSE_UP:
                block.handleEvent(event.x,event.y,1);
                updateOffScreen();
                return true;
            case Event.MOUSE_DRAG:
            case Event.MOUSE_ENTER:
            case Event.MOUSE_MOVE:
                block.handleEvent(event.x,event.y,0);
                updateOffScreen();
                return true;
            case Event.MOUSE_EXIT: {
                // Moves the pointer far outside the applet, so no block is left in its hover state
                // after the mouse leaves.
                event.x=-1000; event.y=-1000;
                block.handleEvent(event.x,event.y,0);
                updateOffScreen();
                return true; } }
        return super.handleEvent(event);
    }

    // LOAD! Major procedure here!
    public void run() {
        // Draw intro text first.
        drawIntroText(true);

        // Start init.
        isInited=false;

        // Set direction.
        isVertical=true;
        // Any value other than Horizontal, compared without regard to case, gives the vertical
        // layout, including a missing parameter.
        if (ET_Utility.getStringP("Direction","",this)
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
        if (block==null) {
            // BGColor was set by the drawIntroText(true) call above, so this must come after it.
            // The vertical layout passes the area width; the horizontal layout passes 5000.
            if (isVertical)
                block=new ET_Utility("S-",area.width,this,getGraphics(),
                    BGColor.getRGB());
            else
                block=new ET_Utility("S-",5000,this,getGraphics(),
                    BGColor.getRGB());
        } else block.start();

        // Load background images.
        URL img[]=new URL[2];
        img[0]=ET_Utility.getURLP("BGImage",null,this);
        img[1]=ET_Utility.getURLP("FGImage",null,this);
        // Fills BGFGimg from the two URLs; a missing parameter gives a null URL and the slot stays
        // null when checked later.
        ET_Utility.loadImages(img,BGFGimg,this);
        // Draw background to background image.
        Image tmp=createImage(size().width,size().height);
        Graphics gfx=tmp.getGraphics();
        gfx.setColor(BGColor);
        gfx.fillRect(0,0,size().width,size().height);
        // Tiles the background image from the top left corner, column by column, stepping by its
        // own width and height until the applet is covered.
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
        // drawImage for the colour and the tiles.
        BGFGimg[0]=tmp;
        gfx.dispose();
        tmp=null;
        gfx=null;

        // Draw intro text.
        drawIntroText(false);

        // Wait for blocks to finish loading.
        while (block.blockStatus<0)
        try {Thread.sleep(20);} catch (InterruptedException e){}

        // Position the blocks.
        if (isVertical) {
            // Adds up the heights plus separations, then removes the last separation, since no gap
            // follows the final block.
            int sep=0;
            for (int t=0; t<block.blockCount; t++)
            { sep+=block.blockDimension[t].height+block.blockSep[t]; }
            sep-=block.blockSep[block.blockCount-1];
            // blockVAlign[0] places the whole stack: 2 at the top, 1 centred, 0 at the bottom.
            // With area height 100, blocks 20 and 30 high and a gap of 5, the stack is 55 high, so
            // align 1 starts at area.y+22.
            sep=area.y+(2-block.blockVAlign[0])*(area.height-sep)/2;
            for (int t=0; t<block.blockCount; t++) {
                // blockAlign works the other way round: 0 is left, 1 centred, 2 right. For area
                // width 200 and block width 50, align 1 gives area.x+75.
                block.blockDimension[t].x=area.x+block.blockAlign[t]
                *(area.width-block.blockDimension[t].width)/2;
                block.blockDimension[t].y=sep;
                sep+=block.blockDimension[t].height+block.blockSep[t];
            }
        } else {
            int sep=0;
            for (int t=0; t<block.blockCount; t++)
            { sep+=block.blockDimension[t].width+block.blockSep[t]; }
            sep-=block.blockSep[block.blockCount-1];
            // In the horizontal layout blockAlign[0] places the whole row, and each block's
            // blockVAlign places it vertically within the area height.
            sep=area.x+block.blockAlign[0]*(area.width-sep)/2;
            for (int t=0; t<block.blockCount; t++) {
                block.blockDimension[t].x=sep;
                block.blockDimension[t].y=area.y+(2-block.blockVAlign[t])*
                    (area.height-block.blockDimension[t].height)/2;
                sep+=block.blockDimension[t].width+block.blockSep[t];
            }
        }

        // Draw background and finish init.
        offScreenGraphics.drawImage(BGFGimg[0],0,0,this);
        // Draws the full background and foreground outside the active area once, before clipping,
        // because later frames only redraw inside the area.
        if (BGFGimg[1]!=null)
        offScreenGraphics.drawImage(BGFGimg[1],0,0,this);
        if (appletGraphics==null) updateOffScreen();
        else if (!updating) appletGraphics.drawImage(offScreenImage,0,0,this);
        // Clips the buffer to the area, so updateOffScreen leaves everything outside it untouched.
        offScreenGraphics.clipRect(area.x,area.y,area.width,area.height);
        // Set only after the layout and clip are done, so no event or paint builds a frame with
        // blocks that have not been positioned yet.
        isInited=true;
        updateOffScreen();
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
