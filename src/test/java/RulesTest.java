/*
 * Checks the rules the job tests rest on, using one shared page built once in @BeforeClass, so the
 * demo delay is waited out a single time. Wrapping is measured as block height divided by the font
 * height. Borders, margins and images are read from pixels, ET_Utility's lookup is called
 * directly, and ET_TextScroll's parsed tags are read from its private fields by reflection. The
 * parameter-file lock is tested with a loopback socket that answers only when the test chooses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: ET_Utility's parameter lookup, wrapping and block layout, the Text
 * Scroll's tags, the Image Menu's missing state image and the Message Scroll's refresh.
 */
public class RulesTest extends Pages {

	/**
	 * Set once by openPage and read by several tests.
	 */
	static AppletViewer page;
	static ET_MessageMenu menu;
	static FontMetrics fm;

	/** One page for the rules that wait out the demo delay, so they wait once. */
	@BeforeClass
	public static void openPage() throws Exception {
		png("red.png", 10, 10, 0xff0000);
		png("n.png", 40, 20, 0x0000aa);
		png("o.png", 40, 20, 0x00aa00);
		write("refresh.txt", "S-1-BGColor \"00cc00\"\n");
		// These metrics use the same font as S-D-TextFont and S-D-TextSize, so widths and heights
		// match the applet's own.
		fm = new Applet().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
		// "wide" is one pixel more than "aaa bbb ", so two words fit per row. "narrow" is only the
		// width of "Superca", so the long word cannot fit in a row of that width.
		String wide = String.valueOf(fm.stringWidth("aaa bbb ") + 1), narrow = String.valueOf(fm.stringWidth("Superca"));
		// Margin 0 leaves a text block's height equal to its rows, which rows() relies on. Blocks
		// 4 to 6 carry a border, margin and image; 7 and 8 carry links.
		page = open("rules.html", applet("ET_MessageMenu", 200, 300, "S-D-TextFont", "Dialog", "S-D-TextSize", "12",
				"S-D-Margin", "0", "S-D-SectionSpacing", "2",
				"S-1-Text", "aaa bbb ccc ddd", "S-1-SectionWidth", wide,
				"S-2-Text", "a <BR> b",
				"S-3-Text", "x Supercalifragilistic y", "S-3-SectionWidth", narrow,
				"S-4-Text", "Border", "S-4-BGColor", "00cc00", "S-4-BorderType", "Plain", "S-4-BorderColor", "000000",
				"S-4-BorderThickness", "10", "S-4-Margin", "12",
				"S-5-Text", "Img", "S-5-Image", "red.png", "S-5-ImagePosition", "Right",
				"S-6-Text", "Centred text", "S-6-Image", "red.png", "S-6-ImagePosition", "Top", "S-6-Align", "Center",
				"S-7-Text", "Seven", "S-7-URL", "r7.html",
				"S-8-Text", "Eight", "S-8-URL", "r8.html"),
			applet("ET_ImageMenu", 40, 20, "ButtonImage", "n.png", "ButtonImageOver", "o.png", "B-1-Area", "0,0,40,20"),
			applet("ET_MessageScroll", 100, 40, "ParameterFile", "refresh.txt", "ParameterFileRefresh", "true",
				"ScrollMove", "5", "ScrollDelay", "10", "S-1-Text", "Refresh"));
		menu = (ET_MessageMenu)page.applets.get(0);
		// The green of block 4 shows that the blocks have been drawn.
		until("the demo delay to end and the blocks", () -> menu.isInited && shows(menu, 0x00cc00));
	}

	/**
	 * Integer division gives the row count, which is exact only while the margin is 0.
	 */
	static int rows(int block) {
		return menu.block.blockDimension[block].height / fm.getHeight();
	}

	@Test
	public void textWrapsAtTheWidthAtBrAndGivesAWiderWordARowOfItsOwn() {
		// "aaa bbb ccc ddd" gives two rows of two words. "a <BR> b" breaks at the tag. "x
		// Supercalifragilistic y" gives three rows, the wide word on its own.
		assertEquals(2, rows(0));
		assertEquals(2, rows(1));
		assertEquals(3, rows(2));
	}

