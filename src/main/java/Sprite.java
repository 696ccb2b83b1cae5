/*
 * Reads a packed sprite resource, rebuilds each frame as a complete in-memory PNG and draws the
 * frames at per-frame offsets. load reads a length-prefixed file and can recolour its palette
 * through convertPalette. It splices the palette and each frame's raw rows between template chunks
 * from BitmapTextMidlet.pngBytes, and can mirror a frame first, choosing precomputed checksums to
 * match. getCached keeps sprites in BitmapTextMidlet's resource arrays, keyed by lower-cased path
 * and flags. The static tintAmount and fadeAmount are read while loading with flag 4096, so set
 * them before such a sprite is created.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image[] frames;
    public int width;
    public int height;
    /**
     * Per-frame position inside the sprite's width by height box; both offsets are rewritten when
     * a frame is mirrored.
     */
    private byte[] yOffsets;
    public byte[] xOffsets;
    /**
     * Weights out of 256 for the 4096 palette mode: a colour keeps tintAmount parts and gains (256
     * - tintAmount - fadeAmount) parts of 255, so fadeAmount darkens.
     */
    public static int tintAmount;
    public static int fadeAmount;
    /**
     * Per-channel weight out of 256 that the original colour keeps in the 16 palette mode.
     */
    private static int redGain = (GameCanvas.readDataByte(0x16) & 0xff);
    private static int greenGain = (GameCanvas.readDataByte(0x17) & 0xff);
    private static int blueGain = (GameCanvas.readDataByte(0x18) & 0xff);
    /**
     * Pre-shifted target part of the 16-mode blend, so (c*256*gain + offset) >> 16 equals (c*gain
     * + (256 - gain)*target)/256; gain 128, target 255 and c 0 give 127.
     */
    private static int redOffset = ((256 - redGain) * (GameCanvas.readDataByte(0x19) & 0xff)) << 8;
    private static int greenOffset = ((256 - greenGain) * (GameCanvas.readDataByte(0x1A) & 0xff)) << 8;
    private static int blueOffset = ((256 - blueGain) * (GameCanvas.readDataByte(0x1B) & 0xff)) << 8;

    /**
     * The flags argument is ignored: 5184 is 4096 + 1024 + 64, which tints the palette, enables
     * vertical mirroring and leaves out the optional 13-byte chunk. Number 7 loads "/k07.hex".
     */
    public Sprite(int flags, int number) {
        load(5184, "/k" + (number < 10 ? "0" : "") + number + ".hex");
    }

    public Sprite(int flags, String spritePath) {
        load(flags, spritePath);
    }

    /**
     * Builds a new palette from the colour-count byte at offset 3 and the RGB triples from offset
     * 4; a count of 0 means 256 entries.
     */
    private static byte[] convertPalette(int colorDepth, byte[] spriteData) {
        int colorCount;
        byte[] palette = new byte[(colorCount = (spriteData[3] & 0xff)) == 0 ? 768 : 3 * colorCount];
        System.arraycopy(spriteData, 4, palette, 0, palette.length);

        for (int i = 0; i < palette.length / 3; ++i) {
            int r = (palette[3 * i] & 0xff) << 8;
            int g = (palette[3 * i + 1] & 0xff) << 8;
            int b = (palette[3 * i + 2] & 0xff) << 8;
            int newR;
            int newG;
            int newB;
            switch (colorDepth) {
                case 16:
                    newR = r * redGain + redOffset;
                    newG = g * greenGain + greenOffset;
                    newB = b * blueGain + blueOffset;
                    palette[3 * i] = (byte) (newR >> 16);
                    palette[3 * i + 1] = (byte) (newG >> 16);
                    palette[3 * i + 2] = (byte) (newB >> 16);
                    break;
                case 256:
                    // The weights 38, 75 and 14 sum to 127 rather than 256, so the grey is about
                    // half brightness: white gives (255*256*127) >> 16 = 126.
                    newR = (r * 38 + g * 75 + b * 14) >> 16;
                    palette[3 * i] = (byte) newR;
                    palette[3 * i + 1] = (byte) newR;
                    palette[3 * i + 2] = (byte) newR;
                    break;
                case 4096:
                    // tintAmount 256 with fadeAmount 0 leaves colours unchanged; tintAmount 128
                    // with fadeAmount 0 turns black into 127.
                    newR = r * tintAmount + ((256 - tintAmount - fadeAmount) * 255 << 8);
                    newG = g * tintAmount + ((256 - tintAmount - fadeAmount) * 255 << 8);
                    newB = b * tintAmount + ((256 - tintAmount - fadeAmount) * 255 << 8);
                    palette[3 * i] = (byte) (newR >> 16);
                    palette[3 * i + 1] = (byte) (newG >> 16);
                    palette[3 * i + 2] = (byte) (newB >> 16);
            }
        }

        return palette;
    }

    /**
     * Any exception ends loading silently and leaves the remaining frames null, which draw skips.
     */
    private void load(int flags, String spritePath) {
        try {
            byte[] spriteData;
            InputStream inputStream;
            // The first two bytes give the little-endian length of the data that follows.
            int dataSize = ((inputStream = BitmapTextMidlet.midlet.getClass().getResourceAsStream(spritePath)).read() & 0xFF) | (inputStream.read() << 8);
            readFully(inputStream, (spriteData = new byte[dataSize]));
            inputStream.close();

            boolean paletteInline = (spriteData[0] & 4) == 0;
            width = (spriteData[1] & 0xFF);
            height = (spriteData[2] & 0xFF);
            boolean flipV = (spriteData[0] & 0x40) == 64;
            boolean flipH = (spriteData[0] & 0x20) == 32;
            byte[] palette = null;
            // Each of these checks replaces palette, so when several flags are set the last one
            // listed wins.
            if ((flags & 256) > 0) {
                palette = convertPalette(256, spriteData);
            }

            if ((flags & 0x10) > 0) {
                palette = convertPalette(16, spriteData);
            }

            if ((flags & 0x200) > 0) {
                palette = BitmapTextMidlet.loadResource("/k42.hex");
            }

            if ((flags & 4096) > 0) {
                palette = convertPalette(4096, spriteData);
            }

            int paletteSize;
            // spriteCopy is a whole PLTE chunk: 4 length bytes, 4 type bytes, the palette and a
            // 4-byte CRC.
            byte[] spriteCopy = new byte[12 + (paletteSize = (palette == null) ? (3 * (spriteData[3] & 0xff) == 0 ? 768 : 3 * (spriteData[3] & 0xff)) : palette.length)];
            // Only the low two length bytes are overwritten, which is enough for palettes up to
            // 768 bytes.
            System.arraycopy(BitmapTextMidlet.pngBytes, 61, spriteCopy, 0, 8);
            spriteCopy[2] = (byte) (paletteSize >> 8);
            spriteCopy[3] = (byte) paletteSize;
            if (palette == null) {
                System.arraycopy(spriteData, 4, spriteCopy, 8, paletteSize + 4);
            } else {
                System.arraycopy(palette, 0, spriteCopy, 8, paletteSize);
                // A changed palette needs a new CRC over its type and data bytes.
                writeInt(spriteCopy, 8 + paletteSize, BitmapTextMidlet.crc32(4, 8 + paletteSize, spriteCopy));
            }

            // When bit 0x04 of the header byte is clear, the palette and its 4-byte CRC sit in the
            // file before the frame table; otherwise the frame count follows the 4-byte header.
            int position = 4;
            if (paletteInline) {
                position += 4;
                position += paletteSize;
            }

            // Frame table: count, then per frame the x offset and width, and for a non-zero width
            // the y offset, height and pixel data.
            this.frames = new Image[spriteData[position++] & 0xff];
            this.xOffsets = new byte[this.frames.length];
            this.yOffsets = new byte[this.frames.length];

            for (int frameIndex = 0; frameIndex < this.frames.length; ++frameIndex) {
                this.xOffsets[frameIndex] = spriteData[position++];
                int frameWidth;
                // A zero-width frame has two skipped bytes and no image.
                if ((frameWidth = (spriteData[position++] & 0xff)) == 0) {
                    position += 2;
                } else {
                    this.yOffsets[frameIndex] = spriteData[position++];
                    int idatDataSize;
                    int frameHeight;
                    if ((frameHeight = (spriteData[position++] & 0xff)) != 0) {
                        // Assemble a PNG in memory from the template chunks, the palette and the frame's raw rows
                        byte[] imageData = new byte[68 + spriteCopy.length + (idatDataSize = ((frameWidth + 1) * frameHeight)) + ((flags & 64) == 0 ? 13 : 0)];
                        int dataPosition = 33 + spriteCopy.length;
                        System.arraycopy(BitmapTextMidlet.pngBytes, 0, imageData, 0, 29);
                        imageData[18] = (byte) (frameWidth >> 8);
                        imageData[19] = (byte) frameWidth;
                        imageData[22] = (byte) (frameHeight >> 8);
                        imageData[23] = (byte) frameHeight;
                        // IHDR width and height are written big-endian, so the chunk's CRC must be
                        // recomputed.
                        writeInt(imageData, 29, BitmapTextMidlet.crc32(12, 29, imageData));
                        System.arraycopy(spriteCopy, 0, imageData, 33, spriteCopy.length);
                        if ((flags & 64) == 0) {
                            System.arraycopy(BitmapTextMidlet.pngBytes, 29, imageData, dataPosition, 13);
                            dataPosition += 13;
                        }

                        // The IDAT length is the row data plus 11 bytes: a 2-byte zlib header, a
                        // 5-byte stored-block header and a 4-byte Adler-32.
                        writeInt(imageData, dataPosition, idatDataSize + 11);
                        dataPosition += 4;
                        System.arraycopy(BitmapTextMidlet.pngBytes, 42, imageData, dataPosition, 7);
                        dataPosition += 7;
                        // Stored-block LEN is little-endian and followed by its ones' complement,
                        // so the row data must stay under 65536 bytes.
                        imageData[dataPosition++] = (byte) idatDataSize;
                        imageData[dataPosition++] = (byte) (idatDataSize >> 8);
                        imageData[dataPosition++] = (byte) (65535 - idatDataSize);
                        imageData[dataPosition++] = (byte) ((65535 - idatDataSize) >> 8);
                        // Copies the idatDataSize bytes of filtered scanlines, stored raw
                        // behind the stored-block header.
                        System.arraycopy(spriteData, position, imageData, dataPosition, idatDataSize);
                        int srcPos = position + idatDataSize;
                        // The file stores one 8-byte trailer (Adler-32, then IDAT CRC) per
                        // orientation: normal, horizontal if flipH, vertical if flipV, both if
                        // both. newPosition counts the trailers to skip; adjustedPos picks the one
                        // for the rows as finally laid out.
                        int newPosition = 8;
                        int adjustedPos = 0;
                        int dataSizeHalf;
                        int y;
                        byte temp;
                        if (flipH) {
                            newPosition += 8;
                            if ((flags & 32) != 0) {
                                // Mirror every row left to right, skipping each row's filter byte
                                dataSizeHalf = frameWidth / 2;
                                // Starts one byte past the first row's filter byte; rows are
                                // frameWidth + 1 bytes apart.
                                int flipIdx = dataPosition + 1;

                                for (y = frameHeight - 1; y >= 0; --y) {
                                    int left = flipIdx;
                                    int right = flipIdx + frameWidth - 1;

                                    for (int x = (dataSizeHalf - 1); x >= 0; --x) {
                                        temp = imageData[left];
                                        imageData[left++] = imageData[right];
                                        imageData[right--] = temp;
                                    }

                                    flipIdx += frameWidth + 1;
                                }

                                adjustedPos = 8;
                                // Mirrors the offset across the sprite's width: width 32, offset 4
                                // and frame width 10 give 18.
                                this.xOffsets[frameIndex] = (byte) (this.width - this.xOffsets[frameIndex] - frameWidth);
                            }
                        }

                        if (flipV) {
                            newPosition += 8;
                            if ((flags & 1024) != 0) {
                                // Swap rows top to bottom
                                dataSizeHalf = dataPosition + 1;
                                // flipPos starts at the last row's first pixel; filter bytes are
                                // never swapped.
                                int flipPos = dataSizeHalf + (frameWidth + 1) * (frameHeight - 1);

                                for (y = (frameHeight >> 1) - 1; y >= 0; --y) {
                                    int rowIdx = dataSizeHalf;
                                    int reverseRowIdx = flipPos;

                                    for (int x = frameWidth - 1; x >= 0; --x) {
                                        temp = imageData[rowIdx];
                                        imageData[rowIdx++] = imageData[reverseRowIdx];
                                        imageData[reverseRowIdx++] = temp;
                                    }

                                    dataSizeHalf += frameWidth + 1;
                                    flipPos -= frameWidth + 1;
                                }

                                // Skips the horizontal trailer when one is stored: 8 for a
                                // vertical-only sprite, 16 when an unused horizontal trailer
                                // exists, 24 when both mirrors were applied.
                                adjustedPos += 8;
                                if (flipH) {
                                    adjustedPos += 8;
                                }

                                // Same mirroring rule as for x, applied to the sprite's height.
                                this.yOffsets[frameIndex] = (byte) (this.height - this.yOffsets[frameIndex] - frameHeight);
                            }

                            if (flipH) {
                                newPosition += 8;
                            }
                        }

                        System.arraycopy(spriteData, srcPos + adjustedPos, imageData, dataPosition + idatDataSize, 8);
                        // Moves past all stored trailers, whichever one was used.
                        position = srcPos + adjustedPos + (newPosition - adjustedPos);
                        dataPosition += 8;
                        // Copies the 12-byte closing chunk from the template.
                        System.arraycopy(BitmapTextMidlet.pngBytes, 49, imageData, dataPosition + idatDataSize, 12);
                        this.frames[frameIndex] = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Fills data until it is full or the stream ends, leaving the rest untouched; exceptions are
     * swallowed.
     */
    public static final void readFully(InputStream inputStream, byte[] data) {
        int bytesRead = 0;
        int remaining = data.length;

        try {
            do {
                int count;
                // Adds count to the running total before it is updated, so the loop stops once
                // this read completes the array.
                if ((count = inputStream.read(data, bytesRead, remaining)) + bytesRead == data.length || count == -1) {
                    return;
                }

                bytesRead += count;
                remaining -= count;
            } while(remaining > 0);
        } catch (Exception e) {
        }

    }

    /**
     * Big-endian, as PNG lengths and CRCs require.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset] = (byte) value;
    }

    public final void draw(Graphics graphics, int frameIndex, int x, int y) {
        // The x offset is read unsigned but the y offset signed.
        if (frameIndex < this.frames.length && this.frames[frameIndex] != null) {
            x += xOffsets[frameIndex] & 0xff;
            y += this.yOffsets[frameIndex];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the offset point becomes the frame's
            // top-left corner.
            graphics.drawImage(this.frames[frameIndex], x, y, 20);
        }
    }

    /**
     * Exceptions are swallowed, and the sprite found so far, possibly null, is returned.
     */
    public static final Sprite getCached(String spritePath, int flags) {
        Sprite sprite = null;
        try {
            spritePath = spritePath.toLowerCase();
            if ((sprite = BitmapTextMidlet.findResource(spritePath, flags)) == null) {
                int resourceCount;
                // The new entry goes at the old array length, so resizeResources must have made
                // room there.
                BitmapTextMidlet.resizeResources(resourceCount = BitmapTextMidlet.resourceNames.length);
                BitmapTextMidlet.resourceNames[resourceCount] = spritePath.toLowerCase();
                sprite = new Sprite(flags, spritePath);
                BitmapTextMidlet.resources[resourceCount] = sprite;
                BitmapTextMidlet.resourceIds[resourceCount] = flags;
            }
        } catch (Exception e) {
        }
        return sprite;
    }

    public static final Sprite get(String spritePath) {
        return getCached(spritePath, 0);
    }

    /**
     * Creates a new sprite on every call and skips the cache.
     */
    public static final Sprite fromIndex(int number, int flags) {
        return new Sprite(flags, "/k" + (number < 10 ? "0" : "") + number + ".hex");
    }
}
