/*
 * Runs the MIDlet end to end. The setup starts a RemoteAccessStub HTTP server on a free port and
 * points the http.proxyHost and http.proxyPort settings at it, then launches Main in headless
 * MicroEmulator. Tests press commands and keys on the live screens. They check the canvas's pixel
 * array against the generated 400x300 screen and the raw queries the server records in the shared
 * list. After each test the hook leaves any canvas and waits for the login form and for requests
 * to stop. The last test checks RemoteAccessStub.compress against SEDecode.decompress directly.
 */
package ro.fennodor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import ro.fennodor.sec.sec1.decode.SEDecode;
import ro.fennodor.stub.RemoteAccessStub;

/** The jobs, with the MIDlet in headless MicroEmulator and the stub server behind the proxy settings. */
public class JobsTest {
	static final String USER = "ana";
	static final String PASSWORD = "s3 cr&t"; // reserved URL characters
	/**
	 * The remote screen that frames are cut from; assertShows reads it again to work out each
	 * expected pixel.
	 */
	static BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
	/**
	 * The very list the server appends every raw query to, so requests are checked without parsing
	 * HTTP.
	 */
	static List<String> queries = RemoteAccessStub.queries;
	static Main main;
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// This fills the screen with stripes of six greys, 7 pixels wide and 5 high. For example,
		// pixel (8, 0) gives (8/7 + 0/5) % 6 = 1, so its colour is 0x010101 * 51 = 0x333333.
		for (int p = 0; p < 400 * 300; p++) {
			screen.setRGB(p % 400, p / 400, 0x010101 * 51 * ((p % 400 / 7 + p / 400 / 5) % 6)); // greys: no 0xD9 shifts
		}
		// The server runs and both proxy settings are in place before the MIDlet is launched.
		startStub();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Loading Main with the system class loader makes it the test's own class, so the cast to
		// Main below can succeed.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ro.fennodor.Main"});
		main = (Main) MIDletBridge.getCurrentMIDlet();
	}

	/** The stub on a free port, where the proxy settings send the MIDlet's requests. */
	static void startStub() throws Exception {
		// Binding port 0 on loopback picks a free port. The socket is closed at once so that
		// RemoteAccessStub.start can bind that number.
		ServerSocket free = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress());
		int port = free.getLocalPort();
		free.close();
		server = RemoteAccessStub.start(port, USER, PASSWORD, screen);
		System.setProperty("http.proxyPort", "" + port);
	}

	static Displayable current() {
		return Display.getDisplay(main).getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked every 20 ms and before the deadline, so a condition that is
		// already true returns at once; after 20 s the assertion fails with the given text.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	static void waitForQuiet() throws Exception {
		// n starts at -1, so there is always at least one 700 ms sleep. The wait ends only when no
		// query arrived during a whole 700 ms.
		for (int n = -1; n != queries.size(); Thread.sleep(700)) {
			n = queries.size();
		}
	}

	static void press(Object on, String command) throws Exception {
		// getDeclaredField finds only fields declared in the object's own class, so the command
		// must be a field of that exact class.
		Field field = on.getClass().getDeclaredField(command);
		field.setAccessible(true);
		((CommandListener) on).commandAction((Command) field.get(on), current());
	}

	/** Waits until the display shows a screen of that class. */
	static <T> T showing(final Class<T> type) throws Exception {
		waitFor("showing " + type, () -> type.isInstance(current()));
		return type.cast(current());
	}

	/**
	 * This sets the form's fields directly and calls commandAction as a Login press would; it does
	 * not wait for the next screen.
	 */
	static void login(String password, boolean secure) throws Exception {
		main.user.setString(USER);
		main.password.setString(password);
		main.secure.setSelectedIndex(0, secure);
		main.commandAction(main.login, main.form);
	}

	static CanvasImgStream loginAndWaitFrame(boolean secure) throws Exception {
		login(PASSWORD, secure);
		CanvasImgStream canvas = showing(CanvasImgStream.class);
		waitFrames(canvas, 1);
		return canvas;
	}

	static void waitFrames(final CanvasImgStream canvas, int frames) throws Exception {
		// The target counts from the canvas's index now, so waitFrames(canvas, 2) waits for two
		// frames after the call, not since login.
		final int target = canvas.index + frames;
		waitFor("frames", () -> canvas.index >= target);
	}

	/** Canvas pixel (i, j) shows remote pixel (x + i*100/z, y + j*100/z), black outside the screen. */
	static void assertShows(CanvasImgStream canvas, int x, int y, int z) {
		int w = canvas.getWidth();
		for (int p = 0; p < w * canvas.getHeight(); p++) {
			// Multiplication comes before the integer division. With z = 50, canvas column 3 shows
			// remote column x + 3*100/50 = x + 6. The expected colour is compared with the alpha
			// byte cleared.
			int rx = x + p % w * 100 / z, ry = y + p / w * 100 / z;
			boolean inside = rx >= 0 && ry >= 0 && rx < 400 && ry < 300;
			assertEquals("pixel " + p, inside ? screen.getRGB(rx, ry) & 0xffffff : 0, canvas.img[p]);
		}
	}

	static void assertBackAtLogin() throws Exception {
		// Also waiting for requests to stop keeps a late request from this test out of the next
		// test's checks on queries.
		waitFor("login screen", () -> current() == main.form);
		waitForQuiet();
	}

	/** A key on the login form, then Help: the form must take keys after the canvas left it. */
	static void assertLoginTakesKeys() throws Exception {
		// The key goes through the emulator's display access to whatever screen is current, which
		// should be the login form.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM0);
		main.commandAction(main.help, main.form);
		press(showing(HelpForm.class), "back");
		assertBackAtLogin();
	}

	@After
	public void exitCanvas() throws Exception {
		if (current() instanceof CanvasImgStream) {
			press(current(), "exit");
		}
		assertBackAtLogin();
	}

	@Test
	public void job1StartShowsLoginScreen() {
		assertSame(main.form, current());
		assertTrue(main.form.get(0) instanceof TextField);
		assertEquals(TextField.PASSWORD, ((TextField) main.form.get(1)).getConstraints() & TextField.PASSWORD);
		assertEquals("secure", ((ChoiceGroup) main.form.get(2)).getString(0));
	}

	@Test
	public void job2HelpAndBack() throws Exception {
		main.commandAction(main.help, main.form);
		press(showing(HelpForm.class), "back");
		assertBackAtLogin();
	}

	@Test
	public void job3LoginShowsStandaloneThenDifferenceFrames() throws Exception {
		CanvasImgStream canvas = loginAndWaitFrame(false);
		// PASSWORD's space and & arrive as %20 and %26, so "s3 cr&t" is sent as "s3%20cr%26t". The
		// w and h values are the canvas's own size.
		assertTrue(queries.contains("action=capabilityExchange&u=ana&p=s3%20cr%26t&w=" + canvas.getWidth() + "&h=" + canvas.getHeight() + "&full=true"));
		// At zoom 50 each canvas pixel shows every second remote pixel from (0, 0). Both the first
		// frame after login and two later frames must match.
		assertShows(canvas, 0, 0, 50);
		waitFrames(canvas, 2);
		assertShows(canvas, 0, 0, 50);
		assertEquals(400, canvas.w);
		assertEquals(300, canvas.h);
	}

	@Test
	public void job3WrongPasswordReturnsToLogin() throws Exception {
		login("wrong", false);
		// This waits until the server has seen the wrong password before it checks that the login
		// form is back.
		waitFor("refused", () -> queries.get(queries.size() - 1).contains("u=ana&p=wrong&"));
		assertBackAtLogin();
		assertLoginTakesKeys();
	}

	@Test
	public void job4ScrollAndZoomChangeTheRequestAndPicture() throws Exception {
		CanvasImgStream canvas = loginAndWaitFrame(false);
		// One RIGHT and one DOWN are expected to move x and y from 0 to 50. STAR raises the zoom
		// from 50 to 75, sent along with s=1.
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(Canvas.KEY_STAR);
		waitFrames(canvas, 2);
		assertTrue(String.join(" ", queries).contains("&x=50&y=50&s=1&z=75"));
		assertShows(canvas, 50, 50, 75);
		// Two POUND presses take the zoom from 75 down to 25.
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyPressed(Canvas.KEY_POUND);
		waitFrames(canvas, 2);
		assertShows(canvas, 50, 50, 25);
		canvas.keyPressed(Canvas.KEY_POUND); // no further out than 25
		// At zoom 25 one LEFT takes x from 50 to -50, a step of 100 against 50 at zoom 50. The
		// columns left of the remote screen must then be black.
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		waitFrames(canvas, 2);
		assertShows(canvas, -50, 50, 25);
	}

	@Test
	public void job5MouseMoveAndDoubleClickReachTheServer() throws Exception {
		CanvasImgStream canvas = loginAndWaitFrame(false);
		// In mouse mode, RIGHT is held for 300 ms before it is released. Two press and release
		// pairs of KEY_NUM1 make up the double click.
		press(canvas, "mouseMode");
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		Thread.sleep(300);
		canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
		canvas.keyPressed(Canvas.KEY_NUM1);
		canvas.keyReleased(Canvas.KEY_NUM1);
		canvas.keyPressed(Canvas.KEY_NUM1);
		canvas.keyReleased(Canvas.KEY_NUM1);
		// The expected request has mE=2, with the pointer's y still at 10 and its x above 10 after
		// the move right.
		final Pattern click = Pattern.compile("&mX=(\\d+)&mY=10&mE=2");
		waitFor("double click", () -> click.matcher(String.join(" ", queries)).find());
		Matcher m = click.matcher(String.join(" ", queries));
		m.find();
		assertTrue("moved right: " + m.group(), Integer.parseInt(m.group(1)) > 10);
	}

	@Test
	public void job6KeyboardTextReachesTheServer() throws Exception {
		CanvasImgStream canvas = loginAndWaitFrame(false);
		press(canvas, "keybMode");
		KeyboardForm keyboard = showing(KeyboardForm.class);
		// Non-ASCII letters and the reserved &, = and % test how k is encoded. The queries are
		// URL-decoded as UTF-8 before the search, so the text must come back unchanged.
		keyboard.text.setString("h\u00e9llo w\u00f6rld&=%");
		keyboard.commandAction(keyboard.ok, keyboard);
		// OK must return to the same canvas object, not a new one.
		assertSame(canvas, showing(CanvasImgStream.class));
		waitFor("typed text", () -> URLDecoder.decode(String.join(" ", queries), "UTF-8").contains("&k=h\u00e9llo w\u00f6rld&=%"));
	}

	@Test
	public void job7SecureLoginDecryptsFramesAndHidesThePassword() throws Exception {
		// Only queries sent after this point are checked, so plain-password requests from earlier
		// tests do not count.
		int first = queries.size();
		CanvasImgStream canvas = loginAndWaitFrame(true);
		assertShows(canvas, 0, 0, 50);
		for (String query : new ArrayList<String>(queries.subList(first, queries.size()))) {
			assertTrue(query.contains("sec=t&") && !query.contains(PASSWORD));
		}
		press(canvas, "exit");
		assertBackAtLogin();
		login("wrong", true);
		waitFor("refused", () -> queries.get(queries.size() - 1).contains("sec=t&u=ana&p="));
		assertBackAtLogin();
	}

	@Test
	public void job8ExitShowsLoginAndStopsRequests() throws Exception {
		CanvasImgStream canvas = loginAndWaitFrame(false);
		press(canvas, "exit");
		assertBackAtLogin();
		int n = queries.size();
		// No new query in half a second shows that the canvas stopped requesting after exit.
		Thread.sleep(500);
		assertEquals(n, queries.size());
		assertLoginTakesKeys();
	}

	@Test
	public void job8ThirtySecondsWithoutAFrameShowLogin() throws Exception {
		final CanvasImgStream canvas = loginAndWaitFrame(false);
		waitFor("time-out", () -> {
			// Each poll pushes the last-frame time back 31 s, past thirty seconds, and makes the
			// canvas paint. Repeating this until the form shows allows for frames that arrive in
			// between.
			canvas.timeLastImgReceived -= 31000;
			canvas.keyPressed(Canvas.KEY_NUM0); // paints
			return current() == main.form;
		});
		waitForQuiet();
		final CanvasImgStream unpainted = loginAndWaitFrame(false);
		server.stop(0); // every request fails, and nothing paints
		// Here the time is pushed back with no key press, so the form must come back without the
		// test causing a repaint.
		waitFor("time-out without a paint", () -> {
			unpainted.timeLastImgReceived -= 31000;
			return current() == main.form;
		});
		login(PASSWORD, false); // the capability exchange fails too
		Thread.sleep(700);
		// n is counted while no server runs; queries only grows by requests a running server
		// receives.
		int n = queries.size();
		// startStub binds a new free port and points http.proxyPort at it, so any later request
		// from the failed login would be recorded.
		startStub();
		Thread.sleep(700);
		assertEquals("requests after a failed login", n, queries.size());
	}

	@Test
	public void job9DecompressGivesBackWhatWasCompressedPastDictionaryResets() throws Exception {
		byte[] data = new byte[60000];
		new Random(7).nextBytes(data);
		// Bytes 0 to 29999 stay random. From 30000 on, byte i copies byte i % 500; for example,
		// data[30001] = data[1].
		for (int i = 30000; i < data.length; i++) {
			data[i] = data[i % 500]; // repeats: multi-byte and overlapping blocks
		}
		assertDecompressesTo(data);
		data = new byte[200000];
		for (int i = 0; i < data.length; i++) {
			// For example, i = 14 gives 2 and i = 2100 gives (byte) 300 = 44; all other bytes are
			// 0.
			data[i] = (byte) (i % 7 == 0 ? i / 7 : 0); // mostly one byte: many blocks start with it
		}
		assertDecompressesTo(data);
	}

	/** The stub's compression of data, read back by SEDecode at a frame's offset. */
	static void assertDecompressesTo(byte[] data) throws Exception {
		byte[] compressed = RemoteAccessStub.compress(data);
		byte[] framed = new byte[compressed.length + 5];
		// Five leading zero bytes come before the compressed data. SEDecode is given offset 5 and
		// must still return exactly the original bytes.
		System.arraycopy(compressed, 0, framed, 5, compressed.length);
		assertArrayEquals(data, SEDecode.decompress(framed, 5));
	}
}
