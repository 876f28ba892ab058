/*
 * Runs one loaded stage: it parses the stage file into static tables, keeps pooled sprites spawned
 * for the map cell under the camera, fires area triggers, steps a small bytecode script, and draws
 * the map, actors, dialog, score tally and screen transitions. loadScene builds the instance and
 * its tables, and reloadCell respawns a cell from scratch. After that, tick and paint run each
 * frame, and both switch on the shared static phase: 0 normal play, 1 to 3 script, 5 timed wait, 6
 * score screen, 7 dialog, 8 slide-out and 9 fade. Sprites come from per-type pools in actorPool
 * and sit either in a fixed slot numbered by the stage data or in one of the 120 dynamic slots
 * after actorSlots. Positions carry 10 fractional bits, so a pixel value is shifted left by 10 and
 * 5 px becomes 5120.
 */
package unnamed;

import com.obvilio.engine.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene {
	/**
	 * One pool per sprite type, up to 56 types, indexed by type id. A pooled sprite is free while
	 * its active flag is false, and reloadCell only deactivates sprites, keeping the arrays.
	 */
	private static Sprite[][] actorPool;
	/**
	 * Per fixed slot: set by releaseActor so that findActor refuses to respawn that slot.
	 * reloadCell clears every entry.
	 */
	private static boolean[] slotBlocked;
	/**
	 * Per trigger: whether it has started. triggerUpdate starts a trigger only while this is
	 * false, and only reloadCell and removeFollower clear it.
	 */
	private static boolean[] triggerFired;
	/**
	 * Per trigger: whether its per-frame tick does any work. The wave, row-wave and scroll-lock
	 * ticks check this first.
	 */
	private static boolean[] triggerActive;
	/**
	 * Per trigger, three counters. For wave triggers [1] is the number of spawns left and [2] is
	 * the frames until the next spawn.
	 */
	private static short[][] triggerState;
	/**
	 * Live sprites: indexes below actorSlots are fixed slots matching actorDefs, and the 120 after
	 * them go to sprites spawned without a slot.
	 */
	public static Sprite[] actors;
	/**
	 * Scratch list shared by collectVisibleActors and the update passes; its contents hold only
	 * within one of those calls.
	 */
	private static Sprite[] sortedActors;
	/**
	 * Ids gathered by updateCell for the cell being entered, with room for 70.
	 */
	private static short[] cellActorIds;
	/**
	 * Rows of (sprite type, pool size) read from the stage file and consumed three at a time by
	 * runStageOps.
	 */
	private static int[][] stageTable;
	/**
	 * Raw trigger records: byte 0 is the kind, the 2-byte values at 14, 16, 18 and 20 form the
	 * area rectangle, and kind-specific parameters start at byte 22.
	 */
	private static byte[][] triggerData;
	/**
	 * One definition per fixed slot. Byte 0 selects the pool, and types 0, 1, 3 and 4 all draw
	 * from pool 0.
	 */
	public static byte[][] actorDefs;
	private int cellCount;
	/**
	 * Width of one cell in map pixels; mapRows below is its height.
	 */
	private int mapCols;
	private int mapRows;
	/**
	 * Cell whose slot list is currently spawned; updateCell diffs the next cell against it.
	 */
	private int currentCell;
	/**
	 * Per cell, the trigger indexes that runCellEvents checks each frame while the camera is in
	 * that cell.
	 */
	private static byte[][] cellTriggers;
	/**
	 * Per cell, the fixed slot ids to spawn there, stored as signed bytes. updateCell's merge
	 * needs each list in ascending order once negatives are corrected by +256.
	 */
	private static byte[][] cellSlots;
	private static int reloadSlotCount;
	public static int actorSlots;
	private static int sortCount;
	private static int stageCount;
	private static int mapIndex;
	/**
	 * Stage number handed to loadScene at step 12; -1 until then.
	 */
	public static int pendingStage;
	public static int phase;
	/**
	 * Slot ids spawned on every reloadCell, whichever cell the camera is in.
	 */
	private static byte[] reloadSlots;
	/**
	 * Checks counted by script wait op 11; executeOp resets it when the op starts.
	 */
	public static int loopCounter;
	/**
	 * Read only by checkBeat and written only by resetWait.
	 */
	private static boolean waitFlag;
	private static int waitTicks;
	/**
	 * One bytecode array per script. scriptIndex picks the array and scriptPos is the read
	 * position in it.
	 */
	private byte[][] scriptBytes;
	private int pendingCount;
	/**
	 * True between opcode 0 and opcode 1, so that the ops of a block share one list of waits.
	 */
	private boolean blockFlag;
	// Room for the waits of 32 ops in one block.
	private int[] pendingPcs = new int[32];
	/**
	 * -1 means no script is running; advanceScript then drops back to phase 0.
	 */
	private int scriptIndex;
	private int scriptPos;
	private int actorStackSize;
	/**
	 * Slot ids pushed and popped by script ops 22 and 23, with room for 32.
	 */
	private static int[] actorStack = new int[32];
	public MainCanvas canvas;
	public TileMap map;
	public Sprite cameraActor;
	/**
	 * Start frame and length for timerExpired, both in MainCanvas frames.
	 */
	private int timerStart;
	private int timerDuration;
	/**
	 * Chapter to switch to when the score screen is left. The value 10 makes the canvas go to
	 * state 5 instead of saving.
	 */
	private int returnStage;
	/**
	 * Final values of the score screen; the *Shown fields count up toward them by the *Step
	 * amounts each paint.
	 */
	private int scoreTotal;
	private int killTotal;
	private int ratingTotal;
	private int scoreShown;
	private int killsShown;
	private int ratingShown;
	private int scoreStep = 1000;
	private int killStep = 10;
	private int ratingStep = 10;
	private boolean showingScore = false;
	private boolean showingKills = false;
	private boolean showingRating = false;
	/**
	 * Par score per chapter, indexed by chapterIndex 0 to 7, used as the 100 mark of the rating.
	 */
	private int[] parScores = new int[]{20000, 10000, 20000, 10000, 10000, 15000, 15000, 30000};
	/**
	 * Static, so it outlives a scene reload. While it is set, reloadCell restores savedX, savedY
	 * and checkpointState.
	 */
	public static boolean checkpointSet;
	/**
	 * Checkpoint position in fixed-point world units.
	 */
	private int savedX = 0;
	private int savedY = 0;
	private int checkpointState = 0;
	/**
	 * Paints left of the full-screen flash that replaces the map.
	 */
	private int flashTimer;
	private boolean flashActive;
	/**
	 * Sprite data id, sequence argument and screen position of the dialog portrait drawn by
	 * paintEffect.
	 */
	private int effectId;
	private int effectArg;
	private int effectX;
	private int effectY;
	private int effectFrame;
	private int effectFrames;
	/**
	 * Dialog box rectangle in screen pixels; dialogRes is the resource number passed to
	 * MathUtil.loadStrings.
	 */
	private int dialogX;
	private int dialogY;
	private int dialogW;
	private int dialogH;
	private int dialogRes;
	private int dialogLine;
	/**
	 * Stage of runDialog's state machine: 0 load, 1 parse a record, 2 show it, 3 finish.
	 * dialogIndex is the first string of the current four-string record.
	 */
	private int dialogStep;
	private int dialogIndex;
	private int dialogFace;
	private int dialogAlign;
	private int dialogSpeaker;
	private int dialogTextX;
	private int dialogTextY;
	/**
	 * Loaded dialog strings, four per record.
	 */
	private String[] dialogLines;
	/**
	 * Body text of the current record, split to fit wrapWidth.
	 */
	private String[] wrappedLines;
	/**
	 * Screen positions set by wrapText: textX and textY for the speaker line, wrapX and wrapY for
	 * the wrapped body below it.
	 */
	public int textX;
	public int textY;
	public int wrapX;
	public int wrapY;
	/**
	 * Widest body line in pixels.
	 */
	public int wrapWidth = 140;
	public int lineHeight;
	public int linesPerPage = 2;
	/**
	 * X of the black panel that slides in after the stage ends. It starts at -240 and grows by
	 * slideSpeed each paint.
	 */
	private int slideOffset;
	private int slideSpeed = 30;
	/**
	 * Two black bars, one at fadeY and one at fadeBottomY, each fadeW by fadeH, that close and
	 * then reopen during phase 9.
	 */
	private int fadeX;
	private int fadeY;
	private int fadeW;
	private int fadeH;
	private int fadeBottomY;
	private int fadeSpeed;
	/**
	 * World position the camera actor jumps to while the fade bars cover the screen.
	 */
	public int cameraTargetX;
	public int cameraTargetY;

	/**
	 * Instances are created only by loadScene.
	 */
	private GameScene() {
	}

	public final void update() {
		this.map.refresh();
	}

	public final int getMapWidth() {
		return this.map.getWidth();
	}

	public final int getMapHeight() {
		return this.map.getHeight();
	}

	/**
	 * With no trigger list for the cell, no trigger is started or stopped this frame.
	 */
	private final void runCellEvents() {
		if (cellTriggers[this.currentCell] != null) {
			for (int idx = 0; idx < cellTriggers[this.currentCell].length; ++idx) {
				this.triggerUpdate(cellTriggers[this.currentCell][idx]);
			}

		}
	}

	/**
	 * The camera moves first, then the actors are swapped if it crossed into another cell.
	 */
	private final void refreshCamera() {
		this.canvas.updateCamera();
		this.updateCell();
	}

	/**
	 * Phases 0 to 3 fall through to the full frame below: script step, cell triggers, all actors
	 * and camera. Phase 5 only updates actors and checks the timer. Phases 6 to 8 advance nothing
	 * here because their paint methods drive them. Phase 9 steps only weight-1 actors while the
	 * fade runs. Phase 4 and unknown values do nothing.
	 */
	public final void tick() {
		switch (phase) {
		case 0:
			break;
		case 1:
		case 2:
		case 3:
			this.advanceScript();
			break;
		case 5:
			this.updateActors();
			this.handleTimer();
			return;
		case 6:
			return;
		case 7:
			return;
		case 8:
			return;
		// Case 9 continues into default, which only returns.
		case 9:
			this.moveOtherActors();
			this.updateFade();
			this.refreshCamera();
		default:
			return;
		}

		// Reached only from phases 0 to 3.
		this.runCellEvents();
		this.updateActors();
		this.refreshCamera();
	}

	/**
	 * Every phase draws the map or flash and the HUD. Actors are skipped in phase 4 and on the
	 * score screen, which draws its own panel. Dialog, slide and fade come last so that they cover
	 * the actors.
	 */
	public final void paint(Graphics g) {
		this.paintMap(g);
		this.paintHud(g);
		switch (phase) {
		case 0:
			this.paintActors(g);
			this.paintOverlay(g);
			break;
		case 1:
			this.paintActors(g);
			this.paintOverlay(g);
			break;
		case 2:
			this.paintActors(g);
			this.paintOverlay(g);
			break;
		case 3:
			this.paintActors(g);
			this.paintOverlay(g);
			break;
		case 4:
		default:
			break;
		case 5:
			this.paintActors(g);
			this.paintOverlay(g);
			break;
		case 6:
			this.paintOverlay(g);
			this.paintScore(g);
			break;
		case 7:
			this.paintActors(g);
			this.paintOverlay(g);
			this.runDialog(g);
			break;
		case 8:
			this.paintActors(g);
			this.paintOverlay(g);
			this.paintSlide(g);
			break;
		case 9:
			this.paintActors(g);
			this.paintOverlay(g);
			this.paintFade(g);
		}

	}

	/**
	 * While the flash runs, the map is not drawn at all.
	 */
	private final void paintMap(Graphics g) {
		if (this.flashActive) {
			this.paintFlash(g);
		} else {
			this.map.paint(g);
		}

	}

	/**
	 * Scans both fixed and dynamic slots; sortCount ends as the number of active sprites found.
	 */
	private final void collectVisibleActors() {
		sortCount = 0;

		for (int idx = 0; idx < actors.length; ++idx) {
			Sprite sprite;
			if ((sprite = actors[idx]) != null && sprite.active) {
				sortedActors[sortCount++] = sprite;
			}
		}

	}

	/**
	 * Sprites draw in sorted order, so later ones cover earlier ones. The camera is turned from
	 * fixed point into pixels before it is passed, e.g. 204800 >> 10 = 200.
	 */
	private final void paintActors(Graphics g) {
		this.collectVisibleActors();
		this.sortActors(sortedActors, sortCount);
		int camX = this.canvas.cameraX >> 10;
		int camY = this.canvas.cameraY >> 10;

		for (int idx = 0; idx < sortCount; ++idx) {
			sortedActors[idx].draw(g, camX, camY);
		}

	}

	/**
	 * Drawn only while image bank entity 28 is loaded. The camera actor is rendered here, above
	 * the other actors, and frame 7 is drawn at x 5 with its bottom at y 306. On the score screen
	 * that frame rises 2 pixels on even frames. The target marker shows only in phase 0.
	 */
	private final void paintOverlay(Graphics g) {
		ImageBank image;
		if ((image = ImageBank.getEntity(28)) != null) {
			this.cameraActor.render(g);
			int offset = 0;
			if (phase == 6 && GameMIDlet.frameCount % 2 == 0) {
				offset = -2;
			}

			image.draw(g, 5, 306 - image.getHeight(7) + offset, 7);
		}

		if (BossController.isCharging && BossController.getInstance() != null) {
			BossController.getInstance().renderBlasts(g);
		}

		if (phase == 0) {
			this.paintTarget(g);
		}

	}

	/**
	 * Rebuilds the stage around the camera; handleTimer calls it after a lost life. Order matters:
	 * pooled sprites are freed, blocks and trigger state are cleared, and the actors are emptied.
	 * Then the reload slots are spawned so that actors[0] exists, the checkpoint position is
	 * restored before the camera reset, and the map is unlocked and viewed. Only after that are
	 * the cell's slots spawned. The player state is applied last through a cast of cameraActor to
	 * GameLevel.
	 */
	public final void reloadCell() {
		int idx;
		// The sprites are only deactivated; the pool arrays stay for reuse.
		for (idx = 0; idx < actorPool.length; ++idx) {
			for (int i = 0; actorPool[idx] != null && i < actorPool[idx].length; ++i) {
				actorPool[idx][i].active = false;
			}
		}

		for (idx = 0; idx < slotBlocked.length; ++idx) {
			slotBlocked[idx] = false;
		}

		for (idx = 0; idx < triggerFired.length; ++idx) {
			triggerFired[idx] = false;
			triggerState[idx][0] = 0;
			triggerActive[idx] = false;
		}

		for (idx = 0; idx < actors.length; ++idx) {
			actors[idx] = null;
		}

		for (idx = 0; idx < sortedActors.length; ++idx) {
			sortedActors[idx] = null;
		}

		// Slots in reloadSlots are respawned on every reload, before actors[0] is read as the
		// camera actor, so slot 0 must be among them. These ids skip the +256 correction used for
		// cell lists.
		for (idx = 0; idx < reloadSlots.length; ++idx) {
			this.findActor(-1, reloadSlots[idx]);
		}

		this.cameraActor = actors[0];
		if (hasCheckpoint()) {
			this.applySavedPosition();
		}

		this.canvas.resetCamera();
		// Drops any scroll lock left by a kind 4 trigger so that the view can follow the player.
		if (this.map.locked) {
			this.map.unlock();
		}

		int camX = this.canvas.cameraX >> 10;
		int camY = this.canvas.cameraY >> 10;
		this.map.setView(camX, camY);
		this.map.refresh();
		// Cell index from camera pixels, where each row holds map width / mapCols cells. With a
		// 960-wide map, 240 by 288 cells and the camera at (500, 300): row 300/288 = 1, 960/240 =
		// 4 cells per row, column 500/240 = 2, so cell 1*4+2 = 6.
		int cellIndex = camY / this.mapRows * (this.map.getWidth() / this.mapCols) + camX / this.mapCols;

		for (idx = 0; cellSlots[cellIndex] != null && idx < cellSlots[cellIndex].length; ++idx) {
			int actorId;
			if ((actorId = cellSlots[cellIndex][idx]) < 0) {
				// Bytes are signed, so ids 128 to 255 are stored as negatives; -56 becomes 200.
				actorId += 256;
			}

			this.findActor(-1, actorId);
		}

		// Recorded after spawning, so the next updateCell diffs against this cell.
		this.currentCell = cellIndex;
		phase = 0;
		this.flashActive = false;
		this.canvas.shaking = false;
		this.dialogLines = null;
		this.wrappedLines = null;
		// With a checkpoint the player state comes from checkpointState; otherwise from the
		// chapter default.
		if (hasCheckpoint()) {
			this.applyCheckpointState();
		} else {
			this.applyChapterStartState();
		}

	}

	/** 对比新旧格子的角色列表，移除离开的，加入新进入的 */
	public final void updateCell() {
		// Both lists are walked as sorted id lists. An id only in the old cell has its actor
		// finished, an id only in the new cell is queued, and a shared id is left alone. For old
		// [3, 5, 9] and new [5, 7]: 3 is finished, 5 kept, 7 queued, and the leftover 9 finished;
		// 7 spawns at the end.
		int camX = this.canvas.cameraX >> 10;
		int camY = this.canvas.cameraY >> 10;
		this.map.setView(camX, camY);
		// The view still moves, but while a scroll lock holds, no actors are swapped.
		if (this.map.locked) {
			return;
		}

		int newCell;
		if ((newCell = camY / this.mapRows * (this.map.getWidth() / this.mapCols) + camX / this.mapCols) == this.currentCell) {
			return;
		}

		int oldIdx = 0;
		int newIdx = 0;
		int mergeIdx = 0;

		while (cellSlots[this.currentCell] != null && cellSlots[newCell] != null
				&& oldIdx < cellSlots[this.currentCell].length && newIdx < cellSlots[newCell].length) {
			int oldId;
			if ((oldId = cellSlots[this.currentCell][oldIdx]) < 0) {
				oldId += 256;
			}

			int newId;
			if ((newId = cellSlots[newCell][newIdx]) < 0) {
				newId += 256;
			}

			if (oldId < newId) {
				if (actors[oldId] != null) {
					actors[oldId].finish();
				}

				++oldIdx;
			} else if (oldId > newId) {
				cellActorIds[mergeIdx++] = cellSlots[newCell][newIdx++];
				if (cellActorIds[mergeIdx - 1] < 0) {
					cellActorIds[mergeIdx - 1] += 256;
				}
			} else {
				++oldIdx;
				++newIdx;
			}
		}

		// The new list ran out or is null: every remaining old id leaves.
		while (cellSlots[this.currentCell] != null && oldIdx < cellSlots[this.currentCell].length) {
			int oldId;
			if ((oldId = cellSlots[this.currentCell][oldIdx]) < 0) {
				oldId += 256;
			}

			if (actors[oldId] != null) {
				actors[oldId].finish();
			}

			++oldIdx;
		}

		// The old list ran out or is null: the remaining nonzero new ids are queued.
		while (cellSlots[newCell] != null && newIdx < cellSlots[newCell].length) {
			if (cellSlots[newCell][newIdx] != 0) {
				cellActorIds[mergeIdx++] = cellSlots[newCell][newIdx];
				if (cellActorIds[mergeIdx - 1] < 0) {
					cellActorIds[mergeIdx - 1] += 256;
				}
			}

			++newIdx;
		}

		// Spawns happen after the whole diff. findActor returns null for a blocked slot or a full
		// pool, and that id then stays empty.
		for (int idx = 0; idx < mergeIdx; ++idx) {
			if (cellActorIds[idx] < 0) {
				cellActorIds[idx] += 256;
			}

			this.findActor(-1, cellActorIds[idx]);
		}

		this.currentCell = newCell;
	}

	/**
	 * The trigger's rectangle is tested against the camera actor. Entering starts an unfired
	 * trigger, and leaving stops a fired one. Only kind 13 clears its fired flag on stop, so every
	 * other kind starts at most once until reloadCell clears triggerFired.
	 */
	private final void triggerUpdate(byte triggerIdx) {
		int rectX = MathUtil.readValue(triggerData[triggerIdx], 14, 2);
		int rectY = MathUtil.readValue(triggerData[triggerIdx], 16, 2);
		int rectW = MathUtil.readValue(triggerData[triggerIdx], 18, 2);
		int rectH = MathUtil.readValue(triggerData[triggerIdx], 20, 2);
		if (this.cameraActor.overlapsRect(rectX, rectY, rectW, rectH)) {
			if (!triggerFired[triggerIdx]) {
				this.startTrigger(triggerIdx);
			}
		} else if (triggerFired[triggerIdx]) {
			this.stopTrigger(triggerIdx);
		}
		
		// Each call ticks every trigger of the stage, not only this cell's; the ticks do nothing
		// for inactive triggers.
		for (int idx = 0; idx < triggerFired.length; ++idx) {
			this.tickTrigger(idx);
		}

	}

	/** 对象池取精灵 */
	public final Sprite findActor(int type, int slot) {
		// A negative type is replaced by the slot definition's byte 0. The pool is scanned for its
		// first inactive sprite. A negative slot puts it in the first empty dynamic entry from
		// actorSlots on and resets it. A fixed slot is filled only if not blocked and loads that
		// slot's definition. The result is the pooled sprite, or null when the pool is full, no
		// dynamic entry is free or the slot is blocked.
		Sprite found = null;
		int idx;
		if (type < 0 && ((type = actorDefs[slot][0]) == 0 || type == 1 || type == 3
				|| type == 4)) {
			type = 0;
		}

		// The loop body is empty: the condition both advances idx and stores the candidate in
		// found.
		for (idx = 0; idx < actorPool[type].length && (found = actorPool[type][idx]).active; ++idx) {
		}

		if (idx < actorPool[type].length) {
			if (slot < 0) {
				for (int freeSlot = actorSlots; freeSlot < actors.length; ++freeSlot) {
					if (actors[freeSlot] == null) {
						// attach binds the sprite to this scene and its actors index; dynamic
						// sprites get reset instead of definition data.
						actors[freeSlot] = found.attach(this, freeSlot);
						actors[freeSlot].reset();
						return found;
					}
				}

				return null;
			}

			if (!slotBlocked[slot]) {
				actors[slot] = found.attach(this, slot);
				actors[slot].loadData(actorDefs[slot]);
				return found;
			}
		}

		return null;
	}

	public final void dropActor(int slot) {
		// Drops the actor without calling isBeyondLimit(), so unlike releaseActor the slot is never
		// blocked.
		if (actors[slot] == null) {
			return;
		}

		actors[slot].active = false;
		actors[slot] = null;
	}

	/**
	 * Unlike dropActor, this blocks the slot unless isBeyondLimit reports true, so a released
	 * fixed-slot actor stays gone on later cell visits until reloadCell.
	 */
	public final void releaseActor(int slot) {
		if (actors[slot] == null) {
			return;
		}

		actors[slot].active = false;
		if (!actors[slot].isBeyondLimit()) {
			slotBlocked[slot] = true;
		}

		actors[slot] = null;
	}

	/**
	 * Runs when the camera actor leaves a fired trigger's area. Only kind 13 acts, removing the
	 * follower it spawned.
	 */
	public final void stopTrigger(int triggerIdx) {
		switch (MathUtil.readValue(triggerData[triggerIdx], 0, 1)) {
		case 0:
			return;
		case 1:
			return;
		case 13:
			this.removeFollower(triggerIdx);
		}

	}

	/**
	 * triggerFired is set before dispatch. Kinds 2, 3 and unknown kinds only mark the trigger
	 * fired, and kind 13 runs on into the empty cases 2 and 3.
	 */
	public final void startTrigger(int triggerIdx) {
		int kind = MathUtil.readValue(triggerData[triggerIdx], 0, 1);
		triggerFired[triggerIdx] = true;
		switch (kind) {
		case 0:
			this.startWave(triggerIdx);
			break;
		case 1:
			this.startActorIntro(triggerIdx);
			break;
		case 4:
			this.startScrollLock(triggerIdx);
			break;
		case 5:
			this.armAttacker(triggerIdx);
			break;
		case 6:
			this.startRowWave(triggerIdx);
			break;
		case 7:
			this.startPlayerTransform(triggerIdx);
			break;
		case 8:
			this.endStage(triggerIdx);
			break;
		case 9:
			this.setCheckpoint(triggerIdx);
			break;
		case 10:
			this.openDialog(triggerIdx);
			break;
		case 11:
			this.holdFire(triggerIdx);
			break;
		case 12:
			this.allowFire(triggerIdx);
			break;
		case 13:
			this.spawnFollower(triggerIdx);
		case 2:
		case 3:
		}

	}

	/**
	 * Only kinds 0, 4 and 6 have per-frame work.
	 */
	public final void tickTrigger(int triggerIdx) {
		switch (MathUtil.readValue(triggerData[triggerIdx], 0, 1)) {
		case 0:
			this.tickWave(triggerIdx);
			break;
		case 1:
		case 2:
		case 3:
		case 5:
		default:
			break;
		case 4:
			this.tickScrollLock(triggerIdx);
			break;
		case 6:
			this.tickRowWave(triggerIdx);
		}

	}

	/**
	 * Selection sort of the first count entries using isBefore, giving draw order by category and
	 * then by ascending posY. Two sprites of equal category at y 100 and 150 draw the y 100 one
	 * first, so the one lower on screen covers it.
	 */
	private final void sortActors(Sprite[] list, int count) {
		int outer;
		for (outer = 0; outer < count - 1; ++outer) {
			int minIdx = outer;

			for (int inner = outer + 1; inner < count; ++inner) {
				if (this.isBefore(list[inner], list[minIdx])) {
					minIdx = inner;
				}
			}

			if (outer != minIdx) {
				Sprite swap = list[outer];
				list[outer] = list[minIdx];
				list[minIdx] = swap;
			}
		}

	}

	/**
	 * A null on either side counts as not before, so nulls are never moved ahead.
	 */
	private boolean isBefore(Sprite first, Sprite second) {
		if (first != null && second != null) {
			if (first.getCategory() < second.getCategory()) {
				return true;
			} else if (first.getCategory() > second.getCategory()) {
				return false;
			} else if (first.posY < second.posY) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Releases the map and the stage's static tables. Pools of types for which
	 * SpriteData.hasState(idx, 1) is true are kept, so those sprites carry into the next scene and
	 * preloadActors will not rebuild them.
	 */
	public final void dispose() {
		this.map.dispose();
		this.map = null;

		int idx;
		for (idx = 0; idx < actors.length; ++idx) {
			actors[idx] = null;
		}

		actors = null;

		for (idx = 0; idx < sortedActors.length; ++idx) {
			sortedActors[idx] = null;
		}

		sortedActors = null;

		for (idx = 0; idx < actorPool.length; ++idx) {
			if (!SpriteData.hasState(idx, 1) && actorPool[idx] != null) {
				for (int i = 0; i < actorPool[idx].length; ++i) {
					actorPool[idx][i] = null;
				}

				actorPool[idx] = null;
			}
		}

		for (idx = 0; idx < cellTriggers.length; ++idx) {
			cellTriggers[idx] = null;
		}

		cellTriggers = null;

		for (idx = 0; idx < cellSlots.length; ++idx) {
			cellSlots[idx] = null;
		}

		cellSlots = null;

		for (idx = 0; idx < actorDefs.length; ++idx) {
			actorDefs[idx] = null;
		}

		actorDefs = null;

		for (idx = 0; idx < triggerData.length; ++idx) {
			triggerData[idx] = null;
		}

		triggerData = null;
		triggerFired = null;
		slotBlocked = null;
		reloadSlots = null;
		System.gc();
	}

	/** 预分配指定类型的精灵池 */
	private static void preloadActors(int type, int count) {
		// An existing pool is kept as it is, so a type's pool size is fixed by its first request.
		if (actorPool[type] != null) {
			return;
		}

		actorPool[type] = new Sprite[count];

		for (int idx = 0; idx < count; ++idx) {
			actorPool[type][idx] = Sprite.create(type, SpriteData.get(type));
		}

	}

	/**
	 * Maps action numbers to shared resource loads. Most actions load one SpriteData entry with
	 * mode 1, e.g. action 1 loads entry 43. Action 11 makes a one-sprite pool 0, and action 12
	 * reloads every sprite class's parameters. Actions 5, 6, 8 and unknown values do nothing.
	 */
	public static final void dispatchAction(int action) {
		switch (action) {
		case 0:
			SpriteData.load(0, 1);
			break;
		case 1:
			SpriteData.load(43, 1);
			break;
		case 2:
			SpriteData.load(44, 1);
			break;
		case 3:
			SpriteData.load(45, 1);
			break;
		case 4:
			SpriteData.load(1, 1);
			break;
		case 5:
		case 6:
		case 8:
		default:
			break;
		case 7:
			SpriteData.load(5, 1);
			break;
		case 9:
			SpriteData.load(3, 1);
			break;
		case 10:
			SpriteData.load(4, 1);
			break;
		case 11:
			preloadActors(0, 1);
			break;
		case 12:
			resetAllSprites();
		}

	}

	/**
	 * Called once per loading step. Step 0 parses entry stage of /res/s.bin into the static tables
	 * and a new scene; step 12 records pendingStage. Every step then preloads its share of sprite
	 * pools. Exceptions are printed and swallowed, and canvas.scene is replaced only if step 0
	 * reaches its end.
	 */
	public static final void loadScene(MainCanvas canvas, int stage, int step) {
		try {
			switch (step) {
			case 0:
				//加载地图配置
				GameScene scene = new GameScene();
				scene.map = new TileMap(240, 288);
				scene.canvas = canvas;
				byte layerFlag = 0;
				InputStream is = MathUtil.openEntry("/res/s.bin", stage);
				scene.mapCols = MathUtil.readShort(is);
				scene.mapRows = MathUtil.readShort(is);
				int version;
				// Version 2 data holds two extra bytes here, the second being the layer flag for
				// the map.
				if ((version = is.read()) == 2) {
					MathUtil.readByte(is);
					layerFlag = MathUtil.readByte(is);
				}

				MathUtil.readByte(is);
				byte tileSet = MathUtil.readByte(is);
				mapIndex = MathUtil.readByte(is);
				scene.map.setup(tileSet, layerFlag, version, mapIndex);
				stageCount = is.read();

				// Each entry is a sprite type, then a base byte and a second byte whose sum is the
				// pool size; e.g. 4 and 2 give 6 sprites.
				for (int entry = 0; entry < stageCount; ++entry) {
					stageTable[entry][0] = MathUtil.readByte(is);
					byte base = MathUtil.readByte(is);
					stageTable[entry][1] = MathUtil.readByte(is) + base;
				}

				byte triggerCount;
				triggerData = new byte[triggerCount = MathUtil.readByte(is)][];
				triggerFired = new boolean[triggerCount];
				triggerActive = new boolean[triggerCount];
				triggerState = new short[triggerCount][3];

				int idx;
				for (idx = 0; idx < triggerCount; ++idx) {
					// Each record is stored as a 22-byte fixed header plus the extra length in
					// this byte; e.g. 8 gives 30 bytes, enough for a wave trigger's bytes 22 to
					// 29.
					int triggerSize = MathUtil.readByte(is);
					triggerSize += 22;
					triggerData[idx] = new byte[triggerSize];
					is.read(triggerData[idx]);
				}

				actorSlots = is.read();
				// Fixed slots first, then 120 entries for spawned sprites.
				actors = new Sprite[actorSlots + 120];
				sortedActors = new Sprite[actorSlots + 120];
				actorDefs = new byte[actorSlots][];
				slotBlocked = new boolean[actorSlots];

				for (idx = 0; idx < actorSlots; ++idx) {
					int defSize = MathUtil.readByte(is);
					// Definitions have 7 fixed bytes plus the given extra length.
					defSize += 7;
					actorDefs[idx] = new byte[defSize];
					is.read(actorDefs[idx]);
				}

				// Cells per column times cells per row; e.g. a 960 by 576 map with 240 by 288
				// cells gives 2 * 4 = 8.
				scene.cellCount = scene.map.getHeight() / scene.mapRows
						* (scene.map.getWidth() / scene.mapCols);
				cellTriggers = new byte[scene.cellCount][];

				for (idx = 0; idx < scene.cellCount; ++idx) {
					byte cellSize;
					// A count of zero or a negative byte leaves the cell's list null, which
					// runCellEvents treats as no triggers.
					if ((cellSize = MathUtil.readByte(is)) > 0) {
						cellTriggers[idx] = new byte[cellSize];
						is.read(cellTriggers[idx]);
					}
				}

				reloadSlotCount = MathUtil.readByte(is);
				reloadSlots = new byte[reloadSlotCount];
				is.read(reloadSlots);
				cellSlots = new byte[scene.cellCount][];

				for (idx = 0; idx < scene.cellCount; ++idx) {
					int slotCount;
					// This count is read unsigned, unlike the trigger lists above.
					if ((slotCount = is.read()) > 0) {
						cellSlots[idx] = new byte[slotCount];
						is.read(cellSlots[idx]);
					}
				}

				// A nonzero flag byte means scripts follow; otherwise scriptBytes stays null.
				if (is.read() > 0) {
					short scriptCount = MathUtil.readShort(is);
					scene.scriptBytes = new byte[scriptCount][];

					for (int script = 0; script < scriptCount; ++script) {
						short scriptLength = MathUtil.readShort(is);
						scene.scriptBytes[script] = new byte[scriptLength];
						is.read(scene.scriptBytes[script]);
					}
				}

				is.close();
				canvas.scene = scene;
				break;
			case 12:
				pendingStage = stage;
			}

			// Runs for every step, including step 0, once the stage table is known.
			runStageOps(step, stageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final int readScriptShort() {
		// Reads the 2-byte argument at scriptPos and moves past it.
		int value = MathUtil.readValue(this.scriptBytes[this.scriptIndex], this.scriptPos, 2);
		this.scriptPos += 2;
		return value;
	}

	public final String readString(int slot, byte[] data, int offset, int length) {
		this.canvas.clearKeyBuffer();
		// length counts bytes, two per character, so 6 bytes give 3 characters.
		char[] chars = new char[length / 2];
		int idx = 0;

		while (idx < length / 2) {
			chars[idx] = (char) MathUtil.readValue(data, offset, 2);
			++idx;
			offset += 2;
		}

		return new String(chars);
	}

	public final void pushActor(int id) {
		actorStack[this.actorStackSize++] = id;
		if (this.actorStackSize >= actorStack.length) {
			System.out.println(" pushScriptActor low.. ");
		}

	}

	/**
	 * Removes the first matching id by shifting later entries down one place; e.g. [4, 7, 9] with
	 * 7 becomes [4, 9]. An id not on the stack changes nothing.
	 */
	public final void popActor(int id) {
		if (this.actorStackSize <= 0) {
			return;
		}

		int idx;
		for (idx = 0; idx < this.actorStackSize && actorStack[idx] != id; ++idx) {
		}

		if (idx < this.actorStackSize) {
			while (idx < this.actorStackSize - 1) {
				actorStack[idx] = actorStack[idx + 1];
				++idx;
			}

			--this.actorStackSize;
		}
	}

	/**
	 * Phase 2 means the last op's waits are pending. Once all are met, the script ends at its last
	 * byte, returning to phase 0 with keys cleared, or the next op runs in phase 3. Phases 1 and 3
	 * execute an op at once.
	 */
	public final void advanceScript() {
		if (this.scriptIndex == -1) {
			phase = 0;
		} else if (phase == 2) {
			if (this.allWaitsDone()) {
				if (this.scriptPos >= this.scriptBytes[this.scriptIndex].length) {
					this.scriptIndex = -1;
					phase = 0;
					this.canvas.clearKeyBuffer();
				} else {
					phase = 3;
					this.executeOp();
				}
			}

		} else {
			this.executeOp();
		}
	}

	public final boolean allWaitsDone() {
		// Every pending wait is checked without stopping at the first false, so counting waits
		// such as op 11 advance each frame even while another wait is open. With none pending the
		// result is true.
		boolean all = true;

		for (int idx = 0; idx < this.pendingCount; ++idx) {
			boolean done;
			done = this.checkWait(this.pendingPcs[idx]);
			all = all && done;
		}

		return all;
	}

	/**
	 * Runs the op at scriptPos. Each op except the block markers stores its own position in
	 * pendingPcs before reading its 2-byte arguments, so that checkWait can read them again later.
	 * Opcodes with no case here set phase 0 and leave scriptPos on the op. Handled ops end in
	 * phase 2, the wait state.
	 */
	public final void executeOp() {
		// Inside a block, pendingCount keeps growing so that the block's ops are waited on
		// together.
		if (!this.blockFlag) {
			this.pendingCount = 0;
		}

		switch (this.scriptBytes[this.scriptIndex][this.scriptPos]) {
		case 0:
			++this.scriptPos;
			this.blockFlag = true;

			// The block's ops run in this one call up to the closing byte 1, which is left for the
			// next call. blockFlag is still set then, so that call keeps the block's waits.
			while (this.scriptBytes[this.scriptIndex][this.scriptPos] != 1) {
				this.executeOp();
			}
			break;
		case 1:
			++this.scriptPos;
			this.blockFlag = false;
			break;
		case 2:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			int pixelX = this.readScriptShort();
			int pixelY = this.readScriptShort();
			this.canvas.requestMove(pixelX, pixelY);
			break;
		case 3:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.canvas.clearGoal();
			break;
		case 4:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			pixelX = this.readScriptShort();
			pixelY = this.readScriptShort();
			this.canvas.setGoalPixel(pixelX, pixelY);
			break;
		case 5:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			// Op 5 spawns or reactivates a fixed slot and places it at pixel coordinates; e.g. x
			// 100 becomes 102400.
			int slot = this.readScriptShort();
			int posXValue = this.readScriptShort();
			int posYValue = this.readScriptShort();
			if (actors[slot] != null) {
				actors[slot].active = true;
			} else {
				this.findActor(-1, slot);
			}

			if (actors[slot] != null) {
				actors[slot].posX = posXValue << 10;
				actors[slot].posY = posYValue << 10;
			}
			break;
		case 6:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.readScriptShort();
			this.readScriptShort();
			this.readScriptShort();
			break;
		case 7:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			slot = this.readScriptShort();
			int length = this.readScriptShort();
			this.readString(slot, this.scriptBytes[this.scriptIndex], this.scriptPos, length);
			this.scriptPos += length;
			this.resetWait(slot);
			break;
		case 8:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			slot = this.readScriptShort();
			int flagValue = this.readScriptShort();
			// Keeps the low 8 bits and moves bit 15 to bit 31: 0x8003 gives Integer.MIN_VALUE | 3.
			int flagBitsValue = flagValue & 255;
			if ((flagValue & 0x8000) != 0) {
				flagBitsValue |= Integer.MIN_VALUE;
			}

			actors[slot].applyFlags(flagBitsValue);
			break;
		case 11:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.readScriptShort();
			// Starts the count that checkWait checks for op 11.
			loopCounter = 0;
			break;
		case 12:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			slot = this.readScriptShort();
			Sprite target = null;
			// A negative slot leaves the camera actor null.
			if (slot >= 0) {
				target = actors[slot];
			}

			this.cameraActor = target;
			break;
		case 13:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.readScriptShort();
			break;
		case 14:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.queueAction(this.readScriptShort(), this.readScriptShort(), this.readScriptShort(),
					this.readScriptShort());
			break;
		case 15:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.releaseActor(this.readScriptShort());
			break;
		case 16:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.readScriptShort();
			this.readScriptShort();
			this.readScriptShort();
			this.readScriptShort();
			break;
		case 17:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			slot = this.readScriptShort();
			int shapeIndex = this.readScriptShort();
			int x = this.readScriptShort();
			int y = this.readScriptShort();
			actors[slot].placeAt(shapeIndex, x, y);
			break;
		case 18:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			break;
		case 19:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			break;
		case 20:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			break;
		case 21:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			break;
		case 22:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.pushActor(this.readScriptShort());
			break;
		case 23:
			this.pendingPcs[this.pendingCount++] = this.scriptPos++;
			this.popActor(this.readScriptShort());
			break;
		default:
			phase = 0;
			return;
		}

		phase = 2;
	}

	/**
	 * Re-reads the op at pc and its arguments from pc + 1. Ops with no condition report done at
	 * once, others ask the canvas or an actor, and unknown ops report not done.
	 */
	public final boolean checkWait(int pc) {
		switch (this.scriptBytes[this.scriptIndex][pc]) {
		case 2:
			++pc;
			int pixelX = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2);
			int pixelY = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 2, 2);
			if (this.canvas.isAtPixel(pixelX, pixelY)) {
				return true;
			}
			break;
		case 3:
			if (this.canvas.isCameraSettled()) {
				return true;
			}
			break;
		case 4:
			++pc;
			pixelX = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2);
			pixelY = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 2, 2);
			if (this.canvas.arrivedAt(pixelX, pixelY)) {
				return true;
			}
			break;
		case 5:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			return true;
		case 6:
			++pc;
			int slot = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2);
			int x = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 2, 2);
			int y = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 4, 2);
			if (actors[slot].canPass(x, y)) {
				return true;
			}
			break;
		case 7:
			++pc;
			if (this.checkBeat(MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2))) {
				return true;
			}
			break;
		case 11:
			++pc;
			int count = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2);
			// Counts one per check, which is one per frame while waiting: a count of 30 finishes
			// on the 30th check after the op started.
			if (++loopCounter >= count) {
				return true;
			}
			break;
		case 16:
			++pc;
			slot = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc, 2);
			x = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 2, 2);
			y = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 4, 2);
			int mode = MathUtil.readValue(this.scriptBytes[this.scriptIndex], pc + 6, 2);
			if (actors[slot].isHit(x, y, mode)) {
				return true;
			}
		}

		return false;
	}

	public final void resetWait(int slot) {
		waitFlag = false;
		waitTicks = 0;
	}

	public final boolean checkBeat(int beat) {
		int key;
		// Only keys 16 and 524288 count. With waitFlag clear, each such key adds 2 to waitTicks
		// and the wait stays open.
		if ((key = this.canvas.pollKey()) == 16 || key == 524288) {
			if (waitFlag) {
				return true;
			}

			waitTicks += 2;
		}

		return false;
	}

	public final void queueAction(int type, int argA, int argB, int argC) {
		// Places one sprite from pool type into a dynamic slot.
		this.findActor(type, -1);
	}

	/**
	 * Entity 28 frame 0 goes at the top and frame 1 at y 311, framing the 288-pixel map area that
	 * starts at y 23.
	 */
	public final void paintHud(Graphics g) {
		ImageBank image;
		if ((image = ImageBank.getEntity(28)) != null) {
			image.draw(g, 0, 0, 0);
			image.draw(g, 0, 311, 1);
		}

	}

	/**
	 * All bullet helpers take a sprite from pool 26 into a dynamic slot and cast it to Bullet2.
	 * They do nothing, or return null here, when none is free. Positions are fixed point.
	 */
	public final Sprite spawnShotAtAngle(int flags, int angle, int speed, int accelX, int accelY, int maxSpeed, int x, int y,
			Sprite carrier) {
		Bullet2 bullet;
		if ((bullet = (Bullet2) this.findActor(26, -1)) != null) {
			bullet.applyFlags(flags);
			bullet.setVelocity(angle, speed, accelX, accelY, maxSpeed);
			bullet.setCarrier(carrier);
			this.setSpawnX(x, bullet);
			bullet.posY = y;
			return bullet;
		} else {
			return null;
		}
	}

	/** 生成子弹效果 */
	public final void spawnAimedShot(int flags, int accelX, int accelY, int speed, int x, int y, int targetX,
			int targetY) {
		Bullet2 bullet;
		if ((bullet = (Bullet2) this.findActor(26, -1)) != null) {
			bullet.applyFlags(flags);
			this.setSpawnX(x, bullet);
			bullet.posY = y;
			bullet.setCarrier(null);
			bullet.setVelocityToward(x, y, targetX, targetY, speed);
			bullet.setAcceleration(accelX, accelY);
		}
	}

	/**
	 * Acceleration is zeroed and then handed to setAcceleration, so this shot starts with none.
	 */
	public final void spawnCarriedAimedShot(int flags, int speed, int x, int y, int targetX, int targetY, Sprite carrier) {
		Bullet2 bullet;
		if ((bullet = (Bullet2) this.findActor(26, -1)) != null) {
			bullet.applyFlags(flags);
			this.setSpawnX(x, bullet);
			bullet.posY = y;
			bullet.accelY = 0;
			bullet.accelX = 0;
			bullet.setCarrier(carrier);
			bullet.setVelocityToward(x, y, targetX, targetY, speed);
			bullet.setAcceleration(bullet.accelX, bullet.accelY);
		}

	}

	public final void spawnShotWithSpeed(int flags, int x, int y, int accelX, int accelY, int speedX, int speedY) {
		Bullet2 bullet;
		if ((bullet = (Bullet2) this.findActor(26, -1)) != null) {
			bullet.applyFlags(flags);
			this.setSpawnX(x, bullet);
			bullet.posY = y;
			bullet.setCarrier(null);
			bullet.speedX = speedX;
			bullet.speedY = speedY;
			bullet.setAcceleration(accelX, accelY);
		}

	}

	public final void spawnPausedShot(int flags, int x, int y, int accelX, int accelY, int speedX, int speedY,
			Sprite carrier) {
		Bullet2 bullet;
		if ((bullet = (Bullet2) this.findActor(26, -1)) != null) {
			bullet.applyFlags(flags);
			this.setSpawnX(x, bullet);
			bullet.posY = y;
			bullet.setCarrier(carrier);
			bullet.speedX = speedX;
			bullet.speedY = speedY;
			bullet.setAcceleration(accelX, accelY);
			bullet.paused = true;
		}

	}

	/**
	 * For shape 22, x marks a box edge instead of the origin: the left edge when flagBits is 0,
	 * otherwise the right. With boxLeft -4 and x 10240, posX = 10240 + 4096 = 14336.
	 */
	private void setSpawnX(int x, Sprite sprite) {
		if (sprite.shape == 22) {
			if (sprite.flagBits == 0) {
				sprite.posX = x - (sprite.boxLeft << 10);
			} else {
				sprite.posX = x - (sprite.boxRight << 10);
			}
		} else {
			sprite.posX = x;
		}

	}

	public final void spawnSprite(int type, int flags, int x, int y, int mode, int direction, int startPhase, int shotType) {
		EnemySprite enemy;
		// The sprite comes from pool type and must be an EnemySprite.
		if ((enemy = (EnemySprite) this.findActor(type, -1)) != null) {
			enemy.applyFlags(flags);
			enemy.posX = x;
			enemy.posY = y;
			enemy.start(mode, direction, startPhase, shotType);
		}

	}

	/**
	 * Needs cameraActor to be a GameLevel. Chapters outside 0 to 7 skip enterState but still reset
	 * the player.
	 */
	private void applyChapterStartState() {
		GameLevel player = (GameLevel) this.cameraActor;
		switch (this.canvas.chapterIndex) {
		case 0:
			player.enterState(1, 0, 0, 8, true);
			break;
		case 1:
		case 2:
		case 7:
			player.enterState(0, 0, 0, 0, true);
			break;
		case 3:
		case 4:
			player.enterState(4, 0, 0, 0, true);
			break;
		case 5:
		case 6:
			player.enterState(3, 0, 0, 1, true);
		}

		player.resetPlayer();
	}

	/**
	 * Weight-0 sprites go first, then weight-1; sprites of other weights are not updated here.
	 */
	private final void updateActors() {
		this.updatePathActors();
		this.updateOtherActors();
	}

	/**
	 * Each weight-0 sprite steps and updates its state before the next one moves.
	 */
	private final void updatePathActors() {
		int count = 0;

		int idx;
		Sprite sprite;
		for (idx = 0; idx < actors.length; ++idx) {
			if ((sprite = actors[idx]) != null && sprite.active && sprite.getWeight() == 0) {
				sortedActors[count++] = sprite;
			}
		}

		for (idx = 0; idx < count; ++idx) {
			sprite = sortedActors[idx];
			sprite.step();
			sprite.updateState();
		}

	}

	/**
	 * Every weight-1 sprite steps before any updates its state, so the state checks run after all
	 * of them have moved.
	 */
	private final void updateOtherActors() {
		sortCount = 0;

		int idx;
		Sprite sprite;
		for (idx = 0; idx < actors.length; ++idx) {
			if ((sprite = actors[idx]) != null && sprite.active && sprite.getWeight() == 1) {
				sortedActors[sortCount++] = sprite;
			}
		}

		for (idx = 0; idx < sortCount; ++idx) {
			sortedActors[idx].step();
		}

		for (idx = 0; idx < sortCount; ++idx) {
			if (sortedActors[idx] != null) {
				sortedActors[idx].updateState();
			}
		}

	}

	/**
	 * During the fade, weight-1 sprites only step; their states are not updated.
	 */
	private final void moveOtherActors() {
		int count = 0;
		sortCount = 0;

		for (int idx = 0; idx < actors.length; ++idx) {
			Sprite sprite;
			if ((sprite = actors[idx]) != null && sprite.active && sprite.getWeight() == 1) {
				sortedActors[sortCount++] = sprite;
			}
		}

		for (count = 0; count < sortCount; ++count) {
			sortedActors[count].step();
		}

	}

	/**
	 * Each active weight-0 sprite is cast to PathSprite, so weight-0 sprites must be PathSprites.
	 * The first one whose steerAround gives nonzero is returned, otherwise null.
	 */
	public final PathSprite findPathTarget(Sprite target) {
		for (int idx = 0; idx < actors.length; ++idx) {
			Sprite sprite;
			PathSprite path;
			if ((sprite = actors[idx]) != null && sprite.active && sprite.getWeight() == 0
					&& (path = (PathSprite) sprite).steerAround(target) != 0) {
				return path;
			}
		}

		return null;
	}

	private void startWave(int triggerIdx) {
		// Byte 28 is the spawn count. The timer starts at 0, so the first tick already spawns.
		triggerState[triggerIdx][0] = 1;
		triggerState[triggerIdx][1] = triggerData[triggerIdx][28];
		triggerState[triggerIdx][2] = 0;
		triggerActive[triggerIdx] = true;
	}

	private void startActorIntro(int triggerIdx) {
		Sprite sprite;
		// Byte 23 is the fixed slot, which must hold an EnemyActor, and byte 22 the intro
		// argument; an empty slot is ignored.
		if ((sprite = actors[triggerData[triggerIdx][23]]) != null) {
			((EnemyActor) sprite).startIntro(triggerData[triggerIdx][22]);
		}

	}

	private void startScrollLock(int triggerIdx) {
		// Only activates; tickScrollLock applies the lock.
		triggerActive[triggerIdx] = true;
	}

	private void armAttacker(int triggerIdx) {
		Sprite sprite;
		// Byte 22 is the fixed slot, which must hold an AttackerTask.
		if ((sprite = actors[triggerData[triggerIdx][22]]) != null) {
			((AttackerTask) sprite).armed = true;
		}

	}

	private void startRowWave(int triggerIdx) {
		// Byte 24 is the spawn count; the period comes from byte 25 in tickRowWave.
		triggerState[triggerIdx][0] = 1;
		triggerState[triggerIdx][1] = triggerData[triggerIdx][24];
		triggerState[triggerIdx][2] = 0;
		triggerActive[triggerIdx] = true;
	}

	/**
	 * state[2] counts down; at zero or below it restarts at byte 29 times 2, and one sprite spawns
	 * while state[1] is nonzero. Byte 29 = 15 spawns every 30 ticks.
	 */
	private void tickWave(int triggerIdx) {
		if (!triggerActive[triggerIdx]) {
			return;
		}

		boolean fire = false;
		short[] state;
		(state = triggerState[triggerIdx])[2] = (short) (state[2] - 1);
		if (triggerState[triggerIdx][2] <= 0) {
			fire = true;
			triggerState[triggerIdx][2] = (short) (triggerData[triggerIdx][29] * 2);
		}

		if (fire) {
			if (triggerState[triggerIdx][1] != 0) {
				int spawnX;
				// Bytes 22 and 23 are tile offsets from the camera's top left; byte 22 = 3 with
				// 16-pixel tiles gives 48 px, 49152 in fixed point before the camera is added.
				// Zero selects the far edge of the 240 by 288 view.
				if ((spawnX = triggerData[triggerIdx][22] * this.map.tileWidth) == 0) {
					spawnX = 240;
				}

				int spawnY;
				if ((spawnY = triggerData[triggerIdx][23] * this.map.tileHeight) == 0) {
					spawnY = 288;
				}

				spawnX <<= 10;
				spawnY <<= 10;
				int worldX = spawnX + this.canvas.cameraX;
				int worldY = spawnY + this.canvas.cameraY;
				// From byte 24: sprite type, mode, start phase and shot type. Flags
				// Integer.MIN_VALUE and direction -1 are fixed.
				this.spawnSprite(triggerData[triggerIdx][24], Integer.MIN_VALUE, worldX, worldY,
						triggerData[triggerIdx][25], -1, triggerData[triggerIdx][26],
						triggerData[triggerIdx][27]);
				--triggerState[triggerIdx][1];
			}
		}

	}

	/**
	 * While unlocked, sets the canvas offset from byte 22 and locks the map between two pixel
	 * edges. left is the 2-byte value at offset 2 plus one tile, and right is left plus byte 23
	 * tiles; 320 with 16-pixel tiles and byte 23 = 10 gives 336 to 496. The lock holds until the
	 * slot in byte 24 is empty.
	 */
	private void tickScrollLock(int triggerIdx) {
		if (!triggerActive[triggerIdx]) {
			return;
		}

		byte bossSlot = triggerData[triggerIdx][24];
		int left;
		if (!this.map.locked) {
			this.canvas.setOffset(triggerData[triggerIdx][22] << 10);
			int right = (left = MathUtil.readValue(triggerData[triggerIdx], 2, 2) + this.map.tileWidth) + triggerData[triggerIdx][23] * this.map.tileWidth;
			this.map.lockRange(left, right, GameLevel.fireDelay);
		}

		// The slot empties when its actor is released or dropped; the offset then returns to
		// GameLevel.fireDelay.
		if (actors[bossSlot] == null) {
			this.map.unlock();
			triggerActive[triggerIdx] = false;
			this.canvas.setOffset(GameLevel.fireDelay);
			this.cameraActor.wrapX();
			this.map.refresh();
		}

	}

	/**
	 * Every byte-25 ticks, one sprite of type byte 22 appears at the camera's x on tile row byte
	 * 23, with flags 6 and flipped. The count is spent even when the pool is full.
	 */
	private void tickRowWave(int triggerIdx) {
		if (!triggerActive[triggerIdx]) {
			return;
		}

		boolean fire = false;
		short[] state;
		(state = triggerState[triggerIdx])[2] = (short) (state[2] - 1);
		if (triggerState[triggerIdx][2] <= 0) {
			fire = true;
			triggerState[triggerIdx][2] = triggerData[triggerIdx][25];
		}

		if (fire) {
			if (triggerState[triggerIdx][1] != 0) {
				int row;
				byte type = triggerData[triggerIdx][22];
				row = triggerData[triggerIdx][23];
				Sprite sprite;
				if ((sprite = this.findActor(type, -1)) != null) {
					sprite.posX = this.canvas.cameraX;
					// Row 5 with 16-pixel tiles gives 80 px, 81920 in fixed point.
					sprite.posY = row * this.map.tileHeight << 10;
					sprite.applyFlags(6);
					sprite.flipped = true;
				}
				--triggerState[triggerIdx][1];
			}
		}

	}

	public static final void resetAllSprites() {
		GameLevel.loadParams();
		EnemySprite.loadParams();
		TimedStage.loadParams();
		EnemyActor.loadParams();
		Bullet.loadParams();
		TurretSprite.loadParams();
		EnemyChase.loadParams();
		Boss.loadParams();
		Bullet2.loadParams();
		BossController.loadParams();
		Sprite.loadOffsets();
	}

	/**
	 * Step n preloads table entries 3n to 3n + 2, clamped to limit. With 8 entries, steps 0, 1 and
	 * 2 load 0-2, 3-5 and 6-7, and later steps load nothing. Step 12 also takes every entry from
	 * 36 to the end.
	 */
	public static final void runStageOps(int step, int limit) {
		int first = step * 3;
		int last;
		if ((last = first + 3) > limit) {
			last = limit;
		}

		if (step == 12 && last < limit) {
			last = limit;
		}

		for (; first < last; ++first) {
			SpriteData.load(stageTable[first][0], 2);
			preloadActors(stageTable[first][0], stageTable[first][1]);
		}

	}

	private void setCheckpoint(int triggerIdx) {
		checkpointSet = true;
		// Kind 9 sets a checkpoint. Tile bytes are unsigned, multiplied by tile size and by 2,
		// then made fixed point, e.g. tile 5 at 16 pixels gives 160 px = 163840. checkpointState
		// keeps the player state for reloadCell.
		int oldX = this.savedX;
		int oldY = this.savedY;
		int tileX = triggerData[triggerIdx][22];
		int tileY = triggerData[triggerIdx][23];
		if (tileX < 0) {
			tileX += 256;
		}

		if (tileY < 0) {
			tileY += 256;
		}

		this.savedX = tileX * this.map.tileWidth * 2 << 10;
		this.savedY = tileY * this.map.tileHeight * 2 << 10;
		this.checkpointState = GameLevel.currentState();
		int targetId;
		// Byte 24, read unsigned, names the slot whose actor marks the checkpoint. That actor gets
		// flags 1 and stops looping. A pool 9 effect rises from its top edge only when the saved
		// position changed.
		if ((targetId = triggerData[triggerIdx][24]) < 0) {
			targetId += 256;
		}

		for (int idx = 0; idx < actors.length; ++idx) {
			if (actors[idx] != null && actors[idx].slot == targetId) {
				actors[idx].applyFlags(1);
				actors[idx].looping = false;
				if (oldX != this.savedX || oldY != this.savedY) {
					Sprite effect;
					(effect = this.findActor(9, -1)).posX = actors[idx].posX;
					effect.posY = actors[idx].posY + (actors[idx].boxTop << 10);
					effect.startTimer(10);
					effect.speedY = EnemyChase.riseSpeed;
					return;
				}
				break;
			}
		}

	}

	private boolean hasCheckpoint() {
		return checkpointSet;
	}

	/**
	 * endStage clears it; being static, it holds across reloadCell.
	 */
	public static final void setCheckpointSet(boolean value) {
		checkpointSet = value;
	}

	private void applySavedPosition() {
		// Sets only the position; applyCheckpointState applies the player state later in
		// reloadCell.
		GameLevel player = (GameLevel) this.cameraActor;
		player.posX = this.savedX;
		player.posY = this.savedY;
	}

	private void applyCheckpointState() {
		// States 0 to 4 come from GameLevel.currentState at the checkpoint; other values skip
		// enterState.
		GameLevel player = (GameLevel) this.cameraActor;
		switch (this.checkpointState) {
		case 0:
			player.enterState(0, 0, 0, 0, true);
			break;
		case 1:
			player.enterState(1, 0, 0, 8, true);
			break;
		case 2:
			player.enterState(2, 1, 0, 1, true);
			break;
		case 3:
			player.enterState(3, 0, 0, 1, true);
			break;
		case 4:
			player.enterState(4, 0, 0, 0, true);
		}

		player.resetPlayer();
	}

	public final void showScoreScreen() {
		phase = 6;
		this.initScoreScreen();
	}

	public final void setTimer(int duration) {
		this.timerStart = MainCanvas.frameCount;
		this.timerDuration = duration;
	}

	public final boolean timerExpired() {
		// With start 100 and duration 30, frame 130 gives 30, not yet expired; frame 131 expires.
		return MainCanvas.frameCount - this.timerStart > this.timerDuration;
	}

	public final void startTimedWait(int duration) {
		this.setTimer(duration);
		phase = 5;
	}

	private void handleTimer() {
		// Each expiry spends one lives. While it stays at or above 0 the cell reloads; after
		// that the canvas goes to state 6.
		if (this.timerExpired()) {
			--GameLevel.lives;
			if (GameLevel.lives >= 0) {
				this.reloadCell();
				phase = 0;
			} else {
				this.canvas.setState(6);
			}

		}
	}

	private void startPlayerTransform(int triggerIdx) {
		GameLevel player = (GameLevel) this.cameraActor;
		// Byte 22 is the state to change into. The player first enters state 5 with that state's
		// frame from mapFrame.
		GameLevel.nextState = triggerData[triggerIdx][22];
		player.enterState(5, 0, 0, GameLevel.mapFrame(GameLevel.nextState), false);
	}

	public final void paintTarget(Graphics g) {
		if (GameLevel.optionGun != null && TurretSprite.target != null) {
			// The target's fixed-point position minus the camera is turned into screen pixels.
			// Flag bit 30 clear puts the marker above, by half of boxTop, and set puts it below,
			// at twice boxBottom.
			int markX = TurretSprite.target.posX - this.canvas.cameraX >> 10;
			int markY;
			if ((TurretSprite.target.flags & 0x40000000) == 0) {
				markY = (TurretSprite.target.posY - this.canvas.cameraY >> 10) - TurretSprite.target.boxTop / 2;
			} else {
				markY = (TurretSprite.target.posY - this.canvas.cameraY >> 10) + TurretSprite.target.boxBottom * 2;
			}

			this.canvas.drawTargetMarker(g, markX, markY, 25, 25, 65280);
		}
	}

	private void endStage(int triggerIdx) {
		// Ends the stage: the option gun is dropped, the boss charge stops, attacks are disabled
		// and the checkpoint is cleared before the slide leads to the score screen.
		GameLevel.countdown = 0;
		if (GameLevel.optionGun != null) {
			this.dropActor(GameLevel.optionGun.slot);
		}

		BossController.isCharging = false;
		this.returnStage = triggerData[triggerIdx][22];
		GameLevel.attackEnabled = false;
		setCheckpointSet(false);
		this.startSlide();
	}

	private void initScoreScreen() {
		this.scoreTotal = GameLevel.getScore();
		this.killTotal = GameLevel.getKills();
		// Score as a percentage of the chapter's par value: 15000 points in chapter 0 (20000) give
		// 75. chapterIndex must be 0..7 to index parScores.
		this.ratingTotal = this.scoreTotal * 100 / this.parScores[this.canvas.chapterIndex];
		this.scoreShown = 0;
		this.killsShown = 0;
		this.ratingShown = 0;
		this.showingScore = true;
		this.showingKills = false;
		this.showingRating = false;
		GameLevel.debrisActive = false;
	}

	/**
	 * Each paint draws each shown counter and then adds one step: score by 1000, kills and rating
	 * by 10, and each counter starts once the previous one hits its total. A 4500 score shows 0,
	 * 1000, up to 4000, then clamps to 4500 in the fifth paint, where kills also start.
	 */
	private void paintScore(Graphics g) {
		MainCanvas screen;
		(screen = this.canvas).drawBackdrop(g, 0);
		screen.drawGrid(g, 120, 160, 1, 34);
		screen.drawPanel(g, 20, 45, 195, 115);
		g.setClip(0, 0, 240, 320);
		if (this.showingScore) {
			MathUtil.drawText(g, "\u5f97\u5206\u7edf\u8ba1", 38, 64, 1921147, 11403195, 20);
			MathUtil.drawNumber(g, 160, 71, this.scoreShown, 6, ImageBank.getEntity(28), 1);
			this.scoreShown += this.scoreStep;
			if (this.scoreShown >= this.scoreTotal) {
				this.scoreShown = this.scoreTotal;
				this.showingKills = true;
			}
		}

		if (this.showingKills) {
			g.setClip(0, 0, 240, 320);
			MathUtil.drawText(g, "\u6740\u654c\u6570", 38, 94, 1921147, 11403195, 20);
			MathUtil.drawNumber(g, 160, 101, this.killsShown, 4, ImageBank.getEntity(28), 1);
			this.killsShown += this.killStep;
			if (this.killsShown >= this.killTotal) {
				this.killsShown = this.killTotal;
				this.showingRating = true;
			}
		}

		if (this.showingRating) {
			g.setClip(0, 0, 240, 320);
			MathUtil.drawText(g, "\u8bc4\u4ef7\u503c", 38, 124, 1921147, 11403195, 20);
			MathUtil.drawNumber(g, 160, 131, this.ratingShown, 3, ImageBank.getEntity(28), 2);
			this.ratingShown += this.ratingStep;
			if (this.ratingShown >= this.ratingTotal) {
				this.ratingShown = this.ratingTotal;
			}
		}

		SpriteData.get(0).draw(g, 120, 220, 0, 0, 0);
		this.paintHud(g);
		this.paintOverlay(g);
		int key;
		// Key 262144 leaves the screen. Chapter 10 goes to canvas state 5, while any other chapter
		// adds the score to savedScore, saves and goes to state 3. Key 16 completes the counter
		// still running.
		if ((key = this.canvas.pollKey()) == 262144) {
			this.canvas.chapterIndex = this.returnStage;
			int chapter;
			if ((chapter = this.canvas.chapterIndex) != 10) {
				GameLevel.savedScore += this.scoreTotal;
				MathUtil.writeSave(0, chapter);
				MathUtil.saveAll();
				MathUtil.closeStore();
				this.canvas.setState(3);
			} else {
				this.canvas.setState(5);
			}
		} else if (key == 16) {
			if (!this.showingKills) {
				this.scoreShown = this.scoreTotal;
				this.showingKills = true;
			} else if (!this.showingRating) {
				this.killsShown = this.killTotal;
				this.showingRating = true;
			}
		}

	}

	public final void startFlashHud(int frames) {
		this.flashTimer = frames;
		this.flashActive = true;
	}

	public final void paintFlash(Graphics g) {
		// Alternates two colours by paintCount parity over the map area. It stops once flashTimer
		// drops below 0, so startFlashHud(3) flashes for 4 paints.
		if (this.canvas.paintCount % 2 == 0) {
			MathUtil.fillRect(g, 0, 23, 240, 288, 16711680);
		} else {
			MathUtil.fillRect(g, 0, 23, 240, 288, 16777215);
		}

		--this.flashTimer;
		if (this.flashTimer < 0) {
			this.flashActive = false;
		}

	}

	public final void setEffectPos(int id, int arg, int x, int y) {
		this.effectId = id;
		this.effectArg = arg;
		this.effectX = x;
		this.effectY = y;
		this.effectFrame = 0;
		// The low 16 bits of arg select the sequence; higher bits carry flags such as runDialog's
		// alignment bit.
		this.effectFrames = SpriteData.get(id).getSequenceLength(arg & 0xFFFF);
	}

	public final void paintEffect(Graphics g) {
		SpriteData.get(this.effectId).draw(g, this.effectX, this.effectY, this.effectArg, this.effectFrame, 0);
		++this.effectFrame;
		// The frame wraps to 0 so the portrait animation loops.
		if (this.effectFrame >= this.effectFrames) {
			this.effectFrame = 0;
		}

	}

	public final void setDialogBox(int x, int y, int w, int h, int res) {
		this.dialogX = x;
		this.dialogY = y;
		this.dialogW = w;
		this.dialogH = h;
		this.dialogRes = res;
		this.dialogStep = 0;
		this.dialogIndex = 0;
		this.canvas.clearKeyBuffer();
	}

	/**
	 * Each record is four strings: speaker name, portrait argument, alignment and body text. Step
	 * 0 loads them and step 1 parses the current record. Step 2 draws until the reader pages past
	 * the end, then moves four strings on and returns to step 1 or goes to step 3, which ends in
	 * phase 0.
	 */
	public final void runDialog(Graphics g) {
		switch (this.dialogStep) {
		case 0:
			this.dialogLines = MathUtil.loadStrings(this.dialogRes, "/res/dialog.bin");
			++this.dialogStep;
			break;
		case 1:
			// Three known names select portrait sprite data 44, 43 or 45; any other name keeps the
			// previous portrait.
			if (this.dialogLines[this.dialogIndex].compareTo("\u745e\u6069") == 0) {
				this.dialogFace = 44;
			} else if (this.dialogLines[this.dialogIndex].compareTo("\u67e5\u5c14\u65af") == 0) {
				this.dialogFace = 43;
			} else if (this.dialogLines[this.dialogIndex].compareTo("\u5b87\u5b99\u5927\u5e1d") == 0) {
				this.dialogFace = 45;
			}

			this.dialogSpeaker = Integer.valueOf(this.dialogLines[this.dialogIndex + 1]);
			int align;
			// Alignment 0 puts the portrait at the box's left edge; any other value uses the right
			// edge and sets the sign bit of the effect argument.
			if ((align = Integer.valueOf(this.dialogLines[this.dialogIndex + 2])) == 0) {
				this.dialogTextX = this.dialogX;
				this.dialogAlign = 0;
			} else {
				this.dialogTextX = this.dialogX + this.dialogW;
				this.dialogAlign = Integer.MIN_VALUE;
			}

			this.dialogTextY = this.dialogY;
			this.setEffectPos(this.dialogFace, this.dialogSpeaker | this.dialogAlign, this.dialogTextX, this.dialogTextY);
			this.wrappedLines = this.wrapText(this.dialogLines[this.dialogIndex + 3], g.getFont());
			++this.dialogStep;
			break;
		case 2:
			this.paintEffect(g);
			g.setClip(0, 0, 240, 320);
			g.setColor(1114129);
			g.fillRect(this.dialogX + 4, this.dialogY + 4, this.dialogW - 8, this.dialogH - 8);
			this.canvas.drawPanel(g, this.dialogX, this.dialogY, this.dialogW, this.dialogH);
			if (this.drawDialogLine(g, this.dialogLines[this.dialogIndex])) {
				this.dialogIndex += 4;
				if (this.dialogIndex >= this.dialogLines.length) {
					++this.dialogStep;
				} else {
					this.dialogStep = 1;
				}
			}
			break;
		case 3:
			phase = 0;
		}

	}

	public final String[] wrapText(String text, Font font) {
		if (text == null) {
			return null;
		}

		this.textX = this.dialogX + 10;
		this.textY = this.dialogY + 8;
		this.wrapX = this.textX + 13;
		this.wrapY = this.textY + font.getHeight() + 3;
		this.dialogLine = 0;
		int start = 0;
		int length = text.length();
		int totalWidth = font.substringWidth(text, 0, length - 1);
		this.lineHeight = font.getHeight();
		int lineCount;
		// Line count is the text width over wrapWidth, rounded up: 300 px with 140 gives 3, and
		// 280 gives exactly 2.
		if (totalWidth % this.wrapWidth == 0) {
			lineCount = totalWidth / this.wrapWidth;
		} else {
			lineCount = totalWidth / this.wrapWidth + 1;
		}

		String[] lines = new String[lineCount];
		int count = 0;

		// Greedy fill: each line takes characters until the measured width reaches wrapWidth or
		// the text ends.
		while (start < length) {
			int width = this.wrapX;
			int end = start + 1;
			for (; width < this.wrapX + this.wrapWidth && end < length; width = this.wrapX + font.substringWidth(text, start, end - start), ++end) {
			}

			lines[count] = text.substring(start, start + end - start);
			start = end;
			++count;
		}

		// Fewer lines than estimated are copied into an array of exactly that size.
		if (count <= lines.length - 1) {
			String[] trimmed = new String[count];

			for (int idx = 0; idx < trimmed.length; ++idx) {
				trimmed[idx] = lines[idx];
			}

			return trimmed;
		} else {
			return lines;
		}
	}

	/**
	 * Draws the speaker line and then one page of linesPerPage body lines; key 16 turns the page.
	 * With 5 lines, pages start at 0, 2 and 4, and pressing on the last page returns true with
	 * dialogLine back at 4.
	 */
	public final boolean drawDialogLine(Graphics g, String text) {
		MathUtil.drawText(g, text, this.textX, this.textY, 2764330, 16747548, 20);

		int idx;
		for (idx = this.dialogLine; idx < this.dialogLine + this.linesPerPage; ++idx) {
			if (idx < this.wrappedLines.length) {
				MathUtil.drawText(g, this.wrappedLines[idx], this.wrapX, this.wrapY + (idx - this.dialogLine) * this.lineHeight,
						8891, 8191743, 20);
			}
		}

		if (this.canvas.pollKey() == 16) {
			this.canvas.clearKeyBuffer();
			this.dialogLine += this.linesPerPage;
			if (this.dialogLine >= this.wrappedLines.length) {
				this.dialogLine -= this.linesPerPage;
				return true;
			}
		}

		return false;
	}

	/** 打开触发器指定的对话 */
	public final void openDialog(int triggerIdx) {
		// A 220 by 90 box at (10, 195), showing the dialog resource named by byte 22.
		this.setDialogBox(10, 195, 220, 90, triggerData[triggerIdx][22]);
		phase = 7;
	}

	private void allowFire(int triggerIdx) {
		GameLevel.attackEnabled = true;
	}

	private void holdFire(int triggerIdx) {
		GameLevel.attackEnabled = false;
	}

	private void startSlide() {
		phase = 8;
		this.resetSlide();
	}

	private void resetSlide() {
		// Starting at -240 and adding 30 per paint, the panel reaches 0 on the eighth paint, and
		// the score screen takes over.
		this.slideOffset = -240;
	}

	private void paintSlide(Graphics g) {
		this.slideOffset += this.slideSpeed;
		if (this.slideOffset >= 0) {
			this.showScoreScreen();
			MathUtil.fillRect(g, 0, 0, 240, 320, 0);
		} else {
			MathUtil.fillRect(g, this.slideOffset, 0, 240, 320, 0);
		}

	}

	/** 在镜头角色旁生成跟随的精灵 */
	public final void spawnFollower(int triggerIdx) {
		int offsetX = triggerData[triggerIdx][22] << 10;
		// Byte 22 is the offset to the right and byte 23 upward, made fixed point. removeFollower
		// finds the sprite again by this exact position.
		int offsetY = -(triggerData[triggerIdx][23] << 10);
		Sprite sprite;
		if ((sprite = this.findActor(2, -1)) != null) {
			// Byte 24 minus 1 becomes the flags. attachX and attachY keep the follower at its
			// offset from the camera actor.
			sprite.applyFlags(triggerData[triggerIdx][24] - 1);
			sprite.looping = true;
			sprite.posX = this.cameraActor.posX + offsetX;
			sprite.posY = this.cameraActor.posY + offsetY;
			triggerFired[triggerIdx] = true;
			sprite.attached = true;
			sprite.attachX = offsetX;
			sprite.attachY = offsetY;
		}

	}

	private void removeFollower(int triggerIdx) {
		int targetX = this.cameraActor.posX + (triggerData[triggerIdx][22] << 10);
		int targetY = this.cameraActor.posY - (triggerData[triggerIdx][23] << 10);

		// Only pool 2 is searched, the type spawnFollower spawns. Clearing triggerFired lets the
		// next entry spawn a new one.
		for (int idx = 0; idx < actorPool[2].length; ++idx) {
			if (actorPool[2][idx].active && actorPool[2][idx].posX == targetX
					&& actorPool[2][idx].posY == targetY) {
				this.dropActor(actorPool[2][idx].slot);
			}
		}

		triggerFired[triggerIdx] = false;
	}

	private void paintFade(Graphics g) {
		// Clipped to the map area between the HUD strips.
		g.setClip(0, 23, 240, 288);
		g.setColor(0);
		g.fillRect(this.fadeX, this.fadeY, this.fadeW, this.fadeH);
		g.fillRect(this.fadeX, this.fadeBottomY, this.fadeW, this.fadeH);
	}

	private void updateFade() {
		// The bars grow 20 px per tick from each end. After 8 ticks, fadeH is 160 and the bottom
		// bar starts at 151, overlapping the top bar, which ends at 183, so the view is covered.
		// The camera actor then jumps to its target, the camera is recomputed and the speed
		// reverses. Eight more ticks bring fadeH back to 0 and phase 0.
		this.fadeH += this.fadeSpeed;
		this.fadeBottomY -= this.fadeSpeed;
		if (this.fadeSpeed > 0 && this.fadeBottomY <= 160) {
			this.fadeSpeed = -this.fadeSpeed;
			this.cameraActor.posX = this.cameraTargetX;
			this.cameraActor.posY = this.cameraTargetY;
			this.canvas.cameraX = this.cameraActor.parallaxX(240 << 10);
			this.canvas.cameraY = this.cameraActor.parallaxY(288 << 10);
			this.map.refresh();
		} else if (this.fadeSpeed < 0 && this.fadeH <= 0) {
			phase = 0;
		}

	}

	public final void startFade() {
		phase = 9;
		this.fadeX = 0;
		this.fadeY = 23;
		this.fadeBottomY = 311;
		this.fadeW = 240;
		this.fadeH = 0;
		this.fadeSpeed = 20;
	}

	static {
		// Sizes here cap the stage data: 56 sprite types and table rows, and 70 newly entered ids
		// per cell change.
		actorPool = new Sprite[56][];
		stageCount = 0;
		stageTable = new int[56][2];
		pendingStage = -1;
		cellActorIds = new short[70];
		checkpointSet = false;
	}
}
