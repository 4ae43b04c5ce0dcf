/*
 * Streams a remote desktop onto a full-screen canvas by polling a server over HTTP, decoding each
 * reply into pixels and painting them with scroll bars, a mode label and a mouse cursor. start
 * builds the canvas and runs it on its own thread. run waits until the canvas is shown, does a
 * capability exchange that sets the remote size w/h and may switch host, then loops. Each request
 * carries the viewport x/y, the zoom, the mouse state and any pending keyboard text, and each
 * reply is decoded either as a whole frame or as a diff against tmp. Key and command handlers on
 * the UI thread change the shared x, y, zoom, mode and mouse fields that the worker reads on its
 * next request. The loop stops after 5000 frames, on a non-OK status, on Exit or after 30 s
 * without a frame, and then returns to the login form once.
 */
package ro.fennodor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ro.fennodor.crypt.Crypto;
import ro.fennodor.sec.sec1.decode.SEDecode;

public class CanvasImgStream extends Canvas implements Runnable, CommandListener {
	/**
	 * Values for mode; only these two are assigned to it.
	 */
	int SCROLL_MODE = 0;
	int MOUSE_MODE = 1;

	/**
	 * Mouse event codes sent to the server as the mE parameter; -1 in mouseEvent means no event is
	 * pending.
	 */
	int MOUSE_LEFT_CLICK_SINGLE = 1;
	int MOUSE_LEFT_CLICK_DOUBLE = 2;
	int MOUSE_LEFT_DRAG = 5;
	
	int MOUSE_RIGHT_CLICK_SINGLE = 3;
	int MOUSE_RIGHT_CLICK_DOUBLE = 4;
	
	int MOUSE_RIGHT_DRAG = 6;

	/**
	 * Count of decoded frames; run stops at 5000.
	 */
	int index = 0;
	/**
	 * 24-bit RGB pixels of the current frame, one per screen pixel plus one spare, allocated in
	 * capabilityExchangeRequest.
	 */
	int[] img = null;
	/**
	 * 8-bit palette indices of the last decoded frame, kept as the base that the next diff frame
	 * is subtracted from.
	 */
	byte[] tmp = null;
	long timeStart = 0;
	/**
	 * Watchdog timestamp: paint and run stop the session when it is more than 30 s old.
	 */
	long timeLastImgReceived = 0;
	boolean runing = true;
	boolean paused = false;
	/**
	 * Viewport origin in remote-screen pixels; key handlers and moveMouse change it.
	 */
	int x = 0;
	int y = 0;
	
	int mouseX=0;
	int mouseY=0;
	
	/**
	 * Cursor speed per axis; arrow presses seed it with ±1, moveMouse grows it and key release
	 * resets it to 0.
	 */
	double mouseAccelX=0;
	double mouseAccelY=0;
	
	int mouseEvent=-1;
	/**
	 * True while the key of a single click is still held, so moveMouse can turn a long hold into a
	 * drag.
	 */
	boolean mouseMightDrag=false;
	long timeLastMouseClick=0;
	
	/**
	 * Remote screen size, -1 until the capability exchange succeeds.
	 */
	int w=-1;
	int h=-1;
	
	/**
	 * Zoom in percent: one remote pixel covers zoom/100 screen pixels.
	 */
	int zoom = 50;

	private String user = null;
	private String password = null;
	private boolean secure=false;

	private Form prevForm = null;
	private boolean returnedToLogin = false;
	private Main main = null;
	
	private  String host = "http://www.remote-access.example";

 private Command scrollMode = new Command("Scroll Mode", Command.OK, 1);
 private Command mouseMode = new Command("Mouse Mode", Command.OK, 2);
 private Command keybMode = new Command("Keyboard Mode", Command.OK, 3);
 private Command exit = new Command("Exit", Command.OK, 4);
 
 private int mode = SCROLL_MODE;
 
 /**
  * Viewport origin that the frame in img was requested for, so paint can shift the frame when x/y
  * have moved since.
  */
 private int xImg = 0;
 private int yImg = 0;
 
