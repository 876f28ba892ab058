/*
 * Holds a sprite sheet: a table of frame offsets and sizes plus one or more decoded images, and
 * draws single frames with optional mirroring. load reads the table from a stream and decodes the
 * first image from a block in a resource file. It builds each further image by patching that same
 * block with bytes from the stream. drawTile takes a frame from a packed id, works out mirroring
 * from two bit pairs and clips the draw to the frame rectangle.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends ImageBank {
    /**
     * First byte of the stream. A value of 28 turns off drawTile's vertical clip to rows 23 to
     * 310.
     */
    private short flags;
    private Image[] frames;

    private FrameSprite() {
    }

    /**
     * spriteId packs the frame index in its low 12 bits, the horizontal mirror bits at 31 and 15,
     * and the vertical ones at 30 and 14. imageIndex picks which image is drawn.
     */
    public final void drawTile(final Graphics g, int posX, int posY, final int spriteId, final int imageIndex, final int alpha) {
        int transform = 0;
        // Up to 4096 frames can be addressed; higher bits carry the mirror flags.
        final int frame = (spriteId & 0xFFF);
        int drawX;
        int drawY;

        // The bits go into inherited fields, so after each call they hold the last drawn tile's
        // values.
        callerFlipH = (spriteId >> 31 & 0x1);
        tileFlipH = (spriteId >> 15 & 0x1);

        // Mirror only when exactly one bit of the pair is set. The offset is measured from the
        // image's right side. With image width 100, frame offset 10, width 20 and posX 50, the
        // unflipped drawX is 40 and the mirrored one is -20.
        if ((callerFlipH ^ tileFlipH) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            if (callerFlipH > 0) {
                drawX = posX - (this.width - frameOffsetX[frame]);
                posX -= frameWidth[frame];
            } else {
                drawX = posX - (this.width - frameOffsetX[frame] - frameWidth[frame]);
            }
        } else {
            drawX = posX - frameOffsetX[frame];
            // When both bits are set they cancel and no transform is applied. The frame is still
            // shifted left by its width, as with a caller flip alone.
            if (callerFlipH > 0 && tileFlipH > 0) {
                drawX -= frameWidth[frame];
                posX -= frameWidth[frame];
            }
        }

        callerFlipV = (spriteId >> 30 & 0x1);
        tileFlipV = (spriteId >> 14 & 0x1);

        // Vertical handling repeats the horizontal case with frameOffsetY, frameHeight and the
        // image height.
        if ((callerFlipV ^ tileFlipV) != 0) {
            transform |= DirectGraphics.FLIP_VERTICAL;
            if (callerFlipV > 0) {
                drawY = posY - (this.height - frameOffsetY[frame]);
                posY -= frameHeight[frame];
            } else {
                drawY = posY - (this.height - frameOffsetY[frame] - frameHeight[frame]);
            }
        } else {
            drawY = posY - frameOffsetY[frame];
            if (callerFlipV > 0 && tileFlipV > 0) {
                drawY -= frameHeight[frame];
                posY -= frameHeight[frame];
            }
        }

        // Frames whose rectangle lies wholly off the 240 by 320 screen are skipped.
        if (posX <= 240 && posX + frameWidth[frame] >= 0 && posY <= 320 && posY + frameHeight[frame] >= 0) {
            int clipY = posY;
            int clipHeight = frameHeight[frame];
            if (this.flags != 28) {
                // keep the frame inside the play area between the bars
                if (posY + clipHeight > 311) {
                    clipHeight = 311 - posY;
                }
                // Example: posY 300 with height 20 is cut to 11 rows; posY 15 with height 20
                // starts at row 23 with 12 rows.
                if (posY < 23) {
                    clipHeight -= 23 - clipY;
                    clipY = 23;
                }
            }

            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            // The whole image is drawn at drawX, drawY, and the clip lets only the frame rectangle
            // show.
            g.setClip(posX, clipY, frameWidth[frame], clipHeight);
            directGraphics.drawImage(frames[imageIndex], drawX, drawY, 0, transform);
        }
    }

    public final void release() {
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        // frames is read before it is cleared, so release works only once, after a successful
        // load.
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
        frames = null;
    }

    public static final ImageBank load(final InputStream inputStream, final int slotIndex) {
        final FrameSprite frameSprite = new FrameSprite();
        try {
            // Stream layout: a flag byte, a short frame count, then per frame two shorts of offset
            // and two bytes of size, then an image count byte.
            frameSprite.flags = MathUtil.readByte(inputStream);

            frameSprite.count = MathUtil.readShort(inputStream);
            frameSprite.frameOffsetX = new short[frameSprite.count];
            frameSprite.frameOffsetY = new short[frameSprite.count];
            frameSprite.frameWidth = new short[frameSprite.count];
            frameSprite.frameHeight = new short[frameSprite.count];

            int entry = 0;
            while (entry < frameSprite.count) {
                frameSprite.frameOffsetX[entry] = MathUtil.readShort(inputStream);
                frameSprite.frameOffsetY[entry] = MathUtil.readShort(inputStream);
                frameSprite.frameWidth[entry] = MathUtil.readByte(inputStream);
                // Sizes are unsigned bytes, so adding 256 turns a read of -56 back into 200.
                if (frameSprite.frameWidth[entry] < 0) {
                    frameSprite.frameWidth[entry] += 256;
                }
                frameSprite.frameHeight[entry] = MathUtil.readByte(inputStream);
                if (frameSprite.frameHeight[entry] < 0) {
                    frameSprite.frameHeight[entry] += 256;
                }
                ++entry;
            }

            frameSprite.imageCount = MathUtil.readByte(inputStream);

            short startIndex = 0;
            short readLength = 0;
            byte[] tempBuf = null;

            frameSprite.frames = new Image[frameSprite.imageCount];
            // With one image no patch header is read. With more, each further image replaces
            // readLength bytes at startIndex.
            if (frameSprite.imageCount > 1) {
                startIndex = MathUtil.readShort(inputStream);
                readLength = MathUtil.readShort(inputStream);
            }

            // later images patch a byte range of the base PNG data
            final byte[] pngBytes = MathUtil.readResourceBytes("/res/apng.bin", slotIndex);
            // Patches pile up in the same pngBytes array, so image i carries every earlier patch
            // and is decoded from the buffer as it stands then.
            for (int i = 0; i < frameSprite.imageCount; ++i) {
                if (i > 0) {
                    if (tempBuf == null) {
                        tempBuf = new byte[readLength];
                    }
                    inputStream.read(tempBuf);
                    System.arraycopy(tempBuf, 0, pngBytes, startIndex, readLength);
                }
                frameSprite.frames[i] = Image.createImage(pngBytes, 0, pngBytes.length);
            }

            inputStream.close();

            // Width and height come from the first image. Any exception returns null, including an
            // imageCount of 0 that leaves no first image.
            frameSprite.width = frameSprite.frames[0].getWidth();
            frameSprite.height = frameSprite.frames[0].getHeight();

            return frameSprite;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
