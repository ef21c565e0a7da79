package alpha.thunderstorm.free.livewallpaper.service;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Decodes a GIF file into one or more frames.
 */

public class GifDecoder {

	/**
	 * File read status: No errors.
	 */
	public static final int STATUS_OK = 0;

	/**
	 * File read status: Error decoding file (may be partially decoded)
	 */
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * File read status: Unable to open source.
	 */
	public static final int STATUS_OPEN_ERROR = 2;
	protected InputStream input;
	protected int status;
	protected int width; // full image width
	protected int height; // full image height
	protected boolean hasGlobalColorTable;
	protected int globalColorTableSize;
	protected int[] globalColorTable; // global color table
	protected int[] localColorTable; // local color table
	protected int[] activeColorTable; // active color table
	protected int bgColorIndex; // background color index
	protected int bgColor; // background color
	protected int prevBgColor; // previous background color
	protected int pixelAspect; // pixel aspect ratio
	protected boolean hasLocalColorTable; // local color table flag
	protected boolean interlaced; // interlace flag
	protected int localColorTableSize; // local color table size
	protected int frameX; // current frame x position
	protected int frameY; // current frame y position
	protected int frameWidth; // current frame width
	protected int frameHeight; // current frame height
	protected int prevFrameX; // previous frame x position
	protected int prevFrameY; // previous frame y position
	protected int prevFrameWidth; // previous frame width
	protected int prevFrameHeight; // previous frame height
	protected int transparentIndex;
	protected Bitmap currentImage; // current frame
	protected Bitmap prevBitmap; // previous frame
	protected byte[] pixels; // current frame pixels
	protected Vector<GifFrame> frames; // decoded frames
	protected Vector<Integer> frameTimes;
	protected Object[] frameTimeArray;
	protected int totalDuration;
	protected int frameCount;
	protected int loopCount = 1; // iterations; 0 = repeat forever

	protected byte[] block = new byte[256]; // current data block
	protected int blockSize = 0; // block size

	// last graphic control extension info
	protected int disposalMethod = 0;
	// 0=no action; 1=leave in place; 2=restore to bg; 3=restore to prev
	protected int prevDisposalMethod = 0;
	protected boolean hasTransparency = false;
	protected int frameDelay = 0; // delay in milliseconds
	// LZW decoder working arrays
	protected short[] prefixes;
	protected byte[] suffixes;
	protected byte[] pixelStack;

