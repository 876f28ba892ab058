/*
 * Holds a sheet of 4-bit palette indices, a table of tile rectangles within it, and several
 * palettes of 16-bit ARGB 4444 colours. read builds all of this from a stream in a fixed order.
 * drawTile expands one tile into the shared static buffer through the chosen palette and forces
 * its alpha. It then draws the buffer with Nokia DirectGraphics, using a transform built from the
 * flip and rotation bits packed into the tile argument. release drops the tables, so drawTile
 * cannot be used afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class PixelSprite extends ImageBank {
   /**
    * Palette group per tile; shifted left 4, it is the offset of that tile's 16 colours.
    */
   private byte[] tilePalettes;
   /**
    * Two pixels per byte, high nibble first; a row is width bytes, since width is halved in read.
    */
   private byte[] pixels;
   /**
    * One colour table per image, selected by drawTile's paletteIndex; each holds paletteSize × 16
    * entries.
    */
   private short[][] palettes;
   /**
    * Shared by every instance and refilled for each tile, so a tile must hold at most 1024 pixels,
    * for example 32 by 32.
    */
   private static short[] buffer = new short[1024];

   private PixelSprite() {
   }

   public final void drawTile(Graphics graphics, int x, int y, int tile, int paletteIndex, int alphaOverride) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int transform = 0;
      // alphaOverride becomes the top nibble, which is the alpha of ARGB 4444. For example, 15
      // gives 0xF000; 0, which every caller passes, draws opaque.
      int alpha = (alphaOverride == 0 ? 15 : alphaOverride) << 12;
      // The caller's flag (bit 31 or 30) is XORed with the tile-data flag (bit 15 or 14), so when
      // both are set they cancel.
      if ((tile >> 31 & 1 ^ tile >> 15 & 1) != 0) {
         transform = DirectGraphics.FLIP_HORIZONTAL;
      }

      if ((tile >> 30 & 1 ^ tile >> 14 & 1) != 0) {
         transform |= DirectGraphics.FLIP_VERTICAL;
      }

      // flips keeps the flip and rotation bits after tile is cut down to its 12-bit index.
      int flips = tile;
      tile &= 4095;
      int tx = 0;
      int palette = this.tilePalettes[tile] << 4;
      // Tiles may start or end on a low nibble. For example, offsetX 5 and width 6 give column 2,
      // oddStart 1, oddEnd 1 and pairs 3. The row is the low nibble of byte 2, then bytes 3 and 4
      // whole, then the high nibble of byte 5, which is 6 pixels.
      int oddStart = frameOffsetX[tile] % 2 == 1 ? 1 : 0;
      short tileWidth = frameWidth[tile];
      int oddEnd = (tileWidth - frameOffsetX[tile] % 2) % 2 == 1 ? 1 : 0;
      int pairs = tileWidth / 2;
      int column = frameOffsetX[tile] / 2;
      // With offsetX 5 and width 5, oddEnd is 0 and pairs becomes 3: one leading nibble plus two
      // full bytes.
      if (oddStart != 0 && oddEnd == 0) {
         ++pairs;
      }

      // each source byte holds two 4-bit palette indices
      for(int row = frameOffsetY[tile]; row < frameOffsetY[tile] + frameHeight[tile]; ++row) {
         int sx;
         if (oddStart != 0) {
            buffer[tx] = this.palettes[paletteIndex][palette + (this.pixels[row * super.width + column] & 15)];
            // A zero colour stays fully transparent; any other colour keeps its 12 RGB bits and
            // takes the chosen alpha.
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
            sx = 1;
         } else {
            sx = 0;
         }

         for(; sx < pairs; ++sx) {
            byte pixelPair = this.pixels[row * super.width + sx + column];
            buffer[tx] = this.palettes[paletteIndex][palette + (pixelPair >> 4 & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
            buffer[tx] = this.palettes[paletteIndex][palette + (pixelPair & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
         }

         if (oddEnd != 0) {
            buffer[tx] = this.palettes[paletteIndex][palette + (this.pixels[row * super.width + sx + column] >> 4 & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
         }
      }

      int rotatedW = frameWidth[tile];
      int rotatedH = frameHeight[tile];
      // Bits 12 and 13 choose a 90, 180 or 270 degree rotation. For 90 and 270, width and height
      // swap for the anchoring below.
      switch(flips & 12288) {
      case 4096:
         transform |= 90;
         rotatedW = frameHeight[tile];
         rotatedH = frameWidth[tile];
         break;
      case 8192:
         transform |= 180;
         break;
      case 12288:
         transform |= 270;
         rotatedW = frameHeight[tile];
         rotatedH = frameWidth[tile];
      }

      // When the caller sets a flip bit, x or y is taken as the right or bottom edge, measured
      // with the rotated size.
      if ((flips & Integer.MIN_VALUE) != 0) {
         x -= rotatedW;
      }

      if ((flips & 1073741824) != 0) {
         y -= rotatedH;
      }

      // The scan length equals the tile width because the buffer is packed row after row.
      directGraphics.drawPixels(buffer, true, 0, frameWidth[tile], x, y, frameWidth[tile], frameHeight[tile], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }

   public final void release() {
      frameOffsetX = null;
      frameOffsetY = null;
      frameWidth = null;
      frameHeight = null;
      this.tilePalettes = null;
      this.pixels = null;

      for(int i = 0; i < imageCount; ++i) {
         this.palettes[i] = null;
      }

      this.palettes = null;
   }

   /**
    * The stream holds, in order: a short tile count; per tile a palette byte, two short offsets
    * and unsigned byte width and height; image count and palette size bytes; the palettes; then
    * sheet width, height and the packed pixels. Any exception prints and returns null.
    */
   public static final ImageBank read(InputStream is, int idx) {
      PixelSprite sprite = new PixelSprite();

      try {
         sprite.count = MathUtil.readShort(is);
         sprite.frameOffsetX = new short[sprite.count];
         sprite.frameOffsetY = new short[sprite.count];
         sprite.frameWidth = new short[sprite.count];
         sprite.frameHeight = new short[sprite.count];
         sprite.tilePalettes = new byte[sprite.count];

         int i;
         for(i = 0; i < sprite.count; ++i) {
            sprite.tilePalettes[i] = MathUtil.readByte(is);
            sprite.frameOffsetX[i] = MathUtil.readShort(is);
            sprite.frameOffsetY[i] = MathUtil.readShort(is);
            sprite.frameWidth[i] = MathUtil.readByte(is);
            // Bytes are signed, so negative widths and heights get 256 added, for example -56
            // becomes 200.
            if (sprite.frameWidth[i] < 0) {
               sprite.frameWidth[i] = (short)(sprite.frameWidth[i] + 256);
            }

            sprite.frameHeight[i] = MathUtil.readByte(is);
            if (sprite.frameHeight[i] < 0) {
               sprite.frameHeight[i] = (short)(sprite.frameHeight[i] + 256);
            }
         }

         sprite.imageCount = MathUtil.readByte(is);
         byte paletteSize = MathUtil.readByte(is);
         sprite.palettes = new short[sprite.imageCount][paletteSize << 4];

         int j;
         for(i = 0; i < sprite.imageCount; ++i) {
            for(j = 0; j < paletteSize << 4; ++j) {
               sprite.palettes[i][j] = MathUtil.readShort(is);
            }
         }

         sprite.width = MathUtil.readShort(is);
         sprite.height = MathUtil.readShort(is);
         // The stored width is in pixels; halving gives bytes per row, for example 128 pixels
         // become 64 bytes.
         sprite.width /= 2;
         sprite.pixels = new byte[sprite.width * sprite.height];
         is.read(sprite.pixels);
         is.close();
         return sprite;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
