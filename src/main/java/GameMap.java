/*
 * Holds a tile grid as two parallel Cell arrays, ground and object, indexed x + y * mapWidth with
 * 28-pixel tiles, and answers queries about it, draws it and edits it. Edits go through
 * placeTileWithFlags, which looks up replacement cells by type in the TileSet, while rebuildEdges
 * re-derives the shapes of open cells after each activation or blast step. A blast runs as a state
 * machine: detonate starts it and takes the first step, then update calls detonate again every 200
 * accumulated ticks until its power counts down. The arrays must be given with setGround and
 * setTiles, the tile set with setTileSet, and the sizes must be set before loadMap, since loadMap
 * already edits tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{	
	/**
	 * Pixel offsets of the view's top-left corner into the map, kept by setView between 0 and the
	 * map's pixel size minus the view size.
	 */
	private int scrollX, scrollY;
	/**
	 * View size in pixels, compared with mapWidth * 28 when clamping the scroll.
	 */
	private int viewWidth, viewHeight;
	/**
	 * Map size in tiles; every cell index is x + y * mapWidth.
	 */
	private int mapWidth, mapHeight;
	/**
	 * Deepest progress recorded by updateReach, reset to 0 by loadMap.
	 */
	private int maxReach;
	/**
	 * Filled from spriteIndexes in the constructor; draw picks entry type - 19 for ground types 19
	 * to 24, and also uses entry 5 for object type 13, which update animates.
	 */
	private Sprite[] tileSprites;
	/**
	 * Indexes passed to SpriteLoader.getAnimation, one per tileSprites entry in the same order.
	 */
	private static final int[] spriteIndexes = new int[]
	{
		262278,
		262279,
		262280,
		262281,
		262282,
		327754,
	};
	private static final int[] altSpriteIndexes = new int[]
	{
		327686,
		327685,
		327688,
		327687,
		327689,
		327684,
	};

	private Sprite[] altSprites;
	/**
	 * Animated by update and drawn by draw over row 4 cells that are revealed and not walkable.
	 */
	private Sprite cursorSprite;
	/**
	 * Parallel arrays holding one Cell per map index, stored by reference from setGround and
	 * setTiles; a null object slot makes getTileType fall back to the ground cell.
	 */
	private Cell[] groundTiles, objectTiles;
	private MapState mapState;
	/**
	 * Column of the blast arm that moves by k in detonate, or -1 once that arm has stopped.
	 */
	private int dynamiteX;
	/**
	 * Column of the second arm, which moves opposite to the first; -1 unless calcBlastPower split
	 * a leftward blast.
	 */
	private int dynamiteX2;
	/**
	 * Row shared by both arms; only the first arm's step moves it.
	 */
	private int dynamiteY;
	/**
	 * Steps still to run; loadMap sets -1, and update keeps stepping only while it is above 1.
	 */
	private int dynamitePower;
	/**
	 * Direction code as decoded in detonate's switch: 0 moves up, 1 right, 2 down, 3 left.
	 */
	private int dynamiteDirection;
	private int blastTicks;
	/**
	 * Key index 0, 1 or 2, set when a key object is removed, or -1 when there is none;
	 * consumePendingEvent reads and resets it.
	 */
	private int pendingEvent;
	
	/**
	 * Indexed by the constructor's type argument, so type must be 0, 1 or 2.
	 */
	private final int[] backgroundColors = { 0x73B4F8, 0xFFD166, 0xADA5FF };
	private int backgroundColor;

	private TileSet tileSet;

	/**
	 * Loads every sprite here once; type only picks the background colour, and the tile arrays,
	 * tile set and sizes are left to the setters.
	 */
	public GameMap( int type )
	{
		mapState = new MapState();
		
		backgroundColor = backgroundColors[type];
		
		tileSprites = new Sprite[ spriteIndexes.length ];
		for( int i = spriteIndexes.length - 1; i >= 0; --i )
		{
			tileSprites[i] = SpriteLoader.getAnimation( spriteIndexes[i] );
		}
		altSprites = new Sprite[ altSpriteIndexes.length ];
		for( int i = altSpriteIndexes.length - 1; i >= 0; --i )
		{
			altSprites[i] = SpriteLoader.getAnimation( altSpriteIndexes[i] );
		}
		cursorSprite = SpriteLoader.getAnimation( 327690 );
	}
	
	
	public final void setViewSize( int w, int h )
	{
		if( viewWidth == w && viewHeight == h )
			return;
		
		viewWidth = w;
		viewHeight = h;
	}
	
	public final void setMapSize( int w, int h )
	{
		mapWidth = w;
		mapHeight = h;
	}

	/**
	 * Clamps each axis to the range 0 to map pixels minus view pixels: with mapWidth 20 the map is
	 * 560 pixels wide, so x = 400 in a 240-pixel view gives 400 + 240 = 640 > 560 and scrollX
	 * becomes 320. A negative y returns right after setting 0, skipping the lower-edge check.
	 */
	public final void setView( int x, int y )
	{
		scrollX = x;
		scrollY = y;
		
		final int w = viewWidth;
		final int h = viewHeight;
		
		if( scrollX < 0 )
		{
			scrollX = ( 0 );
		}
		else if( scrollX + w > ( mapWidth * 28 ) )
		{
			scrollX = ( ( mapWidth * 28 ) - ( viewWidth ) );
		}
		
		if( scrollY < 0 )
		{
			scrollY = ( 0 );
			return;
		}
		
		if( scrollY + h > ( mapHeight * 28 ) )
		{
			scrollY = ( ( mapHeight * 28 ) - ( viewHeight ) );
		}
	}
	
	public final int getViewX()
	{
		return scrollX;
	}
	
	public final int getViewY()
	{
		return scrollY;
	}
	
	

	public final int getColumns()
	{
		return mapWidth;
	}
	
	public final int getRows()
	{
		return mapHeight;
	}
	
	public final int getTileCount()
	{
		return mapWidth * mapHeight;
	}

	/**
	 * Column under the view's left edge, e.g. scrollX 320 gives 320 / 28 = 11.
	 */
	public final int getTileColumn()
	{
		if( scrollX < 0 )
			return 0;
		return scrollX / 28;
	}
	
	public final int getTileRow()
	{
		if( scrollY < 0 )
			return 0;
		return scrollY / 28;
	}
	
	
	
	/**
	 * Advances the animations on every call; a running blast (dynamitePower above 1) steps one
	 * tile each time 200 ticks accumulate, through a zero-argument detonate call. Ticks beyond 200
	 * are dropped when the counter resets, so at most one step happens per call.
	 */
	public final void update( final int ticks, EffectManager effects, UnitManager units )
	{
		tileSprites[5].update( ticks );
		mapState.update( ticks );
		cursorSprite.update( ticks );
		if( dynamitePower > 1 )
		{
			blastTicks += ticks;
			if( blastTicks >= 200 )
			{
				blastTicks = 0;
				detonate( 0, 0, 0, 0, effects, units );
			}
		}
	}
	
	
	/**
	 * Draws rows 4 and below from the tile arrays, then repaints the area above row 4 as a strip
	 * showing row 3's sprites over the background colour, then the map state's layers, then cursor
	 * marks along row 4 when the view reaches that high.
	 */
	public final void draw( final Graphics g, final int x, final int y )
	{
		int tw = viewWidth;
		int th = viewHeight;
		
		final MineManager itemManager = MineManager.getInstance();
		
		// Caps the loop bounds at the map size in tiles.
		if( tw > mapWidth )
			tw = mapWidth;
		if( th > mapHeight )
			th = mapHeight;

		int rowStart = 0;
		
		final int screenW = Screen.getWidth();
		final int screenH = Screen.getHeight();
		// rowStart is the index of the first cell of row y1 and advances by mapWidth per row.
		for( int y1 = 0; y1 < th; ++y1, rowStart += mapWidth )
		{
			int i = rowStart;
			final int drawY = -scrollY + y1 * 28;
			// drawY is the row's top in screen pixels; rows wholly above or below the screen are
			// skipped.
			if( drawY + 28 >= 0 && drawY < screenH )
			{
				for( int x1 = 0; x1 < tw; ++x1, ++i )
				{
					// i also advances for skipped cells, so it always equals rowStart + x1.
					final int drawX = -scrollX + x1 * 28;
					// the top four rows are drawn separately below
					if( drawX + 28 >= 0 && drawX < screenW && i >= ( mapWidth << 2 ) )
					{
						// Hidden cells show nothing from the tile arrays or items, but paintCell
						// below still runs for them.
						if( !mapState.isHidden( i ) )
						{
							final int mapIndex = i;
							
							Cell cell;
							// Ground is drawn first so that the object image and then the items
							// land on top of it.
							if(  groundTiles[mapIndex] != null )
							{
								cell = groundTiles[ mapIndex ];
								g.drawImage( cell.image, drawX, drawY, Graphics.LEFT|Graphics.TOP );
							}
							if(  objectTiles[mapIndex] != null )
							{
								cell = objectTiles[ mapIndex ];
								Image image;
								if( ( image = cell.image ) != null )
									g.drawImage( image, drawX, drawY, Graphics.LEFT|Graphics.TOP );
							}
							itemManager.draw( g, mapIndex, drawX, drawY );
						}
						mapState.paintCell( g, i, drawX, drawY );
					}
				}
			}
		}

/////////////////////////////////////////////////////////////////////////////////////////////		
		{
			// clipH is the screen y of map row 0; the strip is drawn only while scrollY is at most
			// 4 * 28 = 112, that is, while part of rows 0 to 3 is on screen.
			final int clipH = -scrollY;
			if( clipH >= -( 4 * 28 ) )
			{
				// The clip height works out to 112 - scrollY, the screen y of row 4's top, so the
				// fill below covers only the strip above row 4.
				g.setClip( 0, 0, viewWidth, ( clipH+( 3 * 28 ) ) + 28 );

				
				// Screen y of row 3's top, where every sprite in the strip is drawn.
				final int drawY = clipH + ( 3 * 28 );
				
				g.setColor( backgroundColor );
				g.fillRect( 0, 0, Screen.getWidth(), Screen.getHeight() );
				
				// tx is the first visible column and l the last column visited, inclusive: scrollX
				// 320 in a 240-pixel view gives tx = 11 and l = 11 + 8 + 1 = 20.
				int tx = scrollX / 28;
				int l = tx + ( viewWidth / 28 ) + 1;
				int row = 3;
				int idx = row * mapWidth;
				// Starts at column 0 and draws sprite 5 wherever row 3 holds object type 13; this
				// pass runs before the ground sprites, so they are drawn over it.
				for( int i2 = 0, x2 = 0 - scrollX; i2 <= l; ++i2, x2 += 28 )
				{
					final int mapIndex = idx + i2;
					final Cell tile = objectTiles[ mapIndex ];
					if( tile != null && tile.type == 13 )
					{
						tileSprites[5].draw( g, x2, drawY );
					}
				}
				
				// x2 starts at column tx's screen x, so columns left of the view are not visited.
				for( int i2 = tx, x2 = tx * 28 - scrollX; i2 <= l; ++i2, x2 += 28 )
				{
					final int mapIndex = idx + i2;
					// draw background wall from above the tile
					Cell tile = groundTiles[ mapIndex ];
					if(  tile != null )
					{
						// Ground types 19 to 24 map to sprites 0 to 5; other types draw no sprite
						// here but still get their items drawn.
						int spriteIndex = tile.type - 19;
						if( spriteIndex >= 0 && spriteIndex < tileSprites.length )
							tileSprites[ spriteIndex ].draw( g, x2, drawY );
						
						// When a row 3 cell whose ground is type 62 is drawn, placeTile rewrites
						// its ground to type 23.
						if( tile.type == 62 )
						{
							placeTile( i2 + row * mapWidth, 23, -99 );
						}
					}
					
					itemManager.draw( g, mapIndex, x2, drawY );
				}		
				
				// Restores the full-view clip for the layers drawn after the strip.
				g.setClip( 0, 0, viewWidth, viewHeight );
			}
		}
/////////////////////////////////////////////////////////////////////////////////////////////		
	
		mapState.paintBackground( g );
		mapState.paintForeground( g );
		
		// Row 4 is the first row below the strip; cursor marks go on its revealed cells that
		// isWalkable rejects.
		if( getTileRow() <= 4 )
		{
			int ix = getTileColumn();
			// ex is exclusive and capped at mapWidth; a 240-pixel screen starting at column 11
			// gives min(mapWidth, 11 + 8 + 1 = 20).
			int ex = Math.min( mapWidth, ix + Screen.getWidth() / 28 + 1 );
			// i2 is the map index of column i in row 4 and advances in step with i.
			int i2 = ix + 4 * mapWidth;
			
			for( int i = ix; i < ex; ++i, ++i2 )
			{
				if( !mapState.isHidden( i2 ) && !isWalkable( i2 ) )
				{
					cursorSprite.draw( g, i * 28 - scrollX, 4 * 28 - scrollY );
				}
			}
		}
	}
	
	public final int getPixelWidth()
	{
		return mapWidth * 28;
	}
	
	public final int getPixelHeight()
	{
		return mapHeight * 28;
	}
	

	/**
	 * Stores the array itself, so later placeTile calls write into the caller's array.
	 */
	public final void setGround( Cell[] ground )
	{
		groundTiles = ground;
	}
	
	public final void setTiles( Cell[] objects )
	{
		objectTiles = objects;
	}
	
	/**
	 * rebuildEdges runs before mapState.load, so the ground and object arrays, the tile set and
	 * the sizes must already be set. Setting dynamitePower to -1 keeps update from stepping a
	 * blast left over from the previous map.
	 */
	public final void loadMap( MapData[] data, int highScore, int level )
	{
		rebuildEdges();
		mapState.load( this, data, highScore, level );
		dynamitePower = -1;
		pendingEvent = -1;
		maxReach = 0;
	}
	
	/**
	 * x, y, w and h are in tiles; cells outside the map are skipped one at a time, so a rectangle
	 * partly off the map still reveals the cells inside it.
	 */
	public final void reveal( int x, int y, int w, int h )
	{
		for( int y2 = y; y2 < y + h; ++y2 )
		{
			if( y2 < 0 || y2 >= mapHeight )
				continue;
			
			for( int x2 = x; x2 < x + w; ++x2 )
			{
				if( x2 < 0 || x2 >= mapWidth )
					continue;
				mapState.reveal( x2 + y2 * mapWidth );
			}
		}
	}
	/**
	 * Clips the rectangle the same way as reveal, but conceals each cell.
	 */
	public final void hide( int x, int y, int w, int h )
	{
		for( int y2 = y; y2 < y + h; ++y2 )
		{
			if( y2 < 0 || y2 >= mapHeight )
				continue;
			
			for( int x2 = x; x2 < x + w; ++x2 )
			{
				if( x2 < 0 || x2 >= mapWidth )
					continue;
				mapState.conceal( x2 + y2 * mapWidth );
			}
		}
	}
	
	public final void setTileSet( TileSet set )
	{
		tileSet = set;
	}

	/**
	 * Places with both cover and collect on: the map state refreshes changed cells, and removed
	 * keys are recorded.
	 */
	public final void placeTile( int mapIndex, int ground, int object )
	{
		placeTileWithFlags( mapIndex, ground, object, true, true );
	}
	
	/**
	 * Object -98 removes the cell's object, recording a picked-up key as 0, 1 or 2 for
	 * consumePendingEvent when collect is set; it then acts as -99, meaning leave unchanged.
	 */
	public final void placeTileWithFlags( int mapIndex, int ground, int object, boolean cover, boolean collect )
	{
		// The removal happens before the ground check below, so even cells with ground 26, 27 or
		// 28 lose their object.
		if( object == -98 )
		{
			if( collect && objectTiles[ mapIndex ] != null )
			{
				if( objectTiles[ mapIndex ].type == 48 )
					pendingEvent = 0;
				else if( objectTiles[ mapIndex ].type == 49 )
					pendingEvent = 1;
				else if( objectTiles[ mapIndex ].type == 50 )
					pendingEvent = 2;
			}
			objectTiles[ mapIndex ] = null;
			object = -99;
		}
		
		int type;
		// Cells whose ground is 26, 27 or 28 keep their ground and any object; only the -98
		// removal above affects them.
		if( groundTiles[ mapIndex ] != null )
		{
			type = groundTiles[ mapIndex ].type;
			if( type == 26 || 
					type == 27 ||
					type == 28 )
			{
				return;
			}
		}
		
		// Groups and blocks are searched from last to first, so the highest-indexed cell of a
		// requested type wins; resetting ground or object to -99 after a match keeps later matches
		// from overwriting it. A type with no matching cell leaves that slot unchanged.
		for( int i3 = tileSet.groups.length - 1; i3 >= 0; --i3 )
		{
			BlockGroup group;
			for( int i = ( group = tileSet.groups[ i3 ] ).blocks.length - 1; i >= 0; --i )
			{
				Cell cell;
				if( ( cell = group.blocks[ i ] ) != null )
				{
					if( ground != -99 && cell.type == ground )
					{
						groundTiles[ mapIndex ] = cell;
						if( cover )
						{
							mapState.refresh( mapIndex );
						}
						ground = -99;
					}
					// An object match also needs an image, so a cell without one is never placed
					// as an object.
					if( object != -99 && cell.type == object && cell.image != null )
					{
						objectTiles[ mapIndex ] = cell;
						// An object change refreshes the map state only if the cell is still
						// covered, while a ground change refreshes whenever cover is set.
						if( cover && mapState.isCovered( mapIndex ) )
						{
							mapState.refresh( mapIndex );
						}
						object = -99;
					}
				}
			}
			// Stops once both requests are met; otherwise the outer loop moves to the next group
			// down.
			if( ground == -99 && object == -99 )
				return;
		}
	}
	
	public final boolean isWalkable( final int mapIndex )
	{
		return isWalkableAt( mapIndex % mapWidth, mapIndex / mapWidth );
	}
	
	/**
	 * Types up to 29 and 59 to 62 block, as does -1 for a cell whose slots are both null; x must
	 * be inside the map and y below mapHeight.
	 */
	public final boolean isWalkableAt( final int ix, final int iy )
	{
		if( ix >= 0 && ix < mapWidth && iy < mapHeight )
		{
			int tile = getTileAt( ix, iy );
			if( tile <= 29 )
				return false;
			else if( tile >= 59 && tile <= 62 )
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Types 26 to 28 are the same three that placeTileWithFlags refuses to overwrite.
	 */
	public final boolean isUnbreakable( int ix, int iy )
	{
		int tile = getTileAt( ix, iy );
		if( tile == 26 || 
				tile == 27 ||
				tile == 28 )
			return true;
		return false;
	}
	
	/**
	 * True for types 0 to 9 and 26 to 28 inside the map; rebuildEdges and canStand rely on it
	 * through isFloorIndex.
	 */
	public final boolean isOpen( int ix, int iy )
	{
		if( ix >= 0 && ix < mapWidth && iy >= 0 && iy < mapHeight )
		{
			int tile = getTileAt( ix, iy );
			if( tile >= 0 && tile <= 9 )
				return true;
			if( tile == 26 || 
					tile == 27 ||
					tile == 28 )
				return true;
		}
		return false;
	}
	
	/**
	 * Only object types 31 to 38 count; the ground is ignored.
	 */
	public final boolean hasObject( final int mapIndex )
	{
		if( objectTiles[mapIndex] == null )
			return false;
		return objectTiles[mapIndex].type >= 31 && objectTiles[mapIndex].type <= 38;
	}
	
	/**
	 * Returns a cell index or -1. With order set, only cells within 7 columns and 7 rows of the
	 * character are considered, and the top list is always preferred; without it, one roll from 0
	 * to 99 picks the preference: below 14 top, 14 to 27 middle, 28 to 41 bottom, and 42 or more
	 * none.
	 */
	public final int findTile( boolean order, int characterX, int characterY )
	{
		// optionally prefer a particular kind of tile, by request or by chance
		int ordermode = GameTimer.nextRandom() % 100;
		boolean top = false, middle = false, bottom = false;
		if( order )
			top = true;
		else if( ordermode < 42 )
		{
			if( ordermode < 14 )
				top = true;
			else if( ordermode < 28 )
				middle = true;
			else
				bottom = true;
		}
		
		// valid is sized for every cell, but only its first valids entries are filled.
		final int size = mapWidth * mapHeight;
		final int[] valid = new int[ size ];
		int valids = 0;
		
		// The scan runs from the last index down, so a preferred type is returned from the highest
		// matching index rather than at random.
		for( int i = valid.length - 1; i >= 0; --i )
		{
			final int x = i % mapWidth;
			final int y = i / mapWidth;
			
			
			if( !order || ( Math.abs( x - characterX ) <= 7 && 
					Math.abs( y - characterY ) <= 7 ) )
			{
				final boolean covered = mapState.isCovered( i );
				
				// Candidates must be diggable and uncovered, lie in columns 2 to mapWidth - 2, and
				// lie in rows 1 to mapHeight - 3 (the lower row bound comes from isDiggable).
				if( isDiggable( x, y ) && !covered && x > 1 && x < mapWidth - 1 && y < mapHeight - 2 )
				{
					final int type = getTileType( i );

					if( top )
					{
						if( type == 31 || 
								type == 32 || 
								type == 33 || 
								type == 34 || 
								type == 35 || 
								type == 38 ||
								type == 36 ||
								type == 37 || 
								type == 39 || 
								type == 40 )
						{
							return i;
						}
					}
					else if( middle )
					{
						if( type == 51 || 
								type == 53 || 
								type == 58 || 
								type == 52 )
						{
							return i;
						}
					}
					else if( bottom )
					{
						if( type == 54 ||
								type == 55 )
						{
							return i;
						}
					}
					
					// Cells that miss the preference are still collected, so when no preferred
					// type is found the result is a random pick from all candidates.
					valid[ valids++ ] = i;
				}
			}
		}
		if( valids > 0 )
		{
			final int r = ( GameTimer.nextRandom() % valids );
			return valid[ r ];
		}
		return -1;
	}
	
	/**
	 * Applies one use of the cell at column x and row y: object types are handled first, and only
	 * a cell with no object falls back to its ground type, which must then be non-null.
	 * rebuildEdges runs afterwards whatever happened.
	 */
	public final void activateTile( final int x, final int y, EffectManager effects )
	{
		final int i = x + y * mapWidth;
		
		if( objectTiles[i] != null )
		{
			Cell cell = objectTiles[i];
			switch( cell.type )
			{
				// Cleared directly rather than through placeTile, so no key event is recorded and
				// the map state is not refreshed.
				case 31:
				case 39:
					objectTiles[i] = null;
					break;
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
					// Retypes the gold object to match the amount MineManager now holds for this
					// cell; an amount of 0 removes it.
					placeTile( i, -99, goldTileForAmount( MineManager.getInstance().getMoney( i ) ) );
					break;
				// Types 43 to 40 step down one use at a time: 43 becomes 42, 42 becomes 41, 41 is
				// removed and 40 becomes 39.
				case 40:
					placeTile( i, -99, cell.type - 1 );
					break;
				case 41:
					placeTile( i, -99, -98 );
					break;
				case 42:
					placeTile( i, -99, 41 );
					break;
				case 43:
					placeTile( i, -99, 42 );
					break;

				case 48:
				case 49:
				case 50:
					// room door key
					placeTile( i, -99, -98 );
					break;
					
				// The ground becomes type 9, the object is removed, and the cell above is exploded
				// if explodeTile accepts its type.
				case 54:
					placeTile( i, 9, -98 );
					explodeTile( i - mapWidth, effects );
					break;
			}		
		}
		else
		{
			Cell cell = groundTiles[i];
			switch( cell.type )
			{
				// Ground types 30 and 57 act like object type 54; 53 advances to 58, and 58
				// advances to 30.
				case 30:
				case 57:
					placeTile( i, 9, -98 );
					explodeTile( i - mapWidth, effects );
					break;
				case 53:
					placeTile( i, 58, -98 );
					break;
				case 58:
					placeTile( i, 30, -98 );
					break;
			}
		}
		
		rebuildEdges();
	}

	/**
	 * Applies one blast step at (x, y) and returns true only if the blast may continue past it.
	 * power is passed to placeTile as the object for the cleared cell, where -99 leaves the object
	 * slot as it is. vertical means the blast moves along a column; it decides whether a sliding
	 * tile is exploded and which neighbours receive spilt gold.
	 */
	private boolean applyBlast( final int x, final int y, final int power, final boolean vertical, EffectManager effects, final UnitManager enemies )
	{
		final int mapIndex = x + y * mapWidth;
		
		enemies.markAlert( x, y );

		// Sliding tiles always stop the blast; only a vertical blast explodes them on the way.
		if( isSlidingTile( mapIndex ) )
		{
			if( vertical )
				explodeTile( x + y * mapWidth, effects );
			else
				return false;
		}
		else
		{
			// Type 23 stops the blast untouched; any other cell is marked active before its object
			// is examined.
			if( getTileType(mapIndex) == 23 )
				return false;
			else
				CellEffects.getInstance().markActive( mapIndex );
			if( objectTiles[mapIndex] != null )
			{
				switch( objectTiles[mapIndex].type )
				{
					// Object types 19 to 22 are exploded and stop the blast; types 23, 29, 44, 51
					// and 48 to 50 stop it without change.
					case 19:
					case 20:
					case 21:
					case 22:
						explodeTile( mapIndex, effects );
						return false;

					case 23:
					case 29:
					case 44:
					case 51:
						return false;
						
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					{
						// Gold is decayed first, and what remains passes sideways: a vertical
						// blast looks at the cells to its left and right, a horizontal one at the
						// cells above and below, skipping any off the map.
						final MineManager items = MineManager.getInstance();
						

						
						items.decayMoney( mapIndex );
						
						int gold = items.getMoney( mapIndex );
						
						int mapIndex1 = -1;
						int mapIndex2 = -1;

						if( vertical )
						{
							if( x > 0 )
								mapIndex1 = mapIndex - 1;
							if( x < mapWidth - 1 )
								mapIndex2 = mapIndex + 1;
						}
						else
						{
							if( y > 0 )
								mapIndex1 = mapIndex - mapWidth;
							if( y < mapHeight - 1 )
								mapIndex2 = mapIndex + mapWidth;
						}
						
						
						boolean one = false;
						boolean two = false;
						// A neighbour takes gold only if its ground is type 30 and it holds either
						// no object or a gold object in hasObject's range of 31 to 38.
						if( mapIndex1 != -1 && groundTiles[mapIndex1].type == 30 && 
								( objectTiles[ mapIndex1 ] == null || 
										hasObject( mapIndex1 ) ) )
						{
							one = true;
						}
						if( mapIndex2 != -1 && groundTiles[mapIndex2].type == 30 && 
								( objectTiles[ mapIndex2 ] == null || 
										hasObject( mapIndex2 ) ) )
						{
							two = true;
						}
						
						// With no taker, 9999 is spent from this cell's money.
						if( !one && !two )
						{
							// drop gold and none already in hole
							items.spendMoney( mapIndex, 9999 );
						}
						else
						{
							// holey from both ends, split gold drop
							if( one && two )
							{
								// With two takers the amount is halved by integer division, e.g. 7
								// gives 3 to each; an amount of 1 cannot be split, so only the
								// second neighbour receives it.
								if( gold == 1 )
								{
									one = false;
								}
								else
									gold /= 2;
							}
							// Each taker's object is retyped from its new total, so gold added to
							// an existing pile shows as one tile.
							if( one )
							{
								items.addMoney( mapIndex1, gold );
								placeTile( mapIndex1, -99, goldTileForAmount( items.getMoney( mapIndex1 ) ) );
							}
							if( two )
							{
								items.addMoney( mapIndex2, gold );
								placeTile( mapIndex2, -99, goldTileForAmount( items.getMoney( mapIndex2 ) ) );
							}
						}
						// The cell is then cleared to ground 9 with no object, and the break lets
						// the check below continue the blast.
						placeTile( mapIndex, 9, -98 );
						break;
					}
					case 48:
						return false;
					case 49:
						return false;
					case 50:
						return false;
					default:
						// Any other object is simply removed.
						objectTiles[mapIndex] = null;
						break;
				}
			}
			// An empty cell that has ground becomes ground 9 holding the object given by power,
			// and the blast continues.
			if( objectTiles[mapIndex] == null && groundTiles[mapIndex] != null )
			{
				placeTile( mapIndex, 9, power );
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An uncovered cell is always clear; a covered one is blocked by object types 29, 44 and 48 to
	 * 50, or when it has neither an object nor ground.
	 */
	public final boolean isClearAt( final int mapIndex )
	{
		if( !mapState.isCovered( mapIndex ) )
			return true;
		
		if( objectTiles[mapIndex] != null )
		{
			final int tile = objectTiles[mapIndex].type;
			if( tile == 44 || tile == 29 || tile == 48 || tile == 50 ||
					tile == 49 )
				return false;
		}
		else if( groundTiles[mapIndex] == null )
			return false;
		
		return true;
	}
	
	/**
	 * Called with a start position, direction and power when no blast is running (dynamitePower at
	 * most 1), and by update with all zeros for each later step. Each call moves every live arm
	 * one tile and stops an arm when applyBlast refuses the cell. A start with power 4 therefore
	 * steps 4 times: once in the start call, then in update calls as dynamitePower drops to 3, 2
	 * and 1, after which update stops calling.
	 */
	public final void detonate( int x, int y, int direction, int power, EffectManager effects, UnitManager enemies )
	{
		
		boolean killMe = false;
		
		// With zero power and both arms stopped nothing moves; dynamitePower becomes 0, which also
		// stops update from calling again.
		if( power == 0 && dynamiteX == -1 && dynamiteX2 == -1 )
		{
			dynamitePower = 0;
			return;
		}
		
		if( dynamitePower <= 1 )
		{
			dynamiteX = x;
			dynamiteY = y;
			dynamitePower = power;
			dynamiteDirection = direction;
			
			enemies.markAlert( dynamiteX, dynamiteY );
			
			dynamiteX2 = -1;
			// Only a leftward start is checked: calcBlastPower returning the same power keeps one
			// arm going left, 0 turns it right through direction 1, and any other value splits it
			// into two arms from x, one going left and one going right, each with that reduced
			// power.
			if( direction == 3 )
			{
				int i = calcBlastPower( x, y, power );
				if( i != power )
				{
					if( i == 0 )
					{
						dynamiteDirection = 1;
					}
					else
					{
						dynamiteX2 = x;
						dynamitePower = i;
					}
				}
			}
			// killMe marks the start call, which alone may explode the origin and leave object
			// type 4 on the first cell of a vertical blast.
			killMe = true;
			blastTicks = 0;
		}
		else
		{
			--dynamitePower;
		}

		int k = 0;
		int j = 0;

		// k is the first arm's column step and j its row step; the second arm moves by -k along
		// the same row.
		switch( dynamiteDirection  )
		{
			case 0:
				j = -1;
				break;
			case 1:
				k = 1;
				break;
			case 2:
				j = 1;
				break;
			case 3:
				k = -1;
				break;
		}
		
		int power3 = -99;
		// Only vertical starts (j nonzero) explode the origin and pass 4 as the object for the
		// first stepped cell; otherwise -99 leaves objects as they are.
		if( killMe && j != 0 )
		{
			power3 = 4;
			explodeTile( x + y * mapWidth, effects );	
		}
		
		if( ( dynamiteX >= 0 || dynamiteX2 >= 0 ) && dynamiteY >= 0 )
		{
			y = dynamiteY + j;
			// Both arms stop stepping when the next row would be mapHeight or beyond.
			if( y < mapHeight )
			{
				// The particle type alternates between 10 and 9 with the parity of the remaining
				// power.
				final int animType = ( dynamitePower & 1 ) == 0 ? 10 : 9;

				if( dynamiteX != -1 )
				{
					// The first arm advances before applyBlast, so its coordinates always name the
					// last cell it tried.
					dynamiteX += k;
					dynamiteY += j;
					
					effects.spawnParticle( animType, 
							dynamiteX * 28 + 14, 
									dynamiteY * 28 + 14, 0, Integer.MAX_VALUE, 0 );
					if( applyBlast( dynamiteX, dynamiteY, power3, j != 0, effects, enemies ) )
					{
						effects.addBlastMark( dynamiteX * 28 + 14, dynamiteY * 28 + 14 );
					}
					else
					{
						dynamiteX = -1;
					}
				}
				
				// The second arm exists only in a horizontal blast, where j is 0, so dynamiteY is
				// still its row.
				if( dynamiteX2 != -1 )
				{
					dynamiteX2 -= k;
					effects.spawnParticle( animType, 
							dynamiteX2 * 28 + 14, 
									dynamiteY * 28 + 14, 0, Integer.MAX_VALUE, 0 );
					if( applyBlast( dynamiteX2, dynamiteY, power3, j != 0, effects, enemies ) )
					{
						effects.addBlastMark( dynamiteX2 * 28 + 14, dynamiteY * 28 + 14 );
					}
					else
					{
						dynamiteX2 = -1;
					}
				}
			}
		}
		// Shapes are rebuilt after every step, even one in which no arm moved.
		rebuildEdges();
	}
	
	/**
	 * Used by detonate for leftward starts. A left neighbour of type 44 or 48 to 50 alone gives 0,
	 * and a right one alone keeps the power; otherwise a walkable left side alone keeps it, a
	 * walkable right side alone gives 0, and anything else halves it, e.g. 5 becomes 2. detonate
	 * reads 0 as going right, the same power as going left, and any other value as a split.
	 */
	public final int calcBlastPower( int x, int y, int power )
	{
		final int left = getTileAt( x - 1, y );
		final int right = getTileAt( x + 1, y );
		
		final boolean sliding1 = left == 44 || 
			left == 50 || 
			left == 48 || 
			left == 49;

		final boolean sliding2 = right == 44 || 
			right == 50 || 
			right == 48 || 
			right == 49;

		final boolean side1 = x > 0 && isWalkableAt( x - 1, y );
		final boolean side2 = x < mapWidth - 1 && isWalkableAt( x + 1, y );
		
		if( sliding1 && !sliding2 )
			power = 0;
		else if( !sliding1 && sliding2 )
			power = power;
		else if( side1 && !side2 )
			power = power;
		else if( side2 && !side1 )
			power = 0;
		else
		{
			power = power / 2;
		}
		
		return power;
	}
	
	/**
	 * Explodes only types 19 to 23: it adds a rock burst at the cell centre and sets the ground to
	 * 23, then reshapes the left neighbour (21 or 14 become 20, 19 becomes 22) and the right
	 * neighbour (21 or 13 become 19, 20 becomes 22) when they lie inside the row. Any other type
	 * returns false with no change.
	 */
	private boolean explodeTile( int mapIndex, EffectManager effects )
	{
		if( !isExplodable( mapIndex ) )
			return false;

		int ix = mapIndex % mapWidth;
		
		effects.addRockBurst( ( ix ) * 28 + 14, mapIndex / mapWidth * 28 + 14 );
 		placeTile( mapIndex, 23, -99 );
		
		if( ix > 0 )
		{
			int type = getTileType( mapIndex - 1 );
			if( type == 21 || type == 14 )
			{
				placeTile( mapIndex - 1, 20, -99 );
			}
			else if( type == 19 )
			{
				placeTile( mapIndex - 1, 22, -99 );
			}
		}
		if( ix < mapWidth - 1 )
		{
			int type = getTileType( mapIndex + 1 );
			if( type == 21 || type == 13 )
			{
				placeTile( mapIndex + 1, 19, -99 );
			}
			else if( type == 20 )
			{
				placeTile( mapIndex + 1, 22, -99 );
			}
		}
		return true;
	}
	
	/**
	 * Has no bounds check of its own; the index is simply iy * mapWidth + ix.
	 */
	public final int getTileAt( final int ix, final int iy )
	{
		return getTileType( iy * mapWidth + ix );
	}
	
	/**
	 * An object's type takes precedence over the ground's; -1 means both slots are null.
	 */
	public final int getTileType( final int mapIndex )
	{
		if(  objectTiles[mapIndex] != null )
			return objectTiles[mapIndex].type;
		if(  groundTiles[mapIndex] != null )
			return groundTiles[mapIndex].type;
		return -1;
	}
	
	/**
	 * Reads the ground type only, ignoring any object.
	 */
	public final int getBackground( final int mapIndex )
	{
		if(  groundTiles[mapIndex] != null )
			return groundTiles[mapIndex].type;
		return -1;
	}

	private boolean isExplodable( final int mapIndex )
	{
		int type = getTileType( mapIndex );
		if( type == 19 || type == 20 || type == 21 || type == 23 || type == 22 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True for types 19 to 23, the same test explodeTile uses, not the wider set that
	 * isSlidingTileAt checks.
	 */
	public final boolean isSlidingAt( int ix, int iy )
	{
		final int mapIndex = ix + iy * mapWidth;
		return isExplodable( mapIndex );
	}
	
	public final boolean isSlidingTileAt( final int ix, final int iy )
	{
		final int mapIndex = ix + iy * mapWidth;
		return isSlidingTile( mapIndex );
	}
	
	/**
	 * Types 10 to 16, 19 to 22 and 59 to 62 count; 17, 18 and 23 do not.
	 */
	public final boolean isSlidingTile( final int mapIndex )
	{
		int type = getTileType( mapIndex );
		if( type == 19 || type == 20 || type == 21 || type == 13 || 
				type == 14 || type == 15 || type == 16 || type == 12 ||
				type == 11 || type == 22 || type == 10 || 
				(type >= 59 && type <= 62) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Compares the object-first types of the cells to the left and right and above and below.
	 */
	public final boolean isAdjacentTo( final int mapIndex, final int tile )
	{
		if( getTileType( mapIndex - 1 ) == tile )
			return true;
		if( getTileType( mapIndex + 1 ) == tile )
			return true;
		if( getTileType( mapIndex - mapWidth ) == tile )
			return true;
		if( getTileType( mapIndex + mapWidth ) == tile )
			return true;
		return false;
	}
	
	/**
	 * Types 4, 5 and 6 count; indexes outside the map return false.
	 */
	public final boolean isLadderTile( final int mapIndex )
	{
		if( mapIndex < 0 || mapIndex >= ( mapHeight * mapWidth ) )
			return false;
		int type = getTileType( mapIndex );
		if( type == 4 || type == 5 || type == 6 )
		{
			return true;
		}
		return false;
	}
	
	public final boolean isFloorIndex( final int mapIndex )
	{
		return isOpen( mapIndex % mapWidth, mapIndex / mapWidth );
	}
	
	/**
	 * Needs an open cell with walkable cells directly above and below it; indexes at or past the
	 * tile count return false.
	 */
	public final boolean canStand( final int mapIndex )
	{
		if( mapIndex >= getTileCount() )
			return false;
		if( isFloorIndex( mapIndex ) && isWalkable( mapIndex - mapWidth ) && 
				isWalkable( mapIndex + mapWidth ) )
			return true;
		return false;
	}
	
	/**
	 * Row 0 and column 0 never count; elsewhere every type except 12 to 23, 29 and 59 to 62 is
	 * diggable.
	 */
	public final boolean isDiggable( final int ix, final int iy )
	{
		if( ix > 0 && ix < mapWidth && iy > 0 && iy < mapHeight )
		{
			int tile = getTileAt( ix, iy );
			if( tile != 12 && tile != 13 && 
					tile != 14 && tile != 15 && 
					tile != 16 && tile != 17 && 
					tile != 18 && tile != 21 && 
					tile != 19 && tile != 20 &&
					tile != 23 && tile != 22 && 
					tile != 29 && 
					( tile < 59 || tile > 62 ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reshapes every open interior cell according to which of its four neighbours are open,
	 * skipping column 0, the last column and row 0. Writes use cover false, so the map state is
	 * not refreshed, and cells with ground 26 to 28 stay as they are because placeTileWithFlags
	 * refuses them.
	 */
	private void rebuildEdges()
	{
		final int w = mapWidth;
		// idx starts at column 1 of row 1; adding 2 after each row skips the last column of that
		// row and column 0 of the next.
		int idx = w + 1;
		for( int y = 1; y < mapHeight; ++y, idx += 2 )
		{
			for( int x = 1; x < w - 1; ++x,++idx )
			{
				if( isFloorIndex( idx ) )
				{
					boolean left = isFloorIndex( idx - 1 );
					boolean right = isFloorIndex( idx + 1 );
					boolean top = isFloorIndex( idx - w );
					boolean bottom = isFloorIndex( idx + w );
					
					// With the cell above open, the cell gets ground 8 with object 4 when the cell
					// below is also open and neither side is, and ground 8 with object 6
					// otherwise.
					if( top )// ^
					{
						if( bottom )// v
						{
							if( !left && !right )// drop
							{
								if( isLadderTile( idx - w ) &&
										getTileType( idx - w ) != 6 )
								{
									placeTileWithFlags( idx, 8, 4, false, true );
								}
								else
								{
									placeTileWithFlags( idx, 8, 4, false, true );
								}
							}
							else	
							{
								placeTileWithFlags( idx, 8, 6, false, true );
							}
						}
						else	
						{
							placeTileWithFlags( idx, 8, 6, false, true );
						}
					}
					else
					{
						// With the cell above not open, the cell gets ground 8 with object 4 if
						// the cell above is type 23, 61 or 62; otherwise it gets ground 1 with its
						// object removed when the cell below is open, and is left alone when it is
						// not.
						int tile = getTileType( idx - w );
						if( tile == 23 || tile == 61 || tile == 62 )
						{
							placeTileWithFlags( idx, 8, 4, false, true );
						}
						else if( bottom )// v
						{
							placeTileWithFlags( idx, 1, -98, false, true );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Maps a gold amount to an object type from 31 upward using goldSteps as upper bounds;
	 * amounts above the last step use the last type, and 0 clears the object.
	 */
	private static int goldTileForAmount( int gold )
	{
		if( gold == 0 )
			return -98;// clear
		// Steps are checked in ascending order, so the first step at or above gold decides the
		// type.
		for( int i = 0; i < GameTables.goldSteps.length; ++i )
		{
			if( gold <= GameTables.goldSteps[i] )
				return i + 31;
		}
		return 31 + GameTables.goldSteps.length - 1;
	}

	public final MapState getMapState()
	{
		return mapState;
	}

	public final int getMaxDepth()
	{
		return maxReach;
	}
	
	/**
	 * Row j counts as progress j - 3, so row 4, the first row below the strip, gives 1 and row 10
	 * gives 7; only the maximum is kept.
	 */
	public final void updateReach( int j )
	{
		int progress = ( j - 4 ) + 1;
		if( progress > maxReach )
			maxReach = progress;
	}

	public final void revealTile( int mapIndex )
	{
		mapState.uncover( mapIndex );
	}
	
	public final void revealAround( int mapIndex )
	{
		mapState.refresh( mapIndex );
	}
	
	/**
	 * Returns the key index left by the last collected key, or -1, and resets it so each key is
	 * reported only once.
	 */
	public final int consumePendingEvent()
	{
		final int i = pendingEvent;
		pendingEvent = -1;
		return i;
	}
	
	public final boolean isCovered( final int mapIndex )
	{
		return mapState.isCovered( mapIndex );
	}
	
	/**
	 * Positions outside the map return false; inside, the result is true when MineManager's value
	 * for the cell is 0.
	 */
	public final boolean hasNoItems( int x, int y )
	{
		if( x < 0 || x >= mapWidth || y < 0 || y >= mapHeight )
			return false;
		return MineManager.getInstance().getValue( y * mapWidth + x ) == 0;
	}

}
