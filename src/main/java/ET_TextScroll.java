/*
 * Scrolls marked-up text upward through the applet area in an endless loop, with headers,
 * clickable links and timed pauses. init reads the parameters and the text, then parse lays the
 * markup out once into rows, kept as parallel vectors of commands, strings, baseline points,
 * boxes, URLs and frames. The run thread lowers scrollY and repaints, and paint draws as many
 * copies of the layout, textHeight apart, as fill the area. The mouse handlers share mouseX,
 * mouseY, mousePressed and overUrl with paint to highlight, drag and open links. While the demo
 * notice is up, it replaces all of this.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ET_TextScroll extends Applet
	implements Runnable {

// Constants

final static String APPLETINFO =
	"ET TextScroll v2.1. Visit http://www.scrollworks.example/ for information and more applets.";

// Demo notice

private String freeText=
	"Demo version delay.\nApplet by Scrollworks.\nOnly for private use.\nClick here for info!";

// Local data

private Image offScreenImage;
private Graphics offg;
private Thread kicker;
private AppletContext context;
private int scrollDelay;
private int scrollMove;
/**
 * The area inside the margin and border; line widths, clipping and the scroll range are measured
 * against it.
 */
private Rectangle area;
private String scrollText;
private int margin;
private boolean underline=true;
/**
 * 0 is left, 1 center, 2 right; newLine multiplies it by half of the row's spare width.
 */
private int align;
private FontMetrics header,body;
private Color bodyCol,headerCol,linkCol,overCol,clickCol,bgCol,frameCol;

// Display data

private final static int cmdText=0,cmdUrl=1,cmdHdr=2,cmdBody=3;
/**
 * scrollY is the top of the first copy relative to the area, and overUrl is the index of the link
 * under the mouse at the last paint, or -1.
 */
private int textHeight,scrollY,overUrl=-1,mouseX,mouseY;
private boolean mousePressed=false;
/**
 * All six lists use the same index for one block; font-switch entries hold a null string and box.
 */
private Vector cmds=new Vector(),texts=new Vector(),
	points=new Vector(),rects=new Vector(),
	urls=new Vector(),frames=new Vector();
/**
 * Maps the layout y of a pause tag's row to its pause in milliseconds.
 */
private Hashtable pauses=new Hashtable();

// Parsing data

private FontMetrics fm;
/**
 * Pen while parsing: x within the row, y the row's top until newLine moves the row's entries onto
 * its baseline.
 */
private Point point=new Point(0,0);
private Rectangle rect;
private int pauseY,firstInRow,rowAscent,rowDescent;
private String text,space=new String(),url,frame;
/**
 * Width of whitespace that ended a saved block, added before the next block starts.
 */
private int spacew;
private StringTokenizer tokenizer;

