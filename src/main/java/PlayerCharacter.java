/**
 * Controllable overworld avatar handling movement, collision flags and camera.
 */
public class PlayerCharacter extends Entity {
	/** Current animation host. */
	public SpriteRegistry animation = null;

	/** Pixel X position. */
	public short posX;

	/** Pixel Y position. */
	public short posY;

	/** Tile index (row-major) in map. */
	public short tileIndex;

	/** Story progress: script events run only while it lies in their minPos..maxPos. */
	public short progress;

	/** Camera X in pixels. */
	public static short cameraX;

	/** Camera Y in pixels. */
	public static short cameraY;

	/** Facing direction (0..3). */
	public static byte facing;

	public static short spawnX;

	public static short spawnY;

	public static int stepTotal;

	/** Per-direction blocked flags (0=open). */
	public byte[] blocked;

	/** Current movement direction vector index (0..3). */
	public byte direction;

	/** With a map of kind 1, 0 hides the hero. */
	public byte mode;

	/** Sub-frame step accumulator for simple animation timing. */
	public byte animFrame;

	/** Global drawing enable flag. */
	public static boolean drawEnabled;

	/** Constructs a new player character with default state. */
	public PlayerCharacter() {
		// One flag per direction index 0..3; updateMovement reads blocked[direction].
		this.blocked = new byte[4];
		this.stepTimer = 0;

		// These fields are static, so constructing any instance resets the camera and drawing flag
		// shared by all.
		PlayerCharacter.drawEnabled = true;
		PlayerCharacter.cameraX = 0;
		PlayerCharacter.cameraY = 0;
		this.direction = 1;
		super.state = 0;
		// Starting at 3 makes the first increment in updateMovement wrap it to 0.
		this.animFrame = 3;
		this.progress = 0;
	}

	/** Internal timer to animate walking. */
	public byte stepTimer;

