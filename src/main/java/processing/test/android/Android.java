/*
 * Runs a tower-defense game on Processing for Android, drawn on a virtual canvas 800 pixels wide
 * that draw() scales to fit the device. setup() creates the touch processor, the shared animation
 * list and the main menu. Each frame turns raw touch points into tap, drag and pinch events, which
 * go to whichever of the menu or the in-game INPUT handler exists, then paints the map, the input
 * overlays and the menu. Starting a match nulls the menu, shows a loading screen for three seconds
 * and then builds THEMAP, which reads the map's XML files and owns the waves, towers, HUD, match
 * actions and its own animation list. Winning or losing drops the map and builds a new MENU on the
 * after-match screen. The outer fields carry the shared state: globalSpeed (0 stops timers and
 * movement), mouseXp/mouseYp, the option flags, and the defenseMap, inputHandler, theMenu and
 * theAnimations references, whose null or non-null state decides what runs each frame.
 */
package processing.test.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.XML;

public class Android extends PApplet {
	
	/**
	 * Passed through THEMAP to GUI.menuScale, which scales the radial build and tower menus around
	 * their centre and widens their icon hit circles by the same factor.
	 */
	float menuScale = 1.7f;
	/**
	 * Scales the HUD buttons. INPUT.mouseClick() and THEMAP.canBuild() multiply their hit
	 * boundaries by it, so the taps line up with the scaled art.
	 */
	float hudScale = 1.2f;

	// device info
	int globalPlatform = 1;
	/**
	 * Width of the virtual canvas. scaleFactor is displayWidth divided by this, and every touch
	 * position is divided back by it.
	 */
	float originalWidth = 800;

	// developer mode
	boolean developerMode = false;

	// scale factor
	double scaleFactor = 1.0f;

	// touch processor
	TouchProcessor touch;

	// the menu class
	MENU theMenu;

	// input class
	INPUT inputHandler;

	// the map class
	THEMAP defenseMap;
	
	// the animations class
	ANIMATIONS theAnimations;

	// next map and difficulty
	String mapNameTemp;
	/**
	 * mapNameTemp and difficultyTemp keep the last match's map path and difficulty: the loading
	 * step reads them, and the after-match PLAY AGAIN button starts the same map again with them.
	 */
	int difficultyTemp;
	/**
	 * startGame() sets this and the end of the THEMAP constructor clears it, so the loading screen
	 * shows only until the map has been built.
	 */
	boolean loadingMap = false;
	/**
	 * Set just before the map is built so that the 3-second check in globalDisplay() builds it
	 * once; the THEMAP constructor resets it to false for the next load.
	 */
	boolean loadedMap = false;
	/**
	 * millis() at the moment startGame() ran; the map is built on the first frame more than 3000
	 * ms later.
	 */
	int mapCount = 0;

	// show fps
	boolean showFps = false;

	// global speed
	float globalSpeed = 1.0f;

	// mouse stuff
	int mouseXp;
	/**
	 * mouseXp and mouseYp hold the pointer in virtual-canvas pixels (mouseX and mouseY divided by
	 * scaleFactor); every button and map hit test reads them.
	 */
	int mouseYp;
	
	// font
	PFont fpsFont;

	// high graphics quality
	boolean highGraphicsQuality = false;
	/**
	 * highGraphicsQuality is read only when a map is built (it loads the light-ray overlay);
	 * antiAliasing is read every frame by THEMAP.display() to switch between smooth() and
	 * noSmooth().
	 */
	boolean antiAliasing = false;

	/**
	 * Sets up orientation, frame rate and the virtual canvas, then creates the global ANIMATIONS
	 * before MENU, because the main menu's constructor registers its button and fade animations in
	 * theAnimations.
	 */
	public void setup() {

		// init orientation
		orientation(LANDSCAPE);

		// framerate and size
		frameRate(30);
		// For a display 1600 pixels wide, scaleFactor is 2.0, the width becomes 800, and the
		// height becomes displayHeight / 2, so the scaled canvas fills the screen.
		scaleFactor = displayWidth / originalWidth;
		width = (int) originalWidth;
		// The height is rescaled only when scaling up; on displays 800 pixels wide or narrower it
		// keeps its current value.
		if (scaleFactor > 1)
			height = (int) (displayHeight / scaleFactor);

		// load font
		fpsFont = createFont("Arial", 48);
		
		// start animations
		theAnimations = new ANIMATIONS();

		// main menu
		theMenu = new MENU(0, false);

		// touch processor
		touch = new TouchProcessor();

	}

	// draw loop
	public void draw() {

		// for input handler
		mouseXp = (int) (mouseX / scaleFactor);
		// Touch coordinates are stored in virtual pixels before any event is handled this frame,
		// so the handlers called from sendEvents() see the current position.
		mouseYp = (int) (mouseY / scaleFactor);

		// Everything drawn this frame goes through one scale by scaleFactor, so the rest of the
		// code draws in virtual 800-pixel coordinates.
		pushMatrix();

		scale((float) scaleFactor);

		// analyse() queues events from the touch points gathered since the last frame;
		// sendEvents() then delivers them before anything is painted, so the frame already shows
		// the result of the input.
		touch.analyse();
		touch.sendEvents();

		// Paints map, overlays, menu, loading screen and frame counter in that order, still inside
		// the scaled matrix.
		globalDisplay();

		popMatrix();

	}

	/**********************************************************************************************************************
	 * Interaction *
	 **********************************************************************************************************************/

	public void onTap(TapEvent event) {
		// Only single taps act; double taps are queued but ignored here. At most one of
		// inputHandler and theMenu is set at a time, so a tap goes either to the game or to the
		// menu.
		if (event.isSingleTap()) {
			if (inputHandler != null)
				inputHandler.mouseClick();
			if (theMenu != null)
				theMenu.mouseClicked();
		}
	}

	// Called when a drag event is fired
	public void onDrag(DragEvent event) {
		// Only one-finger drags are used: they pan the map during a match or scroll the map list
		// on the play screen.
		if (event.numberOfPoints == 1) {
			if (inputHandler != null)
				inputHandler.scroll(event.dx, event.dy);
			if (theMenu != null)
				theMenu.scroll(event.dy);
		}
	}

	// Called when a pinch event is fired
	public void onPinch(PinchEvent event) {
		// event.amount is the average change in pixels of each finger's distance from the touch
		// centroid. Fingers spreading by 10 px each give 0.03 more zoom, which INPUT.zoom() keeps
		// between 1 and 1.5.
		if (inputHandler != null)
			inputHandler.zoom(event.amount * 0.003f);
	}

	// Hack to allow the back button on android to be pressed without quitting
	// the app.
	public void keyPressed() {
		if (key == CODED && keyCode == KeyEvent.KEYCODE_BACK) {
			keyCode = 0;
		}
	}

	/**
	 * Decodes an Android MotionEvent into pointer down, up and move calls on the touch processor.
	 */
	public boolean surfaceTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// The low bits of the action hold the event kind. The bits above ACTION_POINTER_ID_SHIFT
		// hold the index of the pointer that went down or up, which matters when a second finger
		// touches or lifts.
		int code = action & MotionEvent.ACTION_MASK;
		int index = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		float x = event.getX(index);
		float y = event.getY(index);
		int id = event.getPointerId(index);

		// Down and up events concern one pointer, chosen by index; its stable id lets later moves
		// and the lift find the same TouchPoint.
		if (code == MotionEvent.ACTION_DOWN || code == MotionEvent.ACTION_POINTER_DOWN) {
			// Pointer down
			touch.pointDown(x, y, id);
		} else if (code == MotionEvent.ACTION_UP || code == MotionEvent.ACTION_POINTER_UP) {
			// Pointer up
			touch.pointUp(event.getPointerId(index));
		} else if (code == MotionEvent.ACTION_MOVE) {
			// Pointers move
			int numPointers = event.getPointerCount();
			// A move event carries every active pointer, so each one is updated by its own id
			// rather than by the decoded index.
			for (int i = 0; i < numPointers; i++) {
				id = event.getPointerId(i);
				x = event.getX(i);
				y = event.getY(i);
				touch.pointMoved(x, y, id);
			}
		}