public final void init() {
	// An InputFile, resolved against the page's URL, takes priority over the Text parameter.
	String fileName=getParameter("InputFile");
	if(fileName!=null) {
		try {
			DataInputStream dataIn=
				new DataInputStream(
				(new URL(getDocumentBase(),fileName)).openStream()
			);
			String lineIn;
			scrollText="";
			// Each line keeps its break, which the parser takes as a space.
			while((lineIn=dataIn.readLine())!=null)
				scrollText+=lineIn+"\n";
			dataIn.close();
			}
		catch(Exception e) {
			scrollText="Error: File \""+fileName+"\" could not be loaded.";
			}
	} else {
		scrollText=getParameter("Text");
	}
	scrollDelay=getInt("ScrollDelay",50);
	scrollMove=getInt("ScrollMove",1);
	margin=getInt("Margin",5);
	header=getFontMetrics(new Font(getStr("HeaderFont","TimesRoman"),
		getStyle("HeaderStyle",Font.BOLD),
		getInt("HeaderSize",14)));
	body=getFontMetrics(new Font(getStr("TextFont","TimesRoman"),
		getStyle("TextStyle",Font.PLAIN),
		getInt("TextSize",12)));
	bodyCol=getCol("TextColor",0x000000);
	headerCol=getCol("HeaderColor",0x800000);
	linkCol=getCol("URLColor",0x0000D0);
	overCol=getCol("URLOver",0xFF0000);
	clickCol=getCol("URLClick",0x800000);
	bgCol=getCol("BGColor",0xFFFFFF);
	String fsStr=getParameter("BorderColor");
	if(fsStr!=null)
		frameCol=new Color(Integer.parseInt(fsStr,16));
	fsStr=getParameter("URLUnderline");
	if(fsStr!=null)
		underline=fsStr.equalsIgnoreCase("true");
	fsStr=getParameter("Align");
	if(fsStr!=null) {
		if(fsStr.equalsIgnoreCase("center"))
			align=1;
		else if(fsStr.equalsIgnoreCase("right"))
			align=2;
		}
	if(!isDemoVersion())
		freeText=null;
	Dimension d=size();
	area=new Rectangle(0,0,d.width,d.height);
	// With a 200-pixel-wide applet and margin 5, the area starts at x 6 and is 188 wide; a border
	// takes one more pixel on each side.
	area.grow(-margin-1,0);
	if(frameCol!=null)
		area.grow(-1,-1);
	offScreenImage=createImage(d.width,d.height);
	offg=offScreenImage.getGraphics();
	// The first copy starts just below the area, so the text scrolls in from the bottom.
	scrollY=area.height;
	context=getAppletContext();
	parse(scrollText);
	}

private final String getStr(String name,String fallback) {
	String s=getParameter(name);
	if(s!=null)
		return(s);
	else
		return(fallback);
	}

private final int getInt(String name,int fallback) {
	String s=getParameter(name);
	if(s!=null)
		return(Integer.parseInt(s));
	else
		return(fallback);
	}

private final Color getCol(String name,int fallback) {
	String s=getParameter(name);
	if(s!=null)
		return(new Color(Integer.parseInt(s,16)));
	else
		return(new Color(fallback));
	}

/**
 * Names other than the three listed give plain, not the fallback.
 */
private final int getStyle(String name,int fallback) {
	String s=getParameter(name);
	if(s==null)
		return(fallback);
	if(s.equalsIgnoreCase("bold"))
		return(Font.BOLD);
	if(s.equalsIgnoreCase("italics"))
		return(Font.ITALIC);
	if(s.equalsIgnoreCase("bolditalics"))
		return(Font.BOLD|Font.ITALIC);
	return(Font.PLAIN);
	}

// Scroller thread functions

public final void start() {
	kicker=new Thread(this);
	kicker.start();
	}

public final void stop() {
	if((kicker!=null)&&(kicker.isAlive()))
		kicker.stop();
	scrollY=size().height;
	}

public final void run() {
	// pause counts down milliseconds; oldy keeps scrollY after the thread's own step, so a drag
	// can be noticed.
	int oldy=scrollY,pause,scrollFactor;
	if(freeText!=null)
		pause=3000;
	else
		pause=0;
	while(true) {
		// Holding the button freezes both scrolling and the pause countdown.
		if(!mousePressed) {
			if(pause<=0) {
				freeText=null;
				scrollFactor=scrollMove;
				// Looks ahead scrollMove pixels in every visible copy for a pause row; if one
				// would reach the top, the step is cut short to land on it. E.g. with scrollMove
				// 3, scrollY -97 and a pause at 100, i 3 gives key 100, so scrollY becomes -100
				// and that row sits at the top.
				for(int y=scrollY;y<area.height+scrollMove;y+=textHeight)
					for(int i=1;i<=scrollMove;i++) {
						Integer ii=(Integer)pauses.get(new Integer(-y+i));
						if(ii!=null) {
							pause=ii.intValue();
							scrollFactor=i;
							}
						}
				scrollY-=scrollFactor;
				// When a whole copy has left the top, the next one takes its place.
				if(scrollY<=-textHeight) {
					scrollY+=textHeight;
					}
				oldy=scrollY;
				repaint();
			} else {
				pause-=scrollDelay;
				// A drag during a pause moves scrollY away from oldy and ends the pause.
				if(scrollY!=oldy)
					pause=0;
				}
			}
		try {
			Thread.sleep(scrollDelay);
			}
		catch(InterruptedException e) { }
		}
	}

