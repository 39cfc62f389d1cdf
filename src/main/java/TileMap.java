/*
 * Loads a grid map resource of ints: a column count, a row count, then one value per cell. The
 * resource is read twice. The first pass counts cells carrying an NPC digit so the npcs array can
 * be sized, and the second pass fills tiles and creates each Npc. A cell value keeps a one-based
 * tile code in its lowest two decimal digits and a one-based NPC id in the next two. NPC sprites
 * and head images go into shared caches the first time a slot appears.
 */
import java.io.DataInputStream;

public class TileMap {

	// number of tiles per row in the tileset image
	public byte tileSize;
	
	/**
	 * Side of one square tile in pixels, for both the map and the tileset image.
	 */
	public static final byte TILE_SIZE = 24;

	public short pixelWidth;
	public short pixelHeight;

	/**
	 * Read as ints and cast to byte, so values above 127 become negative.
	 */
	public byte columns;
	public byte rows;
	
	public byte npcCount;
	
	/**
	 * Per cell: [0] is the zero-based tile number, [1] and [2] its source x and y in the tileset
	 * image, and [3] the tileCategory result.
	 */
	public short tiles[][];
	/**
	 * Allocated only when the first pass found an NPC cell; otherwise left untouched.
	 */
	public Npc npcs[];

	public boolean loading = false;
	
	public byte tileset;

	/**
	 * Leaves everything unset; load must run before the map is used.
	 */
	public TileMap(){

	}

	public TileMap( String path, short stageId ){
		load( path, stageId );
	}

	public void load( String path, short stageId ){
		DataInputStream dis = new DataInputStream( getClass(  ).getResourceAsStream( path ) );
		try {
			this.columns = ( byte ) dis.readInt(  );
			this.rows = ( byte ) dis.readInt(  );

			npcCount = 0;
			for( int a = 0; a < rows * columns; a++ ) {
				// Example: 305 gives 3 - 1 = 2 and counts; 42 gives -1 and does not.
				if ( dis.readInt(  ) /100 - 1 >= 0 ){
					npcCount++;
				}
			}
			
			dis.close(  );
		} catch ( Exception e ) {
			e.printStackTrace(  );
		}
		
		// tileSize follows the tileset: 7 tiles per row for tileset 0, 9 for tileset 6, and 10 for
		// tilesets 1 to 5.
		tileset = GameData.mapTilesets[stageId];
		
		if ( tileset == 0 ) {
			tileSize = 7;
		} else if ( tileset == 1 ){
			tileSize = 10;
		} else if ( tileset == 2 ){
			tileSize = 10;
		} else if ( tileset == 3 ){
			tileSize = 10;
		} else if ( tileset == 4 ){
			tileSize = 10;
		} else if ( tileset == 5 ){
			tileSize = 10;
		} else if ( tileset == 6 ){
			tileSize = 9;
		}

		// Opened a second time so reading starts again from the beginning after the counting pass.
		DataInputStream data = new DataInputStream( getClass(  ).getResourceAsStream( path ) );

		try {
			this.columns = ( byte ) data.readInt(  );
			this.rows = ( byte ) data.readInt(  );
			// Example: 20 columns give a pixel width of 480.
			pixelWidth = ( short ) ( columns * TILE_SIZE );
			pixelHeight = ( short ) ( rows * TILE_SIZE );
			
			
			if( this.npcCount != 0 ) {
				this.npcs = new Npc[this.npcCount];
				
				// StoryScene.sortKeys is replaced with one slot per NPC on this map.
				StoryScene.sortKeys = new int[npcCount];
			}
			
			this.tiles = new short[ ( short ) ( rows * columns )][6];
			
			int objIndex = 0;
			
			for ( int a = 0; a < tiles.length; a++ ) {
				int value = data.readInt(  );
				// Example: value 1205 gives tile number 4 here and NPC id 11 below.
				this.tiles[a][0] = ( short ) ( value % 100 - 1 );

				// With tileSize 10, tile 23 sits at column 3, row 2, giving source (72, 48).
				this.tiles[a][1] = ( short ) ( this.tiles[a][0] % tileSize * TILE_SIZE );
				this.tiles[a][2] = ( short ) ( this.tiles[a][0] / tileSize * TILE_SIZE );
				// tileCategory takes the one-based code, not the zero-based number in [0].
				this.tiles[a][3] = tileCategory( value % 100 );
				
				if ( value / 100 % 100 - 1 >= 0 ) {
					this.npcs[objIndex] = new Npc();
					this.npcs[objIndex].npcId = ( short ) (value / 100 % 100 - 1);
					
					// Stages 26 and 29 shift ids by 100, so they index a separate range of
					// npcSpriteIds, npcRedirect and shown.
					if ( stageId == 26 || stageId == 29 ) {
						this.npcs[objIndex].npcId += 100;
					}
					
					
					this.npcs[objIndex].tileIndex = ( short ) a;
					
					this.npcs[objIndex].spriteSlot = GameData.npcSpriteIds[this.npcs[objIndex].npcId];
					
					// Sprite and head images are cached per slot, so later NPCs and maps that
					// share a slot reuse them.
					if ( SpriteRegistry.sprites[ this.npcs[objIndex].spriteSlot ] == null ) {
						SpriteRegistry.sprites[ this.npcs[objIndex].spriteSlot ] = new SpriteAnim("/npcSpx/" + this.npcs[objIndex].spriteSlot + ".sprite", 
								BaseScreen.loadImage( "/npcSpx/" + this.npcs[objIndex].spriteSlot + ".bin", 0L ) );
					}
					
					if ( BaseScreen.headImages[ this.npcs[objIndex].spriteSlot ] == null ) {
						BaseScreen.headImages[this.npcs[objIndex].spriteSlot ] =  BaseScreen.loadImage( "/head/" + this.npcs[objIndex].spriteSlot + ".bin", 0L );
					}
					
					// Applied before the pixel position below, so both agree on the redirected
					// tile.
					if ( Npc.npcRedirect[this.npcs[objIndex].npcId] != -1 ) {
						this.npcs[objIndex].tileIndex = Npc.npcRedirect[this.npcs[objIndex].npcId];
					}
					
					// Uses this map's own columns, whereas Npc.setTile reads StoryScene.stageMap.
					this.npcs[objIndex].pixelX = ( short ) ( this.npcs[objIndex].tileIndex % this.columns * TILE_SIZE );
					this.npcs[objIndex].pixelY = ( short ) ( this.npcs[objIndex].tileIndex / this.columns * TILE_SIZE );
					
					objIndex++;
				}
			}
			
			data.close(  );

		} catch ( Exception e ) {
			e.printStackTrace(  );
		}

		this.loading = false;
	}
	