		// The event is passed on to PApplet's own handling, which keeps mouseX/mouseY and
		// mousePressed up to date for draw() and BUTTON.mouseOver().
		return super.surfaceTouchEvent(event);
	}

	/**********************************************************************************************************************
	 * Global Display function (options, animation) *
	 **********************************************************************************************************************/

	public void globalDisplay() {

		// display the defenseMap
		if (defenseMap != null)
			defenseMap.display();
		// The input overlays (build and tower menus) are drawn after the map so they sit on top of
		// it, and the menu after both.
		if (inputHandler != null)
			inputHandler.display();
		if (theMenu != null)
			theMenu.display();

		// loading
		if (loadingMap) {
			// The loading screen paints over whatever was drawn before it, because background(0)
			// clears the frame first.
			background(0);
			fill(255);
			textFont(fpsFont, 24);
			textAlign(CENTER);
			text("LOADING ...", width / 2, height / 2 - 10);

			// The map is built on the first frame more than 3000 ms after startGame(). The
			// constructor runs inside this frame and clears loadingMap, so the next frame shows
			// the match.
			if (!loadedMap && millis() - mapCount > 3000) {
				loadedMap = true;
				defenseMap = new THEMAP(mapNameTemp, hudScale, menuScale, difficultyTemp);
				// The input handler is created only after the map exists, because every one of its
				// methods reads defenseMap.
				inputHandler = new INPUT(defenseMap);
			}

		}

		// show framerate
		if (showFps) {
			textFont(fpsFont, 12);
			textAlign(RIGHT);
			fill(255);
			// Shows the virtual canvas size and the rounded frame rate at the top right, for
			// example "800x480 @ 30 fps".
			text(width + "x" + height + " @ " + parseInt(frameRate) + " fps", width - 2, 12);
			textAlign(LEFT);
		}

	}

	/**********************************************************************************************************************
	 * Inner classes *
	 **********************************************************************************************************************/
	// class for the complete map
	class THEMAP {

		/**
		 * Not referenced by the methods shown here.
		 */
		int EMPTY = -1;

		/**
		 * centerX and centerY are the pan offset in virtual pixels, applied before the zoom.
		 * INPUT.checkBorders() keeps them within the range where the map still covers the screen.
		 */
		float centerY = 0;
		float centerX = 0;
		/**
		 * Map zoom. INPUT.zoom() keeps it between 1 and 1.5, and winToMapX/Y and pixelToTiles()
		 * use it to turn screen taps into tiles.
		 */
		float zoom = 1;

		/**
		 * Set only when high-quality graphics was on at map build; display() draws it over the
		 * zoomed map when it is not null.
		 */
		PImage lightRay;

		/**
		 * Set by both wonGame() and loseGame(). It stops WAVES.waveComplete() from ending another
		 * wave and stops INPUT from building or opening tower menus.
		 */
		boolean defeated = false;
		/**
		 * True while the match is paused by the HUD button or by the quit dialog; map taps are
		 * ignored then.
		 */
		boolean pause = false;
		/**
		 * Stays false until the first tower is bought; TOWERS.addTower() then starts the countdown
		 * through ACTIONS.startGame().
		 */
		boolean gameStarted = false;

		/**
		 * Toggled by the build HUD button; display() then shades every buildable tile green.
		 */
		boolean showBuildAreas = false;
		/**
		 * backToMenu shows the quit dialog. backToMenuApply, set by its YES button, makes
		 * display() end the match through showAfterMatch(false) at the end of the frame.
		 */
		boolean backToMenu = false;
		boolean backToMenuApply = false;

		XML xmlData;

		// waypoints
		WAYPOINTS theWayPoints;

		// charsets
		CHARSETS theCharSets;

		// gui
		GUI theGui;
		/**
		 * Tile edge in map pixels, read from maptree.xml; tile indices times this give pixel
		 * positions.
		 */
		int tileSize;
		DISPLAY displayObject;
		WAVES enemyWaves;
		/**
		 * The subsystems below are built in the constructor in a fixed order, because later ones
		 * read fields set by earlier ones.
		 */
		ACTIONS theActions;

		// towers
		TOWERS theTowers;

		// tilemap
		int[] mapSize;
		/**
		 * tileMap[x][y][0] is the tile code that decides whether a tower may be built there; codes
		 * 1, 3, 4 and 5 block building. Index [1] holds the second number stored per tile in the
		 * file.
		 */
		int[][][] tileMap;
		PImage mapImage;

		// width and height
		int mapWidth;
		int mapHeight;
		/**
		 * Folder of the current map; charset, icon and XML paths are built from it.
		 */
		String mapPath;

		// difficulty
		int difficulty;

		// animations
		ANIMATIONS theAnimations;

		/**
		 * Leaves every subsystem null; only the constructor below sets up a playable map.
		 */
		public THEMAP() {
		}

		/**
		 * Builds a match from a map folder. The charsets and the difficulty are set before WAVES
		 * because each ENEMY constructor registers its sprites and scales its health through them.
		 * WAVES gets the GUI reference before the GUI exists; ENEMY reads the GUI through
		 * defenseMap.theGui instead.
		 */
		public THEMAP(String mapFile, float guiScale, float menuScale, int idifficulty) {
			mapPath = mapFile;
			difficulty = idifficulty;

			// charsets
			theCharSets = new CHARSETS(this);

			// get waypoints
			theWayPoints = new WAYPOINTS(mapFile);

			// towers
			theTowers = new TOWERS(mapFile, this);

			// map image
			mapImage = loadImage(mapFile + "/data/map.png");

			// xml
			xmlData = loadXML(mapFile + "/maptree.xml");

			// the TILESIZE
			tileSize = xmlData.getChild("tilesize").getInt("s");

			// mapsize
			XML xmlMapsize = xmlData.getChild("mapsize");
			// mapSize[0] is the width and mapSize[1] the height in tiles.
			mapSize = new int[2];
			mapSize[0] = xmlMapsize.getInt("w");
			mapSize[1] = xmlMapsize.getInt("h");

			// tilemap
			tileMap = new int[mapSize[0]][mapSize[1]][2];
			// The third levels/level element holds the tile codes as text; unserializeMap()
			// returns a new array that replaces the one allocated just above.
			tileMap = unserializeMap(xmlData.getChildren("levels/level")[2].getContent(), mapSize[0], mapSize[1]);

			// waves
			enemyWaves = new WAVES(mapFile, theWayPoints, theGui, this);

			// map sizes in pixels
			mapWidth = mapSize[0] * tileSize;
			// Pixel size of the map, used by INPUT.checkBorders(); 25 tiles of 32 pixels give 800.
			mapHeight = mapSize[1] * tileSize;

			// gui
			XML xmlGame = xmlData.getChild("game");
			// Starting money and lives come from the map's game element; guiScale is the hudScale
			// passed in by the caller.
			theGui = new GUI(xmlGame.getInt("startmoney"), xmlGame.getInt("lifes"), guiScale, menuScale, this);

			// animations
			theAnimations = new ANIMATIONS();

			// display object
			displayObject = new DISPLAY(this);

			// gameactions
			theActions = new ACTIONS(this);
			// Queues the "game will start" hint, which ACTIONS shows for 5 seconds or until the
			// first tower starts the countdown.
			theActions.startMessage();
			// Reset because the previous match may have ended with globalSpeed at 0 after a pause,
			// win or loss.
			globalSpeed = 1;

			if (highGraphicsQuality)
				lightRay = loadImage("ray1.png");
			
			// load finished
			loadingMap = false;
			// Clearing loadingMap removes the loading screen on the next frame; loadedMap goes
			// back to false so a later load builds its map again.
			loadedMap = false;

		}

		// getters
		public boolean canBuild(int x, int y) {

			// x and y come from winToMapX/Y, which keep the zoom factor, and pixelToTiles()
			// divides by tileSize times zoom to find the tile.
			int[] temp = pixelToTiles(x, y, tileSize);

			// Tile codes 1, 3, 4 and 5 cannot take a tower; the overlay in display() uses the same
			// set. The last test refuses taps inside the build button's screen area, the one that
			// INPUT.mouseClick() tests (x 62 to 85 times hudScale, y from height - 47 times hudScale
			// to height - 13), so toggling the overlay does not also open a build menu.
			return tileMap[temp[0]][temp[1]][0] != 1 && tileMap[temp[0]][temp[1]][0] != 3
					&& tileMap[temp[0]][temp[1]][0] != 4 && tileMap[temp[0]][temp[1]][0] != 5
					&& !(mouseXp <= 85 * hudScale && mouseXp >= 62 * hudScale && mouseYp >= height - 47 * hudScale && mouseYp <= height - 13);
		}

		/**
		 * Draws one frame of the match: map, build overlay, depth-sorted towers and enemies,
		 * health bars and arrows inside the pan and zoom, then the HUD and messages unzoomed.
		 */
		public void display() {

			if (antiAliasing)
				smooth();
			else
				noSmooth();

			// Grey fill shows where the panned and zoomed map does not cover the screen.
			background(100);

			// Pan first, then zoom around the screen centre. At zoom 1.5 and width 800, map x
			// becomes (x - 400) * 1.5 + 400 + centerX; INPUT.mapToWinX/winToMapX use the same
			// formula.
			pushMatrix();
			translate(centerX, centerY);
			translate(width / 2, height / 2);
			scale(zoom);
			translate(-width / 2, -height / 2);

			// On platform 1 with anti-aliasing, tint(255) is set before the map image is drawn;
			// noTint() clears it for the rest of the frame.
			if (antiAliasing && globalPlatform==1) tint(255);
			image(mapImage, 0, 0);
			noTint();

			// Uses the same tile codes as canBuild(), so the green cells match where taps can open
			// the build menu.
			if (showBuildAreas) {
				for (int i = 0; i < tileMap.length; i++) {
					for (int j = 0; j < tileMap[i].length; j++) {
						if (tileMap[i][j][0] != 1 && tileMap[i][j][0] != 3 && tileMap[i][j][0] != 4
								&& tileMap[i][j][0] != 5) {
							noStroke();
							fill(51, 153, 51, 120);
							// Half-transparent green rounded squares, with corner radius a quarter
							// of a tile.
							rect(tileSize * i, tileSize * j, tileSize, tileSize, tileSize / 4);
							noFill();
						}
					}
				}
			}

			// DISPLAY draws towers and enemies sorted by y and also advances the wave logic (wave
			// completion and enemy release), so this call must run every frame.
			displayObject.display();

			// Health bars are drawn after all sprites so that no sprite covers them.
			enemyWaves.displayGui();
			theTowers.displayGui();
			// Arrows and tower-side hit flashes are drawn last inside the map transform, above
			// every sprite and bar.
			theTowers.displayArrow();

			if (lightRay!=null) image(lightRay, 0,0);

			// Everything after this is in screen space, unaffected by pan and zoom.
			popMatrix();

			theActions.displayActions();
			theGui.display();

			// Runs at the end of the frame; showAfterMatch() nulls defenseMap, so nothing of this
			// map is drawn again after this call.
			if (backToMenuApply)
				showAfterMatch(false);
		}

		public int getTileSize() {
			return tileSize;
		}

	}

	// class for the charsets
	class CHARSETS {
		/**
		 * One CHARSET per image file used by enemies, enemy icons and towers, shared so that each
		 * file is loaded and sliced once per map.
		 */
		ArrayList charSets;
		THEMAP defenseMap;

		CHARSETS(THEMAP idefenseMap) {
			defenseMap = idefenseMap;
			charSets = new ArrayList();
		}

		/**
		 * Adds a CHARSET only when none with this name is listed yet. tileSize -1 registers the
		 * image unsliced, as is done for enemy icons.
		 */
		public void addCharSet(String charSetFile, int tileSize) {
			boolean foundCharSet = false;

			for (int i = 0; i < charSets.size(); i++) {
				CHARSET tempChar = (CHARSET) charSets.get(i);
				if (tempChar.charSetFile == charSetFile) {
					foundCharSet = true;
					break;
				}
			}

			if (!foundCharSet) {
				charSets.add(new CHARSET(charSetFile, defenseMap, tileSize));
			}

		}

		/**
		 * Returns the whole image for a name, or null when it was never registered.
		 */
		public PImage getCharSet(String charSetFile) {
			PImage temp = null;
			for (int i = 0; i < charSets.size(); i++) {
				CHARSET tempChar = (CHARSET) charSets.get(i);
				if (tempChar.charSetFile == charSetFile) {
					temp = tempChar.getCharSet();
					break;
				}
			}

			return temp;
		}

		/**
		 * Returns one tile-sized cut (column x, row y) of a registered sheet, or null when the
		 * name is not registered.
		 */
		public PImage getCharSetPart(String charSetFile, int x, int y) {
			PImage temp = null;
			for (int i = 0; i < charSets.size(); i++) {
				CHARSET tempChar = (CHARSET) charSets.get(i);
				if (tempChar.charSetFile == charSetFile) {
					temp = tempChar.getCharSet(x, y);
					break;
				}
			}

			return temp;
		}

	}

	// actual charset with sub parts
	class CHARSET {

		PImage theCharSet;
		THEMAP defenseMap;
		String charSetFile;
		PImage[][] charSetParts;

		/**
		 * Edge of one sprite cell; -1 marks an image that is used whole and never cut.
		 */
		int tilesize;

		CHARSET(String icharSetFile, THEMAP idefenseMap, int itilesize) {
			tilesize = itilesize;
			defenseMap = idefenseMap;
			charSetFile = icharSetFile;
			// Sprite sheets are loaded from the map's own data folder.
			theCharSet = loadImage(defenseMap.mapPath + "/data/" + charSetFile);

			if (tilesize != -1)
				createParts();
		}

		/**
		 * Cuts the sheet into tile-sized images indexed [column][row]. A 320x256 sheet with
		 * tilesize 32 gives 10 columns and 8 rows; pixels beyond whole cells are dropped by the
		 * integer division.
		 */
		public void createParts() {

			// An image whose width is 0 is not cut, and charSetParts stays null.
			if (theCharSet.width != 0) {
				charSetParts = new PImage[theCharSet.width / tilesize][theCharSet.height / tilesize];

				// create parts
				for (int i = 0; i < charSetParts.length; i++) {
					for (int j = 0; j < charSetParts[i].length; j++) {
						charSetParts[i][j] = theCharSet.get(tilesize * i, tilesize * j, tilesize, tilesize);
					}
				}
			}

		}

		public PImage getCharSet() {
			return theCharSet;
		}

		/**
		 * Returns the cached cell when the sheet was cut; otherwise it tries to cut it now and
		 * still returns this cell copied straight from the sheet.
		 */
		public PImage getCharSet(int x, int y) {

			if (charSetParts != null)
				return charSetParts[x][y];
			else {
				createParts();
				return theCharSet.get(tilesize * x, tilesize * y, tilesize, tilesize);
			}

		}

	}

	// class for the paths
	class WAYPOINTS {

		/**
		 * startPoint and endPoint are the first and last waypoint entries; wayPoints holds the
		 * ones between them. All are pixel coordinates.
		 */
		int[] startPoint = new int[2];
		int[] endPoint = new int[2];
		int[][] wayPoints;

		XML xmlData;

		WAYPOINTS(String mapFile) {

			// waypoints.xml lists the path as waypoint elements whose text is "x,y".
			xmlData = loadXML(mapFile + "/waypoints.xml");

			XML[] xmlWayPoints = xmlData.getChildren("waypoints/waypoint");

			// fill waypoint arrays
			wayPoints = new int[xmlWayPoints.length - 2][2];

			// With 5 waypoint elements, element 0 becomes the start, elements 1 to 3 become
			// wayPoints[0..2], and element 4 becomes the end. The middle array has length minus 2
			// rows, so the file needs at least two entries.
			for (int i = 0; i < xmlWayPoints.length; i++) {
				String[] point = xmlWayPoints[i].getContent().split(",");

				if (i == 0) {
					startPoint[0] = parseInt(point[0]);
					startPoint[1] = parseInt(point[1]);
				} else {
					if (i == xmlWayPoints.length - 1) {
						endPoint[0] = parseInt(point[0]);
						endPoint[1] = parseInt(point[1]);
					} else {
						wayPoints[i - 1][0] = parseInt(point[0]);
						wayPoints[i - 1][1] = parseInt(point[1]);
					}
				}
			}
		}

		// getters
		public int[] getStart() {
			// These getters return the stored arrays themselves; every enemy of every wave moves
			// along the same arrays.
			return startPoint;
		}

		public int[] getEnd() {
			return endPoint;
		}

		public int[][] getWP() {
			return wayPoints;
		}

	}

	// class for the waves
	class WAVES {

		/**
		 * theWaves holds one WAVE per wave element of waves.xml, indexed by currentWave. A
		 * finished wave's slot is set to null when play moves on.
		 */
		WAVE[] theWaves;
		int currentWave = 0;
		/**
		 * Stays false until the first nextWave(); until then no wave is drawn or updated.
		 */
		boolean started = false;

		XML xmlData;
		THEMAP defenseMap;

		WAVES() {
		}

		/**
		 * Builds every wave up front, so all enemies of the map (and their sprite registrations)
		 * exist from the start of the match.
		 */
		WAVES(String mapFile, WAYPOINTS itheWaypoints, GUI itheGui, THEMAP idefenseMap) {
			defenseMap = idefenseMap;
			xmlData = loadXML(mapFile + "/waves.xml");

			XML[] xmlWaves = xmlData.getChildren("waves/wave");

			theWaves = new WAVE[xmlWaves.length];

			// for each wave create a wave object
			for (int i = 0; i < xmlWaves.length; i++) {
				theWaves[i] = new WAVE(itheWaypoints, xmlWaves[i].getInt("enemydistance"),
						xmlWaves[i].getChildren("enemy"), itheGui, defenseMap);
			}

		}

		/**
		 * Starts the release timer of the current wave; ACTIONS calls it after the countdown and 2
		 * seconds after each completed wave.
		 */
		public void nextWave() {
			started = true;
			theWaves[currentWave].startWave();
		}

		public void displayGui() {
			if (started)
				theWaves[currentWave].displayGui();
		}

		/**
		 * Called each frame by DISPLAY. When every enemy of the current wave is gone, it either
		 * declares victory (last wave) or drops the finished wave and asks ACTIONS to start the
		 * next one after a 2-second pause.
		 */
		public void waveComplete() {
			if (theWaves[currentWave].waveIsComplete() && !defenseMap.defeated) {
				// With 3 waves, finishing currentWave 2 makes currentWave + 1 equal 3, so the game
				// is won.
				if (currentWave + 1 >= theWaves.length) {
					// game won, no more waves
					defenseMap.theActions.wonGame();
				} else {
					theWaves[currentWave] = null;
					currentWave++;
					// The new current wave has living, unreleased enemies, so waveComplete() stays
					// false for it until that wave is played out.
					defenseMap.theActions.continueNextWave();
				}
			}
		}

		/**
		 * Draws the icons of the wave after the current one in the HUD; on the last wave there is
		 * no following wave and nothing is drawn.
		 */
		public void nextEnemies(int x, int y) {
			if (currentWave + 1 < theWaves.length)
				theWaves[currentWave + 1].waveNextEnemies(x, y);
		}

		/**
		 * Returns an index into the current wave's enemy list, or -1. The list is re-sorted during
		 * the call, so the index is only good for getEnemy() right after.
		 */
		public int checkEnemy(int towerX, int towerY, int towerRadius, float freeze) {
			return theWaves[currentWave].waveCheckEnemy(towerX, towerY, towerRadius, freeze);
		}

		public ENEMY getEnemy(int id) {
			return theWaves[currentWave].waveGetEnemy(id);
		}

		/**
		 * Splash hits other enemies of the current wave only; the target itself is excluded inside
		 * waveSplash().
		 */
		public void splashDamage(ENEMY ienemy, int damage, int splashRadius, float splashFactor) {
			theWaves[currentWave].waveSplash(ienemy, damage, splashRadius, splashFactor);
		}

	}

	// class for one wave
	class WAVE {

		/**
		 * One enemy per enemy element (the first of its count), used only for the "next wave"
		 * icons.
		 */
		ENEMY[] enemies;
		/**
		 * Every enemy of the wave. waveCheckEnemy() re-sorts this list in place by distance
		 * travelled.
		 */
		ArrayList theWave;
		WAYPOINTS theWayPoints;
		int waveStart;
		/**
		 * Milliseconds between two releases; offsetDistance is the delay before the first release
		 * after startWave().
		 */
		int enemyDistance = 50;
		int offsetDistance = 500;
		boolean waveStarting = false;
		THEMAP defenseMap;

		WAVE() {
		}

		WAVE(WAYPOINTS itheWayPoints, int ienemyDistance, XML[] xmlEnemies, GUI itheGui, THEMAP idefenseMap) {
			defenseMap = idefenseMap;
			enemyDistance = ienemyDistance;
			theWayPoints = itheWayPoints;
			theWave = new ArrayList();

			// Overwritten by startWave(); until then the release timing has no effect because
			// waveStarting is false.
			waveStart = millis();

			enemies = new ENEMY[xmlEnemies.length];

			// for each enemy in this wave
			for (int i = 0; i < xmlEnemies.length; i++) {
				// create enemies
				for (int j = 0; j < xmlEnemies[i].getInt("count"); j++) {
					// Each enemy registers its sprite sheet and icon and scales its health and
					// damage by the map's difficulty inside its constructor.
					ENEMY temp = new ENEMY(xmlEnemies[i].getString("charset"), xmlEnemies[i].getString("icon"),
							xmlEnemies[i].getInt("tilesize"), xmlEnemies[i].getInt("maxhealth"),
							xmlEnemies[i].getInt("movespeed"), xmlEnemies[i].getInt("money"),
							xmlEnemies[i].getInt("damage"), xmlEnemies[i].getInt("animationspeed"), itheGui,
							defenseMap);

					// Only the first enemy of each element is kept as the icon representative, so
					// an element with count 5 shows one icon.
					if (j == 0)
						enemies[i] = temp;

					theWave.add(temp);
				}
			}

		}

		/**
		 * Release times are measured from here, so the 2-second gap before a wave does not release
		 * enemies early.
		 */
		public void startWave() {
			// release times count from here
			waveStart = millis();
			waveStarting = true;
		}

		/**
		 * Releases enemies whose time has come by giving them the path: enemy i is due when more
		 * than enemyDistance * i + 500 ms have passed since startWave(). With enemyDistance 800,
		 * enemies appear at 500, 1300 and 2100 ms.
		 */
		public void calcEnemyDistance() {
			if (waveStarting) {
				int releasedUpTo = 0;

				for (int i = 0; i < theWave.size(); i++) {
					// The loop stops at the first enemy not yet due, because later indices are due
					// even later.
					if (millis() - waveStart > enemyDistance * i + offsetDistance) {

						ENEMY temp = (ENEMY) theWave.get(i);
						if (!temp.wayPointsSet) {

							temp.setWaypoints(theWayPoints.getStart(), theWayPoints.getEnd(), theWayPoints.getWP());

							// Counts only enemies released during this call, so waveStarting turns
							// off on the frame that releases the last enemy.
							releasedUpTo = i + 1;
						}

					} else {
						// exit loop
						break;
					}
				}

				if (releasedUpTo == theWave.size())
					waveStarting = false;
			}
		}

		/**
		 * Draws health bars only for enemies whose release time has passed, using the same timing
		 * rule as calcEnemyDistance().
		 */
		public void displayGui() {
			for (int i = 0; i < theWave.size(); i++) {
				if (millis() - waveStart > enemyDistance * i + offsetDistance) {

					ENEMY temp = (ENEMY) theWave.get(i);

					temp.displayGui();

				}
			}
		}

		/**
		 * Deals damage * splashFactor, truncated, to every other living enemy closer than
		 * splashRadius pixels to the target. Damage 20 with factor 0.5 gives 10. It uses the plain
		 * hit, so there is no freeze and no per-tower increase.
		 */
		public void waveSplash(ENEMY ienemy, int damage, int splashRadius, float splashFactor) {
			for (int i = 0; i < theWave.size(); i++) {
				ENEMY temp = (ENEMY) theWave.get(i);
				if (dist(ienemy.position[0], ienemy.position[1], temp.position[0], temp.position[1]) < splashRadius
						&& temp != ienemy && temp.enemyAlive)
					temp.hitByTower((int) (damage * splashFactor), 0);
			}
		}

		/**
		 * Picks the enemy a tower should shoot. Enemies are sorted so the one that has travelled
		 * furthest comes first, then the first living one in range with x above 0 (already past
		 * the left spawn offset) wins.
		 */
		public int waveCheckEnemy(int towerX, int towerY, int towerRadius, float freeze) {
			// order by position
			Collections.sort(theWave, new enemyComparator());

			int output = -1;
			ENEMY temp;
			int[] tempPos;

			// check first priority
			for (int i = 0; i < theWave.size(); i++) {
				temp = (ENEMY) theWave.get(i);
				tempPos = temp.getPosition();

				if (dist(tempPos[0], tempPos[1], towerX, towerY) <= towerRadius && temp.alive()
						&& temp.position[0] > 0) {

					// For freezing towers the first pass skips enemies that are still frozen for
					// more than about 300 ms, so the freeze spreads over the wave.
					if (freeze != 0) {
						// prefer enemies that are not frozen yet
						if (!temp.frozen || temp.freezeCount < (millis() - temp.freezeTime + 300)) {
							// With freezeTime 2500, a frozen enemy qualifies once its freeze
							// started more than 2200 ms ago.
							output = i;
							break;
						}
					} else {
						output = i;
						break;
					}

				}
			}

			// check second priority
			if (output == -1) {
				// Second pass: if every enemy in range is still frozen, the furthest one in range
				// is shot anyway.
				for (int i = 0; i < theWave.size(); i++) {
					temp = (ENEMY) theWave.get(i);
					tempPos = temp.getPosition();

					if (dist(tempPos[0], tempPos[1], towerX, towerY) <= towerRadius && temp.alive()
							&& temp.position[0] > 0) {
						output = i;
						break;
					}
				}
			}

			return output;
		}

		/**
		 * Icons are laid out 32 pixels apart, starting at x.
		 */
		public void waveNextEnemies(int x, int y) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].enemyIcon != null)
					image(enemies[i].enemyIcon, i * 32 + x, y);
			}
		}

		public ENEMY waveGetEnemy(int id) {
			return (ENEMY) theWave.get(id);
		}

		/**
		 * True only when every enemy is no longer alive and has also finished its death fade.
		 * Enemies that reach the exit count too, because their fade runs after gotToEnd(). An
		 * empty wave is complete at once.
		 */
		public boolean waveIsComplete() {
			boolean returnVar = true;
			ENEMY temp;

			for (int i = 0; i < theWave.size(); i++) {
				temp = (ENEMY) theWave.get(i);

				if (temp.enemyAlive || !temp.enemyDied) {
					returnVar = false;
					break;
				}

			}

			return returnVar;
		}

	}

	class ENEMY {

		/**
		 * The enemies below hold their map and read its charsets, towers, GUI and tile size while
		 * drawing.
		 */
		THEMAP defenseMap;
		PImage charSet;
		PImage enemyIcon;
		GUI theGui;
		String charSetFile;
		int enemyTileSize;

		// pathfinding
		boolean reachingEndpoint;
		/**
		 * Shared path arrays from WAYPOINTS, set when the wave releases the enemy.
		 */
		int[][] wayPoints;
		int[] startPoint;
		int[] endPoint;
		/**
		 * Index of the waypoint being walked to: -1 at spawn, raised by calculateMoveVector(), and
		 * equal to or beyond the array length once the enemy heads for the exit.
		 */
		int wpPosition;
		/**
		 * Total pixels walked; towers target the highest value first, and a killed enemy gets 1e9
		 * so it sorts first but is skipped as not alive.
		 */
		float moveComplete = 0;

		// animation
		int animationCount = 0;
		/**
		 * Walk-cycle steps per second before speed and freeze factors; 10 gives one step every 100
		 * ms.
		 */
		float animationSpeed = 10;

		// move
		int moveSpeed = 80;
		/**
		 * Unit direction, each component -1, 0 or 1; both can be non-zero when the next waypoint
		 * differs on both axes.
		 */
		int[] moveVector = { 0, 0 };
		int moveCount = 0;
		/**
		 * Sprite sheet row: 2 for right, 1 for left, 0 for down and 3 for up, as set in
		 * calculateMoveVector(); the death frames use row moveDirection + 4.
		 */
		int moveDirection = 2;
		/**
		 * Sheet column of the walk cycle. The step direction flips at the ends, so the column runs
		 * 1, 2, 1, 0, 1, 2 and so on.
		 */
		int moveState = 1;
		int moveStateDirection = 1;
		/**
		 * Pixel position of the sprite's foot point, starting off-screen until the wave releases
		 * the enemy.
		 */
		float[] position = { -16, -16 };

		// general
		boolean wayPointsSet = false;
		/**
		 * Set false on death or on reaching the exit; from then on the enemy only plays its death
		 * frames.
		 */
		boolean enemyAlive = true;

		// money
		int money = 1;

		// shooting if possible
		int damage;
		/**
		 * Enemies with damage above 0 hit every tower within fireRadius pixels once per fireRate
		 * ms, stretched by speed and freeze.
		 */
		int fireCount = 0;
		int fireRate = 1000;
		int fireRadius = 50;

		// freeze
		int freezeTime = 0;
		/**
		 * freezeCount holds millis() when the last freeze began and freezeTime its length in ms;
		 * the freeze lasts while fewer than freezeTime ms have passed.
		 */
		int freezeCount = 0;
		/**
		 * freezeFactor is the speed multiplier of the current freeze; freezeFactorTemp is the
		 * factor used this frame (1 when not frozen) and also the dead zone in
		 * calculateMoveVector().
		 */
		float freezeFactor = 0;
		float freezeFactorTemp = 1;
		boolean frozen = false;

		// death
		boolean enemyDied = false;
		/**
		 * Death animation: dieStep moves through columns 0 to 2 every 100 ms, then dieTint fades
		 * the sprite by 15 per frame until enemyDied is set.
		 */
		int dieCount = 0;
		int dieStep = 0;
		int dieTint = 255;

		// hit
		boolean gotHit = false;
		/**
		 * Tower impact frames drawn on the enemy: hitXValue is the first of three columns in row 1
		 * of the tower's sheet hitCharset, and hitCount is when the impact began.
		 */
		int hitCount = 0;
		int hitStep = 0;
		int hitXValue = 0;
		String hitCharset;

		// stuff
		ArrayList towerHits = new ArrayList();
		/**
		 * Pixel row above the first opaque row of the sprite, used to place the health bar just
		 * above the visible figure; -1 until computed.
		 */
		int healthBarOffset = -1;
		
		// health
		int health;
		int maxHealth;

		/**
		 * health and damage are multiplied by the map difficulty: maxhealth 40 on HARD (3) gives
		 * 120 health. The sprite sheet is registered cut at the enemy's tile size, the icon uncut.
		 */
		ENEMY(String icharSetFile, String ienemyIcon, int ienemyTileSize, int imaxHealth, int imoveSpeed, int imoney,
				int idamage, int ianimationSpeed, GUI itheGui, THEMAP idefenseMap) {

			charSetFile = icharSetFile;
			defenseMap = idefenseMap;
			defenseMap.theCharSets.addCharSet(icharSetFile, ienemyTileSize);
			charSet = defenseMap.theCharSets.getCharSet(icharSetFile);
			defenseMap.theCharSets.addCharSet(ienemyIcon, -1);
			enemyIcon = defenseMap.theCharSets.getCharSet(ienemyIcon);
			health = defenseMap.difficulty * imaxHealth;
			maxHealth = defenseMap.difficulty * imaxHealth;
			enemyTileSize = ienemyTileSize;
			theGui = itheGui;
			moveSpeed = imoveSpeed;
			money = imoney;
			damage = defenseMap.difficulty * idamage;
			animationSpeed = ianimationSpeed;

			// Movement is time-based from this stamp, which is reset again at spawn so waiting
			// time does not turn into a jump.
			moveCount = millis();

		}

		/**
		 * Runs once per frame per enemy: the death animation, or freeze, attack, walk animation,
		 * movement and sprite, then any impact frames on top.
		 */
		public void display() {
			if (!enemyDied && !enemyAlive) {
				// play die animation
				if (dieStep < 2) {
					// Two 100 ms steps take dieStep from 0 to 2 before the fade starts.
					if (millis() - dieCount > 100) {
						dieCount = millis();
						dieStep++;
					}

				} else {
					dieTint -= 15;
					// From 255 in steps of 15 the alpha reaches 15 after 16 frames, about half a
					// second at 30 fps, and the enemy then counts as finished for
					// waveIsComplete().
					if (dieTint <= 15)
						enemyDied = true;
					tint(255, dieTint);
				}
				// The sprite is placed so its feet sit on the path. For a 48 px sprite on 32 px
				// tiles, the top edge is 24 + 8 + 8 = 40 px above the position.
				image(defenseMap.theCharSets.getCharSetPart(charSetFile, dieStep, (moveDirection + 4)), position[0]
						- (enemyTileSize / 2), position[1] - (enemyTileSize / 2)
						- (enemyTileSize / 2 - defenseMap.tileSize / 2) - defenseMap.tileSize / 4);
				noTint();

			}

			if (wayPointsSet && enemyAlive) {
				freezeFactorTemp = 1;
				// freeze
				if (freezeCount > millis() - freezeTime) {
					freezeFactorTemp = freezeFactor;
					if (globalPlatform!=2) tint(0, 153, 204);
				} else
					frozen = false;

				// shoot
				if (damage > 0) {
					// The wait stretches with speed and freeze: fireRate 1000 with freeze 0.5
					// gives 2000 ms. With globalSpeed 0 the float division gives infinity, so no
					// attack happens while paused.
					if (millis() - fireCount >= fireRate / (globalSpeed * freezeFactorTemp)) {
						defenseMap.theTowers.checkTowers((int) position[0], (int) position[1], fireRadius, damage);
						fireCount = millis();
					}
				}

				// animate character
				if (millis() - animationCount >= 1000 / (animationSpeed * globalSpeed * freezeFactorTemp)) {
					moveState += moveStateDirection;

					if (moveState == 3 || moveState == -1) {
						moveState = 1;
						moveStateDirection *= -1;
					}

					animationCount = millis();
				}

				// moving
				checkWP();

				// Pixels to move this frame: moveSpeed 80 px/s over a 33 ms frame gives 2.64 px
				// before the speed and freeze factors.
				float timeSinceLastMove = millis() - moveCount;
				float movementInPixels = moveSpeed / 1000f * timeSinceLastMove;

				position[0] += moveVector[0] * globalSpeed * freezeFactorTemp * movementInPixels;
				position[1] += moveVector[1] * globalSpeed * freezeFactorTemp * movementInPixels;

				// Distance walked is summed on both axes so tower targeting can rank enemies by
				// progress along the path.
				moveComplete += abs(moveVector[0] * globalSpeed * freezeFactorTemp * movementInPixels)
						+ abs(moveVector[1] * globalSpeed * freezeFactorTemp * movementInPixels);

				// Restamped every frame, paused or not, so that resuming does not move the enemy
				// by the whole paused time.
				moveCount = millis();

				// Applies an animation registered for this enemy, if there is one; none are
				// registered for enemies in the code shown.
				defenseMap.theAnimations.animate(this);
				image(defenseMap.theCharSets.getCharSetPart(charSetFile, moveState, moveDirection), position[0]
						- (enemyTileSize / 2), position[1] - (enemyTileSize / 2)
						- (enemyTileSize / 2 - defenseMap.tileSize / 2) - defenseMap.tileSize / 4);

				noTint();

			}

			// hit animation
			if (gotHit) {
				// Impact frames last 80 ms each, columns hitXValue to hitXValue + 2 of the tower's
				// sheet row 1, and the effect ends after 240 ms.
				PImage hitImg = null;

				if (millis() - hitCount < 80) {
					hitImg = defenseMap.theCharSets.getCharSetPart(hitCharset, hitXValue, 1);
				} else {
				  if (millis() - hitCount < 160) {
					hitImg = defenseMap.theCharSets.getCharSetPart(hitCharset, hitXValue + 1, 1);
				  } else {
				    if (millis() - hitCount < 240) {
					  hitImg = defenseMap.theCharSets.getCharSetPart(hitCharset, hitXValue + 2, 1);
				    } else
					  gotHit = false;
				  }
                }
			
				imageMode(CENTER);
                // The impact is drawn centred on the enemy and raised by half the sprite's extra
                // height over one tile.
                if (hitImg!= null) image(hitImg, position[0], position[1] - (enemyTileSize / 2 - defenseMap.tileSize / 2));
				imageMode(CORNER);
			}
		}

		/**
		 * Health bars appear only after the first damage. The red bar spans half the sprite width,
		 * and the green part covers health / maxHealth of it: 30 of 120 health gives a quarter.
		 */
		public void displayGui() {
			// draw healthbar
			if (wayPointsSet && enemyAlive && health < maxHealth) {
				stroke(50);
				fill(204, 0, 51);
				rect(position[0] - (enemyTileSize / 2) + (enemyTileSize * 0.25f), position[1] - (enemyTileSize / 2)
						- (enemyTileSize * 0.25f - healthBarOffset) - (enemyTileSize / 2 - defenseMap.tileSize / 2),
						enemyTileSize * 0.5f, 3);
				fill(0, 204, 51);
				rect(position[0] - (enemyTileSize / 2) + (enemyTileSize * 0.25f), position[1] - (enemyTileSize / 2)
						- (enemyTileSize * 0.25f - healthBarOffset) - (enemyTileSize / 2 - defenseMap.tileSize / 2),
						(enemyTileSize * 0.5f) * ((float) health / (float) maxHealth), 3);
			}

		}

		/**
		 * Called by the wave at release time. Spawning must come first, because
		 * calculateMoveVector() raises wpPosition from -1 to 0 and aims from the spawn position.
		 */
		public void setWaypoints(int[] istartPoint, int[] iendPoint, int[][] iwayPoints) {
			startPoint = istartPoint;
			endPoint = iendPoint;
			wayPoints = iwayPoints;
			spawnEnemy();
			calculateMoveVector();
			calcHealthbarOffset();
			wayPointsSet = true;

			moveCount = millis();
		}

		/**
		 * Places the enemy one sprite width left of the start point, so it walks in from off the
		 * path.
		 */
		public void spawnEnemy() {
			reachingEndpoint = false;
			// set position to spawn
			position[1] = startPoint[1];
			position[0] = startPoint[0] - enemyTileSize;
			wpPosition = -1;

			moveCount = millis();
		}

		/**
		 * When the enemy passes its target on the axis it is moving along, it snaps onto the
		 * target and turns towards the next one. Only the first non-zero component of moveVector
		 * is checked, in the order left, right, up, down.
		 */
		public void checkWP() {

			int[] nextPoint;

			// Past the last waypoint the target is the exit point moved one sprite width further
			// right, so the enemy leaves before it counts as arrived.
			if (wpPosition >= wayPoints.length) {
				nextPoint = new int[2];
				nextPoint[1] = endPoint[1];
				nextPoint[0] = endPoint[0] + enemyTileSize;
				reachingEndpoint = true;
			} else
				nextPoint = wayPoints[wpPosition];

			if (moveVector[0] < 0) { // moving left
				if (position[0] <= nextPoint[0]) {
					position[0] = nextPoint[0];
					if (reachingEndpoint)
						gotToEnd();
					calculateMoveVector();
				}
			} else if (moveVector[0] > 0) { // moving right
				if (position[0] >= nextPoint[0]) {
					position[0] = nextPoint[0];
					if (reachingEndpoint)
						gotToEnd();
					calculateMoveVector();
				}
			} else if (moveVector[1] < 0) {// moving up
				if (position[1] <= nextPoint[1]) {
					position[1] = nextPoint[1];
					if (reachingEndpoint)
						gotToEnd();
					calculateMoveVector();
				}
			} else if (moveVector[1] > 0) { // moving down
				if (position[1] >= nextPoint[1]) {
					position[1] = nextPoint[1];
					if (reachingEndpoint)
						gotToEnd();
					calculateMoveVector();
				}
			}

		}

		/**
		 * Aims at the next waypoint (or the exit point) by setting unit components for each axis
		 * whose gap is wider than freezeFactorTemp pixels. From (100, 50) to (100, 200) the vector
		 * becomes (0, 1) and moveDirection 0. When both axes differ, the vertical row wins.
		 */
		public void calculateMoveVector() {
			wpPosition++;

			moveVector[0] = 0;
			moveVector[1] = 0;

			int[] nextPoint;

			if (wpPosition >= wayPoints.length) nextPoint = endPoint;
			else nextPoint = wayPoints[wpPosition];

			if (nextPoint[0] - position[0] > 0.00f + freezeFactorTemp) {
				moveVector[0] = 1;
				moveDirection = 2;
			} else if (nextPoint[0] - position[0] < 0.00f - freezeFactorTemp) {
				moveVector[0] = -1;
				moveDirection = 1;
			}

			if (nextPoint[1] - position[1] > 0.00f + freezeFactorTemp) {
				moveVector[1] = 1;
				moveDirection = 0;
			} else if (nextPoint[1] - position[1] < 0.00f - freezeFactorTemp) {
				moveVector[1] = -1;
				moveDirection = 3;
			}

		}

		/**
		 * An enemy reaching the exit costs one life and stops being alive, which also starts its
		 * death fade; no money is paid.
		 */
		public void gotToEnd() {
			defenseMap.theGui.enemyReachedEnd();
			enemyAlive = false;
		}

		/**
		 * Plain hit used by splash damage and by towers without a damage increase.
		 */
		public void hitByTower(int damage, float freeze) {
			// get damage
			getDamageByTower(damage, freeze);
		}

		/**
		 * Hit from a tower whose damage grows with every hit on the same enemy. The first hit
		 * deals the base damage and creates a towerHit; later hits take their damage from it: base
		 * 10 with multiplier 1.2 gives 10, 12, 14, 16.
		 */
		public void hitByTower(int damage, float freeze, TOWER tower, float multiplier) {

			// check if hit by tower
			int hitDamage = damage;
			boolean foundTower = false;

			for (int i = 0; i < towerHits.size(); i++) {
				towerHit temp = (towerHit) towerHits.get(i);

				if (temp.tower.equals(tower)) {
					foundTower = true;
					hitDamage = temp.getDamage();
					break;
				}

			}

			if (!foundTower)
				towerHits.add(new towerHit(tower, damage, multiplier));

			// get damage
			getDamageByTower(hitDamage, freeze);

		}

		/**
		 * A positive freeze restarts a 2500 ms freeze with that speed factor. On death,
		 * moveComplete is set very high so the sort puts the body first, where the alive() test
		 * skips it. The reward is paid here. An enemy that died or reached the end takes no more
		 * hits, so an arrow still in flight to it pays nothing.
		 */
		public void getDamageByTower(int damage, float freeze) {
			if (!enemyAlive)
				return;
			// A freeze of 0 leaves any freeze already running unchanged.
			if (freeze > 0) {
				freezeCount = millis();
				freezeFactor = freeze;
				frozen = true;
				freezeTime = 2500;
			}

			health -= damage;
			if (health <= 0) {
				moveComplete = 1000000000;
				enemyAlive = false;
				dieCount = millis();
				defenseMap.theGui.enemyKilled(money);
			}
		}

		/**
		 * Returns a new array of whole-pixel coordinates, so callers cannot move the enemy through
		 * it.
		 */
		public int[] getPosition() {
			return new int[] { (int) position[0], (int) position[1] };
		}

		public boolean alive() {
			return enemyAlive;
		}

		/**
		 * Called when a tower with explosionAtEnemy hits, so the impact frames follow the enemy as
		 * it moves.
		 */
		public void hitAnimation(String ihitCharset, int x) {
			gotHit = true;
			hitCount = millis();
			hitStep = 0;
			hitXValue = x;
			hitCharset = ihitCharset;
		}

		/**
		 * Predicts the position time ms ahead in a straight line along the current direction,
		 * ignoring waypoint turns: moveSpeed 80 and 250 ms give 20 pixels.
		 */
		public float[] calcEnemyPosInFuture(int time) {
			
			float[] returnPosition = new float[2];
			
			float movementInPixels = moveSpeed / 1000f * time;
			
			returnPosition[0] = position[0] + moveVector[0] * globalSpeed * freezeFactorTemp * movementInPixels;
			returnPosition[1] = position[1] + moveVector[1] * globalSpeed * freezeFactorTemp * movementInPixels;
			
			return returnPosition;

		}

		/**
		 * Scans the middle frame of row 0 from the top for the first pixel whose alpha is not 0;
		 * if that is row 6, the offset becomes 5. A fully transparent frame leaves -1.
		 */
		public void calcHealthbarOffset() {
			PImage tempCharSet = defenseMap.theCharSets.getCharSetPart(charSetFile, 1, 0);
			
			tempCharSet.loadPixels();
			
			// The outer loop stops once an offset is found; the break ends only the inner loop.
			for (int y = 0; y < tempCharSet.height && healthBarOffset == -1; y++) {
				for (int x = 0; x < tempCharSet.width; x++) {
					int loc = x + y * tempCharSet.width;
					if (alpha(tempCharSet.pixels[loc]) != 0) {
						// pixels is opaque
						// (not completely transparent)
						healthBarOffset = y - 1;
						break;
					}
				}
			}
		}
	}

	/**
	 * Holds the buildable tower types read from towers.xml and the list of built towers. It buys,
	 * sells and removes towers and handles enemy attacks against them.
	 */
	class TOWERS {
		/**
		 * Built towers; DISPLAY copies this list every frame to sort and draw it.
		 */
		ArrayList towers;
		/**
		 * Index order is the order of the build menu icons and the index passed to addTower().
		 */
		TOWERTYPE[] towerTypes;
		THEMAP defenseMap;
		XML xmlData;

		TOWERS(String mapFile, THEMAP idefenseMap) {
			towers = new ArrayList();
			defenseMap = idefenseMap;

			xmlData = loadXML(mapFile + "/towers.xml");
			XML[] xmlTowers = xmlData.getChildren("towers/tower");

			towerTypes = new TOWERTYPE[xmlTowers.length];

			for (int i = 0; i < xmlTowers.length; i++) {

				// short bool
				boolean explosionAtEnemy = false;
				boolean hasShootingAnimation = false;

				// The XML stores flags as 1 or 0.
				if (xmlTowers[i].getInt("explosionatenemy") == 1)
					explosionAtEnemy = true;

				if (xmlTowers[i].getInt("hasshootinganimation") == 1)
					hasShootingAnimation = true;

				// get updates
				int updates = xmlTowers[i].getInt("updates");

				// Upgrade level j + 1 is read from attributes u1-costs, u1-damage and so on; with
				// updates 2 both u1-* and u2-* must be present.
				if (updates > 0) {
					// create updates array
					int[] ucosts = new int[updates];
					int[] udamage = new int[updates];
					int[] ufirerate = new int[updates];
					int[] ufireradius = new int[updates];

					for (int j = 0; j < updates; j++) {
						ucosts[j] = xmlTowers[i].getInt("u" + (j + 1) + "-costs");
						udamage[j] = xmlTowers[i].getInt("u" + (j + 1) + "-damage");
						ufirerate[j] = xmlTowers[i].getInt("u" + (j + 1) + "-firerate");
						ufireradius[j] = xmlTowers[i].getInt("u" + (j + 1) + "-fireradius");
					}

					// create towers
					towerTypes[i] = new TOWERTYPE(xmlTowers[i].getString("name"), xmlTowers[i].getString("charset"),
							explosionAtEnemy, hasShootingAnimation, xmlTowers[i].getString("towericon"),
							xmlTowers[i].getInt("towericonsize"), xmlTowers[i].getInt("tilesize"),
							xmlTowers[i].getInt("damage"), xmlTowers[i].getInt("firerate"),
							xmlTowers[i].getInt("fireradius"), xmlTowers[i].getInt("splash"),
							xmlTowers[i].getInt("splashradius"), xmlTowers[i].getFloat("splashfactor"),
							xmlTowers[i].getFloat("freeze"), xmlTowers[i].getInt("costs"),
							xmlTowers[i].getInt("maxhealth"), xmlTowers[i].getContent(),
							xmlTowers[i].getFloat("damageincrease"), xmlTowers[i].getInt("updates"), ucosts, udamage,
							ufirerate, ufireradius);

				} else {
					// create towers
					towerTypes[i] = new TOWERTYPE(xmlTowers[i].getString("name"), xmlTowers[i].getString("charset"),
							explosionAtEnemy, hasShootingAnimation, xmlTowers[i].getString("towericon"),
							xmlTowers[i].getInt("towericonsize"), xmlTowers[i].getInt("tilesize"),
							xmlTowers[i].getInt("damage"), xmlTowers[i].getInt("firerate"),
							xmlTowers[i].getInt("fireradius"), xmlTowers[i].getInt("splash"),
							xmlTowers[i].getInt("splashradius"), xmlTowers[i].getFloat("splashfactor"),
							xmlTowers[i].getFloat("freeze"), xmlTowers[i].getInt("costs"),
							xmlTowers[i].getInt("maxhealth"), xmlTowers[i].getContent(),
							xmlTowers[i].getFloat("damageincrease"), xmlTowers[i].getInt("updates"));
				}

			}

		}

		TOWERS() {

		}

		/**
		 * Returns the list index of the tower on the tile under the zoomed map point x, y, or -1.
		 * Towers being destroyed are skipped.
		 */
		public int isTower(int x, int y) {
			int returnVar = -1;

			int[] temp_pos = pixelToTiles(x, y, defenseMap.tileSize);

			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {
				temp = (TOWER) towers.get(i);

				if (temp.position[0] == temp_pos[0] && temp.position[1] == temp_pos[1] && !temp.towerDestroyed) {
					returnVar = i;
					break;
				}
			}

			return returnVar;
		}

		public TOWER getTower(int id) {
			return (TOWER) towers.get(id);
		}

		/**
		 * Removes the first entry equal to the given tower; called by a destroyed tower once its
		 * fade ends.
		 */
		public void removeTower(TOWER itower) {
			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {
				temp = (TOWER) towers.get(i);

				if (itower.equals(temp)) {
					towers.remove(i);
					break;
				}
			}

		}

		/**
		 * Builds tower type id on tile x, y if the player can pay for it; otherwise nothing
		 * happens. The first purchase of a match also starts the countdown to wave 1.
		 */
		public void addTower(int id, int x, int y) {
			if (towerTypes[id].costs <= defenseMap.theGui.money) {
				// start game
				if (!defenseMap.gameStarted)
					defenseMap.theActions.startGame();

				// The price is paid before the tower exists; its costs field later sets the sell
				// refund.
				defenseMap.theGui.money -= towerTypes[id].costs;

				if (towerTypes[id].updates > 0) {
					// create towers
					towers.add(new TOWER(towerTypes[id].charSet, towerTypes[id].explosionAtEnemy,
							towerTypes[id].hasShootingAnimation, towerTypes[id].tileSize, x, y,
							towerTypes[id].name, towerTypes[id].damage, towerTypes[id].fireRate,
							towerTypes[id].fireRadius, towerTypes[id].maxHealth, towerTypes[id].splashDamage,
							towerTypes[id].splashRadius, towerTypes[id].splashFactor, towerTypes[id].freeze,
							towerTypes[id].costs, towerTypes[id].description, defenseMap, towerTypes[id].damageIncrease,
							towerTypes[id].updates, towerTypes[id].ucosts, towerTypes[id].udamage,
							towerTypes[id].ufirerate, towerTypes[id].ufireradius));

				} else {
					// create towers
					towers.add(new TOWER(towerTypes[id].charSet, towerTypes[id].explosionAtEnemy,
							towerTypes[id].hasShootingAnimation, towerTypes[id].tileSize, x, y,
							towerTypes[id].name, towerTypes[id].damage, towerTypes[id].fireRate,
							towerTypes[id].fireRadius, towerTypes[id].maxHealth, towerTypes[id].splashDamage,
							towerTypes[id].splashRadius, towerTypes[id].splashFactor, towerTypes[id].freeze,
							towerTypes[id].costs, towerTypes[id].description, defenseMap, towerTypes[id].damageIncrease,
							towerTypes[id].updates));
				}
			}
		}

		public void displayGui() {
			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {
				temp = (TOWER) towers.get(i);
				temp.displayGui();
			}
		}

		// shooting arrows
		public void displayArrow() {
			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {
				temp = (TOWER) towers.get(i);
				temp.displayArrow();
				// hit animation at the enemy position
				temp.hitAnimation();
			}
		}

		// tower checks shooting
		public void checkTowers(int x, int y, int radius, int damage) {
			// An attacking enemy damages every tower whose tile centre lies within radius pixels
			// of its position, so one attack can hit several towers.
			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {

				temp = (TOWER) towers.get(i);

				if (dist((temp.position[0] + 0.5f) * defenseMap.getTileSize(),
						(temp.position[1] + 0.5f) * defenseMap.getTileSize(), x, y) <= radius) {
					temp.enemyDamage(damage);
				}

			}

		}

		// sell tower
		public void sellTower(TOWER itower) {
			// Selling refunds 80 % of everything spent on the tower, upgrades included, rounded
			// down: 150 gives 120.
			defenseMap.theGui.money += (int) (itower.costs * 0.8f);

			TOWER temp;

			for (int i = 0; i < towers.size(); i++) {

				temp = (TOWER) towers.get(i);

				if (temp.equals(itower)) {
					towers.remove(i);
					break;
				}

			}

		}

	}

	/**
	 * Static description of one buildable tower, copied into every TOWER built from it.
	 */
	class TOWERTYPE {

		String name;
		String charSet;
		int tileSize;
		int damage;
		int fireRate;
		int fireRadius;
		int costs;
		int maxHealth;
		String towerIcon;
		int towerIconSize;
		boolean splashDamage;
		int splashRadius;
		float splashFactor;
		String description;
		float freeze;
		int updates;
		boolean explosionAtEnemy;
		boolean hasShootingAnimation;
		float damageIncrease;
		/**
		 * Per-level upgrade values, indexed by the tower's current upgrade level; null for types
		 * without upgrades.
		 */
		int[] udamage, ufirerate, ufireradius, ucosts;

		/**
		 * Constructor for tower types with upgrade levels, whose per-level arrays are stored.
		 */
		TOWERTYPE(String iname, String icharSet, boolean iexplosionAtEnemy, boolean ihasShootingAnimation,
				String itowerIcon, int itowerIconSize, int itileSize, int idamage, int ifireRate, int ifireRadius,
				int isplashDamage, int isplashRadius, float isplashFactor, float ifreeze, int icosts, int imaxHealth,
				String idescription, float idamageIncrease, int iupdates, int[] iucosts, int[] iudamage,
				int[] iufirerate, int[] iufireradius) {
			name = iname;
			charSet = icharSet;
			tileSize = itileSize;
			damage = idamage;
			fireRate = ifireRate;
			fireRadius = ifireRadius;
			costs = icosts;
			maxHealth = imaxHealth;
			towerIcon = itowerIcon;
			towerIconSize = itowerIconSize;

			// The XML stores splash as a number; any non-zero value turns splash damage on.
			if (isplashDamage == 0)
				splashDamage = false;
			else
				splashDamage = true;

			splashRadius = isplashRadius;
			splashFactor = isplashFactor;
			description = idescription;
			freeze = ifreeze;
			updates = iupdates;
			udamage = iudamage;
			ufirerate = iufirerate;
			ufireradius = iufireradius;
			ucosts = iucosts;

			explosionAtEnemy = iexplosionAtEnemy;
			hasShootingAnimation = ihasShootingAnimation;

			damageIncrease = idamageIncrease;
		}

		/**
		 * Constructor for tower types without upgrade levels; the upgrade arrays stay null.
		 */
		TOWERTYPE(String iname, String icharSet, boolean iexplosionAtEnemy, boolean ihasShootingAnimation,
				String itowerIcon, int itowerIconSize, int itileSize, int idamage, int ifireRate, int ifireRadius,
				int isplashDamage, int isplashRadius, float isplashFactor, float ifreeze, int icosts, int imaxHealth,
				String idescription, float idamageIncrease, int iupdates) {
			name = iname;
			charSet = icharSet;
			tileSize = itileSize;
			damage = idamage;
			fireRate = ifireRate;
			fireRadius = ifireRadius;
			costs = icosts;
			maxHealth = imaxHealth;
			towerIcon = itowerIcon;
			towerIconSize = itowerIconSize;

			if (isplashDamage == 0)
				splashDamage = false;
			else
				splashDamage = true;

			splashRadius = isplashRadius;
			splashFactor = isplashFactor;
			description = idescription;
			freeze = ifreeze;
			updates = iupdates;

			explosionAtEnemy = iexplosionAtEnemy;
			hasShootingAnimation = ihasShootingAnimation;

			damageIncrease = idamageIncrease;
		}

	}

	/**
	 * One built tower on a tile. Each frame it picks a facing from its last shot, animates, fires
	 * at the enemy chosen by the current wave, flies the arrow and applies the hit; once destroyed
	 * it plays a fade and removes itself from TOWERS.
	 */
	class TOWER {

		THEMAP defenseMap;
		String charSetFile;
		PImage charSet;

		// size
		int towerTileSize = 32;
		/**
		 * A new tower is neither drawn nor fires during its first 5 display calls, counted by
		 * drawingCount.
		 */
		int drawingOffset = 5;
		int drawingCount = 0;
		boolean drawTowerRadius = false;
		/**
		 * Sheet row used for drawing, picked from the shot angle in display(); 2 when the tower
		 * has not shot for 3 seconds.
		 */
		int towerDirection = 3;
		boolean explosionAtEnemy = true;

		// enemy in reach bool
		boolean enemyInReach = false;

		// char def
		int maxHealth;
		/**
		 * Lowered by enemy attacks through enemyDamage(); at 0 or below the tower starts its
		 * destruction.
		 */
		int health;

		// specs
		String name;
		int damage = 15;
		int fireRate = 500;
		int fireCount = 0;
		int fireRadius;
		boolean splash = false;
		int costs;
		int splashRadius;
		float splashFactor;
		String description;
		float freeze;

		// variables
		int[] position = { -1, -1 };
		/**
		 * Upgrade level. Each level uses a block of 9 sheet columns: 0 to 2 idle, 3 to 5 shooting,
		 * 6 to 8 arrow and impact frames (row 0 of the same three for destruction).
		 */
		int currentUpdate = 0;

		// animation
		int animationCount = 0;
		int animationState = 0;
		int animationStateDirection = 1;
		int animationSpeed = 5;
		boolean hasShootingAnimation = false;

		// shooting
		boolean shooting = false;
		/**
		 * shootingCount is when the current shot left the tower. shootDirection is 1 when the
		 * target is right of the tower, adding π to the angle from atan().
		 */
		int shootingCount = 0;
		int shootDirection = 0;
		float[] arrowPosition = new float[2];
		float[] enemyPosition = new float[2];
		float shootAngle;
		PImage arrow;
		ENEMY shootAtEnemy;
		int shootingAniState = 0;
		/**
		 * Time of the last shot; after 3000 ms without one the tower turns back to row 2.
		 */
		int enemyLastHit = 0;

		// hit animation
		PImage hitAni;
		PImage hitAniImg;
		/**
		 * Impact frames drawn at a fixed point by the tower itself, for towers whose hits do not
		 * animate on the enemy.
		 */
		int hitAniCount = 0;
		float[] hitAniPos = new float[2];
		boolean hitAniBool = false;

		// destroy animation
		boolean towerDestroyed = false;
		/**
		 * When destruction began, and the alpha of the fade that follows.
		 */
		int towerDestroyCount = 0;
		int towerDestroyOpacity = 255;

		// updates
		int updates;
		float damageIncrease;
		int[] udamage, ufirerate, ufireradius, ucosts;

		/**
		 * Constructor for towers without upgrade levels; the upgrade arrays stay null.
		 */
		public TOWER(String icharSetFile, boolean iexplosionAtEnemy, boolean ihasShootingAnimation, int itileSize,
				int x, int y, String iname, int idamage, int ifireRate, int ifireRadius, int imaxHealth,
				boolean isplash, int isplashRadius, float isplashFactor, float ifreeze, int icosts, String idescription,
				THEMAP idefenseMap, float idamageIncrease, int iupdates) {

			towerTileSize = itileSize;
			position[0] = x;
			position[1] = y;
			defenseMap = idefenseMap;

			charSetFile = icharSetFile;

			defenseMap.theCharSets.addCharSet(charSetFile, itileSize);
			charSet = defenseMap.theCharSets.getCharSet(charSetFile);

			maxHealth = imaxHealth;
			health = imaxHealth;

			name = iname;
			splash = isplash;

			fireRate = ifireRate;
			fireRadius = ifireRadius;

			damage = idamage;
			costs = icosts;

			splashRadius = isplashRadius;
			splashFactor = isplashFactor;

			description = idescription;

			freeze = ifreeze;
			updates = iupdates;

			explosionAtEnemy = iexplosionAtEnemy;
			hasShootingAnimation = ihasShootingAnimation;

			damageIncrease = idamageIncrease;
		}

		/**
		 * Constructor for towers with upgrade levels, whose per-level arrays are kept for
		 * updateTower().
		 */
		public TOWER(String icharSetFile, boolean iexplosionAtEnemy, boolean ihasShootingAnimation, int itileSize,
				int x, int y, String iname, int idamage, int ifireRate, int ifireRadius, int imaxHealth,
				boolean isplash, int isplashRadius, float isplashFactor, float ifreeze, int icosts, String idescription,
				THEMAP idefenseMap, float idamageIncrease, int iupdates, int[] iucosts, int[] iudamage,
				int[] iufirerate, int[] iufireradius) {

			towerTileSize = itileSize;
			position[0] = x;
			position[1] = y;
			defenseMap = idefenseMap;

			charSetFile = icharSetFile;

			defenseMap.theCharSets.addCharSet(charSetFile, itileSize);
			charSet = defenseMap.theCharSets.getCharSet(charSetFile);

			maxHealth = imaxHealth;
			health = imaxHealth;

			name = iname;
			splash = isplash;

			fireRate = ifireRate;
			fireRadius = ifireRadius;

			damage = idamage;
			costs = icosts;

			splashRadius = isplashRadius;
			splashFactor = isplashFactor;

			description = idescription;

			freeze = ifreeze;
			updates = iupdates;

			ucosts = iucosts;
			udamage = iudamage;
			ufirerate = iufirerate;
			ufireradius = iufireradius;

			explosionAtEnemy = iexplosionAtEnemy;
			hasShootingAnimation = ihasShootingAnimation;

			damageIncrease = idamageIncrease;
		}

		/**
		 * Draws the tower and drives its firing, or plays the destruction sequence once destroyed.
		 */
		public void display() {

			if (!towerDestroyed) {

				if (drawingCount >= drawingOffset) {

					// The facing is chosen from the direction that leads from the target back to
					// the tower. The bounds are odd multiples of π/8 (0.3926991 is π/8), which
					// split the circle into eight 45° sectors. A target straight below gives -π/2
					// and row 4, one straight above π/2 and row 0, one level to the right π and
					// row 6.
					float shootAngleTemp = shootAngle + shootDirection * PI;

					// pick the tower direction from the shooting angle
					if (millis() - enemyLastHit > 3000)
						towerDirection = 2;
					else if (shootAngleTemp > 0.3926991f && shootAngleTemp <= 1.1780972f)
						towerDirection = 1;
					else if (shootAngleTemp > 1.1780972f && shootAngleTemp <= 1.9634955f)
						towerDirection = 0;
					else if (shootAngleTemp > 1.9634955f && shootAngleTemp <= 2.7488937f)
						towerDirection = 5;
					else if (shootAngleTemp > 2.7488937f && shootAngleTemp <= 3.5342917f)
						towerDirection = 6;
					else if ((shootAngleTemp > 3.5342917f && shootAngleTemp <= 4.3196898f || shootAngleTemp < -1.9634955f && shootAngleTemp >= -2.7488937f))
						towerDirection = 7;
					else if ((shootAngleTemp > 4.3196898f && shootAngleTemp <= 5.105088f || shootAngleTemp < -1.1780972f && shootAngleTemp >= -1.9634955f))
						towerDirection = 4;
					else if ((shootAngleTemp > 5.105088f && shootAngleTemp <= 5.8904867f || shootAngleTemp < -0.3926991f && shootAngleTemp >= -1.1780972f))
						towerDirection = 3;
					else
						towerDirection = 2;

					defenseMap.theAnimations.animate(this);

					// Shooting frames run once per shot: the next frame comes after 8 %, 16 % and
					// 24 % of fireRate, so fireRate 1000 shows them for 80 ms each.
					if (shooting && shootingAniState < 3 && hasShootingAnimation) {
						imageMode(CENTER);
						image(defenseMap.theCharSets.getCharSetPart(charSetFile, 9 * currentUpdate
								+ shootingAniState + 3, towerDirection), (position[0] + 0.5f)
								* defenseMap.getTileSize(), (position[1] + 0.5f) * defenseMap.getTileSize()
								- (towerTileSize - defenseMap.getTileSize()) / 2);
						imageMode(CORNER);

						if (millis() - shootingCount > fireRate * 0.08f * (shootingAniState + 1)
								&& shootingAniState < 3)
							shootingAniState++;
					} else {

						// Idle frames follow the same back-and-forth pattern as the enemies;
						// animationSpeed 5 gives 200 ms per step, and a pause stops it.
						if (millis() - animationCount >= 1000 / (animationSpeed * globalSpeed)) {
							animationState += animationStateDirection;

							if (animationState == 3 || animationState == -1) {
								animationState = 1;
								animationStateDirection *= -1;
							}

							animationCount = millis();
						}

						// each update level uses 9 columns of the charset
						imageMode(CENTER);
						// The sprite is centred on the tile and raised by half of its extra
						// height: a 64 px sprite on 32 px tiles is lifted 16 px.
						image(defenseMap.theCharSets.getCharSetPart(charSetFile, 9 * currentUpdate
								+ animationState, towerDirection), (position[0] + 0.5f) * defenseMap.getTileSize(),
								(position[1] + 0.5f) * defenseMap.getTileSize() - (towerTileSize - defenseMap.getTileSize()) / 2);
						imageMode(CORNER);

					}

					defenseMap.theAnimations.animateEnd(this);

					// Fires at most once per fireRate / globalSpeed ms; while paused the interval
					// is infinite.
					if (millis() - fireCount >= fireRate / globalSpeed) {

						checkEnemy();
						fireCount = millis();

					}
				} else
					drawingCount++;
			} else {
				// Destruction: frame 6 for 100 ms, frame 7 until 200 ms, then frame 8. From 400 ms
				// the sprite fades by 10 alpha per frame, and at 7000 ms the tower removes itself
				// from the TOWERS list.
				imageMode(CENTER);

				int destroyState = 8;

				if (millis() - towerDestroyCount < 100) destroyState = 6;
				else {
					if (millis() - towerDestroyCount < 200) destroyState = 7;
					else {
						if (millis() - towerDestroyCount >= 300) {
							if (millis() - towerDestroyCount >= 400) {
								if (millis() - towerDestroyCount < 7000) {
									tint(255, towerDestroyOpacity);
									if (towerDestroyOpacity > 4)
										towerDestroyOpacity -= 10;
									else
										towerDestroyOpacity = 0;
								} else {
									tint(255, 0);
									defenseMap.theTowers.removeTower(this);
								}
							}
						}
					}
				}
				image(defenseMap.theCharSets.getCharSetPart(charSetFile, 9 * currentUpdate + destroyState, 0),
						(position[0] + 0.5f) * defenseMap.getTileSize(), (position[1] + 0.5f) * defenseMap.getTileSize()
								- (towerTileSize - defenseMap.getTileSize()) / 2);
				noTint();
				imageMode(CORNER);
			}

		}

		/**
		 * Draws the health bar once the tower is damaged and, while its menu is open, the range
		 * circle.
		 */
		public void displayGui() {
			// draw healthbar
			if (health < maxHealth && !towerDestroyed) {
				stroke(50);
				fill(204, 0, 51);
				rect(position[0] * defenseMap.getTileSize() + towerTileSize * 0.1f, position[1]
						* defenseMap.getTileSize() - towerTileSize * 0.25f, defenseMap.getTileSize() * 0.7f, 3);
				fill(0, 204, 51);
				rect(position[0] * defenseMap.getTileSize() + towerTileSize * 0.1f, position[1]
						* defenseMap.getTileSize() - towerTileSize * 0.25f, (defenseMap.getTileSize() * 0.7f)
						* ((float) health / (float) maxHealth), 3);
			}

			// draw tower radius
			if (drawTowerRadius && !towerDestroyed) {
				fill(204, 255, 153, 100);
				stroke(204, 255, 153, 200);
				ellipseMode(CENTER);
				// The circle's diameter is fireRadius. Targeting in checkEnemy() uses fireRadius /
				// 2 + towerTileSize / 4 as its radius: fireRadius 120 with a 32 px sprite reaches
				// 68 px.
				ellipse((position[0] + 0.5f) * defenseMap.getTileSize(),
						(position[1] + 0.5f) * defenseMap.getTileSize(), fireRadius, fireRadius);
			}

		}

		public void displayArrow() {
			// draw arrows
			if (shooting) {
				// The arrow flies for half of fireRate, and the hit lands when that time is up.
				// progress is measured against 0.7 x fireRate, so it ends near 0.71. The arrow is
				// placed (1 - progress) x distance back from the aim point along the shot angle.
				if (millis() - shootingCount < fireRate * 0.5f) {
					// painting arrow
					float distance = dist((position[0] + 0.5f) * defenseMap.getTileSize(),
							(position[1] + 0.5f) * defenseMap.getTileSize() - (towerTileSize - defenseMap.tileSize) / 2,
							enemyPosition[0], enemyPosition[1]);
					float progress = (millis() - shootingCount) / (fireRate * 0.7f);

					arrowPosition[0] = cos(shootAngle + shootDirection * PI) * (distance - (progress * distance));
					arrowPosition[1] = sin(shootAngle + shootDirection * PI) * (distance - (progress * distance));

					pushMatrix();
					imageMode(CENTER);
					translate(enemyPosition[0], enemyPosition[1]);
					translate(arrowPosition[0], arrowPosition[1]);
					rotate(shootAngle + shootDirection * PI);

					// smoothing
					if (progress < 0.1f || progress > 0.95f) {
						if (globalPlatform!=2) tint(255, 80);
					}

					arrow = defenseMap.theCharSets.getCharSetPart(charSetFile, 9 * currentUpdate
							+ 6 + animationState, 2);

					if (progress > 0.05f)
						image(arrow, 0, 0);

					imageMode(CORNER);
					noTint();
					popMatrix();

				} else {
					// hit
					if (damageIncrease > 0) {
						// Towers with a damage increase hit through the per-tower escalating path.
						// Splash to the enemies around always uses the base damage.
						shootAtEnemy.hitByTower(damage, freeze, this, damageIncrease);
						if (splash)
							defenseMap.enemyWaves.splashDamage(shootAtEnemy, damage, splashRadius, splashFactor);
					} else {
						shootAtEnemy.hitByTower(damage, freeze);
						if (splash)
							defenseMap.enemyWaves.splashDamage(shootAtEnemy, damage, splashRadius, splashFactor);
					}

					// Either the enemy plays the impact frames where it moves next, or the tower
					// plays them at the aimed point.
					if (explosionAtEnemy)
						shootAtEnemy.hitAnimation(charSetFile, 9 * currentUpdate + 6);
					else {
						hitAniCount = millis();
						hitAniPos[0] = (int) enemyPosition[0];
						hitAniPos[1] = (int) enemyPosition[1];
						hitAniBool = true;
					}
					// Ends the shot; display() returns to idle frames, and the next shot needs a
					// new checkEnemy().
					shooting = false;
					shootingAniState = 0;
				}

			}
		}

		/**
		 * Plays three 80 ms impact frames (columns 6 to 8 of the current level, row 1) at the
		 * stored point, then stops.
		 */
		public void hitAnimation() {
			if (hitAniBool) {

				if (millis() - hitAniCount < 80)
					hitAniImg = defenseMap.theCharSets.getCharSetPart(charSetFile, 6 + 9 * currentUpdate, 1);
				else if (millis() - hitAniCount < 160)
					hitAniImg = defenseMap.theCharSets.getCharSetPart(charSetFile, 7 + 9 * currentUpdate, 1);
				else if (millis() - hitAniCount < 240)
					hitAniImg = defenseMap.theCharSets.getCharSetPart(charSetFile, 8 + 9 * currentUpdate, 1);
				else
					hitAniBool = false;
				imageMode(CENTER);
				image(hitAniImg, hitAniPos[0], hitAniPos[1]);
				imageMode(CORNER);
			}

		}

		/**
		 * Asks the current wave for a target within range of the tile centre. It aims where that
		 * enemy will be after half a fireRate, the arrow's flight time, lifted by the sprite's
		 * extra height.
		 */
		public void checkEnemy() {
			int id = defenseMap.enemyWaves.checkEnemy((int) ((0.5f + position[0]) * defenseMap.getTileSize()),
					(int) ((position[1] + 0.5f) * defenseMap.getTileSize()), fireRadius / 2 + towerTileSize / 4, freeze);
			if (id != -1) {

				ENEMY temp = defenseMap.enemyWaves.getEnemy(id);

				shootAtEnemy = temp;

				float[] enemyPos = temp.calcEnemyPosInFuture((int) (fireRate * 0.5f));

				shoot(enemyPos[0], enemyPos[1] - ((temp.enemyTileSize / 2) - (defenseMap.tileSize / 2)));
			}
		}

		/**
		 * Stores the angle, through atan(), of the line between the target and the tower's raised
		 * centre; shoot() picks the half-plane that atan() cannot tell apart.
		 */
		public void calculateShootAngle(float x, float y) {
			// triangle
			float dy = ((position[1] + 0.5f) * defenseMap.getTileSize() - (towerTileSize - defenseMap.tileSize) / 2) - y;
			float dx = ((position[0] + 0.5f) * defenseMap.getTileSize()) - x;
			// dx of 0, a target straight above or below, gives ±π/2 through atan of ±Infinity.
			shootAngle = atan(dy / dx);
		}

		/**
		 * Starts a shot at x, y. shootDirection is 1 when the target lies right of the tile
		 * centre, because atan() only covers -π/2 to π/2.
		 */
		public void shoot(float x, float y) {
			if (x > (position[0] + 0.5f) * defenseMap.getTileSize()) shootDirection = 1;
			else shootDirection = 0;

			calculateShootAngle(x, y);
			arrowPosition[0] = (position[0] + 0.5f) * defenseMap.getTileSize();
			arrowPosition[1] = (position[1] + 0.5f) * defenseMap.getTileSize()
					- ((towerTileSize - defenseMap.tileSize) / 2);
			enemyPosition[0] = x;
			enemyPosition[1] = y;
			shootingCount = millis();
			shooting = true;

			enemyLastHit = millis();
		}

		/**
		 * Health can go below zero, but destruction starts only once.
		 */
		public void enemyDamage(int damage) {
			health -= damage;
			if (health <= 0 && !towerDestroyed) {
				towerDestroyed = true;
				towerDestroyCount = millis();
			}

		}

		/**
		 * For example damage 15 and fireRate 500 give "DMG: 15   FR: 0.5s" followed by the type's
		 * description.
		 */
		public String getDescription() {
			return "DMG: " + damage + "   FR: " + fireRate / 1000f + "s\n" + description;
		}

		/**
		 * The missing health fraction times 10 per level plus 10, truncated, plus 1. Level 0 at 30
		 * of 100 health costs 0.7 * 10 = 7 + 1 = 8; a tower at full health would cost 1.
		 */
		public int getRepairCosts() {
			return ((int) ((1 - ((float) health / (float) maxHealth)) * (currentUpdate * 10 + 10)) + 1);
		}

		public void repairTower() {
			if (defenseMap.theGui.money >= getRepairCosts() && health < maxHealth) {
				defenseMap.theGui.money -= getRepairCosts();
				health = maxHealth;
			}
		}

		/**
		 * Moves to the next level when one is left and the player can pay. The level's stats
		 * replace the current ones, and costs grows so the sell refund includes the upgrade.
		 * Paying ucosts[0] = 50 at level 0 leads to level 1, whose sprites start 9 columns further
		 * right.
		 */
		public void updateTower() {
			if (updates > 0 && updates != currentUpdate && defenseMap.theGui.money >= ucosts[currentUpdate]) {

				damage = udamage[currentUpdate];
				fireRate = ufirerate[currentUpdate];
				fireRadius = ufireradius[currentUpdate];
				costs += ucosts[currentUpdate];

				defenseMap.theGui.money -= ucosts[currentUpdate];

				currentUpdate++;

			}
		}

	}

	// GUI class
	class GUI {

		/**
		 * Player money and lives; towers spend and refund money here directly, and enemies add to
		 * it or take lives.
		 */
		int money;
		int lifes;
		THEMAP defenseMap;

		PImage hudBottom;
		PImage hudTop;

		PImage moneyImg;
		PImage lifeImg;

		PImage hudPlay;
		PImage hudBuild;
		PImage hudMenu;

		// buttons
		BUTTON yesButton, noButton;

		// font
		PFont guiFont;

		float guiScale = 1;
		float menuScale = 1;

		/**
		 * Loads the HUD images and places the YES and NO buttons of the quit dialog below the
		 * screen centre.
		 */
		GUI(int startmoney, int startlifes, float iguiScale, float imenuScale, THEMAP idefenseMap) {
			money = startmoney;
			lifes = startlifes;

			guiScale = iguiScale;
			menuScale = imenuScale;

			hudBottom = loadImage("hud_bottom.png");
			hudTop = loadImage("hud_top.png");
			moneyImg = loadImage("money.png");
			lifeImg = loadImage("life.png");
			hudPlay = loadImage("hud_pause.png");
			hudBuild = loadImage("build.png");

			guiFont = createFont("Arial", 48);

			hudMenu = loadImage("menu.png");

			defenseMap = idefenseMap;

			yesButton = new BUTTON(0, "YES", width / 2 - 120, height / 2 + 40, 60, 26);
			noButton = new BUTTON(0, "NO", width / 2 + 60, height / 2 + 40, 60, 26);

		}

		/**
		 * Draws the money and lives bar, the wave panel, the quit dialog if asked for, and the
		 * pause, build and menu buttons, each group scaled by guiScale.
		 */
		public void display() {

			pushMatrix();
			scale(guiScale);

			if (antiAliasing && globalPlatform==1) tint(255);
			image(hudTop, 0, 0);
			image(moneyImg, 8, 9);
			noTint();
			textFont(guiFont, 15);
			fill(0, 180);
			// Each number is drawn twice, a dark copy and a light copy shifted one pixel up and
			// left, to give a shadow.
			text(money, 27, 24);
			fill(0xffFFF8C8);
			text(money, 27 - 1, 24 - 1);
			if (antiAliasing && globalPlatform==1) tint(255);
			image(lifeImg, 70, 11);
			noTint();
			fill(0, 180);
			text(lifes, 89, 24);
			fill(0xffFFF8C8);
			text(lifes, 89 - 1, 24 - 1);

			popMatrix();

			pushMatrix();
			// The translation keeps the panel's bottom-right corner on the screen corner while it
			// scales: with guiScale 1.2 and width 800 it shifts by -160, and 800 * 1.2 - 160 =
			// 800.
			translate(-((width - 400) * (guiScale - 1)) - (400 * guiScale - 400),
					-((height - 50) * (guiScale - 1)) - (50 * guiScale - 50));
			scale(guiScale);
			imageMode(CORNER);

			if (antiAliasing && globalPlatform==1) tint(255);
			image(hudBottom, width - 400, height - 50);
			noTint();

			textFont(guiFont, 14);
			textAlign(LEFT);
			fill(0, 180);
			text("Wave " + (defenseMap.enemyWaves.currentWave + 1) + " of " + defenseMap.enemyWaves.theWaves.length
					+ " - next wave:", width - 357, height - 7);
			fill(0xffFFF8C8);
			text("Wave " + (defenseMap.enemyWaves.currentWave + 1) + " of " + defenseMap.enemyWaves.theWaves.length
					+ " - next wave:", width - 358, height - 8);
			textAlign(LEFT);

			// icons of the next wave
			defenseMap.enemyWaves.nextEnemies(width - 165, height - 30);

			popMatrix();

			// message if a user tries to leave the game
			if (defenseMap.backToMenu) {
				// Dimmed rounded panel, a third of the screen in each direction, behind the quit
				// question.
				fill(0, 180);
				noStroke();
				rectMode(CENTER);
				rect(width / 2, height / 2, width / 3, height / 3, 20);

				textFont(guiFont, 18);
				fill(255);
				textAlign(CENTER);
				text("Do you really want to quit\nand go back to the menu?", width / 2, height / 2 - 40);

				yesButton.display();
				noButton.display();
			}

			pushMatrix();

			// Here the fixed point is (13, height - 13), the bottom-left corner of the button row,
			// so the buttons grow up and to the right.
			translate(-(guiScale * 13 - 13), -((height - 13) * guiScale - (height - 13)));
			scale(guiScale);

			if (antiAliasing && globalPlatform==1) tint(255);
			image(hudPlay, 13, height - 49);
			image(hudBuild, 65, height - 47);
			image(hudMenu, 105, height - 47);
			noTint();

			popMatrix();
		}

		public void enemyKilled(int plusmoney) {
			money += plusmoney;
		}

		/**
		 * Only the step down to exactly 0 lives ends the match, which sets globalSpeed to 0 and
		 * stops the enemies.
		 */
		public void enemyReachedEnd() {
			lifes--;

			if (lifes == 0)
				defenseMap.theActions.loseGame();
		}

	}

	/**********************************************************************************************************************
	 * Inner-inner class *
	 **********************************************************************************************************************/

	class towerHit {
		/**
		 * Remembers one tower that has hit this enemy, so that its later hits deal more damage.
		 */
		TOWER tower;
		int damage;
		float multiplier;
		/**
		 * Number of times the multiplier is applied on the next getDamage() call.
		 */
		int count = 1;

		towerHit(TOWER itower, int idamage, float imultiplier) {
			tower = itower;
			damage = idamage;
			multiplier = imultiplier;
		}

		/**
		 * Applies the multiplier count times to the base damage, truncating to an int after each
		 * step, then raises count. Base 10 with 1.2 gives 12 on the first call, 14 on the second
		 * (12 * 1.2 = 14.4), and 16 on the third.
		 */
		public int getDamage() {
			int returnVar = damage;

			for (int i = 0; i < count; i++) {
				returnVar *= multiplier;
			}

			count++;

			return returnVar;
		}

	}

	/**********************************************************************************************************************
	 * Comparator for ArrayList sorting *
	 **********************************************************************************************************************/
	class enemyComparator implements Comparator<ENEMY> {
		/**
		 * Sorts enemies by moveComplete, largest first; the int cast makes gaps under one pixel
		 * count as equal.
		 */
		public int compare(ENEMY enemy1, ENEMY enemy2) {

			return (int) (enemy2.moveComplete - enemy1.moveComplete);

		}
	}

	/**
	 * Orders towers and enemies by their y position, largest first. DISPLAY draws from the end of
	 * the list, so objects higher on the screen are drawn first and lower ones cover them.
	 */
	class displayComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {

			float position1;
			float position2;

			if (o1 instanceof TOWER) {
				TOWER temp = (TOWER) o1;
				// A tower is ranked by the centre of its tile row, in map pixels.
				position1 = (temp.position[1] + 0.5f) * defenseMap.tileSize;
			} else {
				ENEMY temp = (ENEMY) o1;

				// block others
				if (!temp.enemyDied && !temp.enemyAlive && (temp.moveDirection == 1 || temp.moveDirection == 2)) position1 = -50;
				else position1 = temp.position[1];
			}

			if (o2 instanceof TOWER) {
				TOWER temp = (TOWER) o2;
				position2 = (temp.position[1] + 0.5f) * defenseMap.tileSize;
			} else {
				ENEMY temp = (ENEMY) o2;

				if (!temp.enemyDied && !temp.enemyAlive && (temp.moveDirection == 1 || temp.moveDirection == 2))
					position2 = -50;
				else
					position2 = temp.position[1];
			}

			// Enemies dying while facing left or right get -50, which puts them last in the list;
			// DISPLAY draws them first, under everything else.
			return (int) (position2 - position1);

		}
	}

	/**********************************************************************************************************************
	 * Display objects for sorting *
	 **********************************************************************************************************************/
	// class for sorting display objects
	class DISPLAY {

		/**
		 * Rebuilt and emptied every frame; it holds towers and enemies only for sorting and
		 * drawing.
		 */
		ArrayList displayItems;
		THEMAP defenseMap;

		DISPLAY(THEMAP idefenseMap) {
			defenseMap = idefenseMap;
			displayItems = new ArrayList();
		}

		/**
		 * Collects towers and the current wave's enemies, advances the wave state, and draws
		 * everything sorted by depth. Wave completion and enemy release are checked here, so they
		 * only advance while the map is displayed.
		 */
		public void display() {
			displayItems.addAll(defenseMap.theTowers.towers);
			
			if (defenseMap.enemyWaves.started) {
				displayItems.addAll(defenseMap.enemyWaves.theWaves[defenseMap.enemyWaves.currentWave].theWave);

				// When the wave ends here, this frame still draws the old wave's enemies collected
				// above. The release check then runs on the new wave, which releases nothing until
				// ACTIONS starts it.
				defenseMap.enemyWaves.waveComplete();
				defenseMap.enemyWaves.theWaves[defenseMap.enemyWaves.currentWave].calcEnemyDistance();
			}

			Object temp;

			// order by position
			Collections.sort(displayItems, new displayComparator());

			for (int i = displayItems.size() - 1; i >= 0; i--) {

				temp = displayItems.get(i);
				if (temp instanceof TOWER) {
					TOWER temp2 = (TOWER) temp;
					temp2.display();
				} else {
					ENEMY temp2 = (ENEMY) temp;
					temp2.display();
				}
			}

			// Cleared so the next frame does not draw objects twice.
			displayItems.clear();
		}

	}

	/**********************************************************************************************************************
	 * Input handler class *
	 **********************************************************************************************************************/
	class INPUT {
		/**
		 * At most one of buildMenu and towerMenu is open at a time; any map tap while one is open
		 * closes it.
		 */
		THEMAP defenseMap;
		BUILDMENU buildMenu;
		TOWERMENU towerMenu;
		/**
		 * Set when a tap resumes play, so that the same tap does not also build or open a menu;
		 * cleared at the end of every mouseClick().
		 */
		boolean justPaused = false;

		INPUT(THEMAP idefenseMap) {
			defenseMap = idefenseMap;
		}

		/**
		 * Changes the zoom by z, keeps it between 1 and 1.5, then pulls the pan back inside the
		 * map.
		 */
		public void zoom(float z) {
			defenseMap.zoom += z;
			if (defenseMap.zoom < 1)
				defenseMap.zoom = 1;
			if (defenseMap.zoom > 1.5f)
				defenseMap.zoom = 1.5f;
			checkBorders();
		}

		public void scroll(float x, float y) {
			defenseMap.centerX += x;
			defenseMap.centerY += y;

			checkBorders();
		}

		/**
		 * Keeps the map covering the screen. The map's left edge is drawn at centerX - (width /
		 * 2)(zoom - 1), so centerX may be at most that term. At zoom 1.5 and width 800 the largest
		 * centerX is 200; with a 1000 px map the smallest is 800 - 1500 + 200 = -500.
		 */
		public void checkBorders() {
			if (defenseMap.centerX > (width / 2) * (defenseMap.zoom - 1))
				defenseMap.centerX = (width / 2) * (defenseMap.zoom - 1);
			if (defenseMap.centerX < width - (defenseMap.mapWidth * defenseMap.zoom) + (width / 2)
					* (defenseMap.zoom - 1))
				defenseMap.centerX = width - (defenseMap.mapWidth * defenseMap.zoom) + (width / 2)
						* (defenseMap.zoom - 1);
			if (defenseMap.centerY > (height / 2) * (defenseMap.zoom - 1))
				defenseMap.centerY = (height / 2) * (defenseMap.zoom - 1);
			if (defenseMap.centerY < height - (defenseMap.mapHeight * defenseMap.zoom) + (height / 2)
					* (defenseMap.zoom - 1))
				defenseMap.centerY = height - (defenseMap.mapHeight * defenseMap.zoom) + (height / 2)
						* (defenseMap.zoom - 1);
		}

		// getters
		public int mapToWinX(float x) {
			// Map to screen position with the zoom around the screen centre but without the pan,
			// which INPUT.display() applies as a translation.
			return (int) ((x - width / 2) * defenseMap.zoom + width / 2);
		}

		public int mapToWinY(float y) {
			return (int) ((y - height / 2) * defenseMap.zoom + height / 2);
		}

		/**
		 * Screen to map position, which keeps the zoom factor: it returns the map coordinate times
		 * zoom. pixelToTiles() and the menus' mouseOver() expect that scaled value.
		 */
		public int winToMapX(float x) {
			return (int) (x + (width / 2) * (defenseMap.zoom) - (width / 2) - defenseMap.centerX);
		}

		public int winToMapY(float y) {
			return (int) (y + (height / 2) * (defenseMap.zoom) - (height / 2) - defenseMap.centerY);
		}

		/**
		 * Handles one tap during a match: the HUD buttons first, then the quit dialog, then the
		 * map (build menu, tower menu, opening a tower menu or a build menu), in that order.
		 */
		public void mouseClick() {

			// gui stuff

			if (mouseXp <= 49 * hudScale && mouseXp >= 13 && mouseYp >=  height - 49 * hudScale && mouseYp <= height - 13) {

				// Pausing sets globalSpeed to 0, which freezes every timer-based interval and
				// every movement; the button image switches between pause and play.
				if (!defenseMap.pause) {
					defenseMap.theGui.hudPlay = loadImage("hud_play.png");
					globalSpeed = 0;
					defenseMap.pause = true;
				} else {
					defenseMap.theGui.hudPlay = loadImage("hud_pause.png");
					globalSpeed = 1;
					defenseMap.pause = false;
					justPaused = true;
				}

			}

			// The build button toggles the green build overlay; a tap anywhere else hides it.
			if (mouseXp <= 85 * hudScale && mouseXp >= 62*hudScale && mouseYp >= height - 47 * hudScale && mouseYp <= height - 13) {
				if (defenseMap.showBuildAreas)
					defenseMap.showBuildAreas = false;
				else
					defenseMap.showBuildAreas = true;
			} else
				defenseMap.showBuildAreas = false;
			

			// The menu button pauses and opens the quit dialog.
			if (mouseXp <= 135 * hudScale && mouseXp >= 105*hudScale && mouseYp >= height - 47 * hudScale && mouseYp <= height - 13) {
				globalSpeed = 0;
				defenseMap.pause = true;
				defenseMap.backToMenu = true;
			} 

			// quit dialog
			if (defenseMap.backToMenu) {
				// YES ends the match at the end of this frame's map drawing; NO resumes play and
				// marks the tap as used.
				if (defenseMap.theGui.yesButton.mouseOverButton())
					defenseMap.backToMenuApply = true;
				else if (defenseMap.theGui.noButton.mouseOverButton()) {
					defenseMap.backToMenu = false;
					globalSpeed = 1;
					defenseMap.pause = false;
					justPaused = true;
				}
			}

			// game interaction
			if (!defenseMap.defeated) {
				// Map taps do nothing while paused, in the quit dialog, or on the tap that resumed
				// play.
				if (!defenseMap.pause && !justPaused) {

					// get if is tower
					int isTower = defenseMap.theTowers.isTower(winToMapX(mouseXp), winToMapY(mouseYp));

					// build menu shown
					if (buildMenu != null) {

						// A tap while the build menu is open buys the touched icon's tower on the
						// menu's tile or simply closes the menu; either way, no other menu opens
						// on the same tap.
						int i = buildMenu.mouseOver(winToMapX(mouseXp), winToMapY(mouseYp));

						if (i != -1) {
							defenseMap.theTowers.addTower(i, buildMenu.bmPosition[0], buildMenu.bmPosition[1]);
							// clear menu
							buildMenu = null;
						} else
							buildMenu = null;

					}
					// tower menu shown
					else if (towerMenu != null) {
						int k = towerMenu.mouseOver(winToMapX(mouseXp), winToMapY(mouseYp));

						// selected option
						if (k != -1) {
							// Icon 0 repairs, 1 upgrades and refreshes the info text, 2 sells the
							// tower and closes the menu. The menu stays open after a repair or
							// upgrade.
							switch (k) {
							case 0:
								towerMenu.tmActive.repairTower();
								break;
							case 1:
								towerMenu.tmActive.updateTower();
								towerMenu.tmInfo.updateDesc(towerMenu.tmActive.getDescription());
								break;
							case 2:
								defenseMap.theTowers.sellTower(towerMenu.tmActive);

								// close tower menu
								towerMenu.closeMenu();
								towerMenu = null;
								break;
							}

						}
						// remove tower menu
						else {
							// close tower menu
							towerMenu.closeMenu();
							towerMenu = null;
						}
					}
					else if (isTower != -1) {
						// show tower menu
						towerMenu = new TOWERMENU(defenseMap, isTower);
						// Animation rows are {kind, from, to, duration ms, delay ms, loop}. Kinds
						// 1 and 2 move x and y and kind 0 scales. Moving from the tile's screen
						// point to 0 while scaling from 0 to 1 keeps that point fixed, so the menu
						// grows out of the tapped tile in 180 ms.
						defenseMap.theAnimations.addAnimation(towerMenu,
								new int[][] {
										{
												1,
												mapToWinX((towerMenu.bmPosition[0] + 0.5f) * defenseMap.tileSize),
												0, 180, 0, 0 },
										{
												2,
												mapToWinY((towerMenu.bmPosition[1] + 0.5f) * defenseMap.tileSize),
												0, 180, 0, 0 }, { 0, 0, 1, 180, 0, 0 } });
						// A looping blue-channel tint on the selected tower, from 255 to 0 and
						// back every 500 ms; TOWERMENU.closeMenu() removes it.
						if (globalPlatform!=2) defenseMap.theAnimations.addAnimation(defenseMap.theTowers.getTower(isTower),
								new int[][] { { 6, 255, 0, 500, 0, 1 } });
					} else if (defenseMap.canBuild(winToMapX(mouseXp), winToMapY(mouseYp))) {
						// show build menu
						buildMenu = new BUILDMENU(defenseMap);
						// The build menu opens with the same growing animation, from the tapped
						// tile.
						defenseMap.theAnimations.addAnimation(
								buildMenu,
								new int[][] { { 1, mapToWinX((buildMenu.bmPosition[0] + 0.5f) * defenseMap.tileSize),
										0, 180, 0, 0 },
										{ 2, mapToWinY((buildMenu.bmPosition[1] + 0.5f) * defenseMap.tileSize), 0, 180,
												0, 0 }, { 0, 0, 1, 180, 0, 0 } });
					}
				}
			}

			justPaused = false;
		}

		/**
		 * Both menus are drawn with the map's pan applied; the zoom is built into their own
		 * coordinates.
		 */
		public void display() {
			pushMatrix();
			translate(defenseMap.centerX, defenseMap.centerY);

			if (buildMenu != null)
				buildMenu.display();

			if (towerMenu != null)
				towerMenu.display();

			popMatrix();
		}

	}

	/**********************************************************************************************************************
	 * tower build menu class *
	 **********************************************************************************************************************/
	// show menu to build towers
	class BUILDMENU {
		// iconcount = menu options
		int iconCount;
		/**
		 * iconSize comes from the first tower type and is used for every icon.
		 */
		int iconSize;
		/**
		 * Tile indices of the tapped tile; the menu is centred on it and new towers are placed
		 * there.
		 */
		int[] bmPosition;
		int bmRadius;
		float bmAngle;
		PImage[] towerIcons;
		int distanceFromBorderX = 0;
		int distanceFromBorderY = 0;
		THEMAP defenseMap;
		PFont font;

		// constructor
		BUILDMENU(THEMAP idefenseMap) {
			// Must be built while inputHandler exists, because the tile is taken from the current
			// tap through inputHandler.winToMapX/Y.
			defenseMap = idefenseMap;

			// position
			bmPosition = pixelToTiles(inputHandler.winToMapX(mouseXp), inputHandler.winToMapY(mouseYp), defenseMap.tileSize);
			iconCount = defenseMap.theTowers.towerTypes.length;
			iconSize = defenseMap.theTowers.towerTypes[0].towerIconSize;

			// load images
			towerIcons = new PImage[iconCount];
			for (int i = 0; i < iconCount; i++) {
				towerIcons[i] = loadImage(defenseMap.mapPath + "/data/" + defenseMap.theTowers.towerTypes[i].towerIcon);
			}

			// radius of the menu
			bmRadius = (int) (iconSize * 1.5f * iconCount / TWO_PI);
			// The ring's circumference allows about 1.5 icon widths per icon: 4 icons of 40 px
			// give 240 / 2π, about 38 px. The minimum radius is 0.6 icons, 24 px here.
			bmAngle = TWO_PI / iconCount;

			// min distance
			if (bmRadius < iconSize * 0.6f)
				bmRadius = (int) (iconSize * 0.6f);

			// check borders
			if (bmPosition[0] == 0)
				distanceFromBorderX = bmRadius + iconSize / 2 - defenseMap.tileSize / 2;
			// On the first or last column or row the ring is shifted inward by its radius plus
			// half an icon minus half a tile, 38 + 20 - 16 = 42 px in that example, so no icon
			// lies off the map.
			if (bmPosition[0] == defenseMap.mapSize[0] - 1)
				distanceFromBorderX = -(bmRadius + iconSize / 2 - defenseMap.tileSize / 2);

			if (bmPosition[1] == 0)
				distanceFromBorderY = bmRadius + iconSize / 2 - defenseMap.tileSize / 2;
			if (bmPosition[1] == defenseMap.mapSize[1] - 1)
				distanceFromBorderY = -(bmRadius + iconSize / 2 - defenseMap.tileSize / 2);

			// font
			font = createFont("Arial", 48);

		}

		/**
		 * Draws the ring of tower icons with prices, dimming the ones the player cannot afford.
		 */
		public void display() {

			defenseMap.theAnimations.animate(this);

			pushMatrix();

			int x = inputHandler.mapToWinX((bmPosition[0] + 0.5f) * defenseMap.tileSize + distanceFromBorderX);
			int y = inputHandler.mapToWinY((bmPosition[1] + 0.5f) * defenseMap.tileSize + distanceFromBorderY);
			// Translating by -x(s - 1) and -y(s - 1) before scaling by s keeps the ring centre (x,
			// y) in place while the ring scales by menuScale.
			translate(-x * (defenseMap.theGui.menuScale - 1), -y * (defenseMap.theGui.menuScale - 1));
			scale(defenseMap.theGui.menuScale);

			ellipseMode(CENTER);
			noFill();
			stroke(204, 255, 153, 200);
			ellipse(x, y, bmRadius * 2, bmRadius * 2);
			ellipseMode(CORNER);

			for (int i = 0; i < iconCount; i++) {
				imageMode(CENTER);

				if (antiAliasing && globalPlatform==1) tint(255);
				if (defenseMap.theGui.money < defenseMap.theTowers.towerTypes[i].costs)
					tint(150, 200);

				// Icon i sits at angle i * bmAngle, with sin for x and cos for y, so icon 0 is
				// straight below the centre and the rest follow around the ring.
				image(towerIcons[i], x + sin(bmAngle * i) * bmRadius, y + cos(bmAngle * i) * bmRadius, iconSize,
						iconSize);

				textAlign(CENTER);
				textFont(font, 10);
				fill(0, 190);
				noStroke();
				rectMode(CENTER);
				rect(x + sin(bmAngle * i) * bmRadius, y + cos(bmAngle * i) * bmRadius + (iconSize / 5) + 2, iconSize
						* 0.8f, iconSize / 3);
				fill(255);
				text(defenseMap.theTowers.towerTypes[i].costs + " $", x + sin(bmAngle * i) * bmRadius, y
						+ cos(bmAngle * i) * bmRadius + (iconSize / 3) + 1);
				textAlign(LEFT);

				imageMode(CORNER);
				rectMode(CORNER);
				noTint();
			}

			popMatrix();

			defenseMap.theAnimations.animateEnd(this);

		}

		/**
		 * Returns the icon under the zoomed map point x, y, or -1. The centre is scaled by zoom
		 * and the ring radius by menuScale, matching what display() draws, and the hit radius is
		 * half an icon plus 4 px.
		 */
		public int mouseOver(int x, int y) {

			int returnVar = -1;
			float distance;

			for (int i = 0; i < iconCount; i++) {
				distance = dist(x, y, ((bmPosition[0] + 0.5f) * defenseMap.tileSize + distanceFromBorderX)
						* defenseMap.zoom + sin(bmAngle * i) * (bmRadius * defenseMap.theGui.menuScale),
						((bmPosition[1] + 0.5f) * defenseMap.tileSize + distanceFromBorderY) * defenseMap.zoom
								+ cos(bmAngle * i) * (bmRadius * defenseMap.theGui.menuScale));

				if (distance <= iconSize / 2 + 4) {
					returnVar = i;
					break;
				}

			}

			return returnVar;
		}
	}

	/**********************************************************************************************************************
	 * tower options menu class *
	 **********************************************************************************************************************/
	class TOWERMENU {

		/**
		 * Tower being inspected; its range circle is shown until closeMenu().
		 */
		TOWER tmActive;
		int iconCount = 3;
		int iconSize = 30;
		int[] bmPosition;
		int bmRadius;
		float bmAngle;
		PImage[] towerIcons;
		int distanceFromBorderX = 0;
		int distanceFromBorderY = 0;
		THEMAP defenseMap;
		TOWERINFO tmInfo;
		PFont font;

		/**
		 * Opens the repair, upgrade and sell ring for tower id on the tapped tile and slides in
		 * the tower's info box.
		 */
		TOWERMENU(THEMAP idefenseMap, int id) {
			defenseMap = idefenseMap;

			bmPosition = pixelToTiles(inputHandler.winToMapX(mouseXp), inputHandler.winToMapY(mouseYp), defenseMap.tileSize);
			tmActive = defenseMap.theTowers.getTower(id);
			tmActive.drawTowerRadius = true;

			// load images
			towerIcons = new PImage[iconCount];
			towerIcons[0] = loadImage("repair_icon.png");
			towerIcons[1] = loadImage("update_icon.png");
			towerIcons[2] = loadImage("sell_icon.png");

			// radius of the menu
			bmRadius = (int) (iconSize * 1.5f * iconCount / TWO_PI);
			// Three 30 px icons give 135 / 2π, about 21 px, which is below the minimum of 1.1
			// icons, so the radius becomes 33 px.
			bmAngle = TWO_PI / iconCount;

			// min distance
			if (bmRadius < iconSize * 1.1f)
				bmRadius = (int) (iconSize * 1.1f);

			// tower info
			tmInfo = new TOWERINFO(tmActive.getDescription(), defenseMap);
			// The info box slides in from 210 px to the right over 180 ms.
			defenseMap.theAnimations.addAnimation(tmInfo, new int[][] { { 1, 210, 0, 180, 0, 0 } });

			// font for text
			font = createFont("Arial", 48);

			// check borders
			if (bmPosition[0] == 0)
				distanceFromBorderX = bmRadius + iconSize / 2 - defenseMap.tileSize / 2;
			// Same inward shift as the build menu on edge tiles.
			if (bmPosition[0] == defenseMap.mapSize[0] - 1)
				distanceFromBorderX = -(bmRadius + iconSize / 2 - defenseMap.tileSize / 2);

			if (bmPosition[1] == 0)
				distanceFromBorderY = bmRadius + iconSize / 2 - defenseMap.tileSize / 2;
			if (bmPosition[1] == defenseMap.mapSize[1] - 1)
				distanceFromBorderY = -(bmRadius + iconSize / 2 - defenseMap.tileSize / 2);

		}

		/**
		 * Draws the three option icons with their prices and dims the ones that cannot be used,
		 * then the info box.
		 */
		public void display() {

			defenseMap.theAnimations.animate(this);

			pushMatrix();

			int x = inputHandler.mapToWinX((bmPosition[0] + 0.5f) * defenseMap.tileSize + distanceFromBorderX);
			int y = inputHandler.mapToWinY((bmPosition[1] + 0.5f) * defenseMap.tileSize + distanceFromBorderY);
			translate(-x * (defenseMap.theGui.menuScale - 1), -y * (defenseMap.theGui.menuScale - 1));
			scale(defenseMap.theGui.menuScale);

			for (int i = 0; i < iconCount; i++) {
				imageMode(CENTER);

				if (antiAliasing && globalPlatform==1) tint(255);
				// Upgrade is dimmed with no level left or too little money; the earlier tests
				// short-circuit, so ucosts is not read for towers without upgrades.
				if (i == 1
						&& (tmActive.updates == 0 || tmActive.currentUpdate == tmActive.updates || defenseMap.theGui.money < tmActive.ucosts[tmActive.currentUpdate]))
					tint(150, 200);
				if (i == 0 && (tmActive.health == tmActive.maxHealth || defenseMap.theGui.money < tmActive.getRepairCosts()))
					tint(150, 200);

				image(towerIcons[i], x + sin(bmAngle * i) * bmRadius, y + cos(bmAngle * i) * bmRadius, iconSize,
						iconSize);

				imageMode(CORNER);
				noTint();

				// rects and text
				textAlign(CENTER);
				textFont(font, 10);
				fill(0, 190);
				noStroke();
				rectMode(CENTER);
				rect(x + sin(bmAngle * i) * bmRadius, y + cos(bmAngle * i) * bmRadius + (iconSize / 5), iconSize * 0.8f,
						iconSize / 3);
				fill(255);

				// Labels show the repair price (0 at full health), the next upgrade's price (0
				// when none is left) and the sell refund.
				int tempcosts = 0;

				switch (i) {
				case 0:
					if (tmActive.health != tmActive.maxHealth)
						tempcosts = tmActive.getRepairCosts();
					break;
				case 1:
					if (tmActive.updates > 0 && tmActive.currentUpdate != tmActive.updates)
						tempcosts = tmActive.ucosts[tmActive.currentUpdate];
					break;
				case 2:
					tempcosts = (int) (tmActive.costs * 0.8f);
					break;
				}

				text(tempcosts + " $", x + sin(bmAngle * i) * bmRadius, y + cos(bmAngle * i) * bmRadius
						+ (iconSize / 3) - 1);
				textAlign(LEFT);
				imageMode(CORNER);
				rectMode(CORNER);

			}

			popMatrix();

			defenseMap.theAnimations.animateEnd(this);

			// The info box undoes the pan itself, so it is drawn after this menu's own matrix has
			// been popped.
			tmInfo.display();

		}

		/**
		 * Stops the selected tower's blinking and hides its range circle.
		 */
		public void closeMenu() {
			defenseMap.theAnimations.removeAnimation(tmActive);

			tmActive.drawTowerRadius = false;
		}

		/**
		 * Same hit test as BUILDMENU.mouseOver(), for the three option icons.
		 */
		public int mouseOver(int x, int y) {

			int returnVar = -1;
			float distance;

			for (int i = 0; i < iconCount; i++) {
				distance = dist(x, y, ((bmPosition[0] + 0.5f) * defenseMap.tileSize + distanceFromBorderX)
						* defenseMap.zoom + sin(bmAngle * i) * (bmRadius * defenseMap.theGui.menuScale),
						((bmPosition[1] + 0.5f) * defenseMap.tileSize + distanceFromBorderY) * defenseMap.zoom
								+ cos(bmAngle * i) * (bmRadius * defenseMap.theGui.menuScale));
				if (distance <= iconSize / 2 + 4) {
					returnVar = i;
					break;
				}

			}

			return returnVar;
		}
	}

	/**********************************************************************************************************************
	 * Tower information display *
	 **********************************************************************************************************************/
	// displays what the currently selected tower can do
	class TOWERINFO {
		String desc;
		THEMAP defenseMap;
		PFont font;

		/**
		 * A 180 by 30 box with corners of radius 10, placed 20 px from the right edge and 60 px
		 * above the bottom.
		 */
		int x = width - 200;
		int y = height - 90;
		int w = 180;
		int h = 30;
		float rx = 10;
		float ry = 10;

		TOWERINFO(String idesc, THEMAP idefenseMap) {
			desc = idesc;

			defenseMap = idefenseMap;

			// font for text
			font = createFont("Arial", 10);
		}

		public void updateDesc(String idesc) {
			desc = idesc;
		}

		/**
		 * The first translation undoes the pan that INPUT.display() applied; that outer matrix is
		 * popped later. The next translation keeps the screen's bottom-right corner fixed while
		 * the box scales with guiScale.
		 */
		public void display() {
			translate(-defenseMap.centerX, -defenseMap.centerY);
			pushMatrix();
			translate(-((width - w - 20) * (defenseMap.theGui.guiScale - 1))
					- ((w + 20) * defenseMap.theGui.guiScale - (w + 20)), -((height - (h + 60)) * (defenseMap.theGui.guiScale - 1))
					- ((h + 60) * defenseMap.theGui.guiScale - (h + 60)));
			scale(defenseMap.theGui.guiScale);

			noStroke();
			fill(0, 160);

			defenseMap.theAnimations.animate(this);

			// A rounded rectangle built from straight edges and Bézier corners.
			beginShape();
			vertex(x, y + ry);
			bezierVertex(x, y, x, y, x + rx, y);
			vertex(x + w - rx, y);
			bezierVertex(x + w, y, x + w, y, x + w, y + ry);
			vertex(x + w, y + h - ry);
			bezierVertex(x + w, y + h, x + w, y + h, x + w - rx, y + h);
			vertex(x + rx, y + h);
			bezierVertex(x, y + h, x, y + h, x, y + h - ry);
			endShape(CLOSE);

			fill(255);
			textFont(font);
			textLeading(14);
			text(desc, x + 5, y + 12);

			popMatrix();

			defenseMap.theAnimations.animateEnd(this);

		}

	}

	/**********************************************************************************************************************
	 * GAME MAIN MENU *
	 **********************************************************************************************************************/
	class MENU {

		/**
		 * Every submenu is drawn each frame at its own vertical offset; only the one under the
		 * current screen index is visible.
		 */
		MAINMENU theMainMenu;
		PLAYMENU thePlayMenu;
		CREDITSMENU theCreditsMenu;
		OPTIONSMENU theOptionsMenu;
		AFTERMATCH theAfterMatchMenu;

		/**
		 * Screen index: 0 main, 1 play, -1 credits, -2 options, 2 after-match. Each submenu
		 * translates itself by its index times the height, and display() translates by minus the
		 * current index, so the current screen sits at the origin.
		 */
		int screen = 0;
		int screenTemp = 0;
		boolean screenChanging = false;

		/**
		 * Builds every submenu afresh, so the play menu reloads maps.xml and the options menu
		 * takes over the current option flags each time a menu is created.
		 */
		MENU(int iscreen, boolean wonTheGame) {
			theMainMenu = new MAINMENU();
			thePlayMenu = new PLAYMENU();
			theCreditsMenu = new CREDITSMENU();
			theOptionsMenu = new OPTIONSMENU();
			theAfterMatchMenu = new AFTERMATCH(wonTheGame);

			screen = iscreen;
		}

		/**
		 * Applies the slide animation, switches the screen index on the first frame after
		 * changeScreen(), then draws every submenu.
		 */
		public void display() {

			theAnimations.animate(this);

			if (screenChanging) {
				screenChanging = false;
				screen = screenTemp;
			}

			pushMatrix();
			translate(0, -(height * screen));

			background(0);
			if (theMainMenu != null)
				theMainMenu.display();
			if (theCreditsMenu != null)
				theCreditsMenu.display();
			if (thePlayMenu != null)
				thePlayMenu.display();
			if (theOptionsMenu != null)
				theOptionsMenu.display();
			if (theAfterMatchMenu != null)
				theAfterMatchMenu.display();

			popMatrix();

			theAnimations.animateEnd(this);
		}

		/**
		 * Taps go only to the submenu of the current screen.
		 */
		public void mouseClicked() {
			if (screen == -1)
				theCreditsMenu.mouseClicked();
			if (screen == 0)
				theMainMenu.mouseClicked();
			if (screen == 1)
				thePlayMenu.mouseClicked();
			if (screen == 2)
				theAfterMatchMenu.mouseClicked();
			if (screen == -2)
				theOptionsMenu.mouseClicked();
		}

		public void scroll(float y) {
			if (thePlayMenu != null && screen == 1)
				thePlayMenu.scroll(y);
		}

		/**
		 * Slides from the current screen to screen i. The index switches at once, and a y
		 * translation from height * (i - screen) back to 0 over 400 ms keeps the old screen in
		 * view at the start. Going from 1 to 0 animates from -height to 0.
		 */
		public void changeScreen(int i) {
			thePlayMenu.centerY = 0;
			int yOffset = height * (i - screen);
			screenTemp = i;
			screenChanging = true;
			theAnimations.addAnimation(this, new int[][] { { 2, yOffset, 0, 400, 0, 0 } });
		}
	}

	class MAINMENU {
		PImage backgroundImage;

		BUTTON playButton, exitButton, creditsButton, optionsButton;

		// button space
		float buttonDistance;

		/**
		 * With width 800, four 130 px buttons leave (800 - 520) / 5 = 56 px gaps.
		 */
		MAINMENU() {
			// btn space
			buttonDistance = (width - (130 * 4)) / 5;

			// The logo image drawn at the top of the main menu.
			backgroundImage = loadImage("logo_dm.png");

			// load buttons
			playButton = new BUTTON(0, "PLAY", parseInt(buttonDistance), height - 65, 130, 26);
			creditsButton = new BUTTON(0, "CREDITS", parseInt(buttonDistance * 2) + 130, height - 65, 130, 26);
			// Platform 2 has no exit button; both display() and mouseClicked() test the platform
			// before using it.
			if (globalPlatform!=2) exitButton = new BUTTON(0, "EXIT", parseInt(buttonDistance * 4) + (130 * 3), height - 65, 130,26);
			optionsButton = new BUTTON(0, "OPTIONS", parseInt(buttonDistance * 3) + (130 * 2), height - 65, 130, 26);

			// animations
			theAnimations.addAnimation(playButton, new int[][] { { 2, 200, 0, 800, 1000, 0 } });
			// Each button slides up 200 px over 800 ms, with delays of 1000 to 1300 ms so they
			// arrive one after another. The last row fades the menu's images in from alpha 0 to
			// 255 over one second.
			theAnimations.addAnimation(creditsButton, new int[][] { { 2, 200, 0, 800, 1100, 0 } });
			if (globalPlatform!=2) theAnimations.addAnimation(exitButton, new int[][] { { 2, 200, 0, 800, 1300, 0 } });
			theAnimations.addAnimation(optionsButton, new int[][] { { 2, 200, 0, 800, 1200, 0 } });
			theAnimations.addAnimation(this, new int[][] { { 3, 0, 255, 1000, 0, 0 } });
		}

		public void display() {

			theAnimations.animate(this);

			imageMode(CENTER);
			// The logo is centred horizontally, with its top 40 px below the screen top.
			image(backgroundImage, width / 2, backgroundImage.height / 2 + 40);
			playButton.display();
			if (globalPlatform!=2) exitButton.display();
			creditsButton.display();
			optionsButton.display();

			theAnimations.animateEnd(this);

		}

		public void mouseClicked() {
			if (playButton.mouseOverButton())
				theMenu.changeScreen(1);
			else if (creditsButton.mouseOverButton())
				theMenu.changeScreen(-1);
			else if (optionsButton.mouseOverButton())
				theMenu.changeScreen(-2);
			else if (globalPlatform!=2 && exitButton.mouseOverButton())
				exit();

		}

	}

	/**
	 * Options screen with three toggle buttons for the global option flags.
	 */
	class OPTIONSMENU {
		PFont menuFont;

		BUTTON backButton, hqButton, aaButton, fpsButton;

		OPTIONSMENU() {
			// font for text
			menuFont = createFont("bitterregular.ttf", 48);

			backButton = new BUTTON(0, "BACK", 65, height - 65, 110, 26);
			hqButton = new BUTTON(1, "HQ GRAPHICS", 65, 65, 160, 26);
			aaButton = new BUTTON(1, "ENABLE AA", 65, 140, 160, 26);
			fpsButton = new BUTTON(1, "SHOW FPS", 65, 215, 160, 26);

			// The menu is built again after each match: its toggles start as the options stand.
			hqButton.isActive = highGraphicsQuality;
			aaButton.isActive = antiAliasing;
			fpsButton.isActive = showFps;
		}

		public void display() {
			pushMatrix();
			translate(0, -height * 2);

			backButton.display();

			hqButton.display();
			aaButton.display();
			fpsButton.display();

			textFont(menuFont, 14);
			fill(230);

			text("Click to enable high quality graphics:\nthis costs a lot of performance.", 260, 70);
			text("Click to enable Anti Aliasing:\nthis costs even more performance.", 260, 145);
			text("Click to show the current framerate\nper second.", 260, 220);

			popMatrix();
		}

		/**
		 * Each toggle flips the button and the matching global flag. Anti-aliasing and the frame
		 * counter take effect at once; the high-quality setting applies from the next map build.
		 */
		public void mouseClicked() {
			if (backButton.mouseOverButton())
				theMenu.changeScreen(0);
			else if (hqButton.mouseOverButton()) {
				if (!hqButton.isActive) {
					hqButton.isActive = true;
					highGraphicsQuality = true;
				} else {
					hqButton.isActive = false;
					highGraphicsQuality = false;
				}
			} else if (aaButton.mouseOverButton()) {
				if (!aaButton.isActive) {
					aaButton.isActive = true;
					antiAliasing = true;
				} else {
					aaButton.isActive = false;
					antiAliasing = false;
				}
			} else if (fpsButton.mouseOverButton()) {
				if (!fpsButton.isActive) {
					fpsButton.isActive = true;
					showFps = true;
				} else {
					fpsButton.isActive = false;
					showFps = false;
				}
			}

		}
	}

	class PLAYMENU {

		// menuFont
		PFont menuFont;

		// xml
		XML xmlData;
		/**
		 * Difficulty passed to the map: 1, 2 or 3 multiplies enemy health and damage. NORMAL (2)
		 * is preselected.
		 */
		int hardness = 2;

		// maps
		BUTTON[] mapButtons;

		// ArrayList for custom maps
		ArrayList customMaps;
		/**
		 * customMaps holds one String[4] per custom map (name, folder, logo, size text), in the
		 * same order as customMapButtons.
		 */
		ArrayList customMapIcons;
		ArrayList customMapButtons;

		// 0: name, 1: url, 2: image, 3: size
		String[][][] theMaps;

		// map positions
		int posTopMaps = 120;
		/**
		 * Width of the map list column, centred on the screen.
		 */
		int mapsWidth = 400;
		PImage[] theMapIcons;
		/**
		 * Index of the selected standard map; customMapPicked is -1 unless a custom map is chosen,
		 * and when it is set it takes precedence.
		 */
		int mapPicked = -1;
		int customMapPicked = -1;

		BUTTON backButton, playGameButton;
		BUTTON easyButton, normalButton, hardButton;

		// button space
		float buttonDistance;

		// scroll y!
		int centerY = 0;

		/**
		 * Builds the play screen from maps.xml and, in developer mode on platform 0, from the
		 * custom-maps folder. The first standard map starts selected.
		 */
		PLAYMENU() {
			// font for text
			menuFont = createFont("bitterregular.ttf", 48);

			// button space
			buttonDistance = (width - (110 * 3)) / 4;

			// init lists
			customMaps = new ArrayList();
			customMapIcons = new ArrayList();
			customMapButtons = new ArrayList();

			// load buttons
			backButton = new BUTTON(0, "BACK", 65, height - 65, 110, 26);
			playGameButton = new BUTTON(0, "PLAY", width - 65 - 110, height - 65, 110, 26);
			easyButton = new BUTTON(1, "EASY", parseInt(buttonDistance), 40, 110, 26);
			normalButton = new BUTTON(1, "NORMAL", parseInt(buttonDistance * 2) + 110, 40, 110, 26);
			hardButton = new BUTTON(1, "HARD", parseInt(buttonDistance * 3) + (110 * 2), 40, 110, 26);

			normalButton.isActive = true;
			playGameButton.isLocked = true;

			// load xml data
			xmlData = loadXML("maps.xml");

			// map data
			XML[] xmlMaps = xmlData.getChildren("standardmaps/map");

			// data stuff
			// 0->name
			// 1->url
			// 2->image
			// 3->size
			theMaps = new String[2][xmlMaps.length][4];

			// Only theMaps[0] is filled; per map it holds name, folder, icon file and size text.
			mapButtons = new BUTTON[xmlMaps.length];
			theMapIcons = new PImage[xmlMaps.length];

			// fill in map data
			for (int i = 0; i < xmlMaps.length; i++) {
				theMaps[0][i][0] = xmlMaps[i].getString("name");
				theMaps[0][i][1] = xmlMaps[i].getString("url");
				theMaps[0][i][2] = xmlMaps[i].getString("img");

				// A map with an empty img attribute gets no icon; display() makes the same test
				// before drawing it.
				if (!"".equals(theMaps[0][i][2]))
					theMapIcons[i] = loadImage("maps/" + theMaps[0][i][1] + "/" + theMaps[0][i][2]);

				theMaps[0][i][3] = xmlMaps[i].getString("size");

				// load map buttons
				mapButtons[i] = new BUTTON(3, theMaps[0][i][0], (width / 2) - (mapsWidth / 2), posTopMaps + i * 60 + 30,
						300, 26);
			}

			int p = 0;

			// scan custom maps
			if (globalPlatform == 0 && developerMode) {
				// Custom maps count only when they are folders containing maptree.xml; their
				// buttons are listed 80 px below the last standard map, 60 px apart.
				File customMapPath = new File(sketchPath("") + "custom-maps/");
				if (customMapPath.exists()) {
					File[] files = listFiles(sketchPath("") + "custom-maps");

					// search map files
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						File maptree = new File(sketchPath("") + "custom-maps/" + f.getName() + "/maptree.xml");

						// test if directory exists and is valid
						if (f.isDirectory() && maptree.exists()) {

							// load maptree
							xmlData = loadXML(sketchPath("") + "custom-maps/" + f.getName() + "/maptree.xml");
							XML xmlMap = xmlData.getChild("mapsize");

							// load map data
							String[] temp = new String[4];
							temp[0] = f.getName();
							temp[1] = f.getName();
							temp[2] = "map_logo.png";
							temp[3] = xmlMap.getInt("w") + " x " + xmlMap.getInt("h");

							// add data
							customMaps.add(temp);
							// load buttons
							customMapButtons.add(new BUTTON(3, temp[0], (width / 2) - (mapsWidth / 2), posTopMaps
									+ mapButtons.length * 60 + 80 + p * 60 + 30, 300, 26));
							customMapIcons.add("test");

							p++;
						}
					}

				}
			}

			// Selecting the first map and unlocking PLAY here requires maps.xml to list at least
			// one standard map.
			mapButtons[0].isActive = true;
			mapPicked = 0;
			playGameButton.isLocked = false;

		}

		public void display() {

			pushMatrix();
			// The play screen sits one screen height below the main menu; only the map list inside
			// moves with the scroll offset.
			translate(0, height);

			pushMatrix();

			translate(0, centerY);

			// standard maps
			fill(255, 190);
			textFont(menuFont, 18);
			text("Standard maps", (width / 2) - (mapsWidth / 2), posTopMaps - 5);
			stroke(0xffF8DDC2);
			line(width / 2 - mapsWidth / 2, posTopMaps, width / 2 + mapsWidth / 2, posTopMaps);
			stroke(0xff251002);
			line(width / 2 - mapsWidth / 2, posTopMaps + 1, width / 2 + mapsWidth / 2, posTopMaps + 1);
			int i;
			// draw maps
			for (i = 0; i < mapButtons.length; i++) {
				mapButtons[i].display();
				if (!"".equals(theMaps[0][i][2]))
					image(theMapIcons[i], (width / 2) - (mapsWidth / 2), posTopMaps + i * 60 + 30);
				textFont(menuFont, 12);
				textAlign(CENTER);
				text(theMaps[0][i][3], (width / 2) - (mapsWidth / 2) + 150, posTopMaps + i * 60 + 70);

			}

			// custom maps
			if (globalPlatform == 0 && developerMode) {

				fill(255, 190);
				textFont(menuFont, 18);
				textAlign(LEFT);
				text("Custom maps", (width / 2) - (mapsWidth / 2), posTopMaps - 5 + mapButtons.length * 60 + 80);
				stroke(0xffF8DDC2);
				line(width / 2 - mapsWidth / 2, posTopMaps + mapButtons.length * 60 + 80, width / 2 + mapsWidth / 2,
						posTopMaps + mapButtons.length * 60 + 80);
				stroke(0xff251002);
				line(width / 2 - mapsWidth / 2, posTopMaps + mapButtons.length * 60 + 81, width / 2 + mapsWidth / 2,
						posTopMaps + mapButtons.length * 60 + 81);

				// In developer mode on platform 0, a notice is drawn when no valid custom map was
				// found.
				if (customMapButtons.size() == 0)
					text("no maps availabe", (width / 2) - (mapsWidth / 2), posTopMaps - 5 + mapButtons.length * 60
							+ 120);
				else {
					BUTTON tempButton;
					String[] tempMap;

					for (i = 0; i < customMapButtons.size(); i++) {
						tempButton = (BUTTON) customMapButtons.get(i);
						tempButton.display();
						tempMap = (String[]) customMaps.get(i);

						textFont(menuFont, 12);
						textAlign(CENTER);
						text(tempMap[3], (width / 2) - (mapsWidth / 2) + 150, posTopMaps + mapButtons.length * 60 + 80
								+ i * 60 + 70);

					}
				}

			}

			popMatrix();

			// draw menu buttons
			fill(0);
			noStroke();
			easyButton.display();
			normalButton.display();
			hardButton.display();
			backButton.display();
			playGameButton.display();

			popMatrix();

		}

		/**
		 * Scrolls the list by the drag distance; it cannot move below the top (centerY at most 0),
		 * and the buttons get the same offset so their hit areas follow.
		 */
		public void scroll(float y) {
			centerY += (int) y;
			if (centerY > 0)
				centerY = 0;
			for (int i = 0; i < mapButtons.length; i++) {
				mapButtons[i].scrollOffset = centerY;
			}

			for (int i = 0; i < customMapButtons.size(); i++) {
				BUTTON temp = (BUTTON) customMapButtons.get(i);
				temp.scrollOffset = centerY;
			}
		}

		/**
		 * PLAY starts the chosen map at the chosen difficulty; the difficulty buttons act as one
		 * radio group, and tapping a map selects it and clears every other selection.
		 */
		public void mouseClicked() {
			if (playGameButton.mouseOverButton() && !playGameButton.isLocked) {
				if (customMapPicked != -1) {
					String[] temp = (String[]) customMaps.get(customMapPicked);
					// Custom maps are loaded from the sketch folder by absolute path, standard
					// maps from the maps folder.
					startGame(sketchPath("") + "custom-maps/" + temp[1], hardness);
				} else
					startGame("maps/" + theMaps[0][mapPicked][1], hardness);
			}
			else if (easyButton.mouseOverButton()) {
				normalButton.isActive = false;
				hardButton.isActive = false;
				easyButton.isActive = true;
				hardness = 1;
			} else if (normalButton.mouseOverButton()) {
				normalButton.isActive = true;
				hardButton.isActive = false;
				easyButton.isActive = false;
				hardness = 2;
			} else if (hardButton.mouseOverButton()) {
				normalButton.isActive = false;
				hardButton.isActive = true;
				easyButton.isActive = false;
				hardness = 3;
			} else if (backButton.mouseOverButton())
				theMenu.changeScreen(0);
			else {

				int i;

				for (i = 0; i < mapButtons.length; i++) {

					if (mapButtons[i].mouseOverButton()) {

						if (mapPicked == -1)
							playGameButton.isLocked = false;

						int j;

						// clean custom maps
						for (j = 0; j < customMapButtons.size(); j++) {
							BUTTON temp = (BUTTON) customMapButtons.get(j);
							temp.isActive = false;
						}

						for (j = 0; j < mapButtons.length; j++) {
							mapButtons[j].isActive = false;
						}

						mapButtons[i].isActive = true;
						mapPicked = i;
						customMapPicked = -1;
						break;
					}
				}

				// custom maps
				BUTTON temp;

				for (i = 0; i < customMapButtons.size(); i++) {
					temp = (BUTTON) customMapButtons.get(i);

					if (temp.mouseOverButton()) {
						int j;

						// clean standard maps
						for (j = 0; j < mapButtons.length; j++) {
							mapButtons[j].isActive = false;
						}

						// clean custom maps
						for (j = 0; j < customMapButtons.size(); j++) {
							BUTTON temp2 = (BUTTON) customMapButtons.get(j);
							temp2.isActive = false;
						}

						temp.isActive = true;
						customMapPicked = i;

						break;
					}
				}

			}

		}

	}

	class CREDITSMENU {

		// buttons
		BUTTON backButton;

		// menuFont
		PFont menuFont;

		/**
		 * Credits screen; only its BACK button reacts to taps.
		 */
		CREDITSMENU() {
			// font for text
			menuFont = createFont("bitterregular.ttf", 48);

			backButton = new BUTTON(0, "BACK", 65, height - 65, 110, 26);
		}

		public void display() {

			pushMatrix();
			translate(0, -height);

			backButton.display();

			textFont(menuFont, 14);
			fill(230);
			textAlign(LEFT);

			text("Developed and created by Alex Sample.\n\nBased on Processing & ProcessingJS.\n\ncopyright (c) 2014 all rights reserved",
					70, 100);

			popMatrix();

		}

		public void mouseClicked() {
			if (backButton.mouseOverButton())
				theMenu.changeScreen(0);
		}
	}

	// game actions like start, end, delay ...
	class ACTIONS {
		/**
		 * Current message or timed step: 0 none, 1 countdown to the first wave, 2 pause before the
		 * next wave, 3 victory, 4 defeat, 5 start hint.
		 */
		int action = 0;
		THEMAP defenseMap;
		int timer;
		PFont guiFont;
		/**
		 * One flag per countdown number, so each number's pop-in animation is queued once.
		 */
		boolean[] startGameBool;

		ACTIONS(THEMAP idefenseMap) {
			defenseMap = idefenseMap;
			guiFont = createFont("Arial Black", 72);
			startGameBool = new boolean[4];
		}

		// start message
		public void startMessage() {
			// Shows the start hint for 5 seconds; it grows out of the screen centre over 800 ms
			// after a 500 ms delay.
			timer = millis();
			action = 5;
			defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 800, 500, 0 },
					{ 2, height / 2, 0, 800, 500, 0 }, { 0, 0, 1, 800, 500, 0 } });

		}

		public void displayStartMessage() {
			defenseMap.theAnimations.animate(this);
			textAlign(CENTER);
			textFont(guiFont, 24);
			String theText = "The game will start when\nyou build the first tower";
			fill(0);
			text(theText, width / 2 - 1, height / 2 - 1);
			fill(255);
			text(theText, width / 2, height / 2);
			textAlign(LEFT);
			defenseMap.theAnimations.animateEnd(this);
		}

		// start game
		public void startGame() {
			// Marks the game as started and begins the 8-second countdown that launches the first
			// wave.
			defenseMap.gameStarted = true;
			timer = millis();
			action = 1;
			defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 800, 1000, 0 },
					{ 2, height / 2, 0, 800, 1000, 0 }, { 0, 0, 1, 800, 1000, 0 } });
		}

		/**
		 * Timeline after the first tower: "Prepare!" up to 3 s, then "3", "2" and "1" for one
		 * second each, then "GO!" until displayActions() starts wave 1 at 8 s. Each new number
		 * pops in from the centre over 200 ms.
		 */
		public void startGameDisplay() {
			String theText;
			textAlign(CENTER);
			textFont(guiFont, 64);

			if (millis() - timer <= 3000) {
				textFont(guiFont, 48);
				theText = "Prepare!";
			} else if (millis() - timer <= 4000) {
				if (!startGameBool[0]) {
					defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 200, 0, 0 },
							{ 2, height / 2, 0, 200, 0, 0 }, { 0, 0, 1, 200, 0, 0 } });
					startGameBool[0] = true;
				}
				theText = "3";
			} else if (millis() - timer <= 5000) {
				if (!startGameBool[1]) {
					defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 200, 0, 0 },
							{ 2, height / 2, 0, 200, 0, 0 }, { 0, 0, 1, 200, 0, 0 } });
					startGameBool[1] = true;
				}
				theText = "2";
			} else if (millis() - timer <= 6000) {
				if (!startGameBool[2]) {
					defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 200, 0, 0 },
							{ 2, height / 2, 0, 200, 0, 0 }, { 0, 0, 1, 200, 0, 0 } });
					startGameBool[2] = true;
				}
				theText = "1";
			} else {
				if (!startGameBool[3]) {
					defenseMap.theAnimations.addAnimation(this, new int[][] { { 1, width / 2, 0, 200, 0, 0 },
							{ 2, height / 2, 0, 200, 0, 0 }, { 0, 0, 1, 200, 0, 0 } });
					startGameBool[3] = true;
				}
				textFont(guiFont, 72);
				theText = "GO!";
			}

			defenseMap.theAnimations.animate(this);
			fill(0);
			text(theText, width / 2 - 2, height / 2 - 2);
			fill(255);
			text(theText, width / 2, height / 2);
			textAlign(LEFT);
			defenseMap.theAnimations.animateEnd(this);
		}

		// next wave
		public void continueNextWave() {
			// The next wave starts 2000 ms after this, in displayActions().
			timer = millis();
			action = 2;
		}

		/**
		 * defeated is set on a win too, so wave checks and map taps stop while "Victory!" is
		 * shown.
		 */
		public void wonGame() {
			timer = millis();
			action = 3;
			globalSpeed = 0;
			defenseMap.defeated = true;
		}

		// won game
		public void displayWonGame() {
			textAlign(CENTER);
			textFont(guiFont, 64);
			fill(0);
			text("Victory!", width / 2 - 2, height / 2 - 2);
			fill(255);
			text("Victory!", width / 2, height / 2);
			textAlign(LEFT);
		}

		// lose game
		public void loseGame() {
			timer = millis();
			action = 4;
			defenseMap.defeated = true;
			globalSpeed = 0;
		}

		public void displayLoseGame() {
			textAlign(CENTER);
			textFont(guiFont, 64);
			fill(0);
			text("Defeated!", width / 2 - 2, height / 2 - 2);
			fill(255);
			text("Defeated!", width / 2, height / 2);
			textAlign(LEFT);
		}

		/**
		 * Called every frame by THEMAP.display(). Timed steps launch waves or end the match when
		 * their time is up; the start hint simply stops showing after 5 s until startGame()
		 * replaces it.
		 */
		public void displayActions() {
			switch (action) {
			case 1:
				if (millis() - timer <= 8000) {
					startGameDisplay();
				} else {
					defenseMap.enemyWaves.nextWave();
					action = 0;
					// The flags are reset so a later countdown would pop its numbers in again.
					startGameBool = new boolean[4];
				}
				break;
			case 2:
				if (millis() - timer >= 2000) {
					defenseMap.enemyWaves.nextWave();
					action = 0;
				}
				break;
			case 3:
				if (millis() - timer <= 3000) {
					displayWonGame();
				} else {
					action = 0;
					// Win and loss both leave the match here after 3 seconds of their message.
					showAfterMatch(true);
				}
				break;
			case 4:
				if (millis() - timer <= 3000) {
					displayLoseGame();
				} else {
					action = 0;
					showAfterMatch(false);
				}
				break;
			case 5:
				if (millis() - timer <= 5000) {
					displayStartMessage();
				}
				break;
			}
		}

	}

	/**
	 * End-of-match screen with the result message and buttons to replay, return to map selection,
	 * or exit.
	 */
	class AFTERMATCH {

		BUTTON replayButton, menuButton, exitButton;

		// button space
		float buttonDistance;

		boolean wonTheGame;

		AFTERMATCH(boolean iwonTheGame) {
			// With width 800, three 160 px buttons leave (800 - 480) / 4 = 80 px gaps.
			wonTheGame = iwonTheGame;

			// button space
			buttonDistance = (width - (160 * 3)) / 4;

			// load buttons
			replayButton = new BUTTON(0, "PLAY AGAIN", parseInt(buttonDistance), height - 65, 160, 26);
			menuButton = new BUTTON(0, "BACK TO MENU", parseInt(buttonDistance * 2) + 160, height - 65, 160, 26);
			exitButton = new BUTTON(0, "EXIT GAME", parseInt(buttonDistance * 3) + (160 * 2), height - 65, 160, 26);

		}

		public void display() {
			pushMatrix();
			translate(0, (height * 2));

			textFont(fpsFont, 48);
			textAlign(CENTER);
			if (wonTheGame) text("WELL DONE!", width / 2, height / 2 - 20);
			else text("MAYBE NEXT TIME ...", width / 2, height / 2 - 20);

			replayButton.display();
			menuButton.display();
			exitButton.display();

			popMatrix();
		}

		/**
		 * PLAY AGAIN restarts the last map and difficulty stored by startGame(); BACK TO MENU
		 * slides to the map selection screen, not the main menu.
		 */
		public void mouseClicked() {
			if (replayButton.mouseOverButton())
				startGame(mapNameTemp, difficultyTemp);
			else if (menuButton.mouseOverButton())
				theMenu.changeScreen(1);
			else if (exitButton.mouseOverButton())
				exit();
		}
	}

	/**
	 * Text button drawn at a fixed rectangle in virtual pixels, with hover, pressed, active and
	 * locked looks.
	 */
	class BUTTON {

		int x, y;
		int w, h;
		/**
		 * Style: 1 draws lines above and below the text, 0 only below, and 3 no lines and smaller
		 * text.
		 */
		int type;
		boolean isMouseOver = false;
		boolean isMouseClick = false;
		boolean isActive = false;
		/**
		 * A locked button is drawn dimmed; PLAYMENU checks this flag before starting a game.
		 */
		boolean isLocked = false;

		// scroll y
		int scrollOffset = 0;

		/**
		 * Created per button; every button creates its own font object.
		 */
		PFont buttonFont;
		String buttonText;

		BUTTON(int itype, String ibuttonText, int ix, int iy, int iw, int ih) {
			buttonFont = createFont("bitterregular.ttf", 48);
			buttonText = ibuttonText;
			type = itype;
			x = ix;
			y = iy;
			w = iw;
			h = ih;
		}

		// getters
		public boolean mouseOverButton() {
			// The hit test ignores the menu's screen translation. The menu and its submenu
			// translations cancel for the visible screen: the play screen's -height and +height
			// add up to 0. scrollOffset moves the rectangle with the scrolled map list.
			return (mouseXp >= x && mouseXp <= x + w && mouseYp >= scrollOffset + y && mouseYp <= scrollOffset + y
					+ h);
		}

		/**
		 * Sets the visual state: pressed while the pointer is inside and held down, hover while
		 * inside and not held.
		 */
		public void mouseOver() {
			if (mouseXp >= x && mouseXp <= x + w && mouseYp >= scrollOffset + y && mouseYp <= scrollOffset + y + h) {
				if (mousePressed) {
					isMouseClick = true;
					isMouseOver = false;
				} else {
					isMouseOver = true;
					isMouseClick = false;
				}
			} else {
				isMouseOver = false;
				isMouseClick = false;
			}
		}

		/**
		 * Refreshes the pointer state, then draws with priority locked, active, pressed, hover,
		 * plain, inside any animation registered for the button.
		 */
		public void display() {

			mouseOver();

			if (theAnimations != null)
				theAnimations.animate(this);

			imageMode(CORNER);

			textAlign(CENTER);

			if (isLocked) {
				if (type != 3) {
					stroke(255, 100);
					line(x, y + h - 1, x + w, y + h - 1);
					if (type == 1)
						line(x, y - 1, x + w, y - 1);
					line(x, y + h, x + w, y + h);
					if (type == 1)
						line(x, y, x + w, y);
				}
				fill(255, 100);
			} else if (isActive) {
				if (type != 3) {
					stroke(0xff89F9FF);
					line(x, y + h - 1, x + w, y + h - 1);
					if (type == 1)
						line(x, y - 1, x + w, y - 1);
					stroke(0xff001807);
					line(x, y + h, x + w, y + h);
					if (type == 1)
						line(x, y, x + w, y);
				}
				fill(0xff89F9FF);
			} else if (isMouseClick)
				fill(0xff89F9FF);
			else if (isMouseOver) {
				if (type != 3) {
					stroke(0xff89F9FF);
					line(x, y + h - 1, x + w, y + h - 1);
					if (type == 1)
						line(x, y - 1, x + w, y - 1);
					stroke(0xff001807);
					line(x, y + h, x + w, y + h);
					if (type == 1)
						line(x, y, x + w, y);
				}
				fill(255);
			} else {
				fill(255, 190);
				if (type != 3) {
					stroke(0xffF8DDC2);
					line(x, y + h - 1, x + w, y + h - 1);
					if (type == 1)
						line(x, y - 1, x + w, y - 1);
					stroke(0xff251002);
					line(x, y + h, x + w, y + h);
					if (type == 1)
						line(x, y, x + w, y);
				}
			}

			if (type == 3)
				textFont(buttonFont, 18);
			else
				textFont(buttonFont, 24);

			// The text is centred horizontally; +8 lowers the baseline to sit in the middle of a
			// 26 px button.
			text(buttonText, x + (w / 2), y + (h / 2) + 8);
			textAlign(LEFT);

			if (theAnimations != null)
				theAnimations.animateEnd(this);
		}

	}

	// animation class
	class ANIMATIONS {

		/**
		 * One list of running animations per owner: a global one for menus and buttons, and one
		 * per map for in-game objects.
		 */
		ArrayList anims;

		ANIMATIONS() {
			anims = new ArrayList();
		}

		/**
		 * Each row of the parameters is {kind, from, to, duration ms, delay ms, loop flag}.
		 */
		public void addAnimation(Object itheObject, int[][] iparameters) {
			// add new animation
			anims.add(new ANIMATION(this, itheObject, iparameters));
		}

		/**
		 * Removes the first entry that either is the given ANIMATION or animates the given object.
		 */
		public void removeAnimation(Object iani) {
			for (int i = 0; i < anims.size(); i++) {
				ANIMATION temp = (ANIMATION) anims.get(i);
				if (temp.equals(iani) || temp.theObject.equals(iani)) {
					anims.remove(i);
					break;
				}
			}
		}

		// start animation
		public void animate(Object iobject) {
			// Only the first animation registered for an object runs; a later one waits until the
			// earlier one finishes and removes itself. Each animate() call must be paired with
			// animateEnd() after the object has drawn.
			for (int i = 0; i < anims.size(); i++) {
				ANIMATION temp = (ANIMATION) anims.get(i);
				if (temp.theObject.equals(iobject)) {
					temp.startAnim();
					break;
				}
			}
		}

		// end animation
		public void animateEnd(Object iobject) {
			// Pops the transform pushed by the matching animate(), if that animation is still
			// listed.
			for (int i = 0; i < anims.size(); i++) {
				ANIMATION temp = (ANIMATION) anims.get(i);
				if (temp.theObject.equals(iobject)) {
					temp.endAnim();
					break;
				}
			}
		}

	}

	class ANIMATION {
		ANIMATIONS theAnimations;
		Object theObject;

		/**
		 * Kinds: 0 scale, 1 move x, 2 move y, 3 alpha tint, and 4 to 6 tint the red, green or blue
		 * channel. Tint kinds use the value of the first row.
		 */
		int[][] parameters;
		float[] animationValue;
		float[] animationAngle;
		int[] animationSub;

		/**
		 * animationStart is shared by all rows; animationTime is the longest duration plus delay,
		 * after which the animation ends unless it loops.
		 */
		int animationStart = 0;
		int animationTime = 0;

		boolean looping = false;
		boolean started = false;

		/**
		 * Each row starts at its from value. The animation's clock starts at construction, so its
		 * delay counts from when it was added.
		 */
		ANIMATION(ANIMATIONS itheAnimations, Object itheObject, int[][] iparameters) {
			theAnimations = itheAnimations;
			theObject = itheObject;
			parameters = iparameters;
			animationValue = new float[parameters.length];
			animationAngle = new float[parameters.length];
			animationSub = new int[parameters.length];

			for (int i = 0; i < parameters.length; i++) {

				if (parameters[i][5] == 1)
					looping = true;

				animationSub[i] = 0;

				calcAngle(i);

				animationValue[i] = parameters[i][1] + animationSub[i];

				if (animationTime < parameters[i][3] + parameters[i][4])
					animationTime = parameters[i][3] + parameters[i][4];
				animationStart = millis();
			}
		}

		/**
		 * Stores atan(|to - from| / duration), so tan() of it is the change per ms. A negative
		 * endpoint is shifted to 0 and animationSub adds the shift back later: from -480 to 0
		 * becomes 0 to 480 with animationSub -480.
		 */
		public void calcAngle(int i) {
			if (parameters[i][1] > parameters[i][2]) {
				if (parameters[i][2] < 0) {
					animationSub[i] = parameters[i][2];
					parameters[i][1] += abs(parameters[i][2]);
					parameters[i][2] = 0;
				}
				animationAngle[i] = atan(abs(parameters[i][2] - parameters[i][1]) / (float) parameters[i][3]);
			} else {
				if (parameters[i][1] < 0) {
					animationSub[i] = parameters[i][1];
					parameters[i][2] += abs(parameters[i][1]);
					parameters[i][1] = 0;
				}
				animationAngle[i] = atan((float) (parameters[i][2] - parameters[i][1]) / (float) parameters[i][3]);
			}
		}

		/**
		 * Pushes a matrix, applies every row's current value, then computes each row's next value
		 * from the elapsed time after its delay.
		 */
		public void startAnim() {

			pushMatrix();
			started = true;

			for (int i = 0; i < parameters.length; i++) {

				// A looping row that reached its end swaps ends and restarts its clock, so it runs
				// back and forth.
				if (parameters[i][5] == 1 && animationValue[i] == parameters[i][2]) {
					int temp = parameters[i][2];
					parameters[i][2] = parameters[i][1];
					parameters[i][1] = temp;
					animationValue[i] = parameters[i][1];
					animationStart = millis() - parameters[i][4];
					calcAngle(i);
				}

				switch (parameters[i][0]) {
				case 0:
					scale(animationValue[i]);
					break;

				case 1:
					translate(animationValue[i], 0);
					break;

				case 2:
					translate(0, animationValue[i]);
					break;

				case 3:
					tint(255, animationValue[0]);
					break;

				case 4:
					tint(animationValue[0], 255, 255);
					break;

				case 5:
					tint(255, animationValue[0], 255);
					break;

				case 6:
					tint(255, 255, animationValue[0]);
					break;
				}

				// Rows whose from is larger fall as slope * (duration - elapsed), the others rise
				// as slope * elapsed. Every animation added in this file has one endpoint at 0, so
				// each one runs from its start value to its end value.
				if (millis() < animationStart + parameters[i][3] + parameters[i][4] || parameters[i][5] == 1)
					if (millis() > animationStart + parameters[i][4])
						if (parameters[i][1] > parameters[i][2])
							animationValue[i] = tan(animationAngle[i])
									* (parameters[i][3] - (millis() - (animationStart + parameters[i][4])));
						else
							animationValue[i] = tan(animationAngle[i])
									* ((millis() - (animationStart + parameters[i][4])));

				if (animationSub[i] != 0)
					animationValue[i] += animationSub[i];
			}

			// When finished, the animation pops its own matrix and removes itself, so the paired
			// animateEnd() finds nothing, or a later animation that has not started, and pops nothing.
			if (millis() >= animationTime + animationStart && !looping) {
				popMatrix();
				noTint();
				theAnimations.removeAnimation(this);
			}
		}

		/**
		 * Does nothing when startAnim() has not run, so the matrix stack stays balanced.
		 */
		public void endAnim() {
			if (!started)
				return;
			popMatrix();
			noTint();
		}
	}
	
	// TOUCH GESTURE STUFF
	
	// Java stuff for touch input 
	class TouchProcessor {

	  /**
	   * Current touch points in raw device pixels, not divided by scaleFactor.
	   */
	  ArrayList touchPoints;

	  /**
	   * Centroid of all touch points; old_cx and old_cy keep the previous one for multi-finger
	   * drag deltas.
	   */
	  float cx, cy;

	  float old_cx, old_cy;

	  /**
	   * The first and second touch-downs of a possible double tap.
	   */
	  TouchPoint firstTap; 
	  TouchPoint secondTap;

	  /**
	   * millis() of the latest touch-down.
	   */
	  long tap;

	  /**
	   * A touch lifted within TAP_INTERVAL ms of the latest down counts as a tap; a lone tap is
	   * sent as single once TAP_TIMEOUT ms have passed since that down without a second tap.
	   */
	  long TAP_INTERVAL = 200;
	  long TAP_TIMEOUT = 200;
	  
	  /**
	   * Two taps closer than 30 px form a double tap; a lift whose last move step was longer than
	   * 20 px counts as a flick, not a tap.
	   */
	  int DOUBLE_TAP_DIST_THRESHOLD = 30;
	  int FLICK_VELOCITY_THRESHOLD = 20;

	  /**
	   * For multi-finger drags, at least one finger must be within this many pixels of the
	   * centroid.
	   */
	  float MAX_MULTI_DRAG_DISTANCE = 100;

	  int tapCount = 0;
	  
	  /**
	   * Events waiting for sendEvents(), which empties the queue each frame.
	   */
	  ArrayList events;

	  /**
	   * Set by every down, up and move; analyse() recomputes drag, rotation and pinch only when it
	   * is set.
	   */
	  boolean pointsChanged = false;

	  TouchProcessor() {
	    touchPoints = new ArrayList();
	    events = new ArrayList();
	  } 

	  /**
	   * Adds a touch point. When a second finger lands, both points store their current distance
	   * and angle to the new centroid, so the first rotation and pinch deltas start from 0.
	   */
	  public synchronized void pointDown(float x, float y, int id) {
	    TouchPoint p = new TouchPoint(x, y, id);
	    touchPoints.add(p);
	    updateCentroid();
	    if (touchPoints.size() >= 2) {
	      p.initGestureData(cx, cy);
	      if (touchPoints.size() == 2) {
	        // init first point also if second finger added
	        TouchPoint frst = (TouchPoint) touchPoints.get(0);
	        frst.initGestureData(cx, cy);
	      }
	    }  

	    // handle taps
	    if (tapCount == 0) {
	      // The first down after a reset becomes the first tap and the next down the second; more
	      // downs do not replace them.
	      firstTap = p;
	    }
	    if (tapCount == 1) {
	      secondTap = p;
	    }
	    tap = millis();

	    pointsChanged = true;
	  }

	  /**
	   * Removes the lifted point, then decides between a flick and a tap when it was one of the
	   * tap candidates.
	   */
	  public synchronized void pointUp(int id) {
	    TouchPoint p = getPoint(id);

	    touchPoints.remove(p);

	    // handle taps
	    if (p == firstTap || p == secondTap) {
	      float d = dist(p.x, p.y, p.px, p.py);
	      if (d > FLICK_VELOCITY_THRESHOLD) {
	        // send flick event!!!
	        FlickEvent event = new FlickEvent(p.px, p.py, new PVector(p.x - p.px, p.y - p.py));
	        events.add(event);
	      }
	      else {
	        // A down at 1000 ms and a lift at 1150 ms make 150 < 200, so the tap counts.
	        long interval = millis() - tap;
	        if (interval < TAP_INTERVAL) {
	          tapCount++;
	        }
	      }
	    }  

	    pointsChanged = true;
	  }

	  /**
	   * Moves the point with this id and keeps its previous position, so dx() and dy() give the
	   * last step.
	   */
	  public synchronized void pointMoved(float x, float y, int id) {
	    TouchPoint p = getPoint(id);
	    p.update(x, y);
	    pointsChanged = true;
	  }

	  /**
	   * Averages all points' positions after saving the previous centroid; the difference between
	   * the two is the multi-finger drag step.
	   */
	  public void updateCentroid() {

	    // backup the old ones
	    old_cx = cx;
	    old_cy = cy;

	    cx = 0;
	    cy = 0;

	    for (int i=0; i<touchPoints.size(); i++) {
	      TouchPoint p = (TouchPoint) touchPoints.get(i);
	      cx += p.x;
	      cy += p.y;
	    }

	    cx /= (float) touchPoints.size();
	    cy /= (float) touchPoints.size();
	  } 

	  /**
	   * Called once per frame from draw(): it first resolves pending taps, then, only if points
	   * changed, checks for a drag and otherwise for rotation and pinch.
	   */
	  public synchronized void analyse() {

	    // handle taps
	    handleTaps();

	    if (pointsChanged) {
	      updateCentroid();

	      // dragging excludes rotating and pinching
	      if (!handleDrag()) {
	        handleRotation();
	        handlePinch();
	      }

	      pointsChanged = false;
	    }
	  } 

	  /**
	   * Delivers each queued tap, drag and pinch event to the sketch's handlers in queue order,
	   * then clears the queue.
	   */
	  public void sendEvents() {
	    for (int i=0; i<events.size(); i++) {
	      TouchEvent e = (TouchEvent) events.get(i);
	      if (e instanceof TapEvent) {
	        onTap((TapEvent) e);
	      } 
	      else if (e instanceof DragEvent) {
	        onDrag((DragEvent) e);
	      } 
	      else if (e instanceof PinchEvent) {
	        onPinch((PinchEvent) e);
	      } 

	    } 
	    events.clear();
	  } 

	  /**
	   * Two taps more than 30 px apart are sent at once as two single taps, skipping the queue;
	   * closer ones are queued as one double tap at the first position. A lone tap becomes a
	   * single tap 200 ms after its down.
	   */
	  public void handleTaps() {
	    if (tapCount == 2) {
	      // test for double tap location
	      float d = dist(firstTap.x, firstTap.y, secondTap.x, secondTap.y);
	      if (d > DOUBLE_TAP_DIST_THRESHOLD) {            
	        // dispatch separate single taps
	        TapEvent event1 = new TapEvent(firstTap.x, firstTap.y, TapEvent.SINGLE);
	        onTap(event1);
	        TapEvent event2 = new TapEvent(secondTap.x, secondTap.y, TapEvent.SINGLE);
	        onTap(event2);
	      }
	      else {
	        events.add(new TapEvent(firstTap.x, firstTap.y, TapEvent.DOUBLE));
	      } 
	      tapCount = 0;
	    } 
	    else if (tapCount == 1) {
	      // test for single tap
	      long interval = millis() - tap;
	      if (interval > TAP_TIMEOUT) {
	        events.add(new TapEvent(firstTap.x, firstTap.y, TapEvent.SINGLE));
	        tapCount = 0;
	      }
	    }
	  } 

	  /**
	   * Averages each finger's change of angle around the centroid, wrapped into -π to π so
	   * crossing the ±π line does not count as a full turn.
	   */
	  public void handleRotation() {
	    if (touchPoints.size() >= 2) {
	      float rotation = 0;
	      for (int i=0; i<touchPoints.size(); i++) {
	        TouchPoint p = (TouchPoint) touchPoints.get(i);
	        float angle = atan2(p.y - cy, p.x - cx);
	        p.setAngle(angle);
	        float delta = p.angle - p.oldAngle;
	        if (delta > PI) {
	          delta -= TWO_PI;
	        } 
	        if (delta < -PI) {
	          delta += TWO_PI;
	        }
	        rotation += delta;
	      }
	      rotation /= (float) touchPoints.size();
	      if (rotation != 0) {
	        events.add(new RotateEvent(cx, cy, rotation, touchPoints.size()));
	      }
	    }
	  } 

	  /**
	   * Averages how far each finger moved towards or away from the centroid: two fingers each
	   * spreading by 10 px give +10.
	   */
	  public void handlePinch() {
	    // pinch
	    if (touchPoints.size() >= 2) {
	      float pinch = 0;
	      for (int i=0; i<touchPoints.size(); i++) {
	        TouchPoint p = (TouchPoint) touchPoints.get(i);
	        float distance = dist(p.x, p.y, cx, cy);
	        p.setPinch(distance);
	        float delta = p.pinch - p.oldPinch;
	        pinch += delta;
	      } 
	      pinch /= (float) touchPoints.size();
	      if (pinch != 0) {
	        events.add(new PinchEvent(cx, cy, pinch, touchPoints.size()));
	      }
	    }
	  } 

	  /**
	   * A drag needs every finger to move in the same non-zero direction on at least one axis, and
	   * the fingers to be clustered: one finger, or at least one within 100 px of the centroid. A
	   * single finger sends its own step, several fingers send the centroid's step.
	   */
	  public boolean handleDrag() {
	    boolean x_drag = true;
	    boolean y_drag = true;
	    boolean clustered = false;
	    int first_x_dir = 0;
	    int first_y_dir = 0;
	    for (int i=0; i<touchPoints.size(); i++) {
	      TouchPoint p = (TouchPoint) touchPoints.get(i);
	      int x_dir = 0;
	      int y_dir = 0;
	      if (p.dx() > 0) x_dir = 1;
	      if (p.dx() < 0) x_dir = -1;
	      if (p.dy() > 0) y_dir = 1;
	      if (p.dy() < 0) y_dir = -1; 

	      if (i == 0) {
	        first_x_dir = x_dir; 
	        first_y_dir = y_dir;
	      }
	      else {
	        if (first_x_dir != x_dir) x_drag = false;
	        if (first_y_dir != y_dir) y_drag = false;
	      }
	      // A finger that did not move on an axis rules out a drag on that axis.
	      if (x_dir == 0) x_drag = false;
	      if (y_dir == 0) y_drag = false;

	      // Check that points are close enough together
	      if (touchPoints.size() == 1) {
	        clustered = true;
	      } 
	      else {
	        float distance = dist(p.x, p.y, cx, cy);
	        if (distance < MAX_MULTI_DRAG_DISTANCE) {
	          clustered = true;
	        }
	      }
	    } 

	    // Returning true tells analyse() to skip rotation and pinch for this frame.
	    if ((x_drag || y_drag) && clustered) {
	      // drag event
	      if (touchPoints.size() == 1) {
	        TouchPoint p = (TouchPoint) touchPoints.get(0);
	        events.add(new DragEvent(p.x, p.y, p.dx(), p.dy(), 1));
	      } 
	      else {
	        events.add(new DragEvent(cx, cy, cx - old_cx, cy - old_cy, touchPoints.size()));
	      }
	      return true;
	    } 
	    else {
	      return false;
	    }
	  } 

	  /**
	   * Returns a new list holding the same TouchPoint objects.
	   */
	  public synchronized ArrayList getPoints() {
	    return (ArrayList) touchPoints.clone();
	  } 

	  /**
	   * Returns the point with this pointer id, or null when none is listed.
	   */
	  public synchronized TouchPoint getPoint(int pid) {
	    Iterator i = touchPoints.iterator();
	    while (i.hasNext ()) {
	      TouchPoint point = (TouchPoint) i.next();
	      if (point.id == pid) {
	        return point;
	      }
	    }
	    return null;
	  }
	}
	
	/**
	 * Common base for the gesture events queued by TouchProcessor.
	 */
	class TouchEvent {
	  TouchEvent() {
	  }
	} 

	/**
	 * Position and per-frame movement of a drag, in raw device pixels, with the number of fingers.
	 */
	class DragEvent extends TouchEvent {
	  float x;
	  float y;
	  float dx;
	  float dy;
	  int numberOfPoints;

	  DragEvent(float x, float y, float dx, float dy, int n) {
	    super();
	    this.x = x;
	    this.y = y;
	    this.dx = dx;
	    this.dy = dy;
	    numberOfPoints = n;
	  }
	} 

	/**
	 * amount is the average change, in pixels, of the fingers' distance from the centroid.
	 */
	class PinchEvent extends TouchEvent {
	  float centerX;
	  float centerY;
	  float amount;
	  int numberOfPoints; 

	  PinchEvent(float centerX, float centerY, float amount, int n) {
	    super();
	    this.centerX = centerX;
	    this.centerY = centerY;
	    this.amount = amount;
	  }
	} 

	/**
	 * angle is the average change of the fingers' angle around the centroid, in radians.
	 */
	class RotateEvent extends TouchEvent {
	  float centerX;
	  float centerY;
	  float angle;
	  int numberOfPoints; 

	  RotateEvent(float centerX, float centerY, float angle, int n) {
	    super();
	    this.centerX = centerX;
	    this.centerY = centerY;
	    this.angle = angle;
	  }
	} 

	/**
	 * A single or double tap at a raw device position.
	 */
	class TapEvent extends TouchEvent {
	  float x;
	  float y;
	  int type;
	  public static final int SINGLE = 0;
	  public static final int DOUBLE = 1; 

	  TapEvent(float x, float y, int type) {
	    super();
	    this.x = x;
	    this.y = y;
	    this.type = type;
	  } 

	  public boolean isSingleTap() {
	    return type == SINGLE;
	  } 

	  public boolean isDoubleTap() {
	    return type == DOUBLE;
	  }
	} 

	/**
	 * velocity is the last movement step before the lift.
	 */
	class FlickEvent extends TouchEvent {
	  float x;
	  float y;
	  PVector velocity; 
	  FlickEvent(float x, float y, PVector velocity) {
	    super();
	    this.x = x;
	    this.y = y;
	    this.velocity = velocity;
	  }
	} 

	/**
	 * One finger: its current and previous position, plus the distance and angle to the centroid
	 * for pinch and rotation.
	 */
	class TouchPoint {
	  float x, y;
	  float px, py;
	  int id;

	  float angle, oldAngle;
	  float pinch, oldPinch;

	  TouchPoint(float x, float y, int id) {
	    this.x = x;
	    this.y = y;
	    this.px = x;
	    this.py = y;
	    this.id = id;
	  } 

	  /**
	   * The old position becomes the previous one, so x - px is the size of the last step.
	   */
	  public void update(float x, float y) {
	    px = this.x;
	    py = this.y;
	    this.x = x;
	    this.y = y;
	  } 

	  /**
	   * Current and old values are set equal, so the first delta after two fingers land is 0.
	   */
	  public void initGestureData(float cx, float cy) {
	    pinch = oldPinch = dist(x, y, cx, cy);
	    angle = oldAngle = atan2(y - cy, x - cx);
	  } 

	  // get delta moved 
	  public int dx() {
	    // parseInt truncates toward zero, so a step of 0.9 px counts as 0 and makes no drag on
	    // that axis.
	    return parseInt(x - px);
	  }

	  public int dy() {
	    return parseInt(y - py);
	  } 

	  /**
	   * setAngle and setPinch keep the value from the last frame, so the caller's delta is the
	   * change since then.
	   */
	  public void setAngle(float angle) {
	    this.oldAngle = this.angle;
	    this.angle = angle;
	  } 

	  public void setPinch(float pinch) {
	    this.oldPinch = this.pinch;
	    this.pinch = pinch;
	  }
	}

	// END TOUCH STUFF
	
	/**********************************************************************************************************************
	 * Utilities *
	 **********************************************************************************************************************/
	// unserialize the map from xml
	public int[][][] unserializeMap(String istring, int mapSizeX, int mapSizeY) {
		// Columns are separated by "_", cells in a column by "#", and each cell holds two
		// comma-separated numbers: "1,0#3,2_0,0#5,1" gives [0][0] = (1,0), [0][1] = (3,2), [1][0]
		// = (0,0), [1][1] = (5,1).
		String[] array_x = istring.split("_");
		int[][][] returnMe = new int[mapSizeX][mapSizeY][2];

		for (int i = 0; i < array_x.length; i++) {
			String[] array_y = array_x[i].split("#");
			for (int j = 0; j < array_y.length; j++) {

				String[] tiles = array_y[j].split(",");
				returnMe[i][j][0] = parseInt(tiles[0]);
				returnMe[i][j][1] = parseInt(tiles[1]);
			}
		}
		return returnMe;
	}

	// get the tile under the mouse
	public int[] pixelToTiles(int x, int y,  int tileSize) {
		// Expects coordinates already multiplied by zoom, as winToMapX/Y return. The cell size is
		// tileSize x zoom as drawn: 41.6 px at zoom 1.3. The cast truncates towards zero, so
		// values above -cellSize give tile 0.
		float cellSize = tileSize * defenseMap.zoom;
		return new int[] { (int) (x / cellSize), (int) (y / cellSize) };
	}

	// for stuff to start the next map
	public void startGame(String mapName, int difficulty) {
		// temp variables for the next map
		loadingMap = true;
		// Without a menu and global animations the menu stops drawing and taking taps; BUTTON
		// checks for the missing animation list before using it. The map then creates its own
		// ANIMATIONS.
		theMenu = null;
		theAnimations = null;

		mapNameTemp = mapName;
		difficultyTemp = difficulty;
		// The loading screen builds the map 3000 ms after this stamp.
		mapCount = millis();
	}

	// when playing game is finished
	public void showAfterMatch(boolean wonTheGame) {
		// Drops the match, then makes a new global animation list before the menu, because the
		// main menu's constructor registers its animations there. Screen 2 is the after-match
		// screen.
		defenseMap = null;
		inputHandler = null;
		theAnimations = new ANIMATIONS();
		theMenu = new MENU(2, wonTheGame);
	}

	// directory function
	public File[] listFiles(String dir) {
		// Returns null when the path is not a directory; the play menu checks that the folder
		// exists before calling.
		File file = new File(dir);
		if (file.isDirectory()) {
			return file.listFiles();
		} else {
			return null;
		}
	}

	// setting size on android and desktop
	public int sketchWidth() {
		// The sketch asks for the full display size; draw() then scales the virtual canvas, 800 px
		// wide, up to it.
		return displayWidth;
	}

	public int sketchHeight() {
		return displayHeight;
	}
}