public final void update(Graphics g) {
	paint(g);
	}

public final void paint(Graphics g) {
	Dimension d=size();
	if(freeText!=null) {
		g.setColor(bgCol);
		g.fillRect(0,0,d.width,d.height);
		int mc=0x505050;
		// The notice turns lighter gray on backgrounds whose green channel is dark.
		if(bgCol.getGreen()<0x80)
			mc=0xA0A0A0;
		g.setColor(new Color(mc));
		Font f=new Font("Helvetica",Font.PLAIN,9);
		g.setFont(f);
		FontMetrics fmt=g.getFontMetrics(f);
		int y=d.height/2-fmt.getHeight()*3/2;
		StringTokenizer textTok=new StringTokenizer(freeText,"\n");
		while(textTok.hasMoreTokens()) {
			String str=textTok.nextToken();
			g.drawString(str,(d.width-fmt.stringWidth(str))/2,y);
			y+=fmt.getHeight();
			}
		return;
		}
	offg.setColor(bgCol);
	offg.fillRect(0,0,d.width,d.height);
	if(frameCol!=null) {
		offg.setColor(frameCol);
		offg.drawRect(0,0,d.width-1,d.height-1);
		}
	offg.clipRect(area.x-1,area.y,area.width+2,area.height);
	int over=-1;
	Color col=bodyCol;
	// Each pass draws one copy of the layout at offset y; font-switch entries set the font and
	// color used by the entries after them.
	for(int y=scrollY;y<area.height;y+=textHeight) {
		for(int i=0;i<cmds.size();i++) {
			Color ucol=null;
			boolean underlined=false;
			switch(((Integer)cmds.elementAt(i)).intValue()) {
				case cmdUrl:
					ucol=linkCol;
					underlined=true;
					break;
				case cmdText:
					ucol=col;
					break;
				case cmdHdr:
					offg.setFont(header.getFont());
					col=headerCol;
					continue;
				case cmdBody:
					offg.setFont(body.getFont());
					col=bodyCol;
					continue;
				}
			Rectangle r=(Rectangle)rects.elementAt(i);
			// Boxes are shared by all copies, so each is moved to this copy's offset and moved
			// back after drawing.
			r.y+=y;
			if(r.intersects(area)) {
				Point p=(Point)points.elementAt(i);
				if(underlined&&r.inside(mouseX,mouseY)) {
					over=i;
					// The status line changes only when a different link comes under the mouse.
					if(overUrl!=i)
						context.showStatus(urls.elementAt(over).toString());
					if(mousePressed)
						ucol=clickCol;
					else
						ucol=overCol;
					}
				offg.setColor(ucol);
				offg.drawString((String)texts.elementAt(i),p.x,p.y+y);
				if(underlined&&underline)
					offg.drawLine(
						r.x,r.y+r.height-1,
						r.x+r.width-1,r.y+r.height-1);
				}
			r.y-=y;
			}
		}
	overUrl=over;
	g.drawImage(offScreenImage,0,0,this);
	}

// Mouse events

public final boolean mouseMove(Event evt,int x,int y) {
	if(freeText==null) {
		mouseX=x;
		mouseY=y;
		mousePressed=false;
		// Repainting within 200 ms lets the hover highlight follow the pointer.
		repaint(200);
		}
	return(true);
	}

public final boolean mouseDrag(Event evt,int x,int y) {
	if(freeText==null) {
		// E.g. with textHeight 300 and scrollY -10, a 40-pixel downward drag gives 30, and because
		// the text was above the top before the move, it is pulled back to -270.
		scrollY+=y-mouseY;
		while(scrollY<=-textHeight) scrollY+=textHeight;
		if(scrollY-y+mouseY<=0)
			while(scrollY>0) scrollY-=textHeight;
		mouseX=x;
		mouseY=y;
		mousePressed=true;
		repaint();
		return(true);
	} else
		return(true);
	}