 Image mouseIcon = null;
 Image mouseHand= null;
 Image menu= null;
 
 /**
  * Text to type remotely; run sends it with the next request and then clears it.
  */
 public String keyboardEvent = "";
 
 public Crypto crypto = null;
 
 
 
	public CanvasImgStream(Main main, Form prevForm, String user,
			String password, boolean secure) {
		mouseIcon = getImageFromResources("/mouse.png");
		mouseHand = getImageFromResources("/hand.png");
		menu = getImageFromResources("/menu.png");
		this.prevForm = prevForm;
		this.main = main;
		this.secure = secure;
		crypto = new Crypto(user, password);
		this.user = user;
		// In secure mode the server gets crypto's encrypted password rather than the plain one.
		this.password = secure? crypto.getEncryptedPassword():password;
		addCommand(scrollMode);
		addCommand(mouseMode);
		addCommand(keybMode);
		addCommand(exit);
		setCommandListener(this);
		timeStart = System.currentTimeMillis();
		setFullScreenMode(true);
		timeLastImgReceived = System.currentTimeMillis();
		runing = true;
	}
	
	/**
	 * Returns null when loading the resource throws IOException.
	 */
	private Image getImageFromResources(String path) {
		try {
			return Image.createImage(getClass().getResourceAsStream(path));
		} catch (IOException e) {
		}
		return null;
	}
	
	protected void pointerDragged(int x, int y) {
	   super.pointerDragged(x,y);
	}

	protected void paint(Graphics g) {
		// Integer division means the session ends only at 31 s or more: 30999 ms gives 30, which
		// is not greater than 30.
		if ((System.currentTimeMillis()-timeLastImgReceived)/1000 > 30) runing = false;

		// Cursor motion is driven by painting; the repaint at the end of paint keeps the cursor
		// moving while a key is held.
		if (mode==MOUSE_MODE) moveMouse();
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(128, 128, 128);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (img != null) {
			// Shifts the frame by the scroll made since it was requested: with zoom 50 and x moved
			// 20 past xImg, the frame is drawn 10 screen pixels to the left.
			g.drawRGB(img, 0, getWidth(), -zoom*(x - xImg) / 100, -zoom*(y - yImg) / 100, getWidth(),
					getHeight(), false);
		}
		
		
		
		String message = "";
		
		// w and h stay -1 until capabilityExchangeRequest succeeds.
		if (w==-1 && h==-1) 
			message = "waiting for remote connection ...";
		else {
			if (mode==MOUSE_MODE)
				message = "mouse mode";
			if (mode==SCROLL_MODE)
				message = "scroll mode";
		}
		
		if (message.length()>0) {
			g.setColor(255, 255, 255);
			int wMsg = g.getFont().charsWidth(message.toCharArray(), 0, message.length());
			int hMsg = g.getFont().getHeight();
			g.fillRect(getWidth()-wMsg-12, getHeight()-22,wMsg+2, hMsg+2);
			g.setColor(0, 0, 0);
			g.drawString(message, getWidth()-wMsg-10, getHeight()-21, g.LEFT | g.TOP);
		}


		if (mode==MOUSE_MODE) {
			if ((mouseEvent!=MOUSE_LEFT_DRAG) && (mouseEvent!=MOUSE_RIGHT_DRAG))
				g.drawImage(mouseIcon, (mouseX -x) * zoom / 100, (mouseY -y) * zoom / 100,
						g.LEFT | g.TOP);
			else
				g.drawImage(mouseHand, (mouseX -x) * zoom / 100, (mouseY -y) * zoom / 100,
						g.HCENTER | g.VCENTER);
		}
		
		g.drawImage(menu,0 , getHeight(),g.LEFT | g.BOTTOM );
		
		if (w!=-1) { /* if w hasn't been exchanged no need to print scroll bars */
			
			{
				
				// The first test keeps w*zoom nonzero for the division below. posX maps x onto the
				// screen width, and widthX is the visible share of the remote width: screen 240, w
				// 1024, zoom 50 shows 480 remote pixels, so widthX = 100*240*240/(1024*50) = 112.
				if (((w * zoom / 100)!=0) && (w!=100)) {
					int posX = (getWidth()*x)/w;
					int widthX = (100*getWidth()*getWidth())/(w*zoom);
					g.setColor(0, 0, 40);
					g.fillRect(0,getHeight()-5,getWidth(),5);
					g.setColor(20, 20, 70);
					g.fillRect(0,getHeight()-2,getWidth(),2);
					g.setColor(0, 0, 0);
					g.fillRect(posX,getHeight()-5,widthX,4);
					g.setColor(200, 200, 240);
					g.drawRect(posX,getHeight()-5,widthX,4);
					g.setColor(150, 150, 190);
					g.drawRect(posX+1,getHeight()-4,widthX-2,1);
					g.setColor(100, 100, 140);
					g.drawRect(posX+1,getHeight()-3,widthX-2,1);
				}
			}

			{
				
				// Same as the horizontal bar, along the right edge, using h and the screen height.
				if (((h * zoom / 100)!=0) && (h!=100)) {
					int posY = (getHeight()*y)/h;
					int widthY = (100*getHeight()*getHeight())/(h*zoom);
					g.setColor(0, 0, 40);
					g.fillRect(getWidth()-5,0,5,getHeight());
					g.setColor(20, 20, 70);
					g.fillRect(getWidth()-2,0,2,getHeight());
					g.setColor(0, 0, 0);
					g.fillRect(getWidth()-5,posY,4,widthY);
					g.setColor(200, 200, 240);
					g.drawRect(getWidth()-5,posY,4,widthY);
					g.setColor(150, 150, 190);
					g.drawRect(getWidth()-4,posY+1,1,widthY-2);
					g.setColor(100, 100, 140);
					g.drawRect(getWidth()-3,posY+1,1,widthY-2);
				}
			}
		}
		// Keeps paint running while the cursor is accelerating, which drives moveMouse repeatedly.
		if (mode==MOUSE_MODE && ((mouseAccelX!=0) || (mouseAccelY!=0)))
			repaint();
	}
	
