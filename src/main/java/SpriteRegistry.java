/**
 * Shared sprite storage; sprites is indexed by NPC sprite slot and filled on demand by
 * TileMap.load.
 */
class SpriteRegistry {
	
	public static SpriteAnim sprites[] = new SpriteAnim[29];
	
	public static SpriteAnim cursorSprite = null;
	public static SpriteAnim shadowSprite = null;
	public static SpriteAnim weaponSprite = null;
	public static SpriteAnim effectSprite = null;

	public static int lastX, lastY, offsetX, offsetY;
}