public final boolean mouseDown(Event evt,int x,int y) {
	if(freeText==null) {
		mouseX=x;
		mouseY=y;
		mousePressed=true;
		repaint();
	} else
		try {
			context.showDocument(new URL("http://www.scrollworks.example"),"_top");
			}
		catch(MalformedURLException e) {}
	return(true);
	}

public final boolean mouseExit(Event evt,int x,int y) {
	if(freeText==null) {
		mousePressed=false;
		mouseX=-1;
		}
	return(true);
	}

public final boolean mouseUp(Event evt,int x,int y) {
	if(freeText==null) {
		mousePressed=false;
		// Releasing over a highlighted link opens it in its frame; clearing mouseX stops it from
		// counting as hovered.
		if(overUrl!=-1) {
			mouseX=-1;
			context.showDocument(
				(URL)(urls.elementAt(overUrl)),
				(String)(frames.elementAt(overUrl)));
			}
		repaint();
		}
	return(true);
	}

// Parser

private final void parse(String str) {
	fm=body;
	rowAscent=fm.getAscent()+fm.getLeading();
	rowDescent=fm.getDescent();
	// The delimiters come back as tokens, so words, whitespace and brackets arrive one at a time.
	tokenizer=new StringTokenizer(str," \t\r\n<>",true);
	// This first entry sets the body font and color before any text is drawn.
	saveBlock(cmdBody);
	while(tokenizer.hasMoreTokens())
		parseNext();
	if((point.x>0)||(text!=null)) {
		newLine();
		}
	// A text with no rows still takes one pixel, so the copies it repeats in step forward.
	textHeight=Math.max(point.y,1);
	}

private final void parseNext() {
	String token=tokenizer.nextToken();
	switch(token.charAt(0)) {
		case '<':
			parseCmd();
			break;
		case ' ':
		case '\t':
		case '\n':
			// Each whitespace token queues one blank, written only when the next word joins a
			// block.
			space+=' ';
			break;
		case '\r':
			break;
		default:
			addText(token);
			break;
		}
	}

private final void addText(String str) {
	// The row wraps when the new word with its pending space would reach the area width; an empty
	// row never wraps, so an over-long word is still placed.
	if(point.x>0||(text!=null))
		if(point.x+spacew+fm.stringWidth((text==null?"":text)+space+str)
			>=area.width) {
			newLine();
			}
	point.x+=spacew;
	spacew=0;
	if(text==null) {
		point.x+=fm.stringWidth(space);
		rect=new Rectangle(
			point.x,point.y-fm.getAscent(),
			0,fm.getAscent()+fm.getDescent());
		text=str;
	  } else {
		text+=space+str;
		}
	space=new String();
	rect.width=fm.stringWidth(text);
	}

private final void parseCmd() {
	// Ending any gathered text first makes each tag start a new block.
	saveBlock(cmdText);
	String token=tokenizer.nextToken();
	// The pause is keyed by the current row's top and defaults to 3000 ms; parseArg has already
	// read the closing bracket.
	if(token.equalsIgnoreCase("pause")) {
		pauses.put(new Integer(point.y),
			new Integer(
				Integer.parseInt(parseArg("3000"))));
		pauseY=point.y;
		return;
	} else if(token.equalsIgnoreCase("br"))
		newLine();
	else if(token.equalsIgnoreCase("h")) {
		changeFont(header);
		saveBlock(cmdHdr);
	} else if(token.equalsIgnoreCase("/h")) {
		changeFont(body);
		saveBlock(cmdBody);
	} else if(token.equalsIgnoreCase("url")) {
		// The first word is the address; later words up to the bracket set the frame, the last one
		// winning.
		url=parseArg(null);
		frame=parseArg("_self");
		return;
	} else if(token.equalsIgnoreCase("/url")) {
		url=null;
		frame=null;
	} else if(token.equalsIgnoreCase("page")) {
		newLine();
		point.y+=area.height;
	} else if(token.equalsIgnoreCase("ff")) {
		newLine();
		newLine();
		point.y=Math.max(pauseY+area.height,point.y);
	} else
		addText(token);
	// Skips to the closing bracket, dropping any other words in the tag.
	parseArg("");
	}