	/**
	 * Called from each paint in mouse mode. A single click whose key is still held more than 500
	 * ms after the press becomes a drag. Speed grows 20% per call up to ±255, so a held key
	 * reaches the cap after about 31 calls. The step is Util.sgn(speed) plus speed/32, truncated
	 * to int by the compound assignment; at the cap speed/32 is about 8. The cursor is clamped to
	 * [0,w]x[0,h], and the viewport follows it.
	 */
	private void moveMouse() {
		long timeCurrentMouseClick = System.currentTimeMillis();
		long delta = timeCurrentMouseClick-timeLastMouseClick;

		if (mouseMightDrag && mouseEvent==MOUSE_LEFT_CLICK_SINGLE && delta>500) {
			mouseEvent=MOUSE_LEFT_DRAG;
		}
		
		if (mouseMightDrag && mouseEvent==MOUSE_RIGHT_CLICK_SINGLE && delta>500) {
			mouseEvent=MOUSE_RIGHT_DRAG;
		}
		
		mouseAccelX *= 1.2;
		mouseAccelY *= 1.2;
		if (mouseAccelX>255) mouseAccelX = 255;
		if (mouseAccelX<-255) mouseAccelX = -255;
		if (mouseAccelY>255) mouseAccelY = 255;
		if (mouseAccelY<-255) mouseAccelY = -255;
		
		mouseX+= Util.sgn(mouseAccelX)+mouseAccelX/32;
		mouseY+= Util.sgn(mouseAccelY)+mouseAccelY/32;
		
		if (mouseX < 0) mouseX = 0;
		if (mouseY < 0) mouseY = 0;
		if (mouseX > w) mouseX = w;
		if (mouseY > h) mouseY = h;
		
		// A cursor left of or above the viewport pulls the origin to 10 remote pixels before it.
		if (mouseX < x) x = mouseX - 10;
		if (mouseY < y) y = mouseY - 10;
		
		// getWidth()*100/zoom is the visible width in remote pixels; past the right or bottom edge
		// the viewport moves so the cursor sits 40 pixels inside it.
		if (mouseX > x+getWidth()*100/zoom) x = mouseX - getWidth()*100/zoom + 40;
		if (mouseY > y+getHeight()*100/zoom) y = mouseY - getHeight()*100/zoom + 40;
	}

