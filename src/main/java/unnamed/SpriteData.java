/*
 * Holds the animation data for one entry of /res/a.bin. Frames are lists of tile parts with signed
 * offsets, and sequences list frame indices, each with a hit box, an optional alternate box and a
 * length. load parses an entry once and caches it in one of 56 static slots, then loads its
 * ImageBank. draw renders one frame of a sequence by passing each part to that bank. slotStates
 * drive a keep-or-free cycle. resetStates sets each slot not in state 1 to 0. load and markUsed
 * mark the slots still needed. freeUnused then releases the slots left at 0. A slot in state 1 is
 * never changed by resetStates or markUsed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteData {
   private short frameCount;
   /**
    * Indexed by frame; partTiles and the two offset arrays are [frame][part].
    */
   private short[] framePartCounts;
   private short[][] partTiles;
   private byte[][] partOffsetX;
   private byte[][] partOffsetY;
   public short sequenceCount;
   /**
    * sequenceFrames[s][k] is the frame shown at step k of sequence s.
    */
   private short[] sequenceLengths;
   private short[][] sequenceFrames;
   /**
    * One box per sequence, as signed byte offsets; the alt boxes are zero when the entry has none.
    */
   public byte[] boxLeft;
   public byte[] boxRight;
   public byte[] boxTop;
   public byte[] boxBottom;
   public byte[] altBoxLeft;
   public byte[] altBoxRight;
   public byte[] altBoxTop;
   public byte[] altBoxBottom;
   public short extentLeft;
   public short extentRight;
   public short extentTop;
   public short extentBottom;
   private short imageId;
   private ImageBank imageBank;
   /**
    * Cache keyed by entry index; each slot also records its image id, and -1 means none.
    */
   private static SpriteData[] slots = new SpriteData[56];
   private static int[] slotImageIds = new int[56];
   private static int[] slotStates = new int[56];

   private SpriteData() {
   }

   public final short getSequenceLength(int sequence) {
      return this.sequenceLengths[sequence];
   }

   public final void draw(Graphics graphics, int x, int y, int sequence, int frame, int mode) {
      // Bits 31 and 30 of sequence carry the caller's flips, and the low 16 bits select the
      // sequence. mode is passed on as the palette index.
      int xFlip = sequence & 0x80000000;
      int yFlip = sequence & 0x40000000;
      sequence &= 0xFFFF;
      short frameIndex = this.sequenceFrames[sequence][frame];
      short partCount = this.framePartCounts[frameIndex];

      try {
         for(int i = 0; i < partCount; ++i) {
            // The 24-bit mask clears the sign extension of the stored short, so bits 31 and 30
            // come only from the caller. Bits 15 and 14 survive as the tile's own flips, which
            // PixelSprite XORs with the caller's.
            int partTile = this.partTiles[frameIndex][i] & 16777215;
            int partX = this.partOffsetX[frameIndex][i];
            // Flipping mirrors each part about the anchor; for example, an x offset of 6 becomes
            // -6.
            if (xFlip != 0) {
               partX = -partX;
            }

            int partY = this.partOffsetY[frameIndex][i];
            if (yFlip != 0) {
               partY = -partY;
            }

            this.imageBank.drawTile(graphics, x + partX, y + partY, partTile | xFlip | yFlip, mode, 0);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Every slot not in state 1 is marked unused and its image id cleared.
    */
   public static final void resetStates() {
      for(int i = 0; i < slotStates.length; ++i) {
         if (slotStates[i] != 1) {
            slotStates[i] = 0;
            slotImageIds[i] = -1;
         }
      }

   }

   /**
    * Released slots are nulled, so the next load for them reparses the file.
    */
   public static final void freeUnused() {
      for(int i = 0; i < slotStates.length; ++i) {
         if (slotStates[i] == 0 && slots[i] != null) {
            slots[i].release();
            slots[i] = null;
         }
      }

   }

   public static final boolean hasState(int idx, int state) {
      return slotStates[idx] == state;
   }

   /**
    * Drops the frame and sequence tables and the image bank so they can be collected; freeUnused
    * calls it before clearing the slot.
    */
   public final void release() {
      this.boxLeft = null;
      this.boxRight = null;
      this.boxTop = null;
      this.boxBottom = null;

      int i;
      for(i = 0; i < this.sequenceFrames.length; ++i) {
         this.sequenceFrames[i] = null;
      }

      this.sequenceFrames = null;

      for(i = 0; i < this.partTiles.length; ++i) {
         this.partTiles[i] = null;
         this.partOffsetX[i] = null;
         this.partOffsetY[i] = null;
      }

      this.partTiles = null;
      this.partOffsetX = null;
      this.partOffsetY = null;
      this.framePartCounts = null;
      this.sequenceLengths = null;
      this.imageBank = null;
   }

   public static final SpriteData get(int idx) {
      return slots[idx];
   }

   /**
    * Throws if the slot is empty. The state is kept when already 1, but the image id is always
    * refreshed and the state always reaches ImageBank.setFlag.
    */
   public static final void markUsed(int idx, int state) {
      if (slotStates[idx] != 1) {
         slotStates[idx] = state;
      }

      slotImageIds[idx] = slots[idx].imageId;
      ImageBank.setFlag(slotImageIds[idx], state);
   }

   /**
    * A cached slot is only marked and returned. Otherwise the entry is parsed in this order: image
    * id, frames with their parts, sequences with boxes and frame lists, then the four extents. Any
    * exception prints and returns null.
    */
   public static final SpriteData load(int idx, int state) {
      if (slots[idx] != null) {
         markUsed(idx, state);
         return slots[idx];
      } else {
         SpriteData data = new SpriteData();

         SpriteData loaded;

         try {
            InputStream is = MathUtil.openEntry("/res/a.bin", idx);
            // the first byte is read and discarded
            MathUtil.readByte(is);
            data.imageId = MathUtil.readByte(is);
            slotImageIds[idx] = data.imageId;
            data.frameCount = MathUtil.readShort(is);
            data.framePartCounts = new short[data.frameCount];
            data.partTiles = new short[data.frameCount][];
            data.partOffsetX = new byte[data.frameCount][];
            data.partOffsetY = new byte[data.frameCount][];

            int i;
            int j;
            for(i = 0; i < data.frameCount; ++i) {
               data.framePartCounts[i] = MathUtil.readShort(is);
               data.partTiles[i] = new short[data.framePartCounts[i]];
               data.partOffsetX[i] = new byte[data.framePartCounts[i]];
               data.partOffsetY[i] = new byte[data.framePartCounts[i]];

               for(j = 0; j < data.framePartCounts[i]; ++j) {
                  data.partTiles[i][j] = MathUtil.readShort(is);
                  data.partOffsetX[i][j] = MathUtil.readByte(is);
                  data.partOffsetY[i][j] = MathUtil.readByte(is);
               }
            }

            data.sequenceCount = MathUtil.readShort(is);
            data.boxLeft = new byte[data.sequenceCount];
            data.boxRight = new byte[data.sequenceCount];
            data.boxTop = new byte[data.sequenceCount];
            data.boxBottom = new byte[data.sequenceCount];
            data.altBoxLeft = new byte[data.sequenceCount];
            data.altBoxRight = new byte[data.sequenceCount];
            data.altBoxTop = new byte[data.sequenceCount];
            data.altBoxBottom = new byte[data.sequenceCount];
            data.sequenceLengths = new short[data.sequenceCount];
            data.sequenceFrames = new short[data.sequenceCount][];

            for(i = 0; i < data.sequenceCount; ++i) {
               data.boxLeft[i] = MathUtil.readByte(is);
               data.boxRight[i] = MathUtil.readByte(is);
               data.boxTop[i] = MathUtil.readByte(is);
               data.boxBottom[i] = MathUtil.readByte(is);
               // A positive flag byte means four alternate-box bytes follow. Otherwise none are in
               // the stream and the alternate box is zero.
               j = MathUtil.readByte(is);
               if (j > 0) {
                  data.altBoxLeft[i] = MathUtil.readByte(is);
                  data.altBoxRight[i] = MathUtil.readByte(is);
                  data.altBoxTop[i] = MathUtil.readByte(is);
                  data.altBoxBottom[i] = MathUtil.readByte(is);
               } else {
                  data.altBoxLeft[i] = 0;
                  data.altBoxRight[i] = 0;
                  data.altBoxTop[i] = 0;
                  data.altBoxBottom[i] = 0;
               }

               data.sequenceLengths[i] = MathUtil.readShort(is);
               data.sequenceFrames[i] = new short[data.sequenceLengths[i]];

               for(j = 0; j < data.sequenceLengths[i]; ++j) {
                  // Frame numbers are unsigned bytes, so sequences can address frames 0 to 255; -1
                  // becomes 255.
                  data.sequenceFrames[i][j] = MathUtil.readByte(is);
                  if (data.sequenceFrames[i][j] < 0) {
                     data.sequenceFrames[i][j] = (short)(data.sequenceFrames[i][j] + 256);
                  }
               }
            }

            data.extentLeft = MathUtil.readShort(is);
            data.extentRight = MathUtil.readShort(is);
            data.extentTop = MathUtil.readShort(is);
            data.extentBottom = MathUtil.readShort(is);
            // The slot is stored before the image bank is loaded.
            slots[idx] = data;
            is.close();
            data.imageBank = ImageBank.loadEntity(data.imageId, state);
            slotStates[idx] = state;
            slotImageIds[idx] = data.imageId;
            loaded = data;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         return loaded;
      }
   }
}