	/**
	 * Returns 1 when the one-based code is listed for the current tileset and 0 otherwise,
	 * including for any tileset outside 0 to 6. Example: with tileset 2, code 6 gives 1 and code 5
	 * gives 0.
	 */
	private short tileCategory( int a ){
		if ( tileset == 0 ){
			switch( a ){
			case 0: case 1: case 2: case 4: case 5: case 6:
			case 7: case 8: case 9: case 10: case 11: 
			case 12: case 13: case 17: case 18: case 19: 
			case 20: case 25: case 26: case 27: case 31: case 33: 
			case 38: case 39: case 40: case 41: case 44: case 45:
			case 46: case 51: case 52: case 53: case 55: case 56: 
			case 57: case 61: case 63: case 64: case 65: case 68: case 69:
				return 1;
			}
		} else if ( tileset == 1 ){
			switch( a ){
			case 0: case 1: case 2: case 4: case 5: case 6:
			case 7: case 8: case 9: case 10: case 11: 
			case 12: case 17: case 18: case 19: 
			case 20: case 25: case 26: case 27: case 31: case 33: 
			case 38: case 39: case 40: case 41: case 44:
			case 46: case 51: case 52: case 53: case 54: case 55: 
			case 56: case 57: case 61: case 62: case 63: case 64: case 65: 
			case 68: 
				return 1;
			}
		} else if ( tileset == 2 ){
			switch( a ){
			case 6: case 7: case 8: case 15: case 16: case 17:
			case 22: case 23: case 24: case 25: case 26: case 28: 
			case 29: case 30: case 31: case 32: case 33: case 34:
			case 35: case 36: case 37: case 38: case 39: 
			case 40: case 41: case 42: case 43: case 44: case 45:
			case 46: case 47: case 48: case 49: case 50: 
			case 51: case 52: case 53: case 54: case 55: case 56:
			case 57: case 58: case 59: case 60: case 61: 
			case 62: case 63: case 64: case 65: case 66: case 67:
			case 68: case 69: case 70: case 71: 
				return 1;
			}
		} else if ( tileset == 3 ){
			switch( a ){
			case 0: case 1: case 5: case 6: case 7:
			case 12: case 13: case 20: case 21: case 23: 
			case 24: case 25: case 26: case 27: case 29: 
			case 30: case 31: case 32: case 33: case 34:
			case 36: case 37: case 38: case 39: case 41: 
			case 43: case 44: case 45: case 46: case 48:
			case 49: case 50: case 51: case 52: case 53: 
			case 55: case 58: case 59: 
				return 1;
			}
		} else if ( tileset == 4 ){
			switch( a ){
			case 1: case 2: case 4: case 6: case 8:
			case 9: case 10: case 11: case 12: case 13: 
			case 14: case 15: case 16: case 17: case 20: 
			case 21: case 22: case 23: case 24: case 25:
			case 26: case 28: case 29: case 32: case 33: 
			case 34: case 35: case 36: case 38: case 39:
			case 42: case 44: case 46: case 47: case 48: case 53:
			case 56: case 58: case 65: case 66: case 67: 
			case 68: 
				return 1;
			}
		} else if ( tileset == 5 ){
			switch( a ){
			case 3: case 4: case 5: case 13: case 15: case 16:
			case 23: case 24: case 25: case 26: case 33: case 34: 
			case 35: case 36: case 43: case 44: case 45: case 46: case 47: case 48: 
			case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62: 
			case 63: case 64: case 65: case 66: case 67: case 68:
			case 69: case 70: case 71: case 72: case 73: case 74: case 75: case 76: 
			case 77: case 78: case 79: case 80: case 81: case 83:
			case 84: case 85: case 86: case 87: 
			case 88: case 89: case 90: case 94: case 95: 
			case 96: case 97: case 98: 
				return 1;
			}
		} else if ( tileset == 6 ){
			switch( a ){
			case 3: case 4: case 5: case 6: case 7: case 8:
			case 13: case 15: case 16: case 17: case 24: case 25: 
			case 26: case 30: case 35: case 39: case 44: case 48: case 49: case 50: case 51: case 52: 
			case 53: case 54: case 55: case 56: case 57: case 58: case 59: case 60:
			case 61: case 62: case 65: case 66: case 67: case 68: case 69: 
			case 70: case 71: case 74: case 75: 
				return 1;
			}
		} 
		return 0;
	}

}
