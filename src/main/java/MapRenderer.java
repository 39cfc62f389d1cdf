/**
 * Holds the current map and stat bar values, and draws the tiles under the camera. setMap must run
 * before render, because render reads tileMap. setMap builds the TileMap only once, so later calls
 * change mapId and reset the bars but keep the first map's tiles. render splits the camera
 * position into a tile origin and a sub-tile offset, then draws a fixed grid of cells.
 */
public class MapRenderer {

	public short mapId;
	public TileMap tileMap;
	public short tileFlags[];
	public byte healthBar, manaBar;

	public byte strengthBar;
	public byte agilityBar;
	public byte luckBar;
	public byte kind;

	private final StoryScene game;

	public MapRenderer(final StoryScene game){
		this.game = game;
		tileMap = null;
		tileFlags = new short[180];
	}

	public void setMap ( short n ) {
		StoryScene.enabled = true;
		mapId = n;

		if ( tileMap == null ) {
			tileMap = new TileMap( "/map/" + this.mapId + ".tmx.ff", this.mapId );

			if ( StoryScene.hero.tileIndex == 0 ) {
				StoryScene.hero.setTile( ( short ) ( 3 * 21 ), ( byte ) 0 );
			}
		}
		
		healthBar = 10;
		manaBar = 20;
		
		strengthBar = 33;
		agilityBar = 33;
		luckBar = 33;
	}

	int rowIndex, colIndex, tileRow, tileCol, pixelOffsetX, pixelOffsetY, tileIndex;

	public void render(  ){
		tileCol = PlayerCharacter.cameraX / TileMap.TILE_SIZE;
		tileRow = PlayerCharacter.cameraY / TileMap.TILE_SIZE; 
		// Example: cameraX 50 gives tileCol 2 and pixelOffsetX 2, so every column shifts 2 pixels
		// left.
		pixelOffsetX = PlayerCharacter.cameraX % TileMap.TILE_SIZE;
		pixelOffsetY = PlayerCharacter.cameraY % TileMap.TILE_SIZE;
		
		for ( rowIndex = 0; rowIndex < 15; rowIndex++ ) {
			for ( colIndex = 0; colIndex < 12; colIndex++ ) {
				tileIndex = ( ( rowIndex + tileRow ) * tileMap.columns ) + colIndex + tileCol;

				if ( tileIndex < tileMap.tiles.length ) {
					BaseScreen.graphics.setClip( colIndex * TileMap.TILE_SIZE - pixelOffsetX, rowIndex * TileMap.TILE_SIZE - pixelOffsetY,
							TileMap.TILE_SIZE, TileMap.TILE_SIZE );
					// Anchor 20 is TOP|LEFT, and each cell is clipped to its 24-pixel square
					// before drawing.
					BaseScreen.graphics.drawImage( game.tiles[tileMap.tiles[tileIndex][0]], colIndex * TileMap.TILE_SIZE - pixelOffsetX, 
							rowIndex * TileMap.TILE_SIZE - pixelOffsetY, 20 );
				}
			}
		}
	}
}