	/**
	 * Advances movement/interpolation toward the next tile based on current direction.
	 * Handles tile snapping, camera follow and movement blocking by flags.
	 */
	public void updateMovement() {
		// Only state 1 moves. startMoving sets it, and a finished step sets it back to 0.
		if (super.state == 1) {
			switch (this.direction) {
			case 0: // Up
				// A blocked direction leaves before position, camera or timers change, so the
				// character stands still.
				if (this.blocked[0] != 0)
					break;
				this.posY += GameData.dy[this.direction] * 6;
				// The camera scrolls only once the character is within 160 px of the view top, the
				// middle of the 320 px tall view, and never goes below 0.
				if (this.posY - PlayerCharacter.cameraY <= 160 && PlayerCharacter.cameraY > 0) {
					if (PlayerCharacter.cameraY - 6 >= 0) {
						PlayerCharacter.facing = 0;
						PlayerCharacter.cameraY += GameData.dy[this.direction] * 6;
					} else
						PlayerCharacter.cameraY = 0;
				}
				++this.animFrame;
				if (this.animFrame > 3)
					this.animFrame = 0;
				++this.stepTimer;
				// Each call moves 6 px, so four calls cover 24 px, the tile size setTile uses. The
				// tile index therefore changes once per four calls.
				if (this.stepTimer > 3) {
					if (StoryScene.sceneRef.storyScene.sceneState == StoryScene.DIALOG)
						--MapScriptLoader.events[MapScriptLoader.eventIndex].remaining;
					// Row-major: up subtracts one row width and down adds it, while left and right
					// step by one.
					this.tileIndex = (short) (this.tileIndex - StoryScene.stageMap.tileMap.columns);
					if (StoryScene.stageMap.tileMap.loading)
						++StoryScene.gameMode;
					this.stepTimer = 0;
					// The step ends only after stopMoving has cleared StoryScene.heroWalking.
					if (!StoryScene.heroWalking && this.posY % TileMap.TILE_SIZE == 0)
						super.state = 0;
				}
				break;
			case 1: // Down
				if (this.blocked[1] != 0)
					break;
				this.posY += GameData.dy[this.direction] * 6;
				// Camera Y stays within 0..pixelHeight-320 and snaps to the bottom limit when
				// another 6 px would pass it.
				if (this.posY - PlayerCharacter.cameraY >= 160 && PlayerCharacter.cameraY + 320 < StoryScene.stageMap.tileMap.pixelHeight) {
					if (PlayerCharacter.cameraY + 6 <= StoryScene.stageMap.tileMap.pixelHeight - 320) {
						PlayerCharacter.facing = 1;
						PlayerCharacter.cameraY += GameData.dy[this.direction] * 6;
					} else
						PlayerCharacter.cameraY = (short) (StoryScene.stageMap.tileMap.pixelHeight - 320);
				}
				++this.animFrame;
				if (this.animFrame > 3)
					this.animFrame = 0;
				++this.stepTimer;
				if (this.stepTimer > 3) {
					if (StoryScene.sceneRef.storyScene.sceneState == StoryScene.DIALOG)
						--MapScriptLoader.events[MapScriptLoader.eventIndex].remaining;
					this.tileIndex = (short) (this.tileIndex + StoryScene.stageMap.tileMap.columns);
					if (StoryScene.stageMap.tileMap.loading)
						++StoryScene.gameMode;
					this.stepTimer = 0;
					if (!StoryScene.heroWalking && this.posY % TileMap.TILE_SIZE == 0)
						super.state = 0;
				}
				break;
			case 2: // Left
				if (this.blocked[2] != 0)
					break;
				this.posX += GameData.dx[this.direction] * 6;
				if (this.posX - PlayerCharacter.cameraX <= 120 && PlayerCharacter.cameraX > 0) {
					if (PlayerCharacter.cameraX + GameData.dx[this.direction] * 6 > 0) {
						PlayerCharacter.facing = 2;
						PlayerCharacter.cameraX += GameData.dx[this.direction] * 6;
					} else
						PlayerCharacter.cameraX = 0;
				}
				++this.animFrame;
				if (this.animFrame > 3)
					this.animFrame = 0;
				++this.stepTimer;
				if (this.stepTimer > 3) {
					if (StoryScene.sceneRef.storyScene.sceneState == StoryScene.DIALOG)
						--MapScriptLoader.events[MapScriptLoader.eventIndex].remaining;
					--this.tileIndex;
					if (StoryScene.stageMap.tileMap.loading)
						++StoryScene.gameMode;
					this.stepTimer = 0;
					if (!StoryScene.heroWalking && this.posX % TileMap.TILE_SIZE == 0)
						super.state = 0;
				}
				break;
			case 3: // Right
				if (this.blocked[3] != 0)
					break;
				this.posX += GameData.dx[this.direction] * 6;
				// The view is 240 px wide, so camera X stays within 0..pixelWidth-240 and follows
				// once the character passes the middle at 120 px.
				if (this.posX - PlayerCharacter.cameraX >= 120 && PlayerCharacter.cameraX + 240 < StoryScene.stageMap.tileMap.pixelWidth) {
					if (PlayerCharacter.cameraX + 6 <= StoryScene.stageMap.tileMap.pixelWidth - 240) {
						PlayerCharacter.facing = 3;
						PlayerCharacter.cameraX += GameData.dx[this.direction] * 6;
					} else
						PlayerCharacter.cameraX = (short) (StoryScene.stageMap.tileMap.pixelWidth - 240);
				}
				++this.animFrame;
				if (this.animFrame > 3)
					this.animFrame = 0;
				++this.stepTimer;
				if (this.stepTimer > 3) {
					if (StoryScene.sceneRef.storyScene.sceneState == StoryScene.DIALOG)
						--MapScriptLoader.events[MapScriptLoader.eventIndex].remaining;
					++this.tileIndex;
					if (StoryScene.stageMap.tileMap.loading)
						++StoryScene.gameMode;
					this.stepTimer = 0;
					if (!StoryScene.heroWalking && this.posX % TileMap.TILE_SIZE == 0)
						super.state = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/** Begins moving logic and sets the scene's heroWalking flag. */
	public void startMoving() {
		StoryScene.heroWalking = true;
		super.state = 1;
	}

	/** Clears the scene's heroWalking flag. */
	public void stopMoving() {
		StoryScene.heroWalking = false;
	}

	/**
	 * Sets movement direction for the next steps.
	 * 
	 * @param dir
	 *            Direction index (0 up, 1 down, 2 left, 3 right).
	 */
	public void setDirection(byte dir) {
		this.direction = dir;
	}

	/** Renders character shadow and sprite frames. */
	public void render(GameCanvas canvas) {
		// Returns without drawing when hero.mode is 0 on a map of kind 1.
		if (StoryScene.hero.mode == 0 && StoryScene.stageMap.kind == 1)
			return;
		if (PlayerCharacter.drawEnabled) {
			SpriteRegistry.sprites[28].setAnimationNoReset(0);
			// frameCounter/2 advances the frame every second tick. For example, counter 7 with 4
			// frames shows frame 3.
			SpriteRegistry.sprites[28].setFrame(GameCanvas.frameCounter / 2 % SpriteRegistry.sprites[28].getFrameCount());

			drawShadow(canvas);
		}
	}

	/** Draws the character shadow and sprite. */
	private void drawShadow(GameCanvas canvas) {
		// Limits the shadow image to a 20x9 area, 2 px right of and 10 px below the sprite origin
		// in screen coordinates.
		canvas.graphics.setClip(this.posX - PlayerCharacter.cameraX + 2, this.posY - PlayerCharacter.cameraY + 10, 20, 9);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		canvas.graphics.drawImage(MapScreen.uiImages[17], this.posX + 2 - PlayerCharacter.cameraX, this.posY - PlayerCharacter.cameraY + 10,
				20);
		canvas.graphics.translate(this.posX - PlayerCharacter.cameraX, this.posY - PlayerCharacter.cameraY);
		SpriteRegistry.sprites[28].paint(canvas.graphics);
		// Reverses the translate so later drawing uses screen coordinates again.
		canvas.graphics.translate(-this.posX + PlayerCharacter.cameraX, -this.posY + PlayerCharacter.cameraY);
	}

	/**
	 * Snaps character to a discrete tile index and direction, center camera.
	 * 
	 * @param tile
	 *            Tile index (row-major).
	 * @param dir
	 *            Movement direction (0..3).
	 */
	public void setTile(short tile, byte dir) {
		this.setDirection(dir);
		this.tileIndex = tile;
		// Example: with tileWidth 10, tile 23 gives posX 72 and posY 48.
		this.posX = (short) (this.tileIndex % StoryScene.stageMap.tileMap.columns * 24);
		this.posY = (short) (this.tileIndex / StoryScene.stageMap.tileMap.columns * 24);
		// Centres the 24 px tile in the 240x320 view, where +12 is half a tile. In the example,
		// cameraX = 72 - 120 + 12 = -36, which is clamped to 0.
		PlayerCharacter.cameraX = (short) (this.posX - 120 + 12);
		if (PlayerCharacter.cameraX < 0)
			PlayerCharacter.cameraX = 0;
		else if (PlayerCharacter.cameraX + 240 > StoryScene.stageMap.tileMap.pixelWidth)
			PlayerCharacter.cameraX = (short) (StoryScene.stageMap.tileMap.pixelWidth - 240);
		PlayerCharacter.cameraY = (short) (this.posY - 160 + 12);
		if (PlayerCharacter.cameraY < 0)
			PlayerCharacter.cameraY = 0;
		else if (PlayerCharacter.cameraY + 320 > StoryScene.stageMap.tileMap.pixelHeight)
			PlayerCharacter.cameraY = (short) (StoryScene.stageMap.tileMap.pixelHeight - 320);
		StoryScene.enabled = true;
	}

	/** Clears all blocked direction flags. */
	public void clearBlocked() {
		for (int i = 0; i < this.blocked.length; ++i)
			this.blocked[i] = 0;
	}
}
