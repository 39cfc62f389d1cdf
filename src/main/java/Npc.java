/**
 * Map actor placed on a tile index, with a pixel position derived from that index and the stage
 * map's column count. startMoving begins a walk in the current direction. Each update then
 * advances a four-step cycle, and on the fourth step the actor moves one tile and decrements the
 * remaining count of the current MapScriptLoader event. paint draws only when the actor overlaps
 * the camera window, shifted by animFrame times 6 pixels toward its direction.
 */
public class Npc extends Entity {
	/**
	 * Indexed by npcId; setTile sets the entry and release clears it.
	 */
	public static boolean shown[];

	/**
	 * Per-npcId start tile that TileMap.load uses in place of the map cell; -1 keeps the map cell.
	 */
	public static short npcRedirect[];

	public short npcId;
	public byte spriteSlot;
	public short tileIndex;
	public short pixelX, pixelY;

	/**
	 * Clearing this does not stop a walk at once: update returns state to 0 only after the tile in
	 * progress is finished.
	 */
	public boolean moving;
	public byte direction;
	/**
	 * One entry per direction 0 to 3; a nonzero entry freezes both the step and the animation in
	 * that direction.
	 */
	public byte blocked[] = new byte[4];
	/**
	 * Cycles 0 to 3, and paint multiplies it by 6, so a walk draws offsets 0, 6, 12 and 18 before
	 * landing on the next 24-pixel tile.
	 */
	public byte animFrame;
	public byte stepCounter;

	int counter[] = new int[1];

	byte bobOffsets[][] = { { 10, 4 }, { 7, 10 }, { 5, 14 }, { 4, 16 }, { 3, 18 }, { 2, 20 }, 
			{ 2, 20 }, { 1, 22 }, { 1, 22 }, { 0, 24 }, { 0, 24 }, { 0, 24 }, 
			{ 0, 24 } , { 0, 24 }, { 0, 24 }, { 1, 22 }, { 1, 22 }, { 2, 20 }, 
			{ 2, 20 }, { 3, 18 }, { 4, 16 }, { 5, 14 }, { 7, 10 }, { 10, 4 } };

	/**
	 * Marks the id shown and snaps the pixel position to the tile: with 20 columns, tile 45
	 * gives (120, 48).
	 */
	public void setTile( short a ){
		tileIndex = a;
		shown[npcId] = true;

		pixelX = ( short ) ( tileIndex % StoryScene.stageMap.tileMap.columns * 24 );
		pixelY = ( short ) ( tileIndex / StoryScene.stageMap.tileMap.columns * 24 );
	}

	public void release(){
		shown[npcId] = false;
	}

	public void paint( GameCanvas c ){
		// Visible when the 20 by 24 box overlaps the camera's 240 by 320 window.
		if (pixelX + 20 >= PlayerCharacter.cameraX && pixelX <= PlayerCharacter.cameraX + 240 &&
				pixelY + 24 >= PlayerCharacter.cameraY && pixelY <= PlayerCharacter.cameraY + 320 ){
			SpriteRegistry.sprites[ spriteSlot ].setAnimationNoReset( 0 );
			// The frame advances every second tick: frameCounter 9 with 4 frames gives 9/2 % 4 =
			// 0.
			SpriteRegistry.sprites[ spriteSlot ].setFrame(  ( GameCanvas.frameCounter / 2 ) % SpriteRegistry.sprites[ spriteSlot ].getFrameCount(  ) );

			// Directions 0 to 3 shift the drawing up, down, left and right, matching the tile
			// change in update.
			switch ( direction ){
			case 0:
				// Image 17 is clipped to a 20 by 9 strip 10 pixels below the actor and drawn
				// before the sprite, so the sprite covers it.
				c.graphics.setClip( pixelX - PlayerCharacter.cameraX + 2, pixelY - PlayerCharacter.cameraY - animFrame * 6 + 10, 20, 9 );
				c.graphics.drawImage( MapScreen.uiImages[17], pixelX - PlayerCharacter.cameraX + 2, pixelY - PlayerCharacter.cameraY - animFrame * 6 + 10, 20 );
				c.graphics.translate( pixelX - PlayerCharacter.cameraX, pixelY - PlayerCharacter.cameraY - animFrame * 6 );

				SpriteRegistry.sprites[ spriteSlot ].paint( c.graphics );
				// Undoes the translate above exactly, so later drawing on the same graphics uses
				// screen coordinates again.
				c.graphics.translate( -pixelX + PlayerCharacter.cameraX, -pixelY + PlayerCharacter.cameraY + animFrame * 6 );
				break;
			case 1:
				c.graphics.setClip( pixelX - PlayerCharacter.cameraX + 2, pixelY - PlayerCharacter.cameraY + animFrame * 6 + 10, 20, 9 );
				c.graphics.drawImage( MapScreen.uiImages[17], pixelX - PlayerCharacter.cameraX + 2, pixelY - PlayerCharacter.cameraY + animFrame * 6 + 10, 20 );
				c.graphics.translate( pixelX - PlayerCharacter.cameraX, pixelY - PlayerCharacter.cameraY + animFrame * 6 );

				SpriteRegistry.sprites[ spriteSlot ].paint( c.graphics );
				c.graphics.translate( -pixelX + PlayerCharacter.cameraX, -pixelY + PlayerCharacter.cameraY - animFrame * 6 );
				break;
			case 2:
				c.graphics.setClip( pixelX - PlayerCharacter.cameraX - animFrame * 6 + 2, pixelY - PlayerCharacter.cameraY + 10, 20, 9 );
				c.graphics.drawImage( MapScreen.uiImages[17], pixelX - PlayerCharacter.cameraX - animFrame * 6 + 2, pixelY - PlayerCharacter.cameraY  + 10, 20 );
				c.graphics.translate( pixelX - PlayerCharacter.cameraX - animFrame * 6, pixelY - PlayerCharacter.cameraY );

				SpriteRegistry.sprites[ spriteSlot ].paint( c.graphics );
				c.graphics.translate( -pixelX + PlayerCharacter.cameraX + animFrame * 6, -pixelY + PlayerCharacter.cameraY );
				break;
			case 3:
				c.graphics.setClip( pixelX - PlayerCharacter.cameraX + animFrame * 6 + 2, pixelY - PlayerCharacter.cameraY + 10, 20, 9 );
				c.graphics.drawImage( MapScreen.uiImages[17], pixelX - PlayerCharacter.cameraX + animFrame * 6 + 2, pixelY - PlayerCharacter.cameraY  + 10, 20 );
				c.graphics.translate( pixelX - PlayerCharacter.cameraX + animFrame * 6, pixelY - PlayerCharacter.cameraY );

				SpriteRegistry.sprites[ spriteSlot ].paint( c.graphics );
				c.graphics.translate( -pixelX + PlayerCharacter.cameraX - animFrame * 6, -pixelY + PlayerCharacter.cameraY );
				break;
			}
		}
	}

