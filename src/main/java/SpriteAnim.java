/*
 * Loads an animated sprite from a binary resource and paints its current frame from a sheet image.
 * The constructor checks a fixed header int, then reads three tables in order: sheet rectangles,
 * frames built from placed rectangles plus collision boxes, and animations that list frame indices
 * with one transform each. setAnimation and setFrame pick what paint draws, and paint does nothing
 * unless the whole load succeeded. A nonzero animation transform moves each part around the sprite
 * origin and merges the part's own transform with it through symmetryTable.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnim {

	/**
	 * paint reads symmetryTable[part transform][animation transform] as the transform to draw a
	 * part with.
	 */
	public static int symmetryTable[][] = { 
		{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7,
		6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7,
		0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5,
		6, 4, 3, 1, 2, 0}
	};

	/**
	 * Only column 2 is read, by applyFlipTransform.
	 */
	public static int cornerTable[][] = { 
		{6, 5, 2, 1}, 
		{7, 4, 3, 0}, 
		{4, 7, 0, 3}, 
		{5, 6, 1, 2}, 
		{1, 2, 5, 6}, 
		{0, 3, 4, 7}, 
		{3, 0, 7, 4}, 
		{2, 1, 6, 5}
	};

	/**
	 * Each row holds size, index count and transform, then the frame indices, one or two ints per
	 * entry.
	 */
	int animations[][];
	int animationCount;
	/**
	 * Each row holds size, part count and collision count, then 4 ints per part (part id, x, y,
	 * transform), then 4 per collision box.
	 */
	int frames[][];
	int frameCount;
	int parts[][];
	int partCount;
	int currentAnimation;
	int currentFrame;
	Image sheet;
	int offsetX;
	int offsetY;
	boolean loaded;
	byte flags;

	/**
	 * Set from bit 0 of the flags byte; each entry then takes two ints, and paint uses the first.
	 */
	boolean extendedIndices;

	public SpriteAnim( String path, Image image ) {
		InputStream stream = null;

		try {

			stream = this.getClass(  ).getResourceAsStream( path );
			final DataInputStream dis = new DataInputStream( stream );

			int header = dis.readInt(  );

			if ( header != 0x53505258 ) {
				throw new Exception( "invalid SpriteX format\n" );
			}

			flags = dis.readByte(  );

			if ( ( flags & 1 ) != 0 ) {
				extendedIndices = true;
			}

			// partCount holds the sheet size only until the frame loop reuses it, so after loading
			// it holds the last frame's part count.
			partCount = dis.readInt(  );
			parts = new int[partCount][4];

			for ( int a = 0; a < partCount; a++ ) {
				parts[a][0] = dis.readInt(  );
				parts[a][1] = dis.readInt(  );
				parts[a][2] = dis.readInt(  );
				parts[a][3] = dis.readInt(  );
			}

			frameCount = dis.readInt(  );
			frames = new int[frameCount][];

			for ( int a = 0; a < frameCount; a++ ) {
				partCount = dis.readInt(  );
				int collisionCount = dis.readInt(  );
				// Example: 2 parts and 1 collision box give 2*4 + 1*4 + 3 = 15 ints.
				int size = ( partCount * 4 ) + ( collisionCount * 4 ) + 3;
				frames[a] = new int[size];
				frames[a][0] = size;
				frames[a][1] = partCount;
				frames[a][2] = collisionCount;

				int offset = 3;
				for ( int b = 0; b < partCount; b++ ) {
					frames[a][0 + offset] = dis.readInt(  );
					frames[a][1 + offset] = dis.readInt(  );
					frames[a][2 + offset] = dis.readInt(  );
					frames[a][3 + offset] = dis.readInt(  );
					offset += 4;
				}

				for ( int b = 0; b < collisionCount; b++ ) {
					frames[a][0 + offset] = dis.readInt(  );
					frames[a][1 + offset] = dis.readInt(  );
					frames[a][2 + offset] = dis.readInt(  );
					frames[a][3 + offset] = dis.readInt(  );
					offset += 4;
				}
			}

			animationCount = dis.readInt(  );
			animations = new int[animationCount][];

			if ( extendedIndices ) {
				for ( int a = 0; a < animationCount; a++ ) {
					int indexCount = dis.readInt(  );
					// Example: 5 entries give 5*2 + 3 = 13 ints.
					int size = ( indexCount * 2 ) + 3;
					animations[a] = new int[size];
					animations[a][0] = size;
					animations[a][1] = indexCount;
					animations[a][2] = dis.readInt(  ); // transform

					int offset = 3;
					for ( int b = 0; b < indexCount; b++ ) {
						animations[a][offset] = dis.readInt(  );
						animations[a][offset + 1] = dis.readInt(  );
						offset += 2;
					}
				}
			} else {
				for ( int a = 0; a < animationCount; a++ ) {
					int indexCount = dis.readInt(  );
					int size = indexCount + 3;
					animations[a] = new int[size];
					animations[a][0] = size;
					animations[a][1] = indexCount;
					animations[a][2] = dis.readInt(  ); // transform

					int offset = 3;
					for ( int b = 0; b < indexCount; b++ ) {
						animations[a][offset] = dis.readInt(  );
						offset++;
					}
				}
			}

			setImage( image );
			loaded = true;
			stream.close(  );
		} catch ( Exception e ) {
			// On any failure loaded stays false; if the resource was missing, stream is null and
			// the close error is swallowed below.
			e.printStackTrace(  );
			try {
				stream.close(  );
			} catch ( Exception e2 ) {
			}
		}
	}

	public void setImage( Image image ) {
		sheet = image;
	}

	public void setAnimation( int a ) {
		if ( a < 0 || a >= animationCount ) {
			throw new IndexOutOfBoundsException(  );
		}

		currentAnimation = a;
		currentFrame = 0;
	}

	public void setAnimationNoReset( int a ) {
		// Keeps currentFrame, which may exceed the new animation's count; Npc.paint follows this
		// call with setFrame, which range-checks.
		currentAnimation = a;
	}

	public void setFrame( int a ) {
		if ( a < 0 || a >= getFrameCount(  ) ) {
			throw new IndexOutOfBoundsException(  );
		}

		currentFrame = a;
	}

	void applyFlipTransform(  ) {
		int index = animations[currentAnimation][2];
		// Rewrites the stored transform, so the change lasts for every later paint of this
		// animation: 0 becomes 2, and a second call turns 2 back into 0.
		animations[currentAnimation][2] = cornerTable[index][2];
	}

	public void nextFrame(  ) {
		// Wraps around: with 4 entries, frame 3 goes to 0.
		currentFrame = ( currentFrame + 1 ) % getFrameCount(  );
	}

	public int getFrameCount(  ) {
		return animations[currentAnimation][1];
	}

	public void paint( Graphics g ) {
		if ( g == null ) {
			throw new NullPointerException(  );
		}

		if ( loaded ) {
			int transform = animations[currentAnimation][2];

			if ( transform == 0 ) {
				// Extended entries are pairs, so currentFrame 2 reads slot 2*2 + 3 = 7.
				int frame = animations[currentAnimation][( extendedIndices ? currentFrame * 2 : currentFrame ) + 3];
				int partCount = frames[frame][1];
				int offset = 3;

				for ( int a = 0; a < partCount; a++ ) {
					// part info
					int partID = frames[frame][0 + offset];
					int x = frames[frame][1 + offset] + offsetX;
					int y = frames[frame][2 + offset] + offsetY;
					int trs = frames[frame][3 + offset];

					// sheet info
					int sx = parts[partID][0];
					int sy = parts[partID][1];
					int sw = parts[partID][2];
					int sh = parts[partID][3];

					drawRegion( g, sheet, sx, sy, sw, sh, trs, x, y, 0 );
					offset += 4;
				}
			} else {
				int frame = animations[currentAnimation][( extendedIndices ? currentFrame * 2 : currentFrame ) + 3];
				int partCount = frames[frame][1];
				int offset = 3;

				for ( int a = 0; a < partCount; a++ ) {
					// part info
					int partID = frames[frame][0 + offset];
					int x = frames[frame][1 + offset] + offsetX;
					int y = frames[frame][2 + offset] + offsetY;
					int trs = frames[frame][3 + offset];

					// sheet info
					int sx = parts[partID][0];
					int sy = parts[partID][1];
					int sw = parts[partID][2];
					int sh = parts[partID][3];

					// get axis coordinate offsets
					int sx_ = offsetX - x;
					int sy_ = offsetY - y;

					int trans = symmetryTable[trs][transform];

					// Example for transform 2: a part 10 wide at offsetX + 5 has sx_ = -5 and
					// lands at offsetX - 15, mirrored across the origin.
					switch ( transform ) {
					case 0:
						break;
					case 1:
						y = offsetY - ( sh - sy_ );
						break;
					case 2:
						x = offsetX - ( sw - sx_ );
						break;
					case 3:
						x = offsetX - ( sw - sx_ );
						y = offsetY - ( sh - sy_ );
						break;
					case 4:
						// Transforms 4 to 7 swap the axes, so x is taken from the part's y offset
						// and y from its x offset.
						x = offsetX - sy_;
						y = offsetY - sx_;
						break;
					case 5:
						x = offsetX - ( sh - sy_ );
						y = offsetY - sx_;
						break;
					case 6:
						x = offsetX - sy_;
						y = offsetY - ( sw - sx_ );
						break;
					case 7:
						x = offsetX - ( sh - sy_ );
						y = offsetY - ( sw - sx_ );
						break;
					}

					drawRegion( g, sheet, sx, sy, sw, sh, trans, x, y, 0 );
					offset += 4;
				}
			}
		}
	}

	/**
	 * Clips to the destination box, then draws; the clip stays set on g afterwards, and MIDP
	 * treats anchor 0 as TOP|LEFT.
	 */
	public static void drawRegion( Graphics g, Image image, int sx, int sy, int sw, int sh, int trs, int x, int y, int anc ) {
		// Transforms 4 to 7 swap the axes, so the destination is sh wide and sw high.
		g.setClip( x, y, trs >= 4 ? sh : sw, trs >= 4 ? sw : sh );
		g.drawRegion( image, sx, sy, sw, sh, trs, x, y, anc );
	}
}