	@Test
	public void blocksLayOutTheirBorderMarginAndImage() {
		Rectangle border = menu.block.blockDimension[3];
		int y = border.y + border.height / 2;
		// With a 10-pixel border, x+9 is still border; x+11 is inside the 12-pixel margin, which
		// shows the block colour.
		assertEquals(0x000000, rgb(menu, border.x + 9, y));
		assertEquals(0x00cc00, rgb(menu, border.x + 11, y));

		Rectangle right = menu.block.blockDimension[4];
		// The text width plus a 5-pixel gap plus the 10-pixel image, with the image at the right
		// edge.
		assertEquals(fm.stringWidth("Img") + 5 + 10, right.width);
		assertEquals(0xff0000, rgb(menu, right.x + right.width - 5, right.y + 5));
		assertNotEquals(0xff0000, rgb(menu, right.x + 2, right.y + 5));

		Rectangle top = menu.block.blockDimension[5];
		// One text row plus the 5-pixel gap plus the 10-pixel image, with the image centred at the
		// top.
		assertEquals(fm.getHeight() + 5 + 10, top.height);
		assertEquals(0xff0000, rgb(menu, top.x + top.width / 2, top.y + 5));
		assertNotEquals(0xff0000, rgb(menu, top.x + 1, top.y + 5));
	}

	@Test
	public void pressAndReleaseOnDifferentBlocksOpenNothing() {
		Rectangle seven = menu.block.blockDimension[6], eight = menu.block.blockDimension[7];
		int m = mark();
		mouse(menu, Event.MOUSE_DOWN, seven.x + 2, seven.y + 2);
		// A press and a release on different blocks must not open either link.
		mouse(menu, Event.MOUSE_UP, eight.x + 2, eight.y + 2);
		for (String line : printedSince(m))
			assertTrue(line, !line.startsWith("showDocument"));
	}

	@Test
	public void imageMenuWithNoClickImageShowsTheOverImageWhenPressed() {
		ET_ImageMenu images = (ET_ImageMenu)page.applets.get(1);
		until("the button", () -> rgb(images, 5, 5) == 0x0000aa);
		mouse(images, Event.MOUSE_DOWN, 5, 5);
		// Without a ButtonImageClick, a press shows the over image.
		until("the over image for the click", () -> rgb(images, 5, 5) == 0x00aa00);
	}

	@Test
	public void messageScrollRefreshReloadsTheParameterFileEachCycle() throws Exception {
		ET_MessageScroll scroll = (ET_MessageScroll)page.applets.get(2);
		until("the block from the file", () -> shows(scroll, 0x00cc00));
		// Rewriting the file must change the colour on a later scroll cycle.
		write("refresh.txt", "S-1-BGColor \"0000cc\"\n");
		until("the block from the file as it is now", () -> shows(scroll, 0x0000cc));
	}

	@Test
	public void blockParametersLookUpDThenUForLinkedBlocksThenTheirOwnAndTheFileWins() throws Exception {
		// The file's key is lower case, yet it still overrides S-2-Color from the page.
		write("lookup.txt", "s-2-color \"file\"\n");
		AppletViewer lookup = open("lookup.html", applet("java.applet.Applet", 1, 1, "ParameterFile", "lookup.txt",
			"S-D-Color", "d", "S-U-Color", "u", "S-1-URL", "a.html", "S-2-Color", "page", "S-3-URL", "b.html", "S-3-Color", "three"));
		Applet a = (Applet)lookup.applets.get(0);
		// dStringP takes a 0-based index, so 0 means S-1. Index 0 has a URL, so S-U beats S-D.
		// Index 1 takes the file's value over the page's. Index 2 has its own value, which beats
		// S-U. Index 3 has none and no URL, so it gets S-D.
		assertEquals("u", ET_Utility.dStringP("S-", "Color", 0, "x", a));
		assertEquals("file", ET_Utility.dStringP("S-", "Color", 1, "x", a));
		assertEquals("three", ET_Utility.dStringP("S-", "Color", 2, "x", a));
		assertEquals("d", ET_Utility.dStringP("S-", "Color", 3, "x", a));
	}