/**
 * With a null default, returns the first word and leaves the rest of the tag unread; otherwise
 * returns the last word before the bracket, or the default.
 */
private final String parseArg(String defaultArg) {
	String arg=defaultArg;
	while(true) {
		String token=tokenizer.nextToken();
		switch(token.charAt(0)) {
			case '>':
				return(arg);
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				if(defaultArg!=null)
					arg=token;
				else
					return(token);
				break;
			}
		}
	}

private final void changeFont(FontMetrics fm2) {
	// Folding in the outgoing font makes the row tall enough for every font used on it.
	rowAscent=Math.max(rowAscent,fm.getAscent()+fm.getLeading());
	rowDescent=Math.max(rowDescent,fm.getDescent());
	fm=fm2;
	}

private final void newLine() {
	saveBlock(cmdText);
	// The font in use when the row ends counts for its height too.
	changeFont(fm);
	// E.g. with area.width 200, a row 120 wide and center alignment, the row starts at area.x plus
	// 40.
	int x=area.x+align*(area.width-point.x)/2;
	int y=area.y+rowAscent;
	for(int i=firstInRow;i<points.size();i++) {
		((Point)points.elementAt(i)).translate(x,y);
		Rectangle rect2=(Rectangle)rects.elementAt(i);
		if(rect2!=null)
			rect2.translate(x,y);
		}
	space=new String();
	spacew=0;
	firstInRow=points.size();
	point.x=0;
	point.y+=rowAscent+rowDescent;
	// The next row starts with the current font's metrics only.
	rowAscent=fm.getAscent()+fm.getLeading();
	rowDescent=fm.getDescent();
	}

private final void saveBlock(int i) {
	URL uurl=null;
	// A text switch with nothing gathered saves nothing, so no empty blocks are stored.
	if(i==cmdText) {
		if(text==null)
			return;
		if(url!=null) {
			// A link whose address is not a URL stays plain text.
			try {
				uurl=new URL(getDocumentBase(),url);
				i=cmdUrl;
				}
			catch(MalformedURLException e) {
				System.err.println("Illegal URL: "+url);
				}
			}
		}
	cmds.addElement(new Integer(i));
	texts.addElement(text);
	rects.addElement(rect);
	points.addElement(point);
	urls.addElement(uurl);
	frames.addElement(frame);
	// The saved point stays with its block, and parsing goes on with a copy.
	point=new Point(point.x,point.y);
	// The width of trailing whitespace is carried over to the next block's start.
	spacew+=fm.stringWidth(space);
	space=new String();
	if(text!=null) {
		point.x+=rect.width;
		rect=null;
		text=null;
		}
	}

/* Checks a hash of the document host against the keys listed in the
   NumericalKey parameter; pages loaded from local files are never demos.
*/

private final boolean isDemoVersion() {
	URL loc=getDocumentBase();
	if(loc.getProtocol().equalsIgnoreCase("file"))
		return(false);
	char ca[]=loc.getHost().toLowerCase().toCharArray();
	int test=23093; // 0x5A35
	// XORs each lower-case host character, shifted left by its index mod 8, into the value, then
	// looks for that value among the comma-separated decimal keys.
	for(int i=0;i<ca.length;) {
		test^=ca[i]<<i%8;
		i++;
		}
	StringTokenizer tk=new StringTokenizer(getStr("NumericalKey",""),",");
	while(tk.hasMoreTokens())
		if(test==Integer.parseInt(tk.nextToken().trim()))
			return(false);
	return(true);
	}
}
