import static org.junit.Assert.fail;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test helper: writes pages and their files into one folder, opens them in the host stand-in the
 * way a page author runs them, and reads what the applets draw and what they ask the host to do.
 */
public class Pages {

	/**
	 * The folder is created on first use and shared by every test in the JVM, so all pages come
	 * from one folder and one server port.
	 */
	static File folder;

	static File file(String name) throws Exception {
		if (folder == null)
			folder = Files.createTempDirectory("pages").toFile();
		return new File(folder, name);
	}

	static void write(String name, String text) throws Exception {
		// ISO-8859-1 matches the encoding the host reads pages in.
		Files.write(file(name).toPath(), text.getBytes("ISO-8859-1"));
	}

	/** A PNG of one colour. */
	static void png(String name, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		ImageIO.write(image, "png", file(name));
	}

	/** An applet tag with its params, given as name, value, name, value... */
	static String applet(String code, int width, int height, String... params) {
		// Values are put in unescaped, so a value must not hold a double quote. params must come
		// in pairs: an odd count throws.
		StringBuilder tag = new StringBuilder("<applet code=\"" + code + ".class\" width=" + width + " height=" + height + ">\n");
		for (int i = 0; i < params.length; i += 2)
			tag.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		return tag.append("</applet>\n").toString();
	}

	static AppletViewer open(String name, String... applets) throws Exception {
		write(name, "<html><body>\n" + String.join("", applets) + "</body></html>\n");
		return AppletViewer.open(file(name));
	}

	/** The address of a file beside the applet's page. */
	static String url(Applet applet, String name) throws Exception {
		return new URL(applet.getDocumentBase(), name).toString();
	}

	static int mark() {
		return AppletViewer.printed.size();
	}

	static List<String> printedSince(int mark) {
		List<String> lines = new ArrayList<String>();
		// toArray copies the lines under the Vector's lock, so applet threads that print meanwhile
		// cannot break the loop.
		for (Object line : AppletViewer.printed.subList(mark, AppletViewer.printed.size()).toArray())
			lines.add((String)line);
		return lines;
	}

	static void waitPrinted(int mark, String line) {
		until("the host to print " + line + ", it printed " + printedSince(mark), () -> printedSince(mark).contains(line));
	}

	static void until(String what, BooleanSupplier condition) {
		// Each wait lasts 10 s, with the condition polled every 20 ms. A condition that turns true
		// just before the check still passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	static BufferedImage shot(Component c) {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// The component paints into a new image, so shots do not depend on the window's state on
		// screen.
		c.paint(image.getGraphics());
		return image;
	}

	static int rgb(Component c, int x, int y) {
		// The mask drops alpha, so results compare with plain 0xRRGGBB values.
		return shot(c).getRGB(x, y) & 0xffffff;
	}

	static boolean shows(Component c, int rgb) {
		return shows(shot(c), rgb);
	}

	static boolean shows(BufferedImage image, int rgb) {
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}

	/** A short sound clip, the example pages' own. */
	static void sound(String name) throws Exception {
		// The clip is copied from examples/click.wav, relative to the working folder.
		Files.copy(new File("examples/click.wav").toPath(), file(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A mouse event as the host delivers it, in the applet's own coordinates. */
	@SuppressWarnings("deprecation")
	static void mouse(Component c, int id, int x, int y) {
		// handleEvent runs on the calling thread, so the applet has handled the event by the time
		// this returns.
		c.handleEvent(new Event(c, System.currentTimeMillis(), id, x, y, 0, 0));
	}
}