	/**
	 * Decodes LZW image data into pixel array.
	 */
	protected void decodePixels() {
		int nullCode = -1;
		// Decodes one frame's LZW stream into pixels, one palette index per byte and frameWidth *
		// frameHeight indices in row order. Any indices the stream does not supply are left as 0.
		int npix = frameWidth * frameHeight;
		int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;

		if ((pixels == null) || (pixels.length < npix)) {
			pixels = new byte[npix]; // allocate new pixel array
		}
		if (prefixes == null) {
			prefixes = new short[4096];
		}
		if (suffixes == null) {
			suffixes = new byte[4096];
		}
		if (pixelStack == null) {
			// A single string can hold up to 4096 entries, and the code == available case pushes
			// one more byte, so the stack needs 4097 slots.
			pixelStack = new byte[4097];
		}

		// Initialize GIF data stream decoder.

		data_size = readByte();
		// Codes below clear are literal palette indices. With data_size 8, clear is 256,
		// end_of_information is 257, the first free table slot is 258 and codes start at 9 bits.
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		old_code = nullCode;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;

		for (code = 0; code < clear; code++) {
			prefixes[code] = 0;
			suffixes[code] = (byte) code;
		}

		// Decode GIF pixel stream.

		datum = bits = count = first = top = pi = bi = 0;

		// Decoding stops early on end of data, end_of_information, a code beyond the next free
		// slot, or a full 4096-entry table. In each case the loop after this one fills the
		// remaining pixels with 0.
		for (i = 0; i < npix; ) {
			if (top == 0) {
				if (bits < code_size) {
					// Load bytes until there are enough bits for a code.
					if (count == 0) {
						// Read a new data block.
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					datum += (block[bi] & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}

				// Get the next code.

				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;

				// Interpret the code
				if ((code > available) || (code == end_of_information)) {
					break;
				}
				if (code == clear) {
					// Reset decoder.
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = nullCode;
					continue;
				}
				if (old_code == nullCode) {
					pixelStack[top++] = suffixes[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				// This code is not in the table yet. Its string is the previous string followed by
				// that string's own first byte.
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = old_code;
				}
				while (code > clear) {
					pixelStack[top++] = suffixes[code];
					code = prefixes[code];
				}
				first = suffixes[code] & 0xff;

				// Add a new string to the string table,

				if (available >= 4096) {
					break;
				}
				pixelStack[top++] = (byte) first;
				prefixes[available] = (short) old_code;
				suffixes[available] = (byte) first;
				available++;
				// Code width grows by one bit each time the next free slot reaches a power of two,
				// up to 12 bits. For example, at available 512 with mask 511, the width becomes 10
				// and the mask becomes 1023.
				if (((available & code_mask) == 0) && (available < 4096)) {
					code_size++;
					code_mask += available;
				}
				// The next new table entry is built on the code as it was received, not on the
				// prefix the walk above reduced it to.
				old_code = in_code;
			}

			// Pop a character off the stack.

			top--;
			pixels[pi++] = pixelStack[top];
			i++;
		}

		for (i = pi; i < npix; i++) {
			pixels[i] = 0; // clear missing pixels
		}
	}

	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	protected boolean hasError() {
		return status != STATUS_OK;
	}

	/**
	 * Returns the current total GIF animation duration
	 */
	public int getDuration(){
		return totalDuration;
	}

	/**
	 * Gets the specified frame
	 */
	public Bitmap getFrame(int n) {
		if (frameCount <= 0) return null;
		// Out-of-range indices wrap. For example, with 5 frames, n = 7 returns frame 2.
		return frames.elementAt(n % frameCount).image;
	}

	/**
	 * Gets the specified frame or clamps to the nearest
	 */
	public Bitmap getFrameClamped(int n, boolean loop) {
		if (loop) return getFrame(n);
		if (frameCount <= 0) return null;
		int i = Math.min(n, frameCount - 1);
		return frames.elementAt(i).image;
	}

	/**
	 * Gets the frame corresponding to the time passed in
	 */
	public Bitmap getFrameAtTime(int time){
		if (time < 0) return null;
		// The time wraps to the animation length; a GIF without delays stays at its start.
		// frameTimeArray holds each frame's cumulative end time, so the frame shown is the number of
		// frames that have ended by then.
		time = totalDuration > 0 ? time % totalDuration : 0;
		int i = Arrays.binarySearch(frameTimeArray, time);
		i = i >= 0 ? i + 1 : -i - 1;
		return getFrame(i);
	}

	/**
	 * Gets the frame at the given time or clamps to the nearest
	 */
	public Bitmap getFrameAtTimeClamped(int time, boolean loop) {
		if (loop) return getFrameAtTime(time);
		if (time < 0) return null;
		time = Math.min(time, totalDuration);
		int i = Arrays.binarySearch(frameTimeArray, time);
		i = i >= 0 ? i + 1 : -i - 1;
		return getFrameClamped(i, loop);
	}

	/**
	 * Gets the number of frames read from file.
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Resets all member variables in preparation for the reading of a new GIF.
	 */
	protected void reset() {
		status = STATUS_OK;
		frameCount = 0;
		totalDuration = 0;
		frames = new Vector<GifFrame>();
		frameTimes = new Vector<Integer>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads a single byte from the input
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (Exception e) {
			status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	/**
	 * Reads GIF file from specified input stream.
	 * <p/>
	 * After creating an instance of this class, call the read method
	 * before calling getFrameCount or getFrame.
	 *
	 * @param is containing GIF file.
	 * @return read status code (0 = no errors).
	 */
	public int read(InputStream is) {
		reset();
		if (is != null) {
			input = is;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) {
					status = STATUS_FORMAT_ERROR;
				}
			}
		} else {
			status = STATUS_OPEN_ERROR;
		}
		try {
			is.close();
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Reads next frame image
	 */
	protected void readFrame() {
		frameX = readShort(); // (sub)image position & size
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();
		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table
		// flag
		localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
		interlaced = (packed & 0x40) != 0; // 2 - interlace flag
		// 3 - sort flag
		// 4-5 - reserved localColorTableSize
		// 6-8 - local color table size
		int transparentValue = 0;

		if (hasLocalColorTable) { // read table
			localColorTable = activeColorTable = readColorTable(localColorTableSize);
		} else {
			activeColorTable = globalColorTable; // make local table active
			if (bgColorIndex == transparentIndex) {
				bgColor = 0;// correctly clear pixels for frames after last local color table
			}
		}
		// The transparent entry may belong to the global table, which later frames share. It is
		// zeroed only for this frame and restored after compositing.
		if (hasTransparency && activeColorTable != null) {
			transparentValue = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0; // set transparent
			// color if specified
		}
		if (activeColorTable == null) {
			status = STATUS_FORMAT_ERROR; // no color table defined
		}
		if (hasError()) {
			return;
		}

		decodePixels(); // decode pixel data
		skipBlock(); // skip empty data blocks

		if (hasError()) {
			return;
		}

		// The frame must be counted before composeFrame, because the disposal-3 lookup there
		// relies on the incremented count.
		frameCount++;
		// create new image to receive frame data
		currentImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		composeFrame();

		// create frame data container and add to array list
		GifFrame gifFrame = new GifFrame(currentImage, frameDelay);
		frames.addElement(gifFrame);
		totalDuration += frameDelay;
		frameTimes.addElement(totalDuration);

		if (hasTransparency) {
			activeColorTable[transparentIndex] = transparentValue; // restore
			// transparency
		}

		saveFrameState();
	}


	/**
	 * Reads next variable length block from input.
	 *
	 * @return number of bytes read.
	 */
	protected int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			try {
				int count = 0;
				// read may return fewer bytes than asked for, so this loops until the whole block
				// arrives or the stream ends.
				while (n < blockSize) {
					count = input.read(block, n, blockSize - n);
					if (count == -1) {
						break;
					}

					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (n < blockSize) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	/**
	 * Reads color table as array of ARGB
	 *
	 * @param ncolors int number of colors to read
	 * @return array of ARGB colors, null if none read
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		try {
			n = input.read(c);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// One read call may return fewer bytes than asked for, and a short table is treated as a
		// format error.
		if (n < nbytes) {
			status = STATUS_FORMAT_ERROR;
		} else {
			// Always 256 entries, so any byte-sized index from decodePixels or the background
			// index stays in range, whatever ncolors is.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = c[j++] & 0xff;
				int g = c[j++] & 0xff;
				int b = c[j++] & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Main file parser.  Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError())) {
			// At end of stream readByte returns -1. That reaches the default case and ends the
			// loop with a format error.
			int code = readByte();
			switch (code) {
				case 0x2C: // image separator
					readFrame();
					break;

				case 0x21: // extension
					code = readByte();
					switch (code) {
						case 0xf9: // graphics control extension
							readGraphicControl();
							break;

						case 0xff: // application extension
							readBlock();
							String app = "";
							// The NETSCAPE2.0 application identifier is 11 bytes, all read into
							// block by the readBlock call above.
							for (int i = 0; i < 11; i++) {
								app += (char) block[i];
							}
							if (app.equals("NETSCAPE2.0")) {
								readNetscapeExt();
							} else {
								skipBlock(); // don't care
							}
							break;

						default: // uninteresting extension
							skipBlock();
							break;
					}
					break;

				case 0x3b: // terminator
					done = true;
					break;

				default:
					// bad byte
					status = STATUS_FORMAT_ERROR;
			}
		}
		// This is built even when parsing stopped on an error, so the time lookups see every frame
		// added so far.
		frameTimeArray = frameTimes.toArray();
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		// Disposal 0 is treated the same as 1, so the next frame is composited over this one.
		if (disposalMethod == 0) {
			disposalMethod = 1; // elect to keep old image if discretionary
		}
		hasTransparency = (packed & 1) != 0;
		// The GIF delay is in hundredths of a second. For example, a stored 5 becomes 50 ms.
		frameDelay = readShort() * 10; // delay in milliseconds
		transparentIndex = readByte(); // transparent color index
		readByte(); // block terminator
	}

	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		readLogicalScreen();
		if (hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (globalColorTable != null) {
				bgColor = globalColorTable[bgColorIndex]; // set background color
			}
		}
	}

	/**
	 * Reads the Logical Screen information.
	 */
	protected void readLogicalScreen() {
		width = readShort(); // logical screen size
		height = readShort();
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0; // global color table flag
		// 2-4 : color resolution
		// 5 : gct sort flag
		globalColorTableSize = 2 << (packed & 7); // get size of global
		// color table
		bgColorIndex = readByte(); // background color index
		pixelAspect = readByte(); // pixel aspect ratio
	}

	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readNetscapeExt() {
		do {
			readBlock();
			if (block[0] == 1) {
				// loop count sub-block
				int b1 = block[1] & 0xff;
				int b2 = block[2] & 0xff;
				loopCount = (b2 << 8) | b1;
			}
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort() {
		// read 16-bit value, LSB first
		return readByte() | (readByte() << 8);
	}

	/**
	 * Sets the specified frame
	 */
	public void setFrame(int n, Bitmap frame) {
		if ((n >= 0) && (n < frameCount)) {
			frames.elementAt(n).image = frame;
		}
	}

	/**
	 * Stores useful frame information for use with the next frame
	 */
	protected void saveFrameState() {
		prevDisposalMethod = disposalMethod;
		prevFrameX = frameX;
		prevFrameY = frameY;
		prevFrameWidth = frameWidth;
		prevFrameHeight = frameHeight;
		prevBitmap = currentImage;
		prevBgColor = bgColor;
		// remove previous frame values to ensure we start clean on the next one
		disposalMethod = 0;
		hasTransparency = false;
		frameDelay = 0;
		localColorTable = null;
	}

	/**
	 * Combines the various disposal modes of the previous frame and the current transparency maps of the current frame to get the new one frame
	 */
	protected void composeFrame() {
		// Check disposal method of previous frame
		int[] prevFrameData = new int[width * height];
		if (prevDisposalMethod > 0) {
			if (prevDisposalMethod == 3) {
				// frameCount was already incremented for the current frame, so frameCount - 3 is
				// the frame before the previous one. For example, at frameCount 4 this restores
				// frame 1, and it needs at least 3 frames.
				if (frameCount - 2 > 0) {
					prevBitmap = getFrame(frameCount - 3);
				} else {
					prevBitmap = null;
				}
			}

			if (prevBitmap != null)  {
				prevBitmap.getPixels(prevFrameData, 0, width, 0, 0, width, height);
				if (prevDisposalMethod == 2) {
					// restore to transparent or bg color
					int c = 0;
					if (!hasTransparency) {
						c = prevBgColor;
					}
					for (int y = 0; y < prevFrameHeight; y++) {
						int off = width * (prevFrameY + y) + prevFrameX;
						int len = prevFrameWidth;
						for (int l = off; l < off + len; l++) {
							prevFrameData[l] = c;
						}
					}

				}
			}
		}

		int currentFrameResult[] = prevFrameData;

		// Copy each source line to the appropriate place in the destination
		int pass = 1;
		int passIncrement = 8;
		int i = 0;
		for (int sourceLine = 0; sourceLine < frameHeight; sourceLine++) {
			int destLine = sourceLine;
			if (interlaced) {
				if (i >= frameHeight) {
					pass++;
					switch (pass) {
						case 2:
							i = 4;
							break;
						case 3:
							i = 2;
							passIncrement = 4;
							break;
						case 4:
							i = 1;
							passIncrement = 2;
							break;
					}
				}
				destLine = i;
				i += passIncrement;
			}
			destLine += frameY;
			if (destLine < height) {
				int destLineIndex = destLine * width;
				int indexSrc = frameWidth * sourceLine;
				int indexTarget = destLineIndex + frameX;
				int l = Math.min(frameWidth, width - frameX);
				for (int j = 0; j < l; j++) {
					int indexColor = pixels[indexSrc + j] & 0xFF;
					int colorArgb = activeColorTable[indexColor];
					// The transparent palette entry was zeroed in readFrame, so those pixels keep
					// what the previous frame left there.
					if (colorArgb != 0) {
						currentFrameResult[indexTarget + j] = colorArgb;
					}
					// else leave it alone
				}
			}
		}
		currentImage =  Bitmap.createBitmap(currentFrameResult, width, height, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlock() {
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}

	/**
	 * Frame class
	 */
	private class GifFrame {
		public Bitmap image;
		public int delay;

		public GifFrame(Bitmap im, int del) {
			this.image = im;
			this.delay = del;
		}
	}
}
