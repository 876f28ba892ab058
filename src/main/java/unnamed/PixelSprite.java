package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A tile sheet of 4-bit pixels, two per byte with the left pixel in the high nibble. Pixels are
 * colored through 16-entry blocks of ARGB 4444 palettes and drawn through the Nokia DirectGraphics
 * API.
 */
public final class PixelSprite extends ImageBank {
   private byte[] tilePalettes;
   private byte[] pixels;
   private short[][] palettes;
   /**
    * One shared staging buffer serves every tile, so width × height must not exceed 1024 (for
    * example 32 × 32).
    */
   private static short[] buffer = new short['\u0400'];

   private PixelSprite() {
   }

   public final void drawTile(Graphics graphics, int x, int y, int angle, int paletteIndex, int alphaOverride) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int transform = 0;
      // alphaOverride becomes the top nibble, which is the alpha of ARGB 4444. For example, 15
      // gives 0xF000.
      int alpha = alphaOverride << 12;
      // The caller's flag (bit 31 or 30) is XORed with the tile-data flag (bit 15 or 14), so when
      // both are set they cancel. 8192 and 16384 are FLIP_HORIZONTAL and FLIP_VERTICAL.
      if ((angle >> 31 & 1 ^ angle >> 15 & 1) != 0) {
         transform = 8192;
      }

      if ((angle >> 30 & 1 ^ angle >> 14 & 1) != 0) {
         transform |= 16384;
      }

      int flips = angle;
      // The low 12 bits are the tile index. Bits 12 and 13 select the rotation below.
      angle &= 4095;
      int tx = 0;
      // Each tile picks its own 16-entry block inside the palette chosen by paletteIndex.
      int palette = this.tilePalettes[angle] << 4;
      int oddStart = srcWidth[angle] % 2 == 1 ? 1 : 0;
      short tileWidth = width[angle];
      // oddStart means the tile begins on a low nibble. oddEnd means an odd number of pixels
      // remain after that, so the last pixel is a lone high nibble. Example: width 5 at column 3
      // reads the low nibble of byte 1, then bytes 2 and 3 whole, giving 1 + 4 = 5 pixels.
      int oddEnd = (tileWidth - srcWidth[angle] % 2) % 2 == 1 ? 1 : 0;
      int pairs = tileWidth / 2;
      int column = srcWidth[angle] / 2;
      if (oddStart != 0 && oddEnd == 0) {
         ++pairs;
      }

      // each source byte holds two 4-bit palette indices
      for(int row = startRow[angle]; row < startRow[angle] + height[angle]; ++row) {
         int sx;
         if (oddStart != 0) {
            buffer[tx] = this.palettes[paletteIndex][palette + (this.pixels[row * super.stride + column] & 15)];
            // Palette entry 0 stays 0, which is fully transparent. Every other color gets its
            // alpha replaced.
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
            byte b1 = this.pixels[row * super.stride + sx + column];
            buffer[tx] = this.palettes[paletteIndex][palette + (b1 >> 4 & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
            buffer[tx] = this.palettes[paletteIndex][palette + (b1 & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
         }

         if (oddEnd != 0) {
            buffer[tx] = this.palettes[paletteIndex][palette + (this.pixels[row * super.stride + sx + column] >> 4 & 15)];
            if (buffer[tx] != 0) {
               buffer[tx] &= 4095;
               buffer[tx] |= alpha;
            }

            ++tx;
         }
      }

      // Rotations of 90 and 270 swap width and height for the anchor shift.
      int rotatedW = width[angle];
      int rotatedH = height[angle];
      switch(flips & 12288) {
      case 4096:
         transform |= 90;
         rotatedW = height[angle];
         rotatedH = width[angle];
         break;
      case 8192:
         transform |= 180;
         break;
      case 12288:
         transform |= 270;
         rotatedW = height[angle];
         rotatedH = width[angle];
      }

      // Only the caller's flags move the anchor, so a mirrored tile is drawn to the left of x or
      // above y.
      if ((flips & Integer.MIN_VALUE) != 0) {
         x -= rotatedW;
      }

      if ((flips & 1073741824) != 0) {
         y -= rotatedH;
      }

      // 4444 is TYPE_USHORT_4444_ARGB. The scan length equals the tile width because the buffer is
      // packed row after row.
      directGraphics.drawPixels(buffer, true, 0, width[angle], x, y, width[angle], height[angle], transform, 4444);
   }

   public final void release() {
      srcWidth = null;
      startRow = null;
      width = null;
      height = null;
      this.tilePalettes = null;
      this.pixels = null;

      for(int i = 0; i < paletteCount; ++i) {
         this.palettes[i] = null;
      }

      this.palettes = null;
   }

   public static final ImageBank read(InputStream is, int idx) {
      PixelSprite sprite = new PixelSprite();

      try {
         sprite.count = MathUtil.readShort(is);
         sprite.srcWidth = new short[sprite.count];
         sprite.startRow = new short[sprite.count];
         sprite.width = new short[sprite.count];
         sprite.height = new short[sprite.count];
         sprite.tilePalettes = new byte[sprite.count];

         int i;
         for(i = 0; i < sprite.count; ++i) {
            sprite.tilePalettes[i] = MathUtil.readByte(is);
            sprite.srcWidth[i] = MathUtil.readShort(is);
            sprite.startRow[i] = MathUtil.readShort(is);
            // Width and height are unsigned bytes from 0 to 255.
            sprite.width[i] = (short)MathUtil.readByte(is);
            if (sprite.width[i] < 0) {
               sprite.width[i] = (short)(sprite.width[i] + 256);
            }

            sprite.height[i] = (short)MathUtil.readByte(is);
            if (sprite.height[i] < 0) {
               sprite.height[i] = (short)(sprite.height[i] + 256);
            }
         }

         sprite.paletteCount = MathUtil.readByte(is);
         byte paletteSize = MathUtil.readByte(is);
         sprite.palettes = new short[sprite.paletteCount][paletteSize << 4];

         int j;
         for(i = 0; i < sprite.paletteCount; ++i) {
            for(j = 0; j < paletteSize << 4; ++j) {
               sprite.palettes[i][j] = MathUtil.readShort(is);
            }
         }

         sprite.stride = MathUtil.readShort(is);
         sprite.sheetHeight = MathUtil.readShort(is);
         // The sheet width is stored in pixels and halved to bytes per row. For example, 128
         // pixels gives 64 bytes.
         sprite.stride /= 2;
         sprite.pixels = new byte[sprite.stride * sprite.sheetHeight];
         is.read(sprite.pixels);
         is.close();
         PixelSprite result = sprite;
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
