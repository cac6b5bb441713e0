/*
 * Holds the tile grid of a snake level and drives its setup, item spawning, scrolling and drawing.
 * The constructor picks a tile skin and calls resetGame, which runs loadLevel to parse a level
 * resource into tiles, spawn coordinates, tile links and tube positions, then setupLevel to place
 * the snakes, compute scroll limits, fill the cache and centre the view. Each frame paintGame
 * draws the map, the animated tubes and the snakes, and places items and traps. applyAction scores
 * a pickup. The static sprites, tile grid and cache image are shared across instances, and
 * loadSprites must run before any painting because every draw path uses those sprites.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap extends ResourceTable{
    public static Sprite floorSprite=null;
    public static Sprite blockSprite=null;
    public static Sprite skinSprite=null;
    /**
     * Copy of the tile sheet with the paletteColors swap applied; in mode 4 it becomes tileSkin,
     * and every comparison of tileSkin against it turns off tubes, links and tube spawn points.
     */
    public static Sprite recoloredSprite=null;
    public static Sprite hitSprite=null;
    public Sprite tileSkin;
    public static Sprite dirSprite=null;
    public int scrollX=0;
    public int scrollY=0;
    /**
     * Number of 16px frames across the items sheet; item ids run 0..blockFrames-1, and the last id
     * is the special item used for traps and tutorial step 5.
     */
    public static int blockFrames=0;

    /**
     * Indexed [y][x]. Codes seen here: -1 empty floor, 32 border wall, 0..31 item frames, 40-43
     * tubes, 50 and up linked tiles, 90 for level cell type 0.
     */
    public static byte tiles[][]=null;
    public LevelGame game=null;

    private long lastSpawnTime=0;
    /**
     * Maps "x:y" of a linked tile (code 50+) to "x:y" of its partner, filled at the end of
     * loadLevel.
     */
    public Hashtable tileLinks=null;
    public Snake player;
    public Vector actors=new Vector();
    /**
     * Tube coordinates; paintGame repaints these tiles every frame so their animation runs even
     * when the rest of the map sits in the cache.
     */
    public short[][] spawnPoints=null;
    private static int lastRandom=-1;
    private static Random rng=new Random();

    public static Image cacheImage = null;
    public static Graphics cacheGraphics=null;


    /**
     * One-entry memo for findLink. The returned cachedPos array is shared and overwritten by the
     * next lookup, so callers must read it before calling findLink again.
     */
    public int cachedX=-1;
    public int cachedY=-1;
    public int[] cachedPos=new int[2];

    /**
     * Row 0 holds source colours and row 1 their replacements, paired by column; loadSprites swaps
     * each pair in the tile sheet palette.
     */
    public static final int[][] paletteColors=new int[][]{
	{0xBCC3CD, 0x666C77, 0x7B8290, 0x904914, 0xA7AEBA, 0x9198A6},
        {0xFCFC7C, 0x7C7C3C, 0xBCBC5C, 0x3C3C1C, 0x3C3C1C, 0x7C7C3C}
    };

    /**
     * Set when the special item is taken in tutorial step 5; paintGame moves to state 17 once 4000
     * ms have passed since this tick.
     */
    public long lastTutorialTick=0;

    public int maxScrollX=0;
    public int maxScrollY=0;

    /**
     * tileSkin must be chosen before resetGame, because loadLevel and setupLevel compare it with
     * recoloredSprite. The {1, 0} argument is overwritten in setupLevel.
     */
    public GameMap(LevelGame game){
	super();
	this.game=game;
        if(game.mode==4){
	    tileSkin=recoloredSprite;
	}else{
	    tileSkin=skinSprite;
	}
        resetGame(new int[]{1, 0});
    }


    /**
     * Flat list of Short pairs (x then y) from level cells of type 5, consumed in pairs by
     * popSpawnPoint.
     */
    private Vector spawnCoords=new Vector();

    /**
     * Applies the item with the given id to a snake and returns how many segments it grows: 3 for
     * ids 0-7, 0 otherwise. Ids pair up by score: 0/1 give 100, 2/3 give 500, 4/5 give 2000, 6/7
     * give 1000, and each of them sets spawnPending so paintGame places a new item.
     */
    public int applyAction(Snake snake, int action){
	int scoreInc=0;
	int moveLen=0;
	switch(action){
	    case 0:
	    case 1:{
		scoreInc=100;
		moveLen=3;
                spawnPending=true;
	    }break;
	    case 2:
	    case 3:{
		scoreInc=500;
		moveLen=3;
                spawnPending=true;
	    }break;
	    case 4:
	    case 5:{
		scoreInc=2000;
		moveLen=3;
                spawnPending=true;
	    }break;
	    case 6:
	    case 7:{
		scoreInc=1000;
		moveLen=3;
                spawnPending=true;
	    }break;
	    // The special item picks one of three outcomes, since randomInt(0, 3) yields 0, 1 or 2.
	    // Clearing trapX/trapY lets paintGame place another trap. Unlike ids 0-7 it does not
	    // request a new item.
	    case 8:{
                game.pressTime=System.currentTimeMillis();
                game.hasSelection=true;
                game.roundActive=true;
                this.trapX=0;
                this.trapY=0;
		switch(randomInt(0, 3)){
		    case 0:
			scoreInc=0;
                        snake.dodging=true;
			game.selected[1]=true;
		    break;
		    case 1:
			scoreInc=10000;
	    		game.selected[2]=true;
		    break;
		    case 2:
			scoreInc=0;
			game.stopped=true;
	    		game.lastTick=System.currentTimeMillis();
			game.selected[0]=true;
                        if(game.mode==0){
                            // The current sprite is kept in extraSprite while palette 4 from the
                            // sprite cache stands in for it.
                            player.extraSprite=player.sprite;
                            player.sprite=Snake.spriteCache[4];
                            player.redraw=true;
                        }
		    break;
		}
                if(MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep==5){
                    lastTutorialTick=System.currentTimeMillis();
                }
	    }break;
	    default:{

	    }break;
	}
	game.score+=scoreInc;
	// In mode 2 each pickup uses up one item of whoever ate it. The count clamps at zero and ends
	// the round, e.g. playerItemsLeft 0 goes to -1, is reset to 0, and the canvas enters state 4
	// with its timer cleared.
	if(game.mode==2){
	    if(snake.equals(player)){
		game.playerItemsLeft--;
		if(game.playerItemsLeft<0){
		    game.playerItemsLeft=0;
                    MainCanvas.instance.state=4;
	            MainCanvas.instance.stateTimer=0;
		}
	    }else{
		game.rivalItemsLeft--;
		if(game.rivalItemsLeft<0){
		    game.rivalItemsLeft=0;
                    MainCanvas.instance.state=4;
	            MainCanvas.instance.stateTimer=0;
		}
	    }
	}
        // In tutorial step 2 any action, scoring or not, moves the canvas to state 17.
        if(MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep==2){
            MainCanvas.instance.stateTimer=0;
            MainCanvas.instance.state=17;
        }
	return moveLen;
    }

    /**
     * Each sprite sheet is built only once, through the null checks, but the cache image is
     * recreated and refilled on every call. A thrown exception is printed and swallowed, which
     * leaves the sprites after the failing one null.
     */
    public static void loadSprites(){
	try{
            if(floorSprite==null)
	    floorSprite=new Sprite(selectImage(BACKGROUND_SPRITE_INDEX), 16, 16, 0);
            if(blockSprite==null){
	    blockSprite=new Sprite(selectImage(ITEMS_SPRITE_INDEX), 16, 16, 0);
	    // For example, a 160px-wide sheet with 16px frames gives 10 item ids, 0..9.
	    blockFrames=(blockSprite.imageWidth/blockSprite.frameWidth);
	    hitSprite=new Sprite(selectImage(PICKUP_SPRITE_INDEX), 16, 16, 0);
            }

            if(skinSprite==null){
	    skinSprite=new Sprite(selectImage(TILES_SPRITE_INDEX), 16, 16, 0);

	    // The recoloured sheet is decoded separately so skinSprite keeps the original colours.
	    // After the palette edit the PLTE chunk CRC has to be recomputed, because PNG validates
	    // every chunk against its CRC.
	    PngImage imgRecolor=new PngImage(selectImage(TILES_SPRITE_INDEX));
	    for(int c=0;c<paletteColors[0].length;c++){
		imgRecolor.replacePaletteColor(paletteColors[0][c], paletteColors[1][c]);
	    }
	    imgRecolor.fixChunkCrc("PLTE");

	    recoloredSprite=new Sprite(imgRecolor.toImage(), 16, 16, 0);
            }

	    // The cache is 240x240 when the map is drawn through it, and only a 32x32 pattern
	    // otherwise.
	    if(!renderToCache)
		cacheImage=Image.createImage(32, 32);
	    else
		cacheImage=Image.createImage(240, 240);

	    cacheGraphics=cacheImage.getGraphics();
	    fillBackground();

            if(dirSprite==null){
		// The direction sheet is optional. If its image fails to load the sprite is dropped, and
		// paintTile falls back to tileSkin frames for tubes.
		dirSprite=new Sprite("/dir.png", 4, 4, 1);
		if(dirSprite.image==null)
		    dirSprite=null;
	    }
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

    /**
     * Tiles floor frames over the cache in a 2x2 checkerboard chosen by column and row parity. The
     * <= bounds draw one extra row and column past the edge.
     */
    public static void fillBackground(){
	for(int y=0;y<=cacheImage.getHeight();y+=16){
	    for(int x=0;x<=cacheImage.getWidth();x+=16){
		floorSprite.draw(cacheGraphics, x, y, (x/16)%2, (y/16)%2, 0, false, false);
	    }
	}
    }

    /**
     * Scans row by row for cells holding type, skipping the coordinates in except by matching
     * "x:y" strings, and stops once max hits are found. A result array is allocated even for max
     * <= 0, with one slot. Unfilled slots stay {0, 0}, so an absent match reads as cell (0, 0).
     */
    private int[][] findTilesOfType(byte type, int[][] except, int max){
	Vector exclude=new Vector();
	for(int c=0;c<except.length;c++)
	    exclude.addElement(except[c][0]+":"+except[c][1]);
	int count=0;
	int[][] found=new int[max>0?max:1][2];
	for(int y=0;y<mapHeight;y++){
	    for(int x=0;x<mapWidth;x++){
		if(tiles[y][x]==type && !exclude.contains(x+":"+y)){
		    found[count][0]=x;
		    found[count][1]=y;
		    count++;
		    if(count==found.length)
			return found;

		}
	    }

	}
	return found;
    }

    /**
     * Picks a random pair index in [0, size/2) and removes both entries. After the first removal
     * the y value shifts into the same slot, so the same index is removed twice. For example, with
     * 6 entries and index 2, elements 4 and 5 are taken. With an empty list randomInt(0, 0)
     * divides by zero, and the catch returns {1, 1}.
     */
    public int[] popSpawnPoint(){
	int index=randomInt(0, spawnCoords.size()>>1);
	Short sx=null, sy=null;
	try{
	    sx=(Short)spawnCoords.elementAt(index<<1); sy=(Short)spawnCoords.elementAt((index<<1)+1);
	    int rx=sx.shortValue();
	    int ry=sy.shortValue();

	    if(sx!=null)
		spawnCoords.removeElementAt(index<<1);
	    if(sy!=null)
		spawnCoords.removeElementAt(index<<1);

	    return new int[]{ rx, ry };
	}catch(Exception ex){
	    return new int[]{ 1, 1 };
	}
    }

    /**
     * Returns {x, y, direction} for a start two cells out from (x, y), along a random direction
     * whose first six cells (distance 0 to 5) are all interior and empty. From (5, 5) heading (1,
     * 0), it checks x = 5..10 and returns (7, 5). If no direction qualifies, it retries from
     * another popped spawn point.
     */
    public int[] findFreeSpot(int x, int y){
	Vector emptyDirs=new Vector();
	//find in which directions the tile is empty
	for(int c=0;c<Snake.dirOffsets.length;c++){
	    final byte addX=Snake.dirOffsets[c][0];
	    final byte addY=Snake.dirOffsets[c][1];

	    boolean emptyOK=true;
	    int lim=5;
	    for(int dist=0;dist<=lim;dist++){
		int rX=x+(addX*dist);
	        int rY=y+(addY*dist);

		// Cells on the outer border row or column, or anything not -1, disqualify the direction.
		if(!(!(rX<=0 || rY<=0 || rX>=mapWidth-1 || rY>=mapHeight-1) && tiles[rY][rX]==-1)) emptyOK=false;
	    }
	    if(emptyOK) emptyDirs.addElement(new Short((short)c));
	}
	//no free direction - try another spawn point
	if(emptyDirs.size()==0){
	    final int[] spawn=popSpawnPoint();
	    return findFreeSpot(spawn[0], spawn[1]);
        }
	final short d=((Short)emptyDirs.elementAt(randomInt(0, emptyDirs.size()))).shortValue();
	return new int[]{ x+(2*Snake.dirOffsets[d][0]), y+(2*Snake.dirOffsets[d][1]), d };
    }

    public static int levelNumber=0;
    public static int lastLevel=-1;
    public static int targetLength=15;
    public static int backgroundIndex=BACKGROUND_SPRITE_INDEX;
    public boolean ready=false;

    /**
     * Reads a level resource laid out as int width, int height, one byte per interior cell, then
     * int typeCount, typeCount object sizes counted in shorts, int objectCount, and each object as
     * a type byte followed by its shorts. Results go into fields and null is always returned. An
     * exception is logged and leaves the grid partly built.
     */
    public byte[][] loadLevel(int level){
	if(MainCanvas.instance.practiceMode)
	    levelIndex=0;
	try{
	    // Level 0 is read as level 1. This only changes the file name and levelNumber.
	    if(level==0)
		level=1;
	    byte[] data=ResourceLoader.readResource(MainCanvas.instance.practiceMode?"/tutorial.lvl":"/"+level+".lvl");
	    levelNumber=level;
	    DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
	    int width=in.readInt();
	    int height=in.readInt();
	    // the map is surrounded by a one tile border
	    width+=2;
	    height+=2;
	    mapWidth=width;
	    mapHeight=height;
	    tiles=new byte[height][width];
	    spawnCoords=new Vector();
	    // Cells are read column by column (x outer, y inner), so the file must store them in that
	    // order, or the map comes out transposed.
	    for(int x=0;x<width;x++){
		for(int y=0;y<height;y++){
		    if(y>0 && x>0 && x<width-1 && y<height-1){
			byte type=in.readByte();
			switch(type){
			    // Cell type 0 becomes code 90, or empty floor in mode 4.
			    case 0:
				if(game.mode!=4){
				    tiles[y][x]=90;
				    break;
				}
				tiles[y][x]=-1;
				break;
			    // Types 1-4 become tube codes 40-43 (type 3 gives 42), but only with the normal
			    // skin in modes 0 and 3. Anywhere else they are plain floor.
			    case 1:
			    case 2:
			    case 3:
			    case 4:
				if(!tileSkin.equals(recoloredSprite)){
				    if(game.mode!=0 && game.mode!=3){
					tiles[y][x]=-1;
					break;
				    }
				    tiles[y][x]=(byte)(40+type-1);
				    break;
				}
				tiles[y][x]=-1;
				break;
			    case 5:
				spawnCoords.addElement(new Short((short)x));
				spawnCoords.addElement(new Short((short)y));
				tiles[y][x]=-1;
				break;
			    default:
				tiles[y][x]=-1;
				break;
			}
		    }else{
			tiles[y][x]=32;
		    }
		}
	    }
	    // object sizes per object type, followed by the objects
	    int typeCount=in.readInt();
	    int[] objectSizes=new int[typeCount];
	    for(int c=0;c<typeCount;c++){
		objectSizes[c]=in.readInt();
	    }
	    int objectCount=in.readInt();
	    for(int c=0;c<objectCount;c++){
		byte type=in.readByte();
		// Every object's shorts are read even when its type is ignored, so the stream stays
		// aligned for the next object.
		short[] values=new short[objectSizes[type]];
		for(int v=0;v<objectSizes[type];v++){
		    values[v]=in.readShort();
		}
		switch(type){
		    case 0:
			if(!tileSkin.equals(recoloredSprite) && (game.mode==0 || game.mode==3)){
			    // The first two values are divided by 12 and shifted past the border, and the
			    // third is the link id. For example, (24, 36, 2) sets tiles[4][3] to 52.
			    tiles[values[1]/12+1][values[0]/12+1]=(byte)(50+values[2]);
			}
			break;
		    default:
			break;
		}
	    }
	    in.close();
	    tileLinks=new Hashtable();
	    Vector tubes=new Vector();
	    for(int y=0;y<mapHeight;y++){
		for(int x=0;x<mapWidth;x++){
		    // Integer division groups codes by tens: 43 gives 40, 52 gives 50, and -1 gives 0.
		    switch(tiles[y][x]/10*10){
			case 40:
			    if(!tileSkin.equals(recoloredSprite)){
				tubes.addElement(new Short((short)x));
				tubes.addElement(new Short((short)y));
			    }
			    break;
			case 50:
			    if(!tileSkin.equals(recoloredSprite)){
				// The partner is the first other cell with the same code in row-major order. With
				// exactly two such cells, each maps to the other. Without one, the link points to
				// "0:0".
				int[][] link=findTilesOfType(tiles[y][x], new int[][]{{x, y}}, 1);
				tileLinks.put(x+":"+y, link[0][0]+":"+link[0][1]);
			    }
			    break;
			default:
			    break;
		    }
		}
	    }
	    spawnPoints=new short[tileSkin.equals(recoloredSprite)?0:tubes.size()/2][2];
	    if(!tileSkin.equals(recoloredSprite)){
		for(int c=0;c<tubes.size();c+=2){
		    spawnPoints[c/2][0]=((Short)tubes.elementAt(c)).shortValue();
		    spawnPoints[c/2][1]=((Short)tubes.elementAt(c+1)).shortValue();
		}
	    }
	}catch(Exception ex){
	    Logger.of(SnakeMidlet.app).log("loadLevel()", ex);
	}
	return null;
    }

    public static int levelIndex=0;

    /**
     * Clears the stop state and the hit animation, and picks the floor sheet (a fixed background
     * in mode 4) before loading, since loadLevel and setupLevel rely on it.
     */
    private void resetGame(int[] args){
	try{
        game.stopped=false;
        game.lastTick=0;
        game.selected[0]=false;
	hitX=-1;
        hitFrame=0;
	if(game.mode==4){
	    floorSprite=new Sprite("/bg03.png", 16, 16, 0);
	}else{
	    floorSprite=new Sprite(selectImage(backgroundIndex), 16, 16, 0);
	}
        loadLevel(MainCanvas.instance.practiceMode?0:game.order[levelIndex]);
	setupLevel(args);
        // ready is set only if loading and setup finish without an exception. Failures are
        // logged here.
        ready=true;
	}catch(Exception ex){ Logger.of(SnakeMidlet.app).log("resetGame()", ex); }
    }

    /**
     * Rebuilds the actors for the current mode, then sets the scroll bounds, repaints the cache
     * and centres on the player. args[0] is forced to the chosen colour (2 in mode 4), and in
     * modes 1 and 2 args[1] receives the rival's palette before both go to LevelGame.loadImages.
     */
    public void setupLevel(int[] args){
	actors.removeAllElements();
	args[0]=MainCanvas.selectedColor;

	if(game.mode==4) args[0]=2;
	switch(game.mode){
	    case 0:{
                try{
                    final int[] spawn=popSpawnPoint();
                    final int[] spot=findFreeSpot(spawn[0], spawn[1]);
                    Snake snake=spawnActor(spot[0], spot[1], args[0], false, spot[2]);
                    player=snake;
                    // Palette 4 is loaded before the chosen one. applyAction later reads
                    // Snake.spriteCache[4] in mode 0.
                    snake.loadSprite(4);
		    snake.loadSprite(args[0]);
		}catch(Exception ex){
		    ex.printStackTrace();
		}
	    }break;
	    case 1:{
		try{
		    final int[] spawn=popSpawnPoint();
		    final int[] spot=findFreeSpot(spawn[0], spawn[1]);
		    final Snake snake=spawnActor(spot[0], spot[1], args[0], false, spot[2]);
                    snake.setFlag(0, true);

		    final int[] spawn2=popSpawnPoint();
		    final int[] spot2=findFreeSpot(spawn2[0], spawn2[1]);
		    final Snake enemy=spawnActor(spot2[0], spot2[1], 0, true, spot2[2]);
		    args[1]=enemy.currentPalette;
                    enemy.setFlag(0, true);
		}catch(Exception ex){
		    ex.printStackTrace();
		}
	    }break;
	    case 2:{
	        final int[] spawn=popSpawnPoint();
		final int[] spot=findFreeSpot(spawn[0], spawn[1]);
		spawnActor(spot[0], spot[1], args[0], false, spot[2]);

		final int[] spawn2=popSpawnPoint();
		final int[] spot2=findFreeSpot(spawn2[0], spawn2[1]);
		final Snake enemy=spawnActor(spot2[0], spot2[1], 0, true, spot2[2]);
		args[1]=enemy.currentPalette;
            }break;
	    case 3:{
	        final int[] spawn=popSpawnPoint();
		final int[] spot=findFreeSpot(spawn[0], spawn[1]);
		spawnActor(spot[0], spot[1], args[0], false, spot[2]);
            }break;
	    case 4:{
		// Mode 4 skips the spawn points and places the snake just left of the map centre, heading
		// in direction 1.
		spawnActor(mapWidth/2-2, mapHeight/2, 2, false, 1);
		// A new one-element array replaces args, so the caller's array is no longer written and
		// loadImages receives only the colour.
		args=new int[]{2};
		break;
	    }
	}
        // For example, a 32-tile-wide map on a 240px screen gives 512 - 240 = 272. The vertical
        // limit adds the bar height so the bottom rows can scroll clear of it.
        maxScrollX=mapWidth*16-MainCanvas.screenWidth;
	maxScrollY=mapHeight*16-MainCanvas.screenHeight+LevelGame.background.height;
	LevelGame.loadImages(args);
	refresh();
	setScroll(player.tileX*16-(MainCanvas.screenWidth>>1), player.tileY*16-(MainCanvas.screenHeight>>1));
    }

    /**
     * A locked snake is a rival with a random palette from 0..palettes.length-2, since randomInt
     * excludes its upper bound. An unlocked one becomes player. Every spawned snake is appended to
     * actors.
     */
    public Snake spawnActor(int x, int y, int palette, boolean locked, int direction){
	Snake snake=null;
	actors.addElement(snake=new Snake(this, x, y, direction));
        snake.setActive(locked);
	int pal=palette;
	if(locked) pal=randomInt(0, Snake.palettes.length-1);
	snake.loadSprite(pal);
	if(!locked) player=snake;
	return snake;
    }

    /**
     * Returns the partner of a linked tile, or null when (x, y) has no link. The parsed result is
     * memoised for the last position asked.
     */
    public int[] findLink(int x, int y){
	if(cachedX==x && cachedY==y) { return cachedPos; }
	String s=(String)tileLinks.get(x+":"+y);
	if(s!=null){
	    cachedPos[0]=Integer.parseInt(s.substring(0, s.indexOf(":")));
	    cachedPos[1]=Integer.parseInt(s.substring(s.indexOf(":")+1));
	    cachedX=x; cachedY=y;
	    return cachedPos;
	}else{
	    return null;
	}
    }

    public void paint(Graphics g, Object group){
	paintGame(g, group, false);
    }

    /**
     * Returns a value in [start, size), despite the parameter name; randomInt(1, 30) gives 1..29.
     * Equal bounds divide by zero and throw ArithmeticException.
     */
    public static int randomInt(int start, int size) {
	int value;
        while((value=Math.abs(rng.nextInt()))==lastRandom) { lastRandom=value; }
        return( (value % (size-start)) + start );
    }

    /**
     * When true, tiles are drawn once at absolute positions into cacheImage, which is then blitted
     * offset by the scroll. When false, the visible tiles are drawn straight to the screen every
     * frame.
     */
    public static boolean renderToCache=true;
    public static int hitX=-1;
    public static int hitY=-1;
    public static int hitFrame=0;

    
    /**
     * A zero coordinate means no trap is on the map, which lets paintGame place one.
     */
    public int trapX=0;
    public int trapY=0;

    /**
     * -1 until a slide starts. While it is zero or more, paintTopBar hides the skin rows unless
     * hints are shown.
     */
    public int slideOffset=-1;

    /**
     * offsetMode 1 takes tile indices, and any other mode takes pixel positions divided by 16. In
     * cache mode the scroll is zeroed so the tile lands at its absolute spot, then restored
     * through setScroll. The early off-screen return happens only outside cache mode, where the
     * scroll was never zeroed.
     */
    public final void paintTile(Graphics g, Object group, int x, int y, int offsetMode){
	int savedScrollX=scrollX;
	int savedScrollY=scrollY;
	int origX=scrollX;
	int origY=scrollY;
	if(renderToCache){
	    scrollX=0; scrollY=0;
	    origX=0; origY=0;
	}
	try{
	int right=0;
	int bottom=0;
	int left=0;
	int top=0;
	byte tile=-1;
	final int rX=offsetMode==1?x*16-origX:x-origX;
	final int rY=offsetMode==1?y*16-origY:y-origY;
	if(!renderToCache && !Sprite.isOnScreen(rX, rY, 16, 16)){ return; }
	tile=tiles[offsetMode==1?y:y/16][offsetMode==1?x:x/16];
	final int tY=(offsetMode==1?y:y/16);
	final int tX=(offsetMode==1?x:x/16);
	// Each flag is set when the neighbouring cell is border (32). The wall frame is chosen from
	// them.
	left=(tX>0 && tiles[tY][tX-1]==32)?1:0;
	top=(tY>0 && tiles[tY-1][tX]==32)?1:0;
	bottom=(tY<tiles.length-1 && tiles[tY+1][tX]==32)?1:0;
	right=(tX<(tiles[0].length-1) && tiles[tY][tX+1]==32)?1:0;
	int frame=-1;
	int direction=-1;
	// The first matching neighbour pattern wins. For example, the corner (0, 0) has border to its
	// right and below, so it gets frame 2. tileVariant shifts the alternate frames.
	if(tile==32){
	    if(bottom==1 && right==1){ direction=2; frame=0; }
	    else if(top==1 && right==1){ direction=9-tileVariant; frame=0; }
	    else if(left==1 && bottom==1){ direction=7-tileVariant; frame=0; }
	    else if(left==1 && top==1){ direction=8-tileVariant; frame=0; }
	    else if(left==1 && right==1){ direction=tY==0 ? 3 : 10-tileVariant; frame=0; }
	    else if(bottom==1 && top==1){ direction=tX==0 ? 11-tileVariant : 4; frame=0; }

	    if(direction!=-1){
		tileSkin.draw(g, rX, rY, direction, frame, 0, false, !renderToCache);
	    }
	}else if(tile>-1 && tile<32 && tile!=-1){
            floorSprite.draw(g, rX, rY, tX%2, tY%2, 0, false, !renderToCache);
	    blockSprite.draw(g, rX, rY, tile, 0, 0, false, !renderToCache);
	}else  if(tile/10*10==40 && !tileSkin.equals(recoloredSprite)){
            byte blockType=(byte)(tile%40);
	    int oX=0;
	    Sprite spr=tileSkin;
	    try{
		if(dirSprite!=null) { spr=dirSprite; oX=1; }
		switch(blockType){
                    case 0:{
			spr.draw(g, rX, rY, oX==0?5+(game.frames/10)%2:0, oX!=0?(game.frames/6)%4:0, 0, false, !renderToCache);
		    }break;
		    case 1:{
			spr.draw(g, rX, rY, oX==0?12+(game.frames/10)%2:1, oX!=0?(game.frames/6)%4:0, 0, false, !renderToCache);
		    }break;
                    case 2:{
			spr.draw(g, rX, rY, oX==0?14+(game.frames/10)%2:2, oX!=0?(game.frames/6)%4:0, 0, false, !renderToCache);
		    }break;
                    case 3:{
			spr.draw(g, rX, rY, oX==0?16+(game.frames/10)%2:3, oX!=0?(game.frames/6)%4:0, 0, false, !renderToCache);
		    }break;
		}
	    }catch(Exception ex){ }
	}else if(tile==90){
	    floorSprite.draw(g, rX, rY, tX%2, tY%2, 0, false, !renderToCache);
	    tileSkin.draw(g, rX, rY, 1, 0, 0, false, !renderToCache);
	}else if(tile/10*10==50){
	    if(!tileSkin.equals(recoloredSprite)){
		floorSprite.draw(g, rX, rY, tX%2, tY%2, 0, false, !renderToCache);
		tileSkin.draw(g, rX, rY, 0, 0, 0, false, !renderToCache);
	    }
	}else{
	    floorSprite.draw(g, rX, rY, tX%2, tY%2, 0, false, !renderToCache);
	}	
	if(renderToCache){ setScroll(savedScrollX, savedScrollY); }
	}catch(Exception ex){
        }
    }

    /**
     * Paints every tile into g. In cache mode it covers the whole grid and zeroes the scroll.
     * Otherwise it starts at the tile under the scroll and stops once past the screen edge.
     */
    public void paintMap(Graphics g, Object group){
        if(!imageLoadEnabled) { return; }
	if(renderToCache)
	    g.drawImage(cacheImage, -scrollX%32, -scrollY%32, g.TOP|g.LEFT);

	int tX=renderToCache?0:scrollX/16;
	int tY=renderToCache?0:scrollY/16;
	if(renderToCache){ scrollX=0; scrollY=0; }
	int x=0;
	int y=-scrollY%16;

	for(int tileY=tY;tileY<tiles.length && (renderToCache || y<=MainCanvas.screenHeight);tileY++){
	    x=-scrollX%16;
	    for(int tileX=tX;tileX<tiles[0].length && (renderToCache || x<=MainCanvas.screenWidth);tileX++){
		if(tiles[tileY][tileX]!=-1){
		    paintTile(g, group, tileX, tileY, 1);
		}else if(tiles[tileY][tileX]==-1){
		    paintTile(g, group, tileX, tileY, 1);
		}
		x+=16;
	    }
	    y+=16;
	}
    }

    public int minScrollY=0;
    public boolean clampScroll=true;
    public boolean dragging=false;
    private int glideStart=0;
    private int glideFrames=0, glideDx=0, glideDy=0;
    /**
     * With clamping on, the lower limit is applied before the upper one. If the map is narrower
     * than the screen, the upper limit wins: a 10-tile map (160px) on a 240px screen gives
     * maxScrollX -80, so x = 0 becomes -80.
     */
    public void setScroll(int x, int y){
	scrollX=(x<0 && clampScroll) ? 0 : x;
	scrollY=(y<minScrollY && clampScroll) ? minScrollY : y;
        if(scrollX>maxScrollX && clampScroll) scrollX=maxScrollX;
	if(scrollY>maxScrollY && clampScroll) scrollY=maxScrollY;
    }

    /**
     * The step per frame is kept in hundredths of a pixel. A target 300px away over 10 frames
     * gives glideDx 3000, or 30px per frame. A call is ignored while a glide is already running.
     */
    public void startGlide(int x, int y, int frames){
	if(!dragging){
	    glideStart=MainCanvas.frameCount;
	    glideDx=((x-scrollX)*100)/frames;
	    glideDy=((y-scrollY)*100)/frames;
	    glideFrames=frames;
	    dragging=true;
	}
    }

    /**
     * Same as startGlide, but it restarts even during a running glide.
     */
    public void startGlideFromCenter(int x, int y, int frames){
	glideStart=MainCanvas.frameCount;
	glideDx=(((x-scrollX))*100)/frames;
	glideDy=(((y-scrollY))*100)/frames;
	glideFrames=frames;
	dragging=true;
    }

    /**
     * Runs frames + 1 steps before stopping. Each step truncates to whole pixels, so a step below
     * 100 hundredths never moves a positive scroll: (0 + 50) / 100 is 0.
     */
    public void updateGlide(){
	if(dragging){
	    setScroll((scrollX*100+glideDx)/100, (scrollY*100+glideDy)/100);
	    if(--glideFrames<0){
		dragging=false;
	    }
	}
    }

    /**
     * Recreates the cache if it was released, then repaints the whole map into it. Setup calls
     * this after loading a level.
     */
    public void refresh(){
	System.gc();
	if(cacheImage==null && renderToCache){
            System.out.println("creating cache again");
	    cacheImage=Image.createImage(240, 240);
	    cacheGraphics=cacheImage.getGraphics();
	}
	if(renderToCache)
	    paintMap(cacheGraphics, null);
    }

    /**
     * True means the next item may be placed without clearing an old one. spawnX/spawnY remember
     * the current item so a timed respawn can erase it.
     */
    public boolean spawnPending=true;
    public int spawnX=0;
    public int spawnY=0;
    /**
     * Per-frame draw: map or cached map, animated tubes, snakes, hit animation, then trap and item
     * placement while state 1 is active and the mode is not 1. The clip leaves out the bar at the
     * bottom, and the mirror translation is undone before each normal return.
     */
    public void paintGame(Graphics g, Object group, boolean isCentered){
	 g.translate(0, LevelGame.mirror?LevelGame.background.height:0);

        if(MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep==5 && System.currentTimeMillis()-lastTutorialTick>4000 && lastTutorialTick!=0){
            MainCanvas.instance.stateTimer=0;
            MainCanvas.instance.state=17;
            g.translate(0, LevelGame.mirror?-LevelGame.background.height:0);
            return;
        }

	try{
        if(ready && imageLoadEnabled){
	Sprite.setClipRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight-LevelGame.background.height);
	g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight-LevelGame.background.height);
        }
	if(!renderToCache){
	    paintMap(g, group);
	    game.needRedraw=true;
	}
	for(int t=0;t<spawnPoints.length;t++){
	    short x=spawnPoints[t][0];
	    short y=spawnPoints[t][1];
	    paintTile(renderToCache?cacheGraphics:g, null, x, y, 1);
	}

	final int size=actors.size();
	boolean allGrey=false;
	if(Snake.stalled) allGrey=true;
	boolean first=false;
	// The snakes are drawn last to first when a snake other than the player is blocking, otherwise
	// first to last. When stalled, all snakes are flagged for redraw and the loop restarts once
	// after its first step, so the snake drawn before the flagging pass is drawn again.
	if(Snake.blockingSnake!=null && Snake.blockingSnake!=player)
	for(int c=size-1;c>=0;c--){
	    Snake snake=(Snake)actors.elementAt(c);
	    if(allGrey){
		snake.redraw=true;
                if(c<size-1 && first==false){
		    c=size-1; snake=(Snake)actors.elementAt(c); first=true;
		}
	    }
	    snake.render(renderToCache?cacheGraphics:g, group, scrollX, scrollY);
	}
	else for(int c=0;c<size;c++){
	    Snake snake=(Snake)actors.elementAt(c);
	    if(allGrey){
		snake.redraw=true;
                if(c>0 && first==false){
		    c=0; snake=(Snake)actors.elementAt(c); first=true;
		}
	    }
	    snake.render(renderToCache?cacheGraphics:g, group, scrollX, scrollY);
	}
	Snake.stalled=false;
	if(renderToCache)
	    g.drawImage(cacheImage, -scrollX, -scrollY, g.TOP|g.LEFT);

        if(game.mode!=4){
	// The hit effect advances one frame every third canvas frame and clears itself after frame 3.
	if(hitX!=-1 && hitFrame<4){
	    hitSprite.draw(g, hitX*16-scrollX, hitY*16-scrollY, hitFrame, 0, 0, false);
	    if(MainCanvas.frameCount%3==0){
		hitFrame++;
	    }
	}else{
	    hitX=-1; hitFrame=0;
	}
	}

	if(MainCanvas.instance.state==1 && game.mode!=1){
            // Trap placement is tried during every frame of each whole second that is a multiple
            // of 30 since the last action. For example, the 60th second qualifies and the 61st
            // does not.
            if(game.mode==0 && !MainCanvas.instance.practiceMode && (((System.currentTimeMillis()-game.lastActionTime)/1000)%30)==0) {
                if((trapX==0) || (trapY==0)){
                int x=randomInt(1, mapWidth-2);
                int y=randomInt(1, mapHeight-2);
                // A cell qualifies only if it is unvisited, empty, and more than four tiles from
                // the player on both axes. A failed draw is simply retried on a later frame.
                if(!Snake.visited[y][x] && tiles[y][x]==-1 && Math.abs(player.tileX-x)>4 && Math.abs(player.tileY-y)>4){
                    byte id=(byte)(blockFrames-1); 
                    trapX=x; trapY=y; tiles[y][x]=id;
                    if(!tileSkin.equals(recoloredSprite)){
                        blockSprite.draw(renderToCache?cacheGraphics:g, trapX*16-(renderToCache?0:scrollX), trapY*16-(renderToCache?0:scrollY), tiles[y][x], 0, 0, false, !renderToCache);
                    }else{
                        tileSkin.draw(renderToCache?cacheGraphics:g, trapX*16-(renderToCache?0:scrollX), trapY*16-(renderToCache?0:scrollY), 18, 0, 0, false, !renderToCache);
                    }
                }
                }
            }
            long now=0;
            // Outside practice an item appears every 20 s or when one is pending. In practice it
            // appears only when pending, from step 2 on. Normal ids come from 0..blockFrames-2.
            // Mode 4 always uses 0, tutorial step 5 forces the special id, and earlier tutorial
            // steps force 0.
            if((((now=System.currentTimeMillis())-lastSpawnTime>20000) || spawnPending) && !MainCanvas.instance.practiceMode || (MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep>=2 && spawnPending)){
                 int x=randomInt(1, mapWidth-2);
                 int y=randomInt(1, mapHeight-2);
                 byte id=(byte)(game.mode==4?0:randomInt(0, game.mode==0?blockFrames-1:blockFrames-1));
                 if(MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep==5){
		    id=(byte)(blockFrames-1);
                 }
                if(MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep<5){
		    id=0;
                 }
                 if(!Snake.visited[y][x] && tiles[y][x]==-1 && Math.abs(player.tileX-x)>4 && Math.abs(player.tileY-y)>4){
                     // A timed respawn moves the existing item: its old cell is emptied and
                     // repainted before the new one is set.
                     if(!spawnPending){
                         tiles[spawnY][spawnX]=-1;
                         paintTile(renderToCache?cacheGraphics:g, null, spawnX, spawnY, 1);
                     }
                     spawnX=x; spawnY=y;
                     spawnPending=false;
                     lastSpawnTime=now;
                     tiles[y][x]=id;
                    if(!tileSkin.equals(recoloredSprite)){
                        blockSprite.draw(renderToCache?cacheGraphics:g, x*16-(renderToCache?0:scrollX), y*16-(renderToCache?0:scrollY), tiles[y][x], 0, 0, false, !renderToCache);
                    }else{
                        tileSkin.draw(renderToCache?cacheGraphics:g, x*16-(renderToCache?0:scrollX), y*16-(renderToCache?0:scrollY), 18-(tileVariant!=0?8:0), 0, 0, false, !renderToCache);
                    }
                }
            }
        }

	g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Sprite.setClipRegion(0, 0, 0, 0);

	g.translate(0, LevelGame.mirror?-LevelGame.background.height:0);

	}catch(Exception ex){ ex.printStackTrace(); }
    }

    /**
     * Offset subtracted from wall frame numbers; the recoloured item frame also depends on it.
     */
    public static int tileVariant=0;

    /**
     * Draws three 16px strips ending 16px above the screen bottom: a skin row, floor, and another
     * skin row. The two skin rows are hidden during a slide unless hints are on.
     */
    public void paintTopBar(Graphics g){
        for(int x=0;x<=MainCanvas.screenWidth;x+=16){
           if(slideOffset<0 || MainCanvas.showHints)
            tileSkin.draw(g, x, MainCanvas.screenHeight-64, 3, 0, 0, false, false);
            floorSprite.draw(g, x, MainCanvas.screenHeight-48, (x/16)%2, 0, 0, false, false);
            if(slideOffset<0 || MainCanvas.showHints)
            tileSkin.draw(g, x, MainCanvas.screenHeight-32, 10-tileVariant, 0, 0, false, false);
        }
    }
    /**
     * Draws the player's sprite as a row of frames overlapping by 1px, from sub leftwards to a
     * limit that follows slideOffset: frame 2 at sub, frame 3 for the rest, and frame 9 at the
     * final position when drawFrame is set. Returns true once slideOffset exceeds screenWidth + 2
     * * frameWidth, e.g. 272 for a 240px screen and 16px frames.
     */
    public boolean paintSlide(Graphics g, int sub, int x, boolean drawFrame){
        if(!drawFrame){
            slideOffset=0;
        }else{
            slideOffset+=x;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        paintTopBar(g);
	int i=0;
            i=sub;
            while(i>(!drawFrame?-player.sprite.frameWidth:slideOffset-player.sprite.frameWidth)){
            player.sprite.draw(g, i, MainCanvas.screenHeight-48, i==sub?2:3, 2, 0, false, false);
            i-=player.sprite.frameWidth-1;
            }
            if(drawFrame){
                player.sprite.draw(g, i, MainCanvas.screenHeight-48, 9, 2, 0, false, false);
            if((slideOffset-player.sprite.frameWidth)>MainCanvas.screenWidth+player.sprite.frameWidth) return true;
            }
    return false;
    }
}