	public void run() {
		while (!isShown()) { /* started before it is set current: a return to login before that would be undone */
			try {Thread.sleep(50);} catch (InterruptedException e) {}
		}
		if (!capabilityExchangeRequest()) {
			returnToLogin();
			return;
		}
		System.out.println("index!");
		while (index < 5000 && runing) {
			if (paused) {
				// Refreshing the timestamp while paused keeps the 30 s watchdog from ending the
				// session during keyboard input.
				try {timeLastImgReceived = System.currentTimeMillis();Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				System.out.println("paused!");
				continue;
			}
			System.out.println("Index:"+index%60);
			HttpConnection connection = null;
			InputStream is = null;
			try {
				// Snapshot of the viewport, stored into xImg/yImg once this frame is decoded, so
				// later scrolling is drawn as an offset.
				int xTmp = x;
				int yTmp = y;
				
				String url = host+ "/mobile?"+(secure?"sec=t&":"")+"u=" + URLEncoder.encode(user, "UTF-8") + "&" + "p=" + URLEncoder.encode(password, "UTF-8")
							+ "&" + "x=" + x + "&" + "y=" + y + "&" + "s=1&" + "z=" + zoom;
				if (mode==MOUSE_MODE) {
					url+="&mX="+mouseX+"&mY="+mouseY; 
				}
				// May consume the pending mouse event, so each click is sent once.
				url+=getMouseEventAsURLFragment();
				if (keyboardEvent.length()>0) {
					url+="&k="+URLEncoder.encode(keyboardEvent, "UTF-8");
					keyboardEvent = "";
				}
				System.out.println("URL:"+host+"/mobile");
				connection = (HttpConnection) Connector.open(url);
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("Content-Type", "text plain");
				connection.setRequestProperty("Connection", "close");
				System.out.println("Status Line Code: "
						+ connection.getResponseCode());
				// Any status other than 200 ends the loop and returns to login.
				if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
					break;
				}

				is = connection.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream ();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
				    baos.write(buffer, 0, len);
				}
				
				System.out.println("Decript?");
				// Reply layout after optional decryption: byte 0 is the frame type, bytes 1-4 are
				// the big-endian length of the first compressed block, which starts at 5, and the
				// second block follows it. Bytes 00 00 01 2C give 300, so the second block starts
				// at 305.
				byte[] all = secure?crypto.performDecrypt(baos.toByteArray()):baos.toByteArray();
				System.out.println("Decript! Done!");
				
				int b1 = all[1] & 0xff;
				int b2 = all[2] & 0xff;
				int b3 = all[3] & 0xff;
				int b4 = all[4] & 0xff;
				
				int rleCompressedDataLength = ( b1<< 24) | (b2 << 16) | (b3 << 8) | (b4);
				System.out.println("RLE: "+rleCompressedDataLength);
				
				// The first block holds (value, count) pairs for runs; the second holds literal
				// bytes with run markers, and decodeRLE merges the two.
				byte[] rle = SEDecode.decompress(all, 5);
				
				
				
				byte[] content = SEDecode.decompress(all, 5+rleCompressedDataLength);

				byte[] out = decodeRLE(rle, content);
				// Type 0 is a whole frame and type 1 a diff against tmp; with any other type the
				// buffers stay as they were, but the frame is still repainted and counted.
				if (all[0] == 0) {//stand alone
					decodeImageStendalone(out);
				}
				if (all[0] == 1) {
					decodeImageDiff(out);
				}
				xImg = xTmp;
				yImg = yTmp;
				repaint();
				serviceRepaints();
				index++;
				timeLastImgReceived = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
				if ((System.currentTimeMillis()-timeLastImgReceived)/1000 > 30) runing = false; /* paint may never come */
				try {Thread.sleep(100);} catch (InterruptedException ie) {}
			} finally {
				close(is, connection);
			}
		}
		returnToLogin();
	}

	/**
	 * A single click is held back for 500 ms after the last key event, so a second press can still
	 * turn it into a double click. A drag is sent with every request until a click ends it; other
	 * events are sent once and then cleared.
	 */
	private String getMouseEventAsURLFragment() {
		if (mouseEvent==-1) return "";
		long timeCurrent = System.currentTimeMillis();
		long delta = timeCurrent-timeLastMouseClick;
		if (((mouseEvent==MOUSE_LEFT_CLICK_SINGLE) || (mouseEvent==MOUSE_RIGHT_CLICK_SINGLE)) && delta < 500 ) return "";
		
		String retURL="&mE="+mouseEvent;
		if ((mouseEvent !=MOUSE_LEFT_DRAG) && (mouseEvent !=MOUSE_RIGHT_DRAG))
			mouseEvent = -1;
		return retURL;
	}

	/**
	 * Reports the canvas size and sizes img/tmp to it. The first reply line gives the remote width
	 * and height, then optional tokens; a redirect= token replaces host for all later requests.
	 * Returns false on a non-200 status or any exception.
	 */
	private boolean capabilityExchangeRequest() {
		HttpConnection connection = null;
		InputStream is = null;
		try {

			connection = (HttpConnection) Connector.open(host+ "/mobile?"
					+ "action=capabilityExchange&" + (secure?"sec=t&":"")+"u=" + URLEncoder.encode(user, "UTF-8") + "&" + "p=" + URLEncoder.encode(password, "UTF-8")
					+ "&" + "w=" + (getWidth()) + "&" + "h=" + (getHeight())
					+ "&" + "full=" + true);
			System.out.println("W/H:"+(getWidth())+"/"+(getHeight()));
			img  = new int[(getWidth())*(getHeight())+1];
			tmp  = new byte[(getWidth())*(getHeight())+1];
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("Content-Type", "text plain");
			connection.setRequestProperty("Connection", "close");
			System.out.println("Status Line Code: "
					+ connection.getResponseCode());
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return false;
			}

				is = connection.openInputStream();
				String line = Util.readLine(is);
				System.out.println("Capabilites exchange response:"+line);
				String[] tokens = Util.tokenize(line);
				w = Integer.parseInt(tokens[0]);
				h = Integer.parseInt(tokens[1]);
				if (tokens.length>2) {
					for (int i = 2;i<tokens.length;i++) {
						if (tokens[i].startsWith("redirect=")) {
							host = tokens[i].substring("redirect=".length());
						}
					}
				}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(is, connection);
		}
		return false;
	}

	private static void close(InputStream is, HttpConnection connection) {
		try {
			if (is != null) is.close();
			if (connection != null) connection.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Synchronized because both the worker thread and the Exit command call it.
	 */
	private synchronized void returnToLogin() {
		if (returnedToLogin) return; /* once: the host breaks a form that is shown again while current */
		returnedToLogin = true;
		Display.getDisplay(main).setCurrent(prevForm);
	}

	/**
	 * Each content byte equal to -39 marks a run: the next rle value is written (count+32)+1
	 * times, where count is the unsigned byte after it. Runs are therefore 33 to 288 long, and the
	 * pair (7, 0) yields 33 bytes of 7. Other bytes are copied as they are. The output has one
	 * byte per screen pixel.
	 */
	private byte[] decodeRLE(byte[] rle, byte[] content) {
		byte[] out = new byte[getWidth() * getHeight()];
		int index = 0;
		int rlePos = 0;
		for (int i = 0; i < content.length; i++) {
			if (content[i] == -39) {
				for (int j = 0; j <= ((rle[rlePos + 1] & 0xff) + 32); j++) {
					out[index++] = rle[rlePos];
				}
				rlePos += 2;
			} else {
				out[index++] = content[i];
			}
		}

		return out;
	}

	/**
	 * Each pixel is its previous value minus the received byte, masked to 0..255: tmp 50 and out 3
	 * give 47. tmp keeps the result for the next diff.
	 */
	private void decodeImageDiff(byte[] out) {
		int srcIndex = 0;
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				int thisLineInt = (tmp[y * getWidth() + x] - out[srcIndex++]) & 0xff;
				tmp[y * getWidth() + x] = (byte) thisLineInt;
				img[y * getWidth() + x] = rgb8to24(thisLineInt);
			}
		}
	}

	/**
	 * The first row is literal; every later row is the row above minus the received byte, with
	 * byte wraparound: 100 minus -2 gives 102.
	 */
	private void decodeImageStendalone(byte[] out) {


		int srcIndex = 0;
		for (int x = 0; x < getWidth(); x++) {
			tmp[x] = out[srcIndex++];
			img[x] = rgb8to24(tmp[x] & 0xff);
		}

		for (int y = 1; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				byte thisLine = (byte) (tmp[(y - 1) * getWidth() + x] - out[srcIndex++]);
				tmp[y * getWidth() + x] = thisLine;
				img[y * getWidth() + x] = rgb8to24(thisLine & 0xff);
			}
		}
	}

	/**
	 * RGB 24 bits [0..256) => RGB 8 bits [1..217)
	 */
	public static int rgb24to8(int pixel) {
		int r = (pixel & 0x00ff0000) >> 16;
		int g = (pixel & 0x0000ff00) >> 8;
		int b = (pixel & 0x000000ff) >> 0;

		// Each channel is cut into six levels: 42 gives 0, 43 gives 1 and 255 gives 5. White gives
		// 1+5*36+5*6+5 = 216.
		r = 6 * r / 256;
		g = 6 * g / 256;
		b = 6 * b / 256;

		return 1 + r * 6 * 6 + g * 6 + b;
	}

	/**
	 * RGB 8 bits [1..217) => RGB 24 bits [0..256)
	 */
	private int rgb8to24(int pixel) {
		// Undoes the +1, then reads the base-6 digits b, g, r and scales each to 0, 51, ..., 255:
		// 216 becomes 215, giving b=5, g=5, r=5, which is 0xFFFFFF.
		pixel--;
		int b = pixel % 6;
		pixel = (pixel - b) / 6;
		int g = pixel % 6;
		pixel = (pixel - g) / 6;
		int r = pixel % 6;
		r = (255 * r / 5) & 0xff;
		g = (255 * g / 5) & 0xff;
		b = (255 * b / 5) & 0xff;
		return (r << 16) | (g << 8) | (b);
	}

	protected void keyPressed(int keyCode) {
		
		int gameAction = getGameAction(keyCode);
		System.out.println("Game action:"+gameAction+"/"+keyCode);
		if (keyCode == -6) setFullScreenMode(false); /* left soft key: the host shows the commands only out of full screen */
		if (mode == SCROLL_MODE ) {
			if (gameAction == Canvas.LEFT) {
				// A step of 2500/zoom remote pixels is about 25 screen pixels at any zoom: zoom 50
				// moves 50 remote pixels.
				x-=2500/zoom;
			}
			if (gameAction == Canvas.RIGHT) {
				x+=2500/zoom;
			}
			if (gameAction == Canvas.UP) {
				y-=2500/zoom;
			}
			if (gameAction == Canvas.DOWN) {
				y+=2500/zoom;
			}
		}
		else if (mode == MOUSE_MODE)
		{
			// keyReleased also sets timeLastMouseClick, so delta is the time since the last press
			// or release.
			long timeCurrentMouseClick = System.currentTimeMillis();
			long delta = timeCurrentMouseClick-timeLastMouseClick;
			timeLastMouseClick = timeCurrentMouseClick;
			
			
			// Key 1 or fire acts as the left button and key 3 as the right. During a drag either
			// key ends it; a repeat within 500 ms makes a double click; otherwise a single click
			// starts and may become a drag.
			if (((keyCode==Canvas.KEY_NUM1) || (gameAction==Canvas.FIRE))) {
				if (mouseEvent==MOUSE_RIGHT_DRAG || mouseEvent==MOUSE_LEFT_DRAG) {
					mouseEvent=-1;
				} else if (mouseEvent==MOUSE_LEFT_CLICK_SINGLE && delta< 500) {
					mouseEvent=MOUSE_LEFT_CLICK_DOUBLE;
				} else {
					mouseEvent= MOUSE_LEFT_CLICK_SINGLE;
					mouseMightDrag = true;
					}
			} else if (keyCode==Canvas.KEY_NUM3) {
				if (mouseEvent==MOUSE_RIGHT_DRAG || mouseEvent==MOUSE_LEFT_DRAG) {
					mouseEvent=-1;
				} else if (mouseEvent==MOUSE_RIGHT_CLICK_SINGLE && delta< 500) {
					mouseEvent=MOUSE_RIGHT_CLICK_DOUBLE;
				} else {
					mouseEvent= MOUSE_RIGHT_CLICK_SINGLE;
					mouseMightDrag = true;
					}
			} else {
				// Any other key, arrows included, drops a pending click, but not a drag.
				if ((mouseEvent!=MOUSE_LEFT_DRAG) && (mouseEvent!=MOUSE_RIGHT_DRAG))
					mouseEvent = -1;
			}
			if (gameAction == Canvas.LEFT) {
				mouseAccelX-=1;
			}
			if (gameAction == Canvas.RIGHT) {
				mouseAccelX=1;
			}
			if (gameAction == Canvas.UP) {
				mouseAccelY=-1;
			}
			if (gameAction == Canvas.DOWN) {
				mouseAccelY=1;
			}
		}
		
		// Zoom moves in steps of 25: # lowers it and stops at 25, * raises it with no upper limit.
		if (keyCode == Canvas.KEY_POUND && zoom > 25) {
			zoom-=25;
		}
		if (keyCode == Canvas.KEY_STAR) {
			zoom+=25;
		}
		repaint();
		serviceRepaints();
	}
	

	/**
	 * Releasing a key ends drag detection and stops the cursor, and records the time used by the
	 * 500 ms click and double-click tests.
	 */
	protected void keyReleased(int keyCode) {
		if (mode == MOUSE_MODE) {
			mouseMightDrag = false;
			timeLastMouseClick = System.currentTimeMillis();
		}
		mouseAccelX=0;
		mouseAccelY=0;
	}

	public void commandAction(Command c, Displayable d) {
		// Restores full screen, which the left soft key turned off so the commands could show.
		setFullScreenMode(true);
		if (c == mouseMode) {
			mode = MOUSE_MODE;
			// Puts the cursor 10 remote pixels inside the current viewport.
			mouseX=x+10;
			mouseY=y+10;
		} else if (c == scrollMode) {
			mode = SCROLL_MODE;
		} else if (c == keybMode) {
			pause();
			new KeyboardForm(this, main);
		} else if (c == exit) {
			// Stops the worker loop; its own later returnToLogin then does nothing.
			runing=false;
			returnToLogin();
		}
		repaint();
		serviceRepaints();

	}
	
	/**
	 * The worker starts before the caller makes the canvas current; run waits for isShown before
	 * its first request.
	 */
	public static Displayable start(final Main parent, final Form prevForm, final String user,
			final String password, final boolean secure) {
		final CanvasImgStream canvas = new CanvasImgStream(parent,prevForm, user, password, secure);
		new Thread(canvas).start();
		return canvas;
	}

	public void resume() {
		paused=false;
		System.out.println("Resumed!");
	}
	
	/**
	 * Read by the worker loop, which then idles in 100 ms steps without sending requests.
	 */
	public void pause() {
		paused=true;
		System.out.println("Paused!");
	}
}
