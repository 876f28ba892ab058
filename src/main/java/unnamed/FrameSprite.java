package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends ImageBank {
    private short flags;
    private Image[] frames;

    private FrameSprite() {
    }

    /**
     * n2 packs the frame index in its low 12 bits, the horizontal mirror bits at 31 and 15, and
     * the vertical ones at 30 and 14. n3 picks which image is drawn.
     */
    public final void drawTile(final Graphics g, int n, int posY, final int n2, final int n3, final int n4) {
        int m = 0;
        final int n5 = (n2 & 0xFFF);
        int drawX;
        int drawY;

        flipX = (n2 >> 31 & 0x1);
        flipY = (n2 >> 15 & 0x1);

        // Mirror only when exactly one bit of the pair is set. 8192 is
        // DirectGraphics.FLIP_HORIZONTAL, and the offset is measured from the image's right side.
        // With image width 100, frame offset 10, width 20 and n 50, the unflipped drawX is 40 and
        // the mirrored one is -20.
        if ((flipX ^ flipY) != 0) {
            m = 8192;
            if (flipX > 0) {
                drawX = n - (this.width - frameOffsetX[n5]);
                n -= frameWidth[n5];
            } else {
                drawX = n - (this.width - frameOffsetX[n5] - frameWidth[n5]);
            }
        } else {
            drawX = n - frameOffsetX[n5];
            // Both bits set cancel the mirror but shift the frame left by its width.
            if (flipX > 0 && flipY > 0) {
                drawX -= frameWidth[n5];
                n -= frameWidth[n5];
            }
        }

        rotateX = (n2 >> 30 & 0x1);
        rotateY = (n2 >> 14 & 0x1);

        if ((rotateX ^ rotateY) != 0) {
            // DirectGraphics.FLIP_VERTICAL.
            m |= 0x4000;     //bit14
            if (rotateX > 0) {
                drawY = posY - (this.height - frameOffsetY[n5]);
                posY -= frameHeight[n5];
            } else {
                drawY = posY - (this.height - frameOffsetY[n5] - frameHeight[n5]);
            }
        } else {
            drawY = posY - frameOffsetY[n5];
            if (rotateX > 0 && rotateY > 0) {
                drawY -= frameHeight[n5];
                posY -= frameHeight[n5];
            }
        }

        // Skips frames fully outside the 240 by 320 screen; the clip then limits drawing to the
        // one frame of the sheet.
        if (n <= 240 && n + frameWidth[n5] >= 0 && posY <= 320 && posY + frameHeight[n5] >= 0) {
            int clipY = posY;
            int clipHeight = frameHeight[n5];
            if (this.flags != 28) {
                // keep the frame inside the play area between the bars
                if (posY + clipHeight > 311) {
                    clipHeight = 311 - posY;
                }
                if (posY < 23) {
                    clipHeight -= 23 - clipY;
                    clipY = 23;
                }
            }

            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(n, clipY, frameWidth[n5], clipHeight);
            directGraphics.drawImage(frames[n3], drawX, drawY, 0, m);
        }
    }

    public final void release() {
        this.frameOffsetX = null;
        this.frameOffsetY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
        frames = null;
    }

    /**
     * Format: a flags byte and a short entry count, then per entry two short offsets and unsigned
     * byte width and height. After that come an image count and, for more than one image, a patch
     * offset and length. Returns null on any failure.
     */
    public static final ImageBank load(final InputStream inputStream, final int n) {
        final FrameSprite frameSprite = new FrameSprite();
        try {
            frameSprite.flags = (short) MathUtil.readByte(inputStream);

            frameSprite.count = MathUtil.readShort(inputStream);
            frameSprite.frameOffsetX = new short[frameSprite.count];
            frameSprite.frameOffsetY = new short[frameSprite.count];
            frameSprite.frameWidth = new short[frameSprite.count];
            frameSprite.frameHeight = new short[frameSprite.count];

            int n2 = 0;
            while (n2 < frameSprite.count) {
                frameSprite.frameOffsetX[n2] = MathUtil.readShort(inputStream);
                frameSprite.frameOffsetY[n2] = MathUtil.readShort(inputStream);
                frameSprite.frameWidth[n2] = (short) MathUtil.readByte(inputStream);
                // Undoes sign extension so sizes cover 0 to 255.
                if (frameSprite.frameWidth[n2] < 0) {
                    frameSprite.frameWidth[n2] += 256;
                }
                frameSprite.frameHeight[n2] = (short) MathUtil.readByte(inputStream);
                if (frameSprite.frameHeight[n2] < 0) {
                    frameSprite.frameHeight[n2] += 256;
                }
                ++n2;
            }

            frameSprite.imageCount = MathUtil.readByte(inputStream);

            short startIndex = 0;
            short readLength = 0;
            byte[] tempBuf = null;

            frameSprite.frames = new Image[frameSprite.imageCount];
            if (frameSprite.imageCount > 1) {
                startIndex = MathUtil.readShort(inputStream);
                readLength = MathUtil.readShort(inputStream);
            }

            // later images patch a byte range of the base PNG data
            final byte[] readResourceBytes = MathUtil.readResourceBytes("/res/apng.bin", n);
            for (int i = 0; i < frameSprite.imageCount; ++i) {
                if (i > 0) {
                    if (tempBuf == null) {
                        tempBuf = new byte[readLength];
                    }
                    // Patches accumulate: each image reuses the bytes already changed for the one
                    // before. Earlier images are unaffected because createImage decodes the data
                    // at once.
                    inputStream.read(tempBuf);
                    System.arraycopy(tempBuf, 0, readResourceBytes, startIndex, readLength);
                }
                frameSprite.frames[i] = Image.createImage(readResourceBytes, 0, readResourceBytes.length);
            }

            inputStream.close();

            // Frame 0's size is the sheet size that mirrored offsets are measured from.
            frameSprite.width = frameSprite.frames[0].getWidth();
            frameSprite.height = frameSprite.frames[0].getHeight();

            return frameSprite;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
