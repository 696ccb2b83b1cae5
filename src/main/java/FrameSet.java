/*
 * Loads a set of sprite frames from a packed resource and draws them at per-frame offsets.
 * loadFrames reads the whole file and picks or recolours a palette. For every frame it builds a
 * complete PNG byte array in memory from template bytes in BitmapTextMidletAlt.pngBytes, the
 * frame's raw rows and checksum bytes stored in the file, can mirror the pixels, and decodes the
 * array with Image.createImage. The static colour factors are read once when the class loads,
 * while fadeAmount and tintAmount are read at each conversion, so they must be set before a frame
 * set is built. load caches frame sets by lowercased name and flags; loadIndexed and the
 * constructors always load afresh.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
	/**
	 * Entries stay null for empty or zero-height frames, or after a load failure, and drawFrame
	 * skips them.
	 */
	public Image[] frames;
    
	/**
	 * Horizontal offset of each frame inside the widthUnits box; drawFrame reads it as unsigned 0
	 * to 255, while frameY is read signed.
	 */
	public byte[] frameX;
    private byte[] frameY;
    
	/**
	 * Bounding box from header bytes 1 and 2, used to mirror frame offsets when a flip is applied.
	 */
	public int widthUnits;
    public int heightUnits;

	// Fade factors used by palette mode 4096
	public static int fadeAmount;
	public static int tintAmount;

	/**
	 * Per-channel blend weights out of 256 for palette mode 16, read from data bytes 22 to 24.
	 */
	private static int redScale = GameView.readDataByte(22) & 0xff;
	private static int greenScale = GameView.readDataByte(23) & 0xff;
	private static int blueScale = GameView.readDataByte(24) & 0xff;
	/**
	 * Target colour term for mode 16, pre-scaled so it lines up after the shift by 16: with scale
	 * 128 and target byte 255 the offset is 128*255<<8 = 8355840, so a channel of 0 converts to
	 * 127.
	 */
	private static int redOffset = (256 - FrameSet.redScale) * (GameView.readDataByte(25) & 0xff) << 8;
	private static int greenOffset = (256 - FrameSet.greenScale) * (GameView.readDataByte(26) & 0xff) << 8;
	private static int blueOffset = (256 - FrameSet.blueScale) * (GameView.readDataByte(27) & 0xff) << 8;

	/**
	 * Flags 5184 is 0x1000|0x400|0x40: tinted palette, vertical mirroring applied, optional
	 * 13-byte chunk left out; the flags argument is not used.
	 */
	public FrameSet(int flags, int number) {
		String filename = new StringBuffer().append("/k").append(number < 10 ? "0" : "").append(number).append(".hex").toString();
		loadFrames(5184, filename);
	}

	public FrameSet(int flags, String filename) {
		loadFrames(flags, filename);
	}

	/**
	 * Reads the colour count from byte 3 (0 meaning 256) and RGB triples from byte 4 on, returning
	 * a new array; an unknown mode returns the triples unchanged. Channels are shifted left by 8
	 * so the 8-bit weights below leave the result in bits 16 to 23.
	 */
	private static byte[] convertColors(int mode, byte[] colors) {
		int numColors = colors[3] & 0xff;
		if (numColors == 0) {
			numColors = 256;
		}

		byte[] result = new byte[numColors * 3];
		System.arraycopy(colors, 4, result, 0, result.length);

		for (int i = 0; i < result.length / 3; i++) {
			int r = (result[i * 3] & 0xff) << 8;
			int g = (result[i * 3 + 1] & 0xff) << 8;
			int b = (result[i * 3 + 2] & 0xff) << 8;

			switch (mode) {
				case 16:
					// Example: scale 128, a target of 0 and channel 200 give (200<<8)*128 =
					// 6553600, which shifts down to 100.
					r = r * FrameSet.redScale + FrameSet.redOffset;
					g = g * FrameSet.greenScale + FrameSet.greenOffset;
					b = b * FrameSet.blueScale + FrameSet.blueOffset;
					result[i * 3] = (byte) (r >> 16);
					result[i * 3 + 1] = (byte) (g >> 16);
					result[i * 3 + 2] = (byte) (b >> 16);
					break;
				case 256:
					// Weights sum to 127 rather than 256, so white becomes 255*256*127>>16 = 126,
					// about half brightness.
					int gray = r * 38 + g * 75 + b * 14;
					result[i * 3] = (byte) (gray >> 16);
					result[i * 3 + 1] = (byte) (gray >> 16);
					result[i * 3 + 2] = (byte) (gray >> 16);
					break;
				case 4096:
					r = r * FrameSet.tintAmount;
					g = g * FrameSet.tintAmount;
					b = b * FrameSet.tintAmount;
					// Blends towards white: with fadeAmount 0 and tintAmount 128, a channel of 0 becomes
					// about 127.
					r += (256 - FrameSet.tintAmount - FrameSet.fadeAmount) * 255 << 8;
					g += (256 - FrameSet.tintAmount - FrameSet.fadeAmount) * 255 << 8;
					b += (256 - FrameSet.tintAmount - FrameSet.fadeAmount) * 255 << 8;
					result[i * 3] = (byte) (r >> 16);
					result[i * 3 + 1] = (byte) (g >> 16);
					result[i * 3 + 2] = (byte) (b >> 16);
					break;
			}
		}
		return result;
	}

	private void loadFrames(int flags, String filename) {
		try {
			InputStream in = BitmapTextMidletAlt.midlet.getClass().getResourceAsStream(filename);
			// The first two bytes give the data length, low byte first; the rest of the file is
			// read into one buffer.
			byte[] fullData = new byte[in.read() & 0xff | in.read() << 8];
			
			readFully(in, fullData);
			in.close();
			
			// Header bit 0x20 (and 0x40 below) says the file stores extra checksum tails for
			// horizontally (vertically) mirrored pixels; bit 0x4 clear means the palette is stored
			// inline.
			int flipH = (fullData[0] & 0x20) == 32 ? 1 : 0;
			this.widthUnits = fullData[1] & 0xff;
			this.heightUnits = fullData[2] & 0xff;
			int flipV = (fullData[0] & 0x40) == 64 ? 1 : 0;
			int paletteInline = (fullData[0] & 0x4) == 0 ? 1 : 0;
			
			// When several palette flags are set, the last check wins: 0x1000 over 0x200 over 0x10
			// over 0x100.
			byte[] colorPalette = null;
			if ((flags & 0x100) > 0) {
				colorPalette = convertColors(256, fullData);
			}
			if ((flags & 0x10) > 0) {
				colorPalette = convertColors(16, fullData);
			}
			if ((flags & 0x200) > 0) {
				colorPalette = BitmapTextMidletAlt.loadResource("/k42.hex");
			}
			if ((flags & 0x1000) > 0) {
				colorPalette = convertColors(4096, fullData);
			}
			
			int paletteSize;
			if (colorPalette == null) {
				// A file palette uses 3 bytes per colour, with a count of 0 meaning 256 colours,
				// 768 bytes.
				paletteSize = (fullData[3] & 0xff) * 3;
				if (paletteSize == 0) {
					paletteSize = 768;
				}
			} else {
				paletteSize = colorPalette.length;
			}
			
			// The first 8 bytes come from the template with the length patched into bytes 2 and 3,
			// then palette data and 4 CRC bytes.
			byte[] plteChunk = new byte[paletteSize + 12];
			System.arraycopy(BitmapTextMidletAlt.pngBytes, 61, plteChunk, 0, 8);
			plteChunk[2] = (byte) (paletteSize >> 8);
			plteChunk[3] = (byte) paletteSize;
			
			if (colorPalette == null) {
				System.arraycopy(fullData, 4, plteChunk, 8, paletteSize + 4);
			} else {
				System.arraycopy(colorPalette, 0, plteChunk, 8, paletteSize);
				// A converted palette needs a fresh CRC over type and data; the file palette
				// carries its own CRC in the copied +4 bytes.
				writeInt(plteChunk, paletteSize + 8, BitmapTextMidletAlt.crc32(4, paletteSize + 8, plteChunk));
			}
			
			int offset = 4;
			// Without an inline palette, frame data starts right after the 4 header bytes.
			offset += paletteInline != 0 ? paletteSize + 4 : 0;
			this.frames = new Image[fullData[offset++] & 0xff];
			this.frameX = new byte[this.frames.length];
			this.frameY = new byte[this.frames.length];
			
			for (int index = 0; index < this.frames.length; index++) {
				this.frameX[index] = fullData[offset++];
				
				int width = fullData[offset++] & 0xff;
				// A zero width marks an empty frame: its two remaining bytes are skipped and
				// frames[index] and frameY[index] stay unset.
				if (width == 0) {
					offset += 2;
				} else {
					this.frameY[index] = fullData[offset++];
					int height = fullData[offset++] & 0xff;
					// One filter byte plus one index per pixel per row; the largest case, 255 by
					// 255, gives 256*255 = 65280, which fits the 16-bit stored length written
					// below.
					int idatSize = (width + 1) * height;
					
					// A zero height yields no image and consumes no pixel bytes.
					if (height != 0) {
						// Assemble a complete PNG in memory: header, PLTE, optional chunk, IDAT and trailer
						byte[] pngData = new byte[68 + plteChunk.length + idatSize + ((flags & 0x40) == 0 ? 13 : 0)];
						// The fixed 68 bytes are 33 header bytes, 15 bytes of IDAT framing, 8
						// bytes taken from the file and a 12-byte trailer; 13 more are reserved
						// unless flag 0x40 is set.
						int pngOffset = 33 + plteChunk.length;
						
						System.arraycopy(BitmapTextMidletAlt.pngBytes, 0, pngData, 0, 29);
						pngData[18] = (byte) (width >> 8);
						pngData[19] = (byte) width;
						pngData[22] = (byte) (height >> 8);
						pngData[23] = (byte) height;
						// The header checksum must be recomputed because width and height were
						// just patched in.
						writeInt(pngData, 29, BitmapTextMidletAlt.crc32(12, 29, pngData));
						
						System.arraycopy(plteChunk, 0, pngData, 33, plteChunk.length);
						
						if ((flags & 0x40) == 0) {
							System.arraycopy(BitmapTextMidletAlt.pngBytes, 29, pngData, pngOffset, 13);
							pngOffset += 13;
						}
						
						// The chunk length counts the pixel rows plus 11 framing bytes.
						writeInt(pngData, pngOffset, idatSize + 11);
						pngOffset += 4;
						System.arraycopy(BitmapTextMidletAlt.pngBytes, 42, pngData, pngOffset, 7);
						pngOffset += 7;
						
						// Length and its ones' complement, each low byte first, as a deflate
						// stored block requires.
						pngData[pngOffset++] = (byte) idatSize;
						pngData[pngOffset++] = (byte) (idatSize >> 8);
						
						int lengthComplement = 65535 - idatSize;
						pngData[pngOffset++] = (byte) lengthComplement;
						pngData[pngOffset++] = (byte) (lengthComplement >> 8);
						
						// Copies width+1 bytes per row, one filter byte plus one palette index per
						// pixel.
						System.arraycopy(fullData, offset, pngData, pngOffset, idatSize);
						offset += idatSize;
						
						// The file holds 8 checksum bytes after the rows, 8 more per mirroring bit
						// in the header, and 8 more again when both are set; extraData picks which
						// 8 to use.
						int pngCrcLen = 8;
						int extraData = 0;
						
						if (flipH != 0) {
							pngCrcLen += 8;
							if ((flags & 0x20) != 0) {
								// Mirror each pixel row horizontally
								for (int y = height - 1; y >= 0; y--) {
									// i starts after the row's filter byte, so only pixel indices
									// are swapped; j is the row's last pixel.
									int i = pngOffset + 1 + y * (width + 1);
									int j = i + width - 1;
									
									for (int x = width / 2 - 1; x >= 0; x--) {
										byte temp = pngData[i];
										pngData[i++] = pngData[j];
										pngData[j--] = temp;
									}
								}
								extraData += 8;
								// Mirrors the offset inside the box: widthUnits 40, x 5, width 10
								// gives 25.
								this.frameX[index] = (byte) (this.widthUnits - this.frameX[index] - width);
							}
						}
						
						if (flipV != 0) {
							pngCrcLen += 8;
							if ((flags & 0x400) != 0) {
								// Swap pixel rows top to bottom
								int rowOffset = pngOffset + 1;
								// Starts at the last row; each step swaps one top and one bottom
								// row, width bytes each, leaving filter bytes and, for odd
								// heights, the middle row in place.
								int rowOffsetEnd = rowOffset + (width + 1) * (height - 1);
								
								for (int y = height / 2 - 1; y >= 0; y--) {
									int pos1 = rowOffset;
									int pos2 = rowOffsetEnd;
									
									for (int x = width - 1; x >= 0; x--) {
										byte temp = pngData[pos1];
										pngData[pos1++] = pngData[pos2];
										pngData[pos2++] = temp;
									}
									
									rowOffset += width + 1;
									rowOffsetEnd -= width + 1;
								}
								
								extraData += 8;
								// With both header bits, vertical-only mirroring picks offset 16
								// and both mirrorings pick 24 of the 32 stored bytes.
								extraData += flipH != 0 ? 8 : 0;
								this.frameY[index] = (byte) (this.heightUnits - this.frameY[index] - height);
							}
							
							if (flipH != 0) {
								pngCrcLen += 8;
							}
						}
						
						// Copies the chosen 8-byte tail after the rows, then skips every stored
						// tail, since offset + extraData + (pngCrcLen - extraData) is offset +
						// pngCrcLen.
						System.arraycopy(fullData, offset + extraData, pngData, pngOffset + idatSize, 8);
						offset = offset + extraData + (pngCrcLen - extraData);
						pngOffset += idatSize;
						pngOffset += 8;
						System.arraycopy(BitmapTextMidletAlt.pngBytes, 49, pngData, pngOffset, 12);
						
						this.frames[index] = Image.createImage(pngData, 0, pngData.length);
					}
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		// Runs after success or failure, since every exception is caught above.
		System.gc();
	}

	/**
	 * Reads until the buffer is full or read returns -1; an exception ends the loop and leaves the
	 * rest of the buffer as it was.
	 */
	public static final void readFully(InputStream in, byte[] buffer) {
		int total = buffer.length;
		int offset = 0;
		try {
			int bytesRead;
			do {
				bytesRead = in.read(buffer, offset, total);
				offset += bytesRead;
				total -= bytesRead;
			} while (bytesRead != -1 && total > 0);
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Big-endian, the byte order PNG uses for lengths and CRCs.
	 */
	private static void writeInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value >> 24);
		data[offset++] = (byte) (value >> 16);
		data[offset++] = (byte) (value >> 8);
		data[offset] = (byte) value;
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offsets place the frame's top-left corner.
	 */
	public final void drawFrame(Graphics gfx, int frameIndex, int xPos, int yPos) {
		if (frameIndex < this.frames.length && this.frames[frameIndex] != null) {
			xPos += this.frameX[frameIndex] & 0xff;
			yPos += this.frameY[frameIndex];
			gfx.drawImage(this.frames[frameIndex], xPos, yPos, 20);
		}
	}

	/**
	 * On a cache miss, name, frame set and flags are stored at index newIndex, which
	 * resizeResources must make room for. On an exception, whatever frameSet holds is returned,
	 * possibly null.
	 */
	public static final FrameSet load(String filename, int flags) {
		FrameSet frameSet = null;
		try {
			String lowerFilename = filename.toLowerCase();
			frameSet = BitmapTextMidletAlt.findResource(lowerFilename, flags);
			
			if (frameSet == null) {
				int newIndex = BitmapTextMidletAlt.resourceNames.length;
				BitmapTextMidletAlt.resizeResources(newIndex);
				BitmapTextMidletAlt.resourceNames[newIndex] = lowerFilename.toLowerCase();
				frameSet = new FrameSet(flags, lowerFilename);
				BitmapTextMidletAlt.resources[newIndex] = frameSet;
				BitmapTextMidletAlt.resourceIds[newIndex] = flags;
			}
		} catch (Exception e) {
			// Ignore
		}
		return frameSet;
	}

	/**
	 * Flags 0 keep the file palette and apply no mirroring.
	 */
	public static final FrameSet load(String filename) {
		return load(filename, 0);
	}

	/**
	 * Number 7 gives "/k07.hex" and 12 gives "/k12.hex"; unlike load, this bypasses the cache.
	 */
	public static final FrameSet loadIndexed(int number, int flags) {
		String filename = new StringBuffer().append("/k").append(number < 10 ? "0" : "").append(number).append(".hex").toString();
		return new FrameSet(flags, filename);
	}
    
}