	public void startMoving(){
		moving = true;
		state = 1;
	}

	public void stopMoving(){
		moving = false;
	}

	public void setDirection( byte a ){
		direction = a;
	}

	public void update(){
		if ( state == 1 ){
			switch ( direction ){
			case 0:
				if ( blocked[0] == 0 ){
					animFrame++;

					if ( animFrame > 3 ){
						animFrame = 0;
					}

					stepCounter++;

					// Trace from 0: updates give stepCounter 1, 2 and 3, then the fourth update
					// makes it 4 and triggers the move. animFrame has wrapped to 0 by then, so the
					// tile changes with no pixel offset left over.
					if ( stepCounter > 3 ){
						// Requires MapScriptLoader.events[eventIndex] to exist whenever an actor
						// walks.
						MapScriptLoader.events[MapScriptLoader.eventIndex].remaining--;

						// Up is one row back: with 20 columns, tile 45 becomes 25.
						tileIndex -= StoryScene.stageMap.tileMap.columns;
						syncPixelPosition();
						stepCounter = 0;

						if ( !moving ){
							state = 0;
						}
					}
				}

				break;
			case 1:
				if ( blocked[1] == 0 ){
					animFrame++;

					if ( animFrame > 3 ){
						animFrame = 0;
					}

					stepCounter++;

					if ( stepCounter > 3 ){
						MapScriptLoader.events[MapScriptLoader.eventIndex].remaining--;
						tileIndex += StoryScene.stageMap.tileMap.columns;
						syncPixelPosition();
						stepCounter = 0;

						if ( !moving ){
							state = 0;
						}
					}
				}

				break;
			case 2:
				if ( blocked[2] == 0 ){
					animFrame++;

					if ( animFrame > 3 ){
						animFrame = 0;
					}

					stepCounter++;

					if ( stepCounter > 3 ){
						MapScriptLoader.events[MapScriptLoader.eventIndex].remaining--;

						tileIndex--;
						syncPixelPosition();
						stepCounter = 0;

						if ( !moving ){
							state = 0;
						}
					}
				}

				break;
			case 3:
				if ( blocked[3] == 0 ){
					animFrame++;

					if ( animFrame > 3 ){
						animFrame = 0;
					}

					stepCounter++;

					if ( stepCounter > 3 ){
						MapScriptLoader.events[MapScriptLoader.eventIndex].remaining--;
						tileIndex++;
						syncPixelPosition();
						stepCounter = 0;

						if ( !moving ){
							state = 0;
						}
					}
				}

				break;
			}
		}
	}

	public void syncPixelPosition(){
		pixelX = ( short ) ( tileIndex % StoryScene.stageMap.tileMap.columns * 24 );
		pixelY = ( short ) ( tileIndex / StoryScene.stageMap.tileMap.columns * 24 );
	}
}
