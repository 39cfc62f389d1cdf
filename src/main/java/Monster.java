/*
 * Models one battle unit on a tile grid: its stats, its per-frame walking and painting, its
 * movement and range checks, and its combat maths. Enemy units fill their stats from a 32-byte
 * block of /monster.bin when built, and load the shared sprite and portrait caches if those slots
 * are empty. Each call to draw moves the unit along the path given to setPath, pans the MapScreen
 * camera, and paints the branch chosen by the numeric state; an enemy at the end of its path picks
 * a target through findBestTarget and scoreTarget. Move range comes from a recursive flood fill
 * into the static moveTiles, with tileCost deciding what blocks, while the attack, skill and
 * adjacent tile lists all reuse one static Vector. attack, skillAttack and useItem write the
 * number to be shown into the target's pendingDamage and adjust its hp or mp.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {

	public static int instanceCount;
	short typeId;

	byte role;

	byte sizeClass;

	byte spriteId;

	byte level;

	short hp;

	short maxHp;

	short mp;

	short maxMp;

	short attack;

	short accuracy;

	short defense;

	short evasion;

	byte dodgeChance;

	byte moveRange;

	byte skillId;

	byte elementType;

	byte skillChance;

	byte resistance;

	short dropItem1;

	byte dropChance1;

	short dropItem2;

	byte dropChance2;
	byte rawData[];
	/**
	 * Static, so every unit shares it; inSkillRange and skillAttack use it to index
	 * MonsterType.types instead of any per-unit field.
	 */
	static byte kind;
	/**
	 * Raised only by levelUp, at fixed levels that depend on typeId.
	 */
	byte skillCount;
	/**
	 * Read from the stat block; levelUp subtracts 30 * level + 150 from it on each level gained.
	 */
	short nextLevelExp;
	public static Random random = new Random();
	static byte PLAYER = 0;
	static byte ENEMY = 1;
	/**
	 * Digit image passed to drawDigitsCentered for the number shown in state 6; effectImage plays
	 * the same role in state 8.
	 */
	static Image shadowImage;
	static Image effectImage;
	/**
	 * Cleared by setPath and set once a player unit has walked its whole path.
	 */
	boolean pathDone = false;
	/**
	 * Selects the draw branch: 4 walks the path, 7 plays the death sprite once, 6 and 8 show
	 * pendingDamage after GameConstants.hitFrame, 3 holds frame 0 of animation 3, and 5 is the
	 * value after construction and after a player unit finishes walking.
	 */
	int state;
	int savedState;
	int gridX;
	int gridY;
	/**
	 * Pixel offset toward the next path tile, changed 4 pixels per frame while walking and reset
	 * to 0 on arrival or outside state 4.
	 */
	byte offsetX;
	byte offsetY;
	/**
	 * Raw 32-byte stat block filled by readTemplateBlock and parsed by loadStats.
	 */
	byte statData[];
	/**
	 * Counts down by one per draw call and stops at 0.
	 */
	int cooldown;
	/**
	 * Rows of tile coordinates, x in column 0 and y in column 1; walking starts at row 1.
	 */
	int path[][];
	int pathIndex;
	/**
	 * Each entry is {x, y, budget left on arrival}, filled by computeMoveRange and read by
	 * findEmptyTile.
	 */
	static Vector moveTiles = new Vector();
	static Vector pendingEffects = new Vector();
	/**
	 * Result list returned by the three tile-list methods; each entry is {x, y, 0}.
	 */
	static Vector reachableTiles = new Vector();
	/**
	 * Reused as a temporary by floodMove and the tile-list methods; it only holds the last array
	 * touched.
	 */
	int scratchTile[];
	/**
	 * Drives animation frames and the delayed number and heal effects; incremented once per draw.
	 */
	int frameTick;
	/**
	 * Static holder for the most recent unitAt result inside tileCost.
	 */
	static Monster occupant;

	byte team; // 0=player, 1=enemy
	static int lastRoll; // last random dice roll
	public int pendingDamage; // animation displays it

	/**
	 * Position is in tiles. State 5 paints the looping animation 0, the same look as the default
	 * branch.
	 */
	Monster(int x, int y, int type, byte team) {
		gridX = x;
		gridY = y;
		typeId = (short) type;
		this.team = team;
		state = 5;
		// Only enemies read a stat block here. For player units the stat fields keep their default zero
		// values after construction.
		if (team == ENEMY)
			loadStats(typeId); // enemy loads .bin stats
	}

	private void loadStats(int id) {
		// 1. Read 32-byte block from monster.bin at index id
		readTemplateBlock(id);
		// 2. Parse it into the stat fields
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(statData));
		// Reads exactly 32 bytes: short, four bytes, five shorts (nextLevelExp, hp, mp, attack,
		// defense), two more shorts (accuracy, evasion), six bytes, then short, byte, short, byte.
		// Defense comes before accuracy here, unlike the field order.
		try {
			typeId = dis.readShort();
			role = dis.readByte();
			sizeClass = dis.readByte();
			spriteId = dis.readByte();
			level = dis.readByte();
			nextLevelExp = dis.readShort();
			// Units start at full hp and mp because current and max are set from the same value.
			hp = maxHp = dis.readShort();
			mp = maxMp = dis.readShort();
			attack = dis.readShort();
			defense = dis.readShort();
			accuracy = dis.readShort();
			evasion = dis.readShort();
			dodgeChance = dis.readByte();
			moveRange = dis.readByte(); // MOV
			skillId = dis.readByte();
			elementType = dis.readByte();
			skillChance = dis.readByte();
			resistance = dis.readByte();
			dropItem1 = dis.readShort();
			dropChance1 = dis.readByte();
			dropItem2 = dis.readShort();
			dropChance2 = dis.readByte();
			// The sprite and portrait caches are indexed by spriteId and shared by all units, so
			// each spriteId is loaded only once.
			if (SpriteRegistry.sprites[spriteId] == null) {
				SpriteRegistry.sprites[spriteId] = new SpriteAnim(
						("/npcSpx/" + spriteId + ".sprite"),
						BaseScreen.loadImage(("/npcSpx/" + spriteId + ".bin"), 0L));
			}
			if (BaseScreen.headImages[spriteId] == null) {
				BaseScreen.headImages[spriteId] = BaseScreen.loadImage(("/head/" + spriteId + ".bin"), 0L);
			}
		} catch (Exception e) {
			// The exception is only printed. Fields read before the failure keep their new values,
			// and the rest keep their defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Skips the 2-byte leading short, so block id starts at byte 2 + id * 32; for id 3 that is
	 * bytes 98 to 129. Any exception is ignored, and statData is then left as far as it was
	 * filled.
	 */
	private void readTemplateBlock(int id) {
		// 1. Open /monster.bin via getResourceAsStream
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/monster.bin"));

		try {
			// 2. Read count, skip to block id * 32
			dis.readShort();
			dis.skipBytes(id * 32);
			// 3. Read the 32-byte block into statData, then close the stream
			this.statData = new byte[32];
			dis.readFully(this.statData, 0, this.statData.length);
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Called once per frame. It first advances the walk and the camera, then paints by state, so a
	 * state change made by the walking step is painted in the same frame.
	 */
	void draw(Graphics g) {
		if (cooldown > 0) {
			cooldown--;
		}
		// Each frame moves 4 pixels toward path[pathIndex] on each axis whose tile coordinate
		// differs.
		if (state == 4) {
			// moving along path
			if (pathIndex < path.length) {
				if (path[pathIndex][0] > gridX) {
					offsetX += 4;
					// 240 / tileWidth / 2 is half the tile columns in a 240-pixel span; with
					// tileWidth 24 that is 5. A unit exactly at that column pans the camera 4
					// pixels, in step with the unit, and one past it pans 6 pixels to catch up.
					if (gridX - MapScreen.tileStartX == 240 / MapScreen.tileWidth / 2) {
						MapScreen.cameraX += 4;
					} else if (gridX - MapScreen.tileStartX > 240 / MapScreen.tileWidth / 2) {
						MapScreen.cameraX += 6;
					}
					// Clamping to mapWidth * tileWidth - 240 keeps a 240-pixel-wide view inside
					// the map; the lower clamp at 0 does the same on the other side.
					if (MapScreen.cameraX > MapScreen.mapWidth * MapScreen.tileWidth - 240) {
						MapScreen.cameraX = MapScreen.mapWidth * MapScreen.tileWidth - 240;
					}
				} else if (path[pathIndex][0] < gridX) {
					offsetX -= 4;
					if (gridX - MapScreen.tileStartX == 240 / MapScreen.tileWidth / 2) {
						MapScreen.cameraX -= 4;
					} else if (gridX - MapScreen.tileStartX < 240 / MapScreen.tileWidth / 2) {
						MapScreen.cameraX -= 6;
					}
					if (MapScreen.cameraX < 0) {
						MapScreen.cameraX = 0;
					}
				}
				if (path[pathIndex][1] > gridY) {
					offsetY += 4;
					// The vertical case uses 320 in the same way, so the middle row is 320 /
					// tileHeight / 2.
					if (gridY - MapScreen.tileStartY == 320 / MapScreen.tileHeight / 2) {
						MapScreen.cameraY += 4;
					} else if (gridY - MapScreen.tileStartY > 320 / MapScreen.tileHeight / 2) {
						MapScreen.cameraY += 6;
					}
					if (MapScreen.cameraY > MapScreen.mapHeight * MapScreen.tileHeight - 320) {
						MapScreen.cameraY = MapScreen.mapHeight * MapScreen.tileHeight - 320;
					}
				} else if (path[pathIndex][1] < gridY) {
					offsetY -= 4;
					if (gridY - MapScreen.tileStartY == 320 / MapScreen.tileHeight / 2) {
						MapScreen.cameraY -= 4;
					} else if (gridY - MapScreen.tileStartY < 320 / MapScreen.tileHeight / 2) {
						MapScreen.cameraY -= 6;
					}
					if (MapScreen.cameraY < 0) {
						MapScreen.cameraY = 0;
					}
				}
				// A step ends when the offset reaches a full tile. With 24-pixel tiles that takes
				// six 4-pixel frames, after which the unit snaps to the path tile and aims for the
				// next row.
				if (offsetX == -MapScreen.tileWidth || offsetX == MapScreen.tileWidth || offsetY == -MapScreen.tileHeight
						|| offsetY == MapScreen.tileWidth) {
					offsetX = 0;
					offsetY = 0;
					gridX = path[pathIndex][0];
					gridY = path[pathIndex][1];
					pathIndex++;
				}
			} else {
				// At the end of the path, player units go idle and set pathDone. Enemies attack the best
				// target in range, or switch to state 3 if none scores above zero.
				if (team == PLAYER) {
					state = 5;
					pathDone = true;
				} else {
					// tiles holds {x, y, score}. The score stays at -5000 when no player unit is
					// in range, and any real score for nearby units is positive, so the check
					// below tells the two apart.
					int[] tiles = findBestTarget(MapScreen.instance.units);
					if (tiles[2] > 0) {
						MapScreen.instance.attackAt(tiles[0], tiles[1]);
					} else {
						state = 3;
					}
				}
			}
		} else {
			offsetX = 0;
			offsetY = 0;
		}
		// Wrapping before overflow keeps frameTick from turning negative in the modulo frame
		// picks.
		frameTick++;
		if (frameTick == Integer.MAX_VALUE)
			frameTick = 0;
		// Each branch paints uiImages[17] clipped to a 20 by 9 strip at the unit's feet (tile x *
		// 24 + 2, y * 24 + 16), then translates to the sprite origin 6 pixels below the tile top
		// and paints. Outside state 4 the offsets were zeroed above, so leaving offsetY out of the
		// strip position changes nothing.
		if (state == 1) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
		} else if (state == 2) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
		} else if (state == 3) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimation(3);
			SpriteRegistry.sprites[spriteId].setFrame(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
		} else if (state == 4) {
			// Only the walking branch moves the foot strip with offsetY, because only here can the
			// offsets be non-zero.
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16 + offsetY, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16 + offsetY, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			// The walk frame changes only on every fourth tick, and in between it holds the frame
			// it already has.
			if (frameTick % 4 /* walk animation speed */ == 0)
				SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
		} else if (state == 5) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
		} else if (state == 6) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimation(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
			// The number appears after a delay of GameConstants.hitFrame frames. The last
			// argument grows by 1 every two frames.
			if (frameTick > GameConstants.hitFrame) {
				// For example, at frameTick hitFrame + 5 the last argument is 2.
				MapScreen.instance.drawDigitsCentered(pendingDamage,
						gridX * 24 + offsetX + 12,
						gridY * 24 + offsetY,
						shadowImage, g,
						(frameTick - GameConstants.hitFrame) / 2);
			}
		} else if (state == 9) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX,
					gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
		} else if (state == 7) {
			// The death sprite plays once, frame by frame from the current frameTick, and nothing
			// is drawn once frameTick reaches its frame count.
			if (frameTick < BaseScreen.deathSprite.getFrameCount()) {
				g.translate(gridX * 24 + offsetX,
						gridY * 24 + 6 + offsetY);
				BaseScreen.deathSprite.setFrame(frameTick);
				BaseScreen.deathSprite.paint(g);
				g.translate(-gridX * 24 - offsetX,
						-gridY * 24 - 6 - offsetY);
			}
		} else if (state == 10) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
		} else if (state == 8) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
			g.translate(-gridX * 24 - offsetX, -gridY * 24 - 6 - offsetY);
			// heal effect plays for 24 frames
			if (frameTick >= GameConstants.hitFrame
					&& frameTick < GameConstants.hitFrame + 24) {
				BaseScreen.beCureSprite.setFrame(frameTick - GameConstants.hitFrame);
				g.translate(gridX * 24 + offsetX + 4,
						gridY * 24 + offsetY + 6);
				BaseScreen.beCureSprite.paint(g);
				g.translate(-gridX * 24 - offsetX - 4,
						-gridY * 24 - offsetY - 6);
			}
			if (frameTick > GameConstants.hitFrame) {
				MapScreen.instance.drawDigitsCentered(pendingDamage,
						gridX * 24 + offsetX + 12,
						gridY * 24 + offsetY,
						effectImage, g,
						(frameTick - GameConstants.hitFrame) / 2);
			}
		} else if (state == 11) {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17],
					gridX * 24 + 2 + offsetX,
					gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX,
					gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
		} else {
			g.setClip(gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20, 9);
			g.drawImage(MapScreen.uiImages[17], gridX * 24 + 2 + offsetX, gridY * 24 + 16, 20);
			SpriteRegistry.sprites[spriteId].setAnimationNoReset(0);
			g.translate(gridX * 24 + offsetX, gridY * 24 + 6 + offsetY);
			SpriteRegistry.sprites[spriteId].setFrame(frameTick % SpriteRegistry.sprites[spriteId].getFrameCount());
			SpriteRegistry.sprites[spriteId].paint(g);
		}
	}

	/**
	 * Only player units that canAttack accepts are scored. The strict comparison keeps the first
	 * of equal scores in the Vector's order.
	 */
	public int[] findBestTarget(Vector units) {
		int tiles[] = new int[3];
		tiles[2] = -5000;
		for (Enumeration e = units.elements(); e.hasMoreElements();) {
			Monster m = (Monster) e.nextElement();
			if (m.team == PLAYER && this.canAttack(m)) {
				int score = scoreTarget(m);
				if (score > tiles[2]) {
					tiles[0] = m.gridX;
					tiles[1] = m.gridY;
					tiles[2] = score;
				}
			}
		}
		return tiles;
	}

	void setPath(int newPath[][]) {
		pathDone = false;
		// Only the outer array is new. System.arraycopy copies row references, so the rows in path
		// are the caller's arrays.
		path = new int[newPath.length][3];
		System.arraycopy(newPath, 0, path, 0, newPath.length);
		offsetX = 0;
		offsetY = 0;
		// Row 0 is never walked to. With a path of one row or none, the next draw goes straight to
		// the end-of-path branch.
		pathIndex = 1;
		state = 4;
	}

	public void computeMoveRange() {
		moveTiles.removeAllElements();
		// floodMove subtracts the cost of every tile it enters, the start tile included. Adding
		// the start tile's cost cancels that, whatever it is, even 1000. With moveRange 3 on open
		// ground, the budgets recorded are 4, 3, 2 and 1, so the unit reaches tiles up to 3 steps
		// away.
		int totalBudget = moveRange + tileCost(gridX, gridY);
		floodMove(gridX, gridY, totalBudget);
	}

	/**
	 * budget is what is left on arrival. A tile is entered only if budget covers its own cost, and
	 * neighbours get budget minus that cost, so blocked tiles costing 1000 are never recorded.
	 */
	private void floodMove(int x, int y, int budget) {
		if (budget - tileCost(x, y) < 0) {
			return;
		}
		for (int i = 0; i < moveTiles.size(); i++) {
			scratchTile = ((int[]) moveTiles.elementAt(i));
			if (scratchTile[0] == x && scratchTile[1] == y) {
				// A revisit with the same or a smaller budget cannot reach anything new, so it
				// stops. A larger budget replaces the old entry and spreads again.
				if (scratchTile[2] >= budget) {
					return;
				}
				// Found worse entry, replace it
				moveTiles.removeElementAt(i);
			}
		}
		scratchTile = new int[3];
		scratchTile[0] = x;
		scratchTile[1] = y;
		scratchTile[2] = budget;
		moveTiles.addElement(scratchTile);
		if (y - 1 >= 0)
			floodMove(x, y - 1, budget - tileCost(x, y));
		if (y + 1 < MapScreen.mapHeight)
			floodMove(x, y + 1, budget - tileCost(x, y));
		if (x - 1 >= 0)
			floodMove(x - 1, y, budget - tileCost(x, y));
		if (x + 1 < MapScreen.mapWidth)
			floodMove(x + 1, y, budget - tileCost(x, y));
	}

	/**
	 * A cost of 1000 means the tile is blocked, since no move budget can pay it. Walls block
	 * everyone, and any unit blocks an enemy mover. Player movers are blocked only by enemies, so
	 * player units can pass through each other.
	 */
	public static int tileCost(int x, int y) {
		if (MapScreen.instance.terrainAt(x, y) == 1)
			return 1000;
		// The cost depends on the team of MapScreen.instance.activeUnit, so the unit being moved
		// must be set as active before computeMoveRange runs.
		occupant = MapScreen.instance.unitAt(x, y);
		if (occupant != null) {
			if (MapScreen.instance.activeUnit.team == ENEMY)
				return 1000;
			else if (MapScreen.instance.activeUnit.team == PLAYER) {
				if (occupant.team == ENEMY)
					return 1000;
			}
		}
		// Open tiles cost 1, so a move budget counts steps.
		return 1;
	}

	public static boolean isPassable(int x, int y, int budget) {
		// True for every tile tileCost does not report as blocked.
		int costAtTile = tileCost(x, y);
		if (costAtTile != 1000)
			return true;
		return false;
	}

	/**
	 * Only units on opposite teams can attack each other, within inAttackRange.
	 */
	public boolean canAttack(Monster other) {
		if (this.team == ENEMY && other.team == PLAYER
				|| this.team == PLAYER && other.team == ENEMY)
			return inAttackRange(other.gridX, other.gridY);
		else
			return false;
	}

	/**
	 * The returned Vector is the static reachableTiles, which getSkillRangeTiles and
	 * getAdjacentTiles clear and refill too. Callers must finish with one result before asking for another.
	 */
	public Vector getAttackRangeTiles() {
		reachableTiles.removeAllElements();
		// Scans a 10 by 10 window, offsets -5 to +4 on each axis, which holds every range shape
		// used here, the largest reaching 4 tiles.
		for (int tx = gridX - 5; tx < gridX + 5; tx++) {
			for (int ty = gridY - 5; ty < gridY + 5; ty++) {
				if (inAttackRange(tx, ty)) {
					scratchTile = new int[3];
					scratchTile[0] = tx;
					scratchTile[1] = ty;
					reachableTiles.addElement(scratchTile);
				}
			}
		}
		return reachableTiles;
	}

	public Vector getSkillRangeTiles() {
		reachableTiles.removeAllElements();
		for (int tx = gridX - 5; tx < gridX + 5; tx++) {
			for (int ty = gridY - 5; ty < gridY + 5; ty++) {
				if (inSkillRange(tx, ty)) {
					scratchTile = new int[3];
					scratchTile[0] = tx;
					scratchTile[1] = ty;
					reachableTiles.addElement(scratchTile);
				}
			}
		}
		return reachableTiles;
	}

	public Vector getAdjacentTiles() {
		reachableTiles.removeAllElements();
		// The 3 by 3 window with isAdjacent keeps the unit's own tile and its four neighbours that
		// are not walls, so at most 5 entries.
		for (int tx = gridX - 1; tx < gridX + 2; tx++) {
			for (int ty = gridY - 1; ty < gridY + 2; ty++) {
				if (isAdjacent(tx, ty)) {
					scratchTile = new int[3];
					scratchTile[0] = tx;
					scratchTile[1] = ty;
					reachableTiles.addElement(scratchTile);
				}
			}
		}
		return reachableTiles;
	}

	/**
	 * Terrain value 1 is a wall and is never in range. Range type 0 needs a Manhattan distance of
	 * exactly 1, so the unit's own tile is excluded. Type 1 allows 0 to 3, so (2, 1) away is in
	 * range.
	 */
	public boolean inAttackRange(int tx, int ty) {
		if (MapScreen.instance.terrainAt(tx, ty) == 1)
			return false;
		byte rangeType = getAttackRangeType();
		if (rangeType == 0) // adjacent only
		{
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) == 1)
				return true;
		} else if (rangeType == 1) // up to 3 tiles away
		{
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 3)
				return true;
		}
		return false;
	}

	public boolean inSkillRange(int tx, int ty) {
		if (MapScreen.instance.terrainAt(tx, ty) == 1)
			return false;

		// The element of MonsterType.types[kind] picks the shape: 1 to 4 are Manhattan diamonds of
		// that radius, 5 is the full 3 by 3 square, 6 and 7 are straight lines, and 0 is the
		// unit's own tile only.
		if (MonsterType.types[kind].element == 1) {
			// range 1
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 1)
				return true;
		} else if (MonsterType.types[kind].element == 2) {
			// range 2
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 2)
				return true;
		} else if (MonsterType.types[kind].element == 3) {
			// range 3
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 3)
				return true;
		} else if (MonsterType.types[kind].element == 4) {
			// range 4
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 4)
				return true;
		} else if (MonsterType.types[kind].element == 5) {
			// range 1 including diagonals
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 1)
				return true; // straight
			if (Math.abs(this.gridX - tx) == 1 && Math.abs(this.gridY - ty) == 1)
				return true; // diagonal
		} else if (MonsterType.types[kind].element == 6) {
			// range 2, lines only
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 2
					&& Math.abs(this.gridX - tx) * Math.abs(this.gridY - ty) == 0)
				return true;
		} else if (MonsterType.types[kind].element == 7) {
			// range 3, lines only
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 3
					&& Math.abs(this.gridX - tx) * Math.abs(this.gridY - ty) == 0)
				return true;
		} else if (MonsterType.types[kind].element == 0) {
			// Self-target
			if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) == 0)
				return true;
		}
		return false;
	}

	/**
	 * 1 allows any tile within 3 steps (Manhattan distance) in inAttackRange; 0 allows only the four
	 * neighbours.
	 */
	public byte getAttackRangeType() {
		if (this.team == PLAYER) {
			switch (this.typeId) {
				case 1:
				case 5:
					return 1;
				default:
					return 0;
			}
		} else if (this.team == ENEMY) {
			switch (this.typeId) {
				case 27:
				case 34:
					return 1;
				default:
					return 0;
			}
		} else {
			return 0;
		}
	}

	public boolean isAdjacent(int tx, int ty) {
		if (MapScreen.instance.terrainAt(tx, ty) == 1)
			return false;
		// Distance 0 also passes, so the unit's own tile counts as adjacent.
		if (Math.abs(this.gridX - tx) + Math.abs(this.gridY - ty) <= 1)
			return true;
		return false;
	}

	/**
	 * Returns {x, y, budget}. When every move tile is occupied, x stays -1 and the other two stay
	 * 0.
	 */
	public int[] findEmptyTile() {
		int tiles[] = new int[3];
		tiles[0] = -1;
		// Keeps the last unoccupied tile among the move tiles
		for (Enumeration e = moveTiles.elements(); e.hasMoreElements();) {
			int[] tile = (int[]) e.nextElement();
			if (MapScreen.instance.unitAt(tile[0], tile[1]) == null) {
				System.arraycopy(tile, 0, tiles, 0, 3);
			}
		}
		return tiles;
	}

	/**
	 * For gaps under 100 this equals 30000 - 100 * (dx + dy), so closer targets score higher; a
	 * gap of (1, 2) scores 29700.
	 */
	public int scoreTarget(Monster target) {
		return 10000
				+ 100 * (100 - Math.abs(this.gridX - target.gridX))
				+ 100 * (100 - Math.abs(this.gridY - target.gridY));
	}

	public void attack(Monster target, byte attackType) {
		// Roll miss
		if (rollMiss()) {
			target.pendingDamage = 0;
			return;
		}
		// lastRoll scales damage by 0.9 to 1.1 and is kept statically after the call.
		lastRoll = GameCanvas.randomRange(9, 11);
		int moveCosts = 10;

		// A successful roll raises the damage multiplier
		if (rollEvade()) {
			moveCosts = 15;
		}

		switch (attackType) {
			case 0:
				// Integer maths throughout. At level 5, attack 30 and target defense 20, the base
				// is 5 + 20 + 5 = 30; with a factor of 10, multiplier 10 and roll 10, that gives
				// 30 * 10 * 10 * 10 / 1000 = 30.
				target.pendingDamage = (level + 20 + (attack - target.defense) / 2)
						* GameData.elementFactors[target.elementType][elementType]
						* moveCosts * lastRoll / 1000;
				break;
		}

		// Clamp minimum 1 damage
		if (target.pendingDamage <= 0)
			target.pendingDamage = 1;
		// hp is a short, so the compound subtraction narrows the result back to short.
		target.hp -= target.pendingDamage;
		if (target.hp < 0)
			target.hp = 0;
	}

	/**
	 * Unlike attack there is no miss roll. Damage uses accuracy against the target's evasion
	 * instead of attack against defense.
	 */
	public void skillAttack(Monster target) {

		int baseDamage = 10;
		if (rollEvade()) {
			baseDamage = 15;
		}

		// Calculate damage based on attack power type
		switch (MonsterType.types[kind].power) {
			case 1:
				target.pendingDamage = (level + 40 + (accuracy - target.evasion) / 2)
						* GameData.elementFactors[target.elementType][elementType]
						* baseDamage * GameCanvas.randomRange(9, 11) / 1000;
				break;
			case 2:
				target.pendingDamage = (level + 60 + (accuracy - target.evasion) / 2)
						* GameData.elementFactors[target.elementType][elementType]
						* baseDamage * GameCanvas.randomRange(9, 11) / 1000;
				break;
			case 3:
				target.pendingDamage = (level + 40 + (accuracy + attack - 2 * target.evasion) / 4)
						* GameData.elementFactors[target.elementType][elementType]
						* baseDamage * GameCanvas.randomRange(9, 11) / 1000;
				break;
			case 4:
				target.pendingDamage = (level + 60 + (accuracy + attack - 2 * target.evasion) / 4)
						* GameData.elementFactors[target.elementType][elementType]
						* baseDamage * GameCanvas.randomRange(9, 11) / 1000;
				break;
			case 5:
				// Power 5 depends only on the user's maxHp; with maxHp 90 and a roll of 11, that
				// gives 30 * 11 / 10 = 33. Power 6 ignores the target and the element table.
				target.pendingDamage = (maxHp / 3) * GameCanvas.randomRange(9, 11) / 10;
				break;
			case 6:
				target.pendingDamage = (level + 40 + accuracy / 2) * GameCanvas.randomRange(9, 11) / 10;
				break;
		}

		// Clamp minimum 1 damage
		if (target.pendingDamage <= 0)
			target.pendingDamage = 1;

		// Apply to target based on ability type
		if (MonsterType.types[kind].behavior == 1) {
			// Attack ability - target loses hp
			target.hp -= target.pendingDamage;
			if (target.hp < 0)
				target.hp = 0;
		} else if (MonsterType.types[kind].behavior == 0) {
			// Support ability - target regains hp
			target.hp += target.pendingDamage;
			// Clamp to max
			if (target.hp > target.maxHp)
				target.hp = target.maxHp;
		}
	}

	public void useItem(Monster target) {
		// Find the selected item in inventory
		int selectedItemId = ((Header) StoryScene.visibleEntries.elementAt(MapScreen.menuSelection)).itemId;
		if (GameData.items[selectedItemId].itemType == 0
				|| GameData.items[selectedItemId].itemType == 1) {
			// HP restore item
			target.pendingDamage = GameData.items[selectedItemId].hpAmount;
			target.hp += target.pendingDamage;
			if (target.hp > target.maxHp)
				target.hp = target.maxHp;
		} else if (GameData.items[selectedItemId].itemType == 2
				|| GameData.items[selectedItemId].itemType == 3) {
			// MP restore item
			target.pendingDamage = GameData.items[selectedItemId].mpAmount;
			target.mp += target.pendingDamage;
			if (target.mp > target.maxMp)
				target.mp = target.maxMp;
		} else if (GameData.items[selectedItemId].itemType == 4
				|| GameData.items[selectedItemId].itemType == 5) {
			// Full restore item
			target.pendingDamage = GameData.items[selectedItemId].mpAmount;
			target.mp += target.pendingDamage;
			// For full restore items, pendingDamage is overwritten with the hp amount, so the
			// number shown is the hp gain, not the mp gain.
			target.pendingDamage = GameData.items[selectedItemId].hpAmount;
			target.hp += target.pendingDamage;
			if (target.mp > target.maxMp)
				target.mp = target.maxMp;
			if (target.hp > target.maxHp)
				target.hp = target.maxHp;
		}
	}

	public void levelUp() {

		// Level 99 is the cap, so a unit at 99 gains nothing.
		if (level < 99) {
			this.hp += GameData.characterGrowth[typeId][0];
			this.mp += GameData.characterGrowth[typeId][1];
			this.maxHp += GameData.characterGrowth[typeId][0];
			this.maxMp += GameData.characterGrowth[typeId][1];
			this.attack += GameData.characterGrowth[typeId][2];
			this.defense += GameData.characterGrowth[typeId][3];
			this.accuracy += GameData.characterGrowth[typeId][4];
			this.evasion += GameData.characterGrowth[typeId][5];
			// The cost uses the level before it is raised; going from level 4 costs 30 * 4 + 150 =
			// 270.
			this.nextLevelExp -= 30 * this.level + 150;
			this.level += 1;

			// The skill count is set only at exact threshold levels, so it changes once per
			// threshold as levels rise one at a time.
			switch (typeId) {
				case 1:
				case 2:
				case 3:
					if (this.level == 4) {
						this.skillCount = 2;
					} else if (this.level == 7) {
						this.skillCount = 3;
					} else if (this.level == 10) {
						this.skillCount = 4;
					}
					break;

				case 4:
				case 5:
					if (this.level == 5) {
						this.skillCount = 2;
					} else if (this.level == 10) {
						this.skillCount = 3;
					}
					break;
				case 0:
					if (this.level == 4) {
						this.skillCount = 3;
					} else if (this.level == 8) {
						this.skillCount = 4;
					} else if (this.level == 12) {
						this.skillCount = 5;
					}
					break;
			}

		}
	}

	public boolean rollEvade() {
		// dodgeChance / 10 uses integer division, so 35 gives a threshold of 3; as a byte,
		// dodgeChance keeps the threshold at 12 or less.
		return GameCanvas.randomRange(0, 100) <= dodgeChance / 10;
	}

	public boolean rollMiss() {
		// A fixed threshold of 10, not tied to any stat of the attacker or target.
		return GameCanvas.randomRange(0, 100) <= 10;
	}
}
