/*
 * Runs each applet end to end. Each test writes a page and its files into the shared folder
 * through Pages, opens it in AppletViewer, and drives the applets with synthetic mouse events.
 * AppletViewer serves that folder over loopback http and runs init and start in page order.
 * Results are read in two ways: painted pixels, from offscreen paints via shot, rgb and shows, and
 * the lines the host printed for showStatus, showDocument and clip play since a mark(). The
 * applets load and draw on their own threads, so most checks poll with until, which fails after
 * ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * One test a job of ../shared/jobs.md: each page is served on localhost by the host stand-in, so
 * the demo check is in force and the tests wait it out.
 */
public class JobsTest extends Pages {

	/**
	 * Integer centre of a rectangle, with each half rounded down: x 10 and width 31 give 25. The
	 * tests use it to aim events at a block's middle rather than its edge.
	 */
	static Point middle(Rectangle r) {
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	@Test
	public void fadeTextFadesItsItemsInTurnAndOpensTheCurrentItemsLink() throws Exception {
		// Repeat false and staggered StartDelays make the three items run once in turn. Only item
		// one carries a URL, URLFrame and URLText.
		AppletViewer page = open("fade.html", applet("ET_FadeText", 200, 40, "Repeat", "false", "B-D-TextSize", "20",
			"B-1-Text", "First", "B-1-TextToColor", "0000ff", "B-1-FadeTime", "1000",
			"B-1-URL", "one.html", "B-1-URLFrame", "main", "B-1-URLText", "Item one",
			"B-2-Text", "Second", "B-2-StartDelay", "500", "B-2-TextToColor", "ff0000", "B-2-FadeTime", "230",
			"B-3-Text", "Third", "B-3-StartDelay", "1000", "B-3-TextToColor", "00ff00", "B-3-FadeTime", "0"));
		ET_FadeText fade = (ET_FadeText)page.applets.get(0);
		// Clicks made before isInited turns true open the info page instead, as the last test
		// shows, so the link checks must wait.
		until("the demo delay to end", () -> fade.isInited);
		// printed only grows, so its size now marks where this test's lines begin.
		int m = mark();
		// While item one is current, entering shows its URLText and a release opens its URL in its
		// URLFrame.
		mouse(fade, Event.MOUSE_ENTER, 5, 5);
		mouse(fade, Event.MOUSE_UP, 5, 5);
		// url resolves the name against the page's http address, the same base the applet uses for
		// its relative URL.
		assertEquals(Arrays.asList("status Item one", "showDocument " + url(fade, "one.html") + " main"), printedSince(m));
		until("the first item to reach its TextToColor", () -> shows(fade, 0x0000ff));
		// A FadeTime that is not a multiple of the 50 ms frame still ends on its TextToColor, and
		// one of 0 shows it at once.
		until("the second item to reach its TextToColor", () -> shows(fade, 0xff0000));
		// This item's FadeTime is 0.
		until("the third item to show its TextToColor", () -> shows(fade, 0x00ff00));
		m = mark();
		// The third item is current now and has no URL, so a release prints neither a status nor a
		// showDocument.
		mouse(fade, Event.MOUSE_UP, 5, 5);
		assertEquals(Collections.emptyList(), printedSince(m));
	}

	@Test
	public void dateTagShowsTheFilesDateInItsFormat() throws Exception {
		// The date is set in the system zone. AppletViewer sends Last-Modified in UTC, so the
		// applet has to turn it back into local time to show 14:7:9.
		write("dated.txt", "dated");
		file("dated.txt").setLastModified(LocalDateTime.of(2020, 3, 5, 14, 7, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// The expected text below shows that the fields come out unpadded (3, not 03) and that the
		// month and day names are spelt out.
		String[] params = {"URL", "dated.txt", "Format", "#Year#-#Month#-#Date# #Hours#:#Minutes#:#Seconds# #MonthName# #DayName#",
			"TextAlign", "Right", "TextFont", "Dialog", "TextStyle", "Bold", "TextSize", "12", "TextColor", "0000ff", "BGColor", "ffff00"};
		// missing.txt makes the server answer 404, so the second tag has no date to show.
		AppletViewer page = open("date.html", applet("ET_DateTag", 300, 30, params),
			applet("ET_DateTag", 300, 30, "URL", "missing.txt", "BGColor", "ffff00"));
		ET_DateTag tag = (ET_DateTag)page.applets.get(0), missing = (ET_DateTag)page.applets.get(1);

		// The expected picture is drawn with the same colours and font: the background first, then
		// the text right-aligned so that it ends at x 300.
		Image expected = tag.createImage(300, 30);
		Graphics g = expected.getGraphics();
		g.setColor(new java.awt.Color(0xffff00));
		g.fillRect(0, 0, 300, 30);
		g.setFont(new Font("Dialog", Font.BOLD, 12));
		FontMetrics fm = g.getFontMetrics();
		String text = "2020-3-5 14:7:9 March Thursday";
		g.setColor(new java.awt.Color(0x0000ff));
		// The baseline sits at the vertical middle, 15 of 30, plus the font height less its
		// ascent. The applet must match this pixel for pixel.
		g.drawString(text, 300 - fm.stringWidth(text), 15 + fm.getHeight() - fm.getAscent());
		// Copying onto a TYPE_INT_RGB image gives the same pixel format that shot produces, so the
		// two arrays compare directly.
		BufferedImage want = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB);
		want.getGraphics().drawImage(expected, 0, 0, null);
		// The date only arrives after an http request, so the whole-image comparison is polled.
		until("the tag to show " + text, () -> Arrays.equals(want.getRGB(0, 0, 300, 30, null, 0, 300),
			shot(tag).getRGB(0, 0, 300, 30, null, 0, 300)));
		until("the tag with no date to draw its background", () -> rgb(missing, 150, 15) == 0xffff00);
		// With no date, no pixel of the text colour 000000 may appear.
		assertFalse(shows(missing, 0x000000));
	}

	@Test
	public void newTagShowsTheImageForTheFilesAge() throws Exception {
		// Three one-colour images: a single pixel then tells which one the applet chose.
		png("new.png", 20, 10, 0xcc0000);
		png("old.png", 20, 10, 0x808080);
		png("unknown.png", 20, 10, 0x00cc00);
		write("fresh.txt", "fresh");
		write("aged.txt", "aged");
		// The L suffix keeps the sum in long: 30 × 86,400,000 ms is 2,592,000,000, which is past
		// the int maximum of 2,147,483,647. Thirty days is beyond the OldLimit of 7, while
		// fresh.txt was just written.
		file("aged.txt").setLastModified(System.currentTimeMillis() - 30L * 86400000L);
		String[] images = {"OldLimit", "7", "NewImage", "new.png", "OldImage", "old.png", "UnknownImage", "unknown.png"};
		// Each applet gets the same image parameters with its own URL appended by concat.
		AppletViewer page = open("newtag.html", applet("ET_NewTag", 20, 10, concat(images, "URL", "fresh.txt")),
			applet("ET_NewTag", 20, 10, concat(images, "URL", "aged.txt")),
			applet("ET_NewTag", 20, 10, concat(images, "URL", "missing.txt")));
		until("the new image", () -> rgb((Applet)page.applets.get(0), 5, 5) == 0xcc0000);
		until("the old image", () -> rgb((Applet)page.applets.get(1), 5, 5) == 0x808080);
		until("the unknown image", () -> rgb((Applet)page.applets.get(2), 5, 5) == 0x00cc00);
	}

	/**
	 * Copies a into a longer array, so a is left unchanged, and fills the tail with b. The eight
	 * image entries plus URL and a name give ten.
	 */
	static String[] concat(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void randomImageShowsOneImageCentredWithItsLink() throws Exception {
		png("r1.png", 20, 20, 0x112233);
		png("r2.png", 20, 20, 0x445566);
		// Each 20×20 image is centred in the 40×40 applet, at 10 to 29 on each axis. So (10,10) is
		// the image's first pixel and (9,9) is still background.
		AppletViewer page = open("random.html", applet("ET_RandomImage", 40, 40, "BGColor", "ffffff",
			"B-1-Image", "r1.png", "B-1-URL", "r1.html", "B-1-URLText", "One", "B-1-URLFrame", "f1",
			"B-2-Image", "r2.png", "B-2-URL", "r2.html", "B-2-URLText", "Two"));
		ET_RandomImage random = (ET_RandomImage)page.applets.get(0);
		// The choice is random, so either image is accepted. The link and frame expected below
		// follow from which one it was.
		until("one of the images", () -> rgb(random, 10, 10) == 0x112233 || rgb(random, 10, 10) == 0x445566);
		boolean first = rgb(random, 10, 10) == 0x112233;
		assertEquals(0xffffff, rgb(random, 9, 9));
		int m = mark();
		mouse(random, Event.MOUSE_ENTER, 20, 20);
		mouse(random, Event.MOUSE_UP, 20, 20);
		// B-2 has no URLFrame, so its link opens in _self.
		assertEquals(Arrays.asList("status " + (first ? "One" : "Two"),
			"showDocument " + url(random, first ? "r1.html" : "r2.html") + " " + (first ? "f1" : "_self")), printedSince(m));
	}

	@Test
	public void imageButtonShowsItsStatesAndOpensItsLinkOnARelease() throws Exception {
		png("b0.png", 40, 20, 0x0000aa);
		png("b1.png", 40, 20, 0x00aa00);
		png("b2.png", 40, 20, 0xaa0000);
		AppletViewer page = open("button.html", applet("ET_ImageButton", 40, 20, "ButtonImage", "b0.png", "ButtonImageOver", "b1.png",
			"ButtonImageClick", "b2.png", "URL", "target.html", "URLFrame", "main", "URLText", "Go"));
		ET_ImageButton button = (ET_ImageButton)page.applets.get(0);
		until("the button image", () -> rgb(button, 5, 5) == 0x0000aa);
		int m = mark();
		// Entering prints the URLText, pressing shows the click image and releasing opens the
		// link.
		mouse(button, Event.MOUSE_ENTER, 5, 5);
		until("the over image", () -> rgb(button, 5, 5) == 0x00aa00);
		mouse(button, Event.MOUSE_DOWN, 5, 5);
		until("the click image", () -> rgb(button, 5, 5) == 0xaa0000);
		mouse(button, Event.MOUSE_UP, 5, 5);
		// x 50 lies outside the 40-pixel width. Leaving clears the status, which prints as "status
		// " with an empty text, and restores the normal image.
		mouse(button, Event.MOUSE_EXIT, 50, 5);
		assertEquals(0x0000aa, rgb(button, 5, 5));
		// A press and release outside the button must add nothing to the printed lines.
		mouse(button, Event.MOUSE_DOWN, 50, 5);
		mouse(button, Event.MOUSE_UP, 50, 5);
		assertEquals(Arrays.asList("status Go", "showDocument " + url(button, "target.html") + " main", "status "), printedSince(m));
	}

	@Test
	public void imageMenuShowsOverAndClickLooksPlaysSoundsAndStaysPushed() throws Exception {
		png("tile.png", 4, 4, 0x777777);
		png("m0.png", 60, 40, 0x0000aa);
		png("m1.png", 60, 40, 0x00aa00);
		png("m2.png", 60, 40, 0xaa0000);
		sound("over.wav");
		sound("click.wav");
		// Button one spans y 5 to 24 and button two y 25 to 44, so (5,10) and (5,30) hit one each.
		// (70,2) is outside both and shows the 4×4 tile.
		AppletViewer page = open("imagemenu.html", applet("ET_ImageMenu", 80, 50, "BGImage", "tile.png", "ButtonImage", "m0.png",
			"ButtonImageOver", "m1.png", "ButtonImageClick", "m2.png", "ButtonImageOffset", "0,5",
			"B-D-StayPushed", "true", "B-D-URLFrame", "main",
			"B-1-Area", "0,5,60,20", "B-1-URL", "im1.html", "B-1-URLText", "One", "B-1-SoundOver", "over.wav", "B-1-SoundClick", "click.wav",
			"B-2-Area", "0,25,60,20", "B-2-URL", "im2.html"),
			applet("ET_ImageMenu", 80, 50, "BGImage", "missing.png", "BGColor", "777777", "ButtonImage", "m0.png", "B-1-Area", "0,0,60,20"));
		ET_ImageMenu menu = (ET_ImageMenu)page.applets.get(0);
		until("the buttons", () -> rgb(menu, 5, 10) == 0x0000aa && rgb(menu, 5, 30) == 0x0000aa);
		assertEquals(0x777777, rgb(menu, 70, 2));
		int m = mark();
		String over = "play " + url(menu, "over.wav");
		// Each poll leaves the buttons and enters button one again, so the over event fires anew
		// until the host prints the play line.
		until("the over sound", () -> {
			mouse(menu, Event.MOUSE_MOVE, 70, 2);
			mouse(menu, Event.MOUSE_MOVE, 5, 10);
			return printedSince(m).contains(over);
		});
		until("the over look", () -> rgb(menu, 5, 10) == 0x00aa00);
		mouse(menu, Event.MOUSE_DOWN, 5, 10);
		// The click image is expected at once on the press, without polling.
		assertEquals(0xaa0000, rgb(menu, 5, 10));
		waitPrinted(m, "play " + url(menu, "click.wav"));
		// StayPushed keeps button one in its click look after the release, even while button two
		// shows its over look.
		mouse(menu, Event.MOUSE_UP, 5, 10);
		mouse(menu, Event.MOUSE_MOVE, 5, 30);
		assertEquals(0xaa0000, rgb(menu, 5, 10));
		assertEquals(0x00aa00, rgb(menu, 5, 30));
		// containsAll is used because other status lines may come among these.
		assertTrue(printedSince(m).containsAll(Arrays.asList("status One", "showDocument " + url(menu, "im1.html") + " main")));
		ET_ImageMenu missing = (ET_ImageMenu)page.applets.get(1);
		// When BGImage is not found, BGColor fills the area outside the button, such as (70,45).
		until("the menu with a BGImage not found to show its button on its BGColor", () -> rgb(missing, 5, 5) == 0x0000aa && rgb(missing, 70, 45) == 0x777777);
	}

	/**
	 * Defaults shared by every S- block: a colour for each state, margin, width, StayPushed and
	 * frame. concat puts each test's own block parameters after these.
	 */
	static final String[] BLOCKSTATES = {"S-D-BGColor", "00cc00", "S-D-BGColorOver", "0000cc", "S-D-BGColorClick", "cc0000",
		"S-D-Margin", "6", "S-D-SectionWidth", "80", "S-D-StayPushed", "true", "S-D-URLFrame", "main"};

	@Test
	public void messageMenuShowsItsBlocksInTheirStatesAndOpensTheirLinks() throws Exception {
		sound("click.wav");
		AppletViewer page = open("messagemenu.html", applet("ET_MessageMenu", 100, 80, concat(BLOCKSTATES,
			"S-1-Text", "One", "S-1-URL", "mm1.html", "S-1-URLText", "Block one", "S-1-SoundClick", "click.wav",
			"S-2-Text", "Two", "S-2-URL", "mm2.html")),
			applet("ET_MessageMenu", 60, 40, "BGImage", "missing.png", "S-1-Text", "Menu", "S-1-BGColor", "00cc00"));
		ET_MessageMenu menu = (ET_MessageMenu)page.applets.get(0);
		until("the demo delay to end", () -> menu.isInited);
		// The blocks are laid out only once the demo delay ends. blockDimension holds the applet's
		// own rectangles, so these points follow its layout.
		Point one = middle(menu.block.blockDimension[0]), two = middle(menu.block.blockDimension[1]);
		Rectangle r = menu.block.blockDimension[0];
		until("the first block", () -> rgb(menu, r.x + 2, r.y + 2) == 0x00cc00);
		int m = mark();
		mouse(menu, Event.MOUSE_MOVE, one.x, one.y);
		// A move over block one shows the over colour and a press shows the click colour, both
		// without polling.
		assertEquals(0x0000cc, rgb(menu, r.x + 2, r.y + 2));
		mouse(menu, Event.MOUSE_DOWN, one.x, one.y);
		assertEquals(0xcc0000, rgb(menu, r.x + 2, r.y + 2));
		mouse(menu, Event.MOUSE_UP, one.x, one.y);
		waitPrinted(m, "play " + url(menu, "click.wav"));
		mouse(menu, Event.MOUSE_MOVE, two.x, two.y);
		// After the pointer moves to block two, block one keeps its click colour because of
		// StayPushed.
		assertEquals(0xcc0000, rgb(menu, r.x + 2, r.y + 2));
		assertTrue(printedSince(m).containsAll(Arrays.asList("status Block one", "showDocument " + url(menu, "mm1.html") + " main")));
		ET_MessageMenu missing = (ET_MessageMenu)page.applets.get(1);
		until("the menu with a BGImage not found to show its block", () -> shows(missing, 0x00cc00));
	}

	@Test
	public void messageScrollScrollsItsBlocksThatADragMovesAndALinkOpens() throws Exception {
		// The block steps 1 pixel every 20 ms. Its 25-pixel margin leaves room around the text for
		// the pointer.
		AppletViewer page = open("messagescroll.html", applet("ET_MessageScroll", 100, 60, "ScrollDelay", "20", "ScrollMove", "1",
			"S-1-Text", "Scroll", "S-1-Margin", "25", "S-1-URL", "ms1.html", "S-1-BGColor", "00cc00"));
		ET_MessageScroll scroll = (ET_MessageScroll)page.applets.get(0);
		until("the demo delay to end", () -> scroll.isInited);
		// r is the applet's own rectangle, so r.y follows the scroll live, while y keeps the
		// starting value.
		Rectangle r = scroll.block.blockDimension[0];
		int y = r.y;
		until("the block to scroll up", () -> r.y < y);
		// Waits until row 30 is at least 20 pixels inside the block from both edges, so the
		// pointer stays over it through the 10-pixel drag below.
		until("the block to come over the middle", () -> r.y + 20 < 30 && r.y + r.height - 20 > 30);
		mouse(scroll, Event.MOUSE_MOVE, 50, 30);
		int moved = r.y;
		// One more frame after the move lets the applet draw with the pointer over the block.
		until("a frame to take the pointer", () -> r.y != moved);
		mouse(scroll, Event.MOUSE_DOWN, 50, 30);
		int held = r.y;
		mouse(scroll, Event.MOUSE_DRAG, 50, 40);
		// The drag is 10 pixels down. One scroll step of 1 pixel may fall between the press and
		// the check, hence the range of 9 to 10.
		until("the block to follow the drag", () -> r.y >= held + 9);
		assertTrue(r.y <= held + 10);
		int m = mark();
		mouse(scroll, Event.MOUSE_UP, 50, 40);
		// A release after the drag still opens the link, in _self since no frame is given. There
		// is no status line because the block has no URLText.
		assertEquals(Arrays.asList("showDocument " + url(scroll, "ms1.html") + " _self"), printedSince(m));
		until("the block to show", () -> shows(scroll, 0x00cc00));
		mouse(scroll, Event.MOUSE_EXIT, 150, 40);
	}

	@Test
	public void textScrollScrollsItsTextAndItsLinksReactAndOpen() throws Exception {
		// <pause 60000> holds the text for a minute, so the link stays in the top 16 rows for the
		// rest of the test.
		AppletViewer page = open("textscroll.html", applet("ET_TextScroll", 150, 60, "ScrollDelay", "10",
			"Text", "<pause 60000><url ts.html main>Link link</url><br>plain text",
			"URLColor", "0000ff", "URLOver", "ff0000", "URLClick", "00ff00"),
			applet("ET_TextScroll", 150, 60, "ScrollDelay", "10", "Text", "<pause 60000><url unknown:x main>Bad link</url>"),
			applet("ET_TextScroll", 150, 60, "Text", " "));
		ET_TextScroll scroll = (ET_TextScroll)page.applets.get(0);
		until("the link to scroll to the top", () -> shows(shot(scroll).getSubimage(0, 0, 150, 16), 0x0000ff));

		// A link whose address is not a URL stays plain text: the pointer over it and a click do nothing.
		ET_TextScroll bad = (ET_TextScroll)page.applets.get(1);
		// An address that is not a URL leaves the text in 000000 rather than a link colour.
		until("the bad link to scroll to the top as plain text", () -> shows(shot(bad).getSubimage(0, 0, 150, 16), 0x000000));
		int m = mark();
		mouse(bad, Event.MOUSE_MOVE, 20, 8);
		// The paint between the move and the release gives the applet a frame drawn with the
		// pointer over the text.
		shot(bad);
		mouse(bad, Event.MOUSE_UP, 20, 8);
		assertEquals(Collections.emptyList(), printedSince(m));

		// A text with no words scrolls on, and a drag past its top ends.
		ET_TextScroll empty = (ET_TextScroll)page.applets.get(2);
		// The test takes the disappearance of every 0x505050 pixel as the end of the empty text's
		// demo delay.
		until("the empty text's demo delay to end", () -> !shows(empty, 0x505050));
		// The drag to y -10 runs on a daemon thread, so a drag that never returned fails the until
		// below instead of hanging the test, and does not keep the JVM alive.
		Thread drag = new Thread(() -> {
			mouse(empty, Event.MOUSE_DOWN, 20, 55);
			mouse(empty, Event.MOUSE_DRAG, 20, -10);
		});
		drag.setDaemon(true);
		drag.start();
		until("the drag on the empty text to end", () -> !drag.isAlive());

		m = mark();
		mouse(scroll, Event.MOUSE_MOVE, 20, 8);
		// Over and click colours are polled because the scroll thread repaints them.
		until("the link's over colour", () -> shows(scroll, 0xff0000));
		mouse(scroll, Event.MOUSE_DOWN, 20, 8);
		until("the link's click colour", () -> shows(scroll, 0x00ff00));
		mouse(scroll, Event.MOUSE_UP, 20, 8);
		// The link has no text of its own, so the status shows its address.
		assertTrue(printedSince(m).containsAll(Arrays.asList("status " + url(scroll, "ts.html"), "showDocument " + url(scroll, "ts.html") + " main")));
		mouse(scroll, Event.MOUSE_DOWN, 20, 8);
		mouse(scroll, Event.MOUSE_DRAG, 20, 28);
		until("the pressed link 20 pixels lower", () -> {
			BufferedImage dragged = shot(scroll);
			// Dragging 20 pixels down moves the pressed link, still in its click colour, from the
			// top rows to rows 20 to 35.
			return shows(dragged.getSubimage(0, 20, 150, 16), 0x00ff00) && !shows(dragged.getSubimage(0, 0, 150, 16), 0x00ff00);
		});
	}

	@Test
	public void buttonPusherPushesTheMenusButtonsForItsPageRegisteredBeforeOrAfter() throws Exception {
		png("p0.png", 40, 40, 0x0000aa);
		png("p2.png", 40, 40, 0xaa0000);
		sound("over.wav");
		// This pusher names no Push, so it uses its own page, pushed.html.
		open("pushed.html", applet("ET_ButtonPusher", 10, 10));
		// A stay-pushed button without a url is registered too; the push passes over it.
		AppletViewer page2 = open("pushmenus.html",
			applet("ET_ImageMenu", 40, 40, "ButtonImage", "p0.png", "ButtonImageClick", "p2.png", "B-D-StayPushed", "true",
				"B-1-Area", "0,0,40,20", "B-2-Area", "0,20,40,20", "B-2-URL", "pushed.html", "B-2-SoundOver", "over.wav"),
			applet("ET_MessageMenu", 100, 80, concat(BLOCKSTATES, "S-1-Text", "One", "S-1-URL", "pushed.html#top",
				"S-2-Text", "Two", "S-2-URL", "other.html")));
		ET_ImageMenu images = (ET_ImageMenu)page2.applets.get(0);
		ET_MessageMenu messages = (ET_MessageMenu)page2.applets.get(1);
		// Button two is pushed while button one stays normal. Block one is pushed despite its
		// fragment.
		until("the image menu's second button pushed", () -> rgb(images, 5, 25) == 0xaa0000);
		assertEquals(0x0000aa, rgb(images, 5, 5));
		until("the message menu's first block pushed", () -> messages.isInited
			&& rgb(messages, messages.block.blockDimension[0].x + 2, messages.block.blockDimension[0].y + 2) == 0xcc0000);
		// A second pusher for other.html pushes block two and releases block one. The image menu
		// has no button for that page, so its button two stays pushed.
		open("pusher.html", applet("ET_ButtonPusher", 10, 10, "Push", "other.html"));
		Rectangle one = messages.block.blockDimension[0], two = messages.block.blockDimension[1];
		until("the second block pushed", () -> rgb(messages, two.x + 2, two.y + 2) == 0xcc0000);
		assertEquals(0x00cc00, rgb(messages, one.x + 2, one.y + 2));
		assertEquals(0xaa0000, rgb(images, 5, 25));
		int m = mark();
		// Pressing button one pushes it and releases button two, whose over sound then plays again
		// on entering. Button one keeps its click image.
		mouse(images, Event.MOUSE_DOWN, 5, 5);
		mouse(images, Event.MOUSE_UP, 5, 5);
		String over = "play " + url(images, "over.wav");
		until("the second button's over sound", () -> {
			mouse(images, Event.MOUSE_MOVE, 5, 5);
			mouse(images, Event.MOUSE_MOVE, 5, 25);
			return printedSince(m).contains(over);
		});
		assertEquals(0xaa0000, rgb(images, 5, 5));
	}

	@Test
	public void parameterFileWinsOverThePageForEachOfTwoApplets() throws Exception {
		// The second file writes its name in lower case, so names match regardless of case. Each
		// file's value wins over the 00cc00 in the page.
		write("menu1.txt", "S-1-BGColor \"cc0000\"\nS-1-Text \"Menu\"\n");
		write("scroll1.txt", "s-1-bgcolor \"0000cc\"\nS-1-Text \"Scroll\"\n");
		String[] params = {"S-1-Text", "Page", "S-1-BGColor", "00cc00", "ScrollMove", "5", "ScrollDelay", "10"};
		AppletViewer page = open("twofiles.html", applet("ET_MessageMenu", 100, 60, concat(params, "ParameterFile", "menu1.txt")),
			applet("ET_MessageScroll", 100, 60, concat(params, "ParameterFile", "scroll1.txt")));
		ET_MessageMenu menu = (ET_MessageMenu)page.applets.get(0);
		ET_MessageScroll scroll = (ET_MessageScroll)page.applets.get(1);
		until("the menu's block from its file", () -> shows(menu, 0xcc0000));
		until("the scroll's block from its file", () -> shows(scroll, 0x0000cc));
		// No trace of the page's colour may remain in either applet.
		assertFalse(shows(menu, 0x00cc00));
		assertFalse(shows(scroll, 0x00cc00));
	}

	@Test
	public void demoTextShowsForThreeSecondsAndAClickThenOpensTheInfoPage() throws Exception {
		png("m0.png", 60, 40, 0x0000aa);
		// The start time is taken before the page opens, so the 3000 ms bound below covers the
		// whole demo delay.
		long start = System.currentTimeMillis();
		AppletViewer page = open("demo.html", applet("ET_MessageMenu", 60, 40, "S-1-Text", "Menu"),
			applet("ET_MessageScroll", 60, 40, "S-1-Text", "Scroll"),
			applet("ET_ImageMenu", 60, 40, "ButtonImage", "m0.png", "B-1-Area", "0,0,60,40"),
			applet("ET_FadeText", 60, 40, "B-1-Text", "Fade", "B-1-TextToColor", "0000ff"),
			applet("ET_TextScroll", 60, 40, "Text", "Scroll"));
		ET_MessageMenu menu = (ET_MessageMenu)page.applets.get(0);
		ET_MessageScroll scroll = (ET_MessageScroll)page.applets.get(1);
		ET_ImageMenu images = (ET_ImageMenu)page.applets.get(2);
		ET_FadeText fade = (ET_FadeText)page.applets.get(3);
		// The blocks exist before the demo delay ends, which lets the clicks below reach the
		// applets during the demo.
		until("the Message applets' blocks", () -> menu.block != null && scroll.block != null);
		int m = mark();
		// Five clicks during the demo: each of the two info addresses must be opened exactly
		// twice, and the _top address at least once.
		mouse(menu, Event.MOUSE_DOWN, 5, 5);
		mouse(scroll, Event.MOUSE_DOWN, 5, 5);
		mouse(images, Event.MOUSE_UP, 5, 5);
		mouse(fade, Event.MOUSE_UP, 5, 5);
		mouse((Applet)page.applets.get(4), Event.MOUSE_DOWN, 5, 5);
		String gate = "showDocument http://www.softworks-applets.example/Gate.html _self";
		String gate2 = "showDocument http://www.applets.example/Gate.html _self";
		assertTrue(printedSince(m).containsAll(Arrays.asList(gate, gate2, "showDocument http://www.scrollworks.example _top")));
		assertEquals(2, Collections.frequency(printedSince(m), gate));
		assertEquals(2, Collections.frequency(printedSince(m), gate2));
		// The demo must have lasted at least three seconds.
		until("the applets to work", () -> menu.isInited && scroll.isInited && images.isInited && fade.isInited);
		assertTrue(System.currentTimeMillis() - start >= 3000);
		until("the fade text", () -> shows(fade, 0x0000ff));
		// Once the demo is over, the same clicks hit areas with no URL and print nothing.
		m = mark();
		mouse(menu, Event.MOUSE_DOWN, 5, 5);
		mouse(images, Event.MOUSE_UP, 5, 5);
		assertEquals(Collections.emptyList(), printedSince(m));
	}
}
