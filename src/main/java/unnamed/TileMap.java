package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's tile grid, read from one entry of /res/m.bin: short cols, short rows, unsigned byte
 * tile width and height, then rows * cols short graphics ids (-1 draws nothing) and rows * cols
 * collision bytes (0 free, 1 solid, 2 see EnemyActor and GameLevel), both row by row. All
 * coordinates are map pixels. The view is drawn at screen y 23.
 */
public final class TileMap {
	public int cellW;
	public int cellH;
	public int tileWidth;
	public int tileHeight;
	/**
	 * While locked, columns from wrapStart up to wrapEnd (pixels) repeat to the right without end.
	 * unlock keeps both values, because Sprite.wrapX folds positions back with them.
	 */
	public boolean locked;
	public int wrapStart;
	public int wrapEnd;
	private int viewW;
	private int viewH;
	private int viewX;
	private int viewY;
	private int cols;
	private int rows;
	private int tileSet;
	private short[] tileIds;
	private byte[] collision;

	public TileMap(int viewW, int viewH) {
		this.viewW = viewW;
		this.viewH = viewH;
	}

	/**
	 * tileSet is the ImageBank slot of the tile graphics, mapIndex the m.bin entry. layerFlag and
	 * version are not used yet.
	 */
	public final void setup(int tileSet, int layerFlag, int version, int mapIndex) throws IOException {
		this.tileSet = tileSet;
		// mode 2 keeps the bank through the release step that follows this load step
		ImageBank.loadEntity(tileSet, 2);
		InputStream is = MathUtil.openEntry("/res/m.bin", mapIndex & 0xFF);
		this.cols = MathUtil.readShort(is);
		this.rows = MathUtil.readShort(is);
		this.tileWidth = this.cellW = MathUtil.readByte(is) & 0xFF;
		this.tileHeight = this.cellH = MathUtil.readByte(is) & 0xFF;
		this.tileIds = new short[this.rows * this.cols];
		this.collision = new byte[this.rows * this.cols];
		for (int i = 0; i < this.tileIds.length; i++) {
			this.tileIds[i] = MathUtil.readShort(is);
		}
		for (int i = 0; i < this.collision.length; i++) {
			this.collision[i] = MathUtil.readByte(is);
		}
		is.close();
	}

	public final int getWidth() {
		return this.cols * this.tileWidth;
	}

	public final int getHeight() {
		return this.rows * this.tileHeight;
	}

	/**
	 * The collision byte at pixel (x, y). Left and right of the map are walls (1), above and below
	 * is open (0).
	 */
	public final int tileAt(int x, int y) {
		if (this.locked && x >= this.wrapEnd) {
			x = this.wrapStart + (x - this.wrapStart) % (this.wrapEnd - this.wrapStart);
		}
		// tested before dividing, since -5 / 16 is 0
		if (x < 0 || x >= getWidth()) {
			return 1;
		}
		if (y < 0 || y >= getHeight()) {
			return 0;
		}
		return this.collision[y / this.tileHeight * this.cols + x / this.tileWidth];
	}

	public final void lockRange(int left, int right, int speed) {
		this.locked = true;
		this.wrapStart = left;
		this.wrapEnd = right;
	}

	public final void unlock() {
		this.locked = false;
	}

	/**
	 * Top left of the view in map pixels.
	 */
	public final void setView(int x, int y) {
		this.viewX = x;
		this.viewY = y;
	}

	/**
	 * Nothing to do: paint draws the visible tiles straight to the screen every frame.
	 */
	public final void refresh() {
	}

	/**
	 * Covers the whole play area: background first, then every visible tile. A locked map draws
	 * the repeated columns, which line up when wrapStart is a multiple of tileWidth.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 23, this.viewW, this.viewH);
		g.setColor(0);
		g.fillRect(0, 23, this.viewW, this.viewH);
		ImageBank bank = ImageBank.getEntity(this.tileSet);
		if (bank == null) {
			return;
		}
		int top = this.viewY - this.viewY % this.tileHeight;
		int left = this.viewX - this.viewX % this.tileWidth;
		for (int y = top; y < this.viewY + this.viewH; y += this.tileHeight) {
			if (y < 0 || y >= getHeight()) {
				continue;
			}
			for (int x = left; x < this.viewX + this.viewW; x += this.tileWidth) {
				int mx = x;
				if (this.locked && mx >= this.wrapEnd) {
					mx = this.wrapStart + (mx - this.wrapStart) % (this.wrapEnd - this.wrapStart);
				}
				if (mx < 0 || mx >= getWidth()) {
					continue;
				}
				short id = this.tileIds[y / this.tileHeight * this.cols + mx / this.tileWidth];
				// & 0xFFFF keeps the tile's own mirror bits (14, 15) out of the caller bits 30, 31
				if (id != -1) {
					bank.draw(g, x - this.viewX, y - this.viewY + 23, id & 0xFFFF);
				}
			}
		}
	}

	public final void dispose() {
		this.tileIds = null;
		this.collision = null;
	}
}
