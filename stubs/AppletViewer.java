/*
 * AppletViewer: a stand-in for a browser's Java plug-in, written for this project. It is no
 * browser: it serves the folder of the pages over http on a loopback port, reads each page's
 * <applet> and <param> tags, and runs those applets in a window per page, all in one JVM.
 * showDocument, showStatus and the sound clips' play are printed, since there is no browser, no
 * status line and no sound device to take them.
 *
 *     java -cp target/classes AppletViewer page.html [more pages]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AppletViewer extends Frame implements AppletContext {

	/** Every line the host printed, in order. */
	static Vector printed = new Vector();
	/** The port serving each folder, so that pages of one folder share one server. */
	private static Hashtable ports = new Hashtable();
	private static int windows = 0, nextY = 0;

	private static final Pattern TAG = Pattern.compile("<\\s*(/?)\\s*(applet|param)\\b((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private static final int PAGEWIDTH = 800, GAP = 8;

	private URL page;
	Vector applets = new Vector();

	public static void main(String[] args) throws Exception {
		for (int i=0; i<args.length; i++)
			open(new File(args[i]));
	}

	/**
	 * Serves the page's folder, reads its applet tags, shows the window, then runs init and start
	 * of each applet in the order of the page.
	 */
	public static AppletViewer open(File file) throws Exception {
		File folder = file.getCanonicalFile().getParentFile();
		URL page = new URL("http", "localhost", serve(folder), "/" + file.getName());
		AppletViewer viewer = new AppletViewer(page);
		String html = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		Vector stubs = new Vector();
		Stub stub = null;
		Matcher tag = TAG.matcher(html);
		while (tag.find()) {
			Hashtable attributes = new Hashtable();
			Matcher a = ATTRIBUTE.matcher(tag.group(3));
			while (a.find()) {
				String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
				attributes.put(a.group(1).toLowerCase(), value);
			}
			if (tag.group(1).length() > 0)
				stub = null;
			else if (tag.group(2).equalsIgnoreCase("applet")) {
				stub = viewer.new Stub(attributes);
				stubs.addElement(stub);
			} else if (stub != null && attributes.get("name") != null && attributes.get("value") != null)
				stub.parameters.put(((String)attributes.get("name")).toLowerCase(), attributes.get("value"));
		}
		viewer.addNotify();
		Insets insets = viewer.getInsets();
		int x = GAP, y = GAP, rowHeight = 0, width = 0;
		for (int i=0; i<stubs.size(); i++) {
			stub = (Stub)stubs.elementAt(i);
			String code = stub.getParameter("code");
			Applet applet = (Applet)Class.forName(code.replaceFirst("\\.class$", "")).getDeclaredConstructor().newInstance();
			applet.setStub(stub);
			int w = Integer.parseInt(stub.getParameter("width")), h = Integer.parseInt(stub.getParameter("height"));
			if (x + w > PAGEWIDTH && x > GAP) {
				x = GAP;
				y += rowHeight + GAP;
				rowHeight = 0;
			}
			applet.setBounds(insets.left + x, insets.top + y, w, h);
			x += w + GAP;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, h);
			applet.setVisible(false);
			viewer.add(applet);
			viewer.applets.addElement(applet);
		}
		viewer.setBounds(0, nextY, insets.left + insets.right + Math.max(width, 200), insets.top + insets.bottom + y + rowHeight + GAP);
		nextY += viewer.getHeight();
		viewer.setVisible(true);
		windows++;
		for (int i=0; i<viewer.applets.size(); i++) {
			Applet applet = (Applet)viewer.applets.elementAt(i);
			applet.init();
			applet.setVisible(true);
			applet.start();
		}
		return viewer;
	}

	private AppletViewer(URL page) {
		super(page.toString());
		this.page = page;
		setLayout(null);
	}

	/**
	 * Serves the folder on a free loopback port, once, with the file's time as Last-Modified and
	 * 404 for a missing file.
	 */
	private static synchronized int serve(final File folder) throws IOException {
		Integer port = (Integer)ports.get(folder);
		if (port == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					File file = new File(folder, exchange.getRequestURI().getPath());
					if (file.isFile()) {
						byte[] data = Files.readAllBytes(file.toPath());
						exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
							Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
						String type = URLConnection.guessContentTypeFromName(file.getName());
						if (type != null)
							exchange.getResponseHeaders().set("Content-Type", type);
						exchange.sendResponseHeaders(200, data.length);
						exchange.getResponseBody().write(data);
					} else
						exchange.sendResponseHeaders(404, -1);
					exchange.close();
				}
			});
			server.start();
			port = new Integer(server.getAddress().getPort());
			ports.put(folder, port);
		}
		return port.intValue();
	}

	static void print(String line) {
		printed.addElement(line);
		System.out.println(line);
	}

	/**
	 * Stops and destroys the page's applets and closes its window; closing the last window ends
	 * the program. It ends before the window is disposed of: an applet's thread that stop killed
	 * while it drew may have left AWT locked.
	 */
	public boolean handleEvent(Event evt) {
		if (evt.id == Event.WINDOW_DESTROY) {
			for (int i=0; i<applets.size(); i++) {
				((Applet)applets.elementAt(i)).stop();
				((Applet)applets.elementAt(i)).destroy();
			}
			if (--windows == 0)
				System.exit(0);
			dispose();
			return true;
		}
		return super.handleEvent(evt);
	}

	// AppletContext

	public AudioClip getAudioClip(final URL url) {
		final AudioClip clip = Applet.newAudioClip(url);
		return new AudioClip() {
			public void play() {
				print("play " + url);
				clip.play();
			}
			public void loop() {
				clip.loop();
			}
			public void stop() {
				clip.stop();
			}
		};
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// Always null in this stub, whereas a browser returns the applet with that name on the
		// page.
		return null;
	}

	public Enumeration getApplets() {
		return applets.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		print("showDocument " + url + " " + target);
	}

	public void showStatus(String status) {
		print("status " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	/**
	 * Always null in this stub, whereas the interface returns an iterator over the stored keys.
	 */
	public Iterator getStreamKeys() {
		return null;
	}

	/** One applet tag: its attributes and params, by lower-case name. */
	class Stub implements AppletStub {
		Hashtable parameters;

		Stub(Hashtable attributes) {
			parameters = attributes;
		}

		public boolean isActive() {
			return isShowing();
		}

		public URL getDocumentBase() {
			return page;
		}

		public URL getCodeBase() {
			// The page's own URL, where a browser gives the folder holding the code. Relative
			// names resolve the same against either.
			return page;
		}

		public String getParameter(String name) {
			return (String)parameters.get(name.toLowerCase());
		}

		public AppletContext getAppletContext() {
			return AppletViewer.this;
		}

		/**
		 * The request is ignored here, unlike a browser, which resizes the applet.
		 */
		public void appletResize(int width, int height) {
		}
	}
}
