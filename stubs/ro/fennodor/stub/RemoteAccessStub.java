/*
 * Stand-in for the remote-access service and the remote computer behind it (outside code).
 * A JDK HTTP server on 127.0.0.1 that answers CanvasImgStream's capability exchange and frame
 * requests with frames cut from a PNG standing for the remote screen, and prints each frame
 * request's x, y, z, mX, mY, mE and k where the remote computer would act on them.
 * Usage: RemoteAccessStub PORT USER PASSWORD SCREEN.png
 */
package ro.fennodor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import ro.fennodor.CanvasImgStream;
import ro.fennodor.io.RangeCodecImpl;
import ro.fennodor.sec.sec1.decode.SEBlock;
import ro.fennodor.sec.sec1.decode.SEDecode;
import ro.fennodor.sec.sec1.decode.SETree;

public class RemoteAccessStub implements HttpHandler {
	/** The raw query of every request, in order. */
	public static final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

	private final String user;
	private final String password;
	private final BufferedImage screen;
	private int w;
	private int h;
	/** The colour indexes the client holds; null until a standalone frame is due. */
	private int[] previous;

	public RemoteAccessStub(String user, String password, BufferedImage screen) {
		this.user = user;
		this.password = password;
		this.screen = screen;
	}

	public static HttpServer start(int port, String user, String password, BufferedImage screen) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile", new RemoteAccessStub(user, password, screen));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], ImageIO.read(new File(args[3])));
		System.out.println("remote-access stub on 127.0.0.1:" + args[0]);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String raw = exchange.getRequestURI().getRawQuery();
			queries.add(raw);
			Map<String, String> q = new HashMap<String, String>();
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			boolean sec = "t".equals(q.get("sec"));
			String expected = sec ? hex(sha256(user + ":" + password)) : password;
			byte[] body;
			if (!user.equals(q.get("u")) || !expected.equals(q.get("p"))) {
				exchange.sendResponseHeaders(403, -1);
				return;
			}
			if ("capabilityExchange".equals(q.get("action"))) {
				w = Integer.parseInt(q.get("w"));
				h = Integer.parseInt(q.get("h"));
				previous = null;
				body = (screen.getWidth() + " " + screen.getHeight() + "\n").getBytes();
			} else {
				System.out.println("p=" + q.get("p") + " x=" + q.get("x") + " y=" + q.get("y") + " z=" + q.get("z") + " mX=" + q.get("mX")
						+ " mY=" + q.get("mY") + " mE=" + q.get("mE") + " k=" + q.get("k"));
				body = frame(Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y")), Integer.parseInt(q.get("z")));
				if (sec) {
					body = encrypt(body);
				}
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** A standalone or difference frame of the view port (x, y) at zoom z, as CanvasImgStream reads it. */
	byte[] frame(int x, int y, int z) throws IOException {
		int[] index = new int[w * h];
		byte[] diff = new byte[w * h];
		for (int p = 0; p < index.length; p++) {
			int rx = x + (p % w) * 100 / z;
			int ry = y + (p / w) * 100 / z;
			boolean inside = rx >= 0 && ry >= 0 && rx < screen.getWidth() && ry < screen.getHeight();
			int value = CanvasImgStream.rgb24to8(inside ? screen.getRGB(rx, ry) : 0);
			int ref = previous != null ? previous[p] : (p >= w ? index[p - w] : -1);
			if (ref != -1 && ((ref - value) & 0xff) == 0xD9) {
				value--; // 0xD9 is the run escape: the neighbouring colour goes instead
			}
			index[p] = value;
			diff[p] = (byte) (ref == -1 ? value : ref - value);
		}
		byte type = (byte) (previous == null ? 0 : 1);
		previous = index;

		ByteArrayOutputStream runs = new ByteArrayOutputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int p = 0; p < diff.length;) {
			int run = 1;
			while (p + run < diff.length && run < 288 && diff[p + run] == diff[p]) {
				run++;
			}
			if (run >= 33) {
				content.write(0xD9);
				runs.write(diff[p]);
				runs.write(run - 33);
				p += run;
			} else {
				content.write(diff[p++]);
			}
		}
		byte[] compressedRuns = compress(runs.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(type);
		for (int s = 24; s >= 0; s -= 8) {
			out.write(compressedRuns.length >>> s);
		}
		out.write(compressedRuns);
		out.write(compress(content.toByteArray()));
		return out.toByteArray();
	}

	/** SE compression: the exact mirror of SEDecode.decompress, its dictionary kept in SETree. */
	public static synchronized byte[] compress(byte[] in) {
		RangeEncoder encoder = new RangeEncoder();
		int n = in.length;
		for (int s = 24; s >= 0; s -= 8) {
			encoder.encode((n >>> s) & 0xff, 1, 256);
		}
		if (n > 0) {
			encoder.encode(in[0] & 0xff, 1, 256);
		}
		SETree tree = new SETree();
		int position = 1;
		int previousLength = -1;
		int positionToAdd = -1;
		while (position < n) {
			if (SETree.count_allBlocks == SEDecode.MAX_DICT_SIZE) {
				tree.reset();
				previousLength = -1;
			}
			byte first = in[position];
			int block = first + 128;
			int length = 1;
			for (int k = 0; k < SETree.count_synch1Blocks[first & 0xff]; k++) {
				int l = match(in, SETree.synch1Blocks[first & 0xff][k], position);
				if (l > length) {
					length = l;
					block = SETree.synch1Blocks[first & 0xff][k];
				}
			}
			byte last = in[position - 1];
			int block1 = -1;
			int length1 = 0;
			for (int k = 0; k < SETree.count_synch1Blocks[last & 0xff]; k++) {
				int l = match(in, SETree.synch1Blocks[last & 0xff][k], position - 1);
				if (l - 1 > length && l > length1) {
					length1 = l;
					block1 = k;
				}
			}
			if (block1 != -1) {
				encoder.encodeSynch(1, SEDecode.MAX_SYNCH_SIZE + 1);
				encoder.encode(block1, 1, SETree.count_synch1Blocks[last & 0xff]);
				position += length1 - 1;
				length = length1;
			} else {
				encoder.encodeSynch(0, SEDecode.MAX_SYNCH_SIZE + 1);
				encoder.encode(block, 1, SETree.count_allBlocks);
				position += length;
			}
			if (previousLength != -1) {
				int start = positionToAdd - previousLength;
				tree.addBlock(new SEBlock(previousLength + 1, start), in[start]);
			}
			previousLength = position < n ? length : -1;
			positionToAdd = position;
		}
		return encoder.finish();
	}

	/** The block's length where it stands at in[position], else 0. */
	private static int match(byte[] in, int index, int position) {
		SEBlock block = SETree.allBlocks[index];
		if (position + block.lenght > in.length) {
			return 0;
		}
		for (int i = 0; i < block.lenght; i++) {
			if (in[block.positionInPrevStream + i] != in[position + i]) {
				return 0;
			}
		}
		return block.lenght;
	}

	/** The range encoder that RangeCodecImpl decodes: low with its carry, and the same adaptive model. */
	static class RangeEncoder {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private long low = 0;
		private long range = 0xFFFFFFFFL;
		private int cache = 0;
		private long cacheSize = 1;
		private int[] freq;
		private int total;

		void encode(long start, long size, long totalFreq) {
			range /= totalFreq;
			low += start * range;
			range *= size;
			while (range < RangeCodecImpl.TOP) {
				range <<= 8;
				shiftLow();
			}
		}

		void encodeSynch(int symbol, int n) {
			if (freq == null) {
				freq = new int[n];
				java.util.Arrays.fill(freq, 1);
				total = n;
			}
			long start = 0;
			for (int i = 0; i < symbol; i++) {
				start += freq[i];
			}
			encode(start, freq[symbol], total);
			total = RangeCodecImpl.adapt(freq, symbol, total);
		}

		private void shiftLow() {
			if (low < 0xFF000000L || low > 0xFFFFFFFFL) {
				int carry = (int) (low >>> 32);
				int temp = cache;
				do {
					out.write(temp + carry);
					temp = 0xFF;
				} while (--cacheSize != 0);
				cache = (int) ((low >>> 24) & 0xff);
			}
			cacheSize++;
			low = (low & 0x00FFFFFFL) << 8;
		}

		byte[] finish() {
			for (int i = 0; i < 5; i++) {
				shiftLow();
			}
			return out.toByteArray();
		}
	}

	private byte[] encrypt(byte[] body) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(password), "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(iv);
		out.write(cipher.doFinal(body));
		return out.toByteArray();
	}

	private static byte[] sha256(String text) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes());
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}
}
