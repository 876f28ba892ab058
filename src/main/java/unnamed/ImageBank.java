/*
 * Base for image banks that hold per-frame offsets and sizes, plus a static cache of 45 banks,
 * each slot with a mode flag. loadEntity returns a cached bank or reads one from /res/t.bin. Mode
 * 1 is sticky, so a slot survives a resetFlags then releaseUnused pass only if its flag is 1 or it
 * was marked again with a nonzero mode in between.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class ImageBank {
	public int width;
	public int height;
	public int imageCount;
	public short count;
	public short frameOffsetX[];
	public short frameOffsetY[];
	public short frameWidth[];
	public short frameHeight[];
	
	
	
	public static int callerFlipH;
	public static int tileFlipH;
	
	
	public static int callerFlipV;
	public static int tileFlipV;
	
	public abstract void release();
	
	
	
	
	/**
	 * Indexed directly by slot, so slot numbers must stay below 45.
	 */
	public static ImageBank entities[] = new ImageBank[45];
	public static int entityFlags[] = new int[45];
	
	
	public final int getWidth(int index) {
		  return this.frameWidth[index];
		 }
	
	public final int getHeight(int index) {
		  return this.frameHeight[index];
	}
	
	public final void draw(Graphics g, int x, int y, int spriteId) {
		  drawTile(g, x, y, spriteId, 0, 0);
		 }
		 
	public abstract void drawTile(Graphics g, int x, int y, int spriteId, int variant, int alpha);
	
	public static final ImageBank getEntity(int slot) {
		  return entities[slot];
		 }
	
	
		 
	/**
	 * Once a slot's flag is 1, neither this method nor resetFlags overwrites it.
	 */
	public static final void setFlag(int slotIndex, int mode) {
		 if (entityFlags[slotIndex] != 1)
			 entityFlags[slotIndex] = mode;
		 }
	public static final void resetFlags() {
		 for (int i = 0; i < entityFlags.length; i++){
			 if (entityFlags[i] != 1)
				 entityFlags[i] = 0;
		 }
		 }
	
	
	/**
	 * release() runs on each flag-0 slot before it is cleared, so a later loadEntity reads that
	 * slot from the file again.
	 */
	public static final void releaseUnused() {
		 for (int i = 0; i < entityFlags.length; i++){
			 if (entityFlags[i] == 0 && entities[i] != null){
				 entities[i].release();
				 entities[i] = null;
			 }
		 }
		 }
	
	public static final ImageBank loadEntity(int slotIndex, int mode) {
		  
		 // A cached bank is returned with its flag updated. On any read failure the slot stays
		 // empty and null is returned.
		 if (entities[slotIndex] != null) {
			 setFlag(slotIndex, mode);
			 return entities[slotIndex];
		 }
		 
		 	
	     try{
		        InputStream inputstream;
				byte header = MathUtil.readByte(inputstream = MathUtil.openEntry("/res/t.bin", slotIndex));
				// bit 2 of the header selects the sprite format
				if ((header & 0x4) != 0) {
					entities[slotIndex] = PixelSprite.read(inputstream, slotIndex);
		        } else {
		        	entities[slotIndex] = FrameSprite.load(inputstream, slotIndex);
	        }
	        entityFlags[slotIndex] = mode;
	        return entities[slotIndex];
	     }
	     catch(Exception exception)
	     {
	            exception.printStackTrace();
	     }
	     return null;
	}
	
	
	
}