	@Test
	public void parameterFileIsReadForOneCallerAtATime() throws Exception {
		// The server accepts but replies only when the test writes, which holds the first reader
		// inside its file read.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		AppletViewer two = open("slowfile.html",
			applet("java.applet.Applet", 1, 1, "ParameterFile", "http://localhost:" + server.getLocalPort() + "/slow.txt", "Name", "page"),
			applet("java.applet.Applet", 1, 1, "Name", "second"));
		String[] got = new String[2];
		Thread first = new Thread(() -> got[0] = ET_Utility.getParameter("Name", (Applet)two.applets.get(0)));
		Thread second = new Thread(() -> got[1] = ET_Utility.getParameter("Name", (Applet)two.applets.get(1)));
		first.start();
		// accept returns once the first caller has connected, so the second starts while the read
		// is pending.
		Socket file = server.accept();
		second.start();
		// BLOCKED means the second caller is waiting on a monitor the first holds.
		until("the second caller to wait or end", () -> second.getState() == Thread.State.BLOCKED || second.getState() == Thread.State.TERMINATED);
		OutputStream out = file.getOutputStream();
		// A bare HTTP/1.0 reply whose one line gives Name from the file.
		out.write("HTTP/1.0 200 OK\r\n\r\nName \"file\"\r\n".getBytes("ISO-8859-1"));
		file.close();
		server.close();
		first.join();
		second.join();
		assertEquals("file", got[0]);
		// The first caller gets the file's value over its page's "page". The second, with no
		// ParameterFile, keeps its own value.
		assertEquals("second", got[1]);
	}

	/**
	 * Reads a private field that the class declares itself, not one it inherits.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void textScrollKeepsTheInputFilesLineBreaksAndReadsItsTags() throws Exception {
		write("lines.txt", "the end\nof the line\n");
		AppletViewer scrolls = open("tags.html", applet("ET_TextScroll", 300, 100, "InputFile", "lines.txt"),
			applet("ET_TextScroll", 300, 100, "Text", "a <url x.html main>link</url> b<br>c <pause 700> d <page> e"),
			applet("ET_TextScroll", 300, 100, "Text", "<h>Header<br>row</h>"));
		// The file's two lines come out as the single text "the end of the line".
		assertTrue(((Vector)field(scrolls.applets.get(0), "texts")).contains("the end of the line"));

		Object tags = scrolls.applets.get(1);
		Vector texts = (Vector)field(tags, "texts"), urls = (Vector)field(tags, "urls"), frames = (Vector)field(tags, "frames");
		int link = texts.indexOf("link");
		// urls and frames run parallel to texts: the link word has its URL and frame at the same
		// index, and a plain word has null.
		assertEquals(url((Applet)tags, "x.html"), urls.get(link).toString());
		assertEquals("main", frames.get(link));
		assertNull(urls.get(texts.indexOf("b")));
		FontMetrics body = ((Applet)tags).getFontMetrics(new Font("TimesRoman", Font.PLAIN, 12));
		// The pause is keyed by its y offset, one body row, and holds its 700 ms.
		assertEquals(Collections.singletonMap(body.getHeight(), 700), new java.util.HashMap((Hashtable)field(tags, "pauses")));
		// Three body rows plus the applet's height of 100.
		assertEquals(3 * body.getHeight() + 100, field(tags, "textHeight"));
		// A header row ended by a <br> before </h> takes the header's height.
		FontMetrics header = ((Applet)tags).getFontMetrics(new Font("TimesRoman", Font.BOLD, 14));
		assertEquals(2 * header.getHeight(), field(scrolls.applets.get(2), "textHeight"));
	}
}
