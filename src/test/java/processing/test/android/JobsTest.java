/*
 * Plays the game's jobs end to end through a Player, which starts the launcher activity, sends
 * touches and keys, and advances the main looper's clock, then reads the game's fields to check
 * each result. JUnit builds a new instance for each test, so each test gets its own freshly
 * launched activity and starts at the main menu. Tile positions use 32 px tiles, so a tile's
 * centre is column * 32 + 16. Most match tests go through Player.startMatch, which taps PLAY, a
 * difficulty and START, then waits 3100 ms for the map to load.
 */
package processing.test.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * One test for each job of the game, played through the launched activity on an 800 x 450
 * display, where screen and logical pixels are the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class JobsTest {

	// buttons of the menus, at their centres
	static final float MENU_ROW = 398;
	/**
	 * Centres along MENU_ROW; which of these buttons a tap hits depends on the menu screen
	 * currently shown.
	 */
	static final float PLAY_X = 120, CREDITS_X = 306, OPTIONS_X = 492, EXIT_X = 678;
	static final float BACK_X = 120, START_X = 680;
	static final float AGAIN_X = 160, TO_MENU_X = 400, EXIT_GAME_X = 640;
	/**
	 * Difficulty buttons of the play menu on row LEVEL_Y; playMenu shows they set hardness 1, 2
	 * and 3.
	 */
	static final float EASY_X = 172, NORMAL_X = 400, HARD_X = 627, LEVEL_Y = 53;
	// HUD buttons of a match
	static final float HUD_Y = 420, PAUSE_X = 35, BUILD_X = 80, QUIT_X = 145;

	/**
	 * Field initialisers run in textual order, so the activity is launched here before game is
	 * read from it on the next line.
	 */
	Player player = new Player();
	Android game = player.game;

	/** Opens the build menu on a tile and taps icon i of its four (0 below, then anticlockwise). */
	void build(int column, int row, int i) {
		// Tile centre; for example, column 10 and row 6 give (336, 208).
		float x = column * 32 + 16, y = row * 32 + 16;
		player.tap(x, y);
		// Icons sit 38 * 1.7 = 64.6 px from the centre at i * 90 degrees: i = 0 gives (x, y +
		// 64.6), and i = 1 gives (x + 64.6, y).
		float reach = 38 * 1.7f;
		player.tap(x + (float) Math.sin(i * Math.PI / 2) * reach, y + (float) Math.cos(i * Math.PI / 2) * reach);
	}

	/**
	 * Runs frames until the menu object exists again, capped at 6000 frames of 34 ms, then runs
	 * one more frame before the caller reads the menu's fields.
	 */
	void waitForAfterMatch() {
		for (int i = 0; i < 6000 && game.theMenu == null; i++)
			player.frame();
		player.frame();
	}

	@Test
	public void start() {
		// 2200 ms lets the opening slide-in and fade finish, which the empty animation list below
		// depends on.
		player.wait(2200);

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertEquals(30, game.frameRate, 1.5);
		assertEquals(800, game.width);
		assertEquals(450, game.height);
		assertEquals(1.0, game.scaleFactor, 1e-9);
		assertEquals(0, game.theMenu.screen);
		Android.MAINMENU main = game.theMenu.theMainMenu;
		assertNotNull(main.backgroundImage);
		assertEquals("PLAY CREDITS OPTIONS EXIT", main.playButton.buttonText + " " + main.creditsButton.buttonText + " "
				+ main.optionsButton.buttonText + " " + main.exitButton.buttonText);
		// the buttons have slid in and the fade has ended
		assertTrue(game.theAnimations.anims.isEmpty());
	}

	@Test
	@Config(qualifiers = "w800dp-h450dp-land-xhdpi")
	public void touchGestures() {
		// a 1600 x 900 display: logical points are half the touched ones
		assertEquals(2.0, game.scaleFactor, 1e-9);
		// On this display a touch at (612, 796) maps to the logical point (306, 398) through
		// scaleFactor 2.
		player.touch(MotionEvent.ACTION_DOWN, 2 * CREDITS_X, 2 * MENU_ROW);
		player.touch(MotionEvent.ACTION_UP, 2 * CREDITS_X, 2 * MENU_ROW);
		// The tap has not acted 150 ms after release but has by 300 ms, because a single tap is
		// only confirmed once the double-tap window has passed.
		player.wait(150);
		assertEquals(0, game.theMenu.screen);
		player.wait(150);
		assertEquals((int) CREDITS_X, game.mouseXp);
		assertEquals((int) MENU_ROW, game.mouseYp);
		assertEquals(-1, game.theMenu.screen);

		// a double tap on BACK is ignored
		player.touch(MotionEvent.ACTION_DOWN, 2 * BACK_X, 2 * MENU_ROW);
		player.touch(MotionEvent.ACTION_UP, 2 * BACK_X, 2 * MENU_ROW);
		player.wait(50);
		// The second tap comes 50 ms later and 4 px away, so the two taps merge into one double
		// tap, and the credits screen stays.
		player.touch(MotionEvent.ACTION_DOWN, 2 * BACK_X + 4, 2 * MENU_ROW);
		player.touch(MotionEvent.ACTION_UP, 2 * BACK_X + 4, 2 * MENU_ROW);
		player.wait(400);
		assertEquals(-1, game.theMenu.screen);

		// a single tap acts
		player.tap(2 * BACK_X, 2 * MENU_ROW);
		// tap already waits 300 ms; the extra frame lets the game apply the confirmed tap.
		player.frame();
		assertEquals(0, game.theMenu.screen);
	}

	@Test
	public void menuScreens() {
		// Pairs of button x and expected screen code: 0 is the main menu, 1 the play menu, -1
		// credits and -2 options.
		float[][] steps = { { PLAY_X, 1 }, { BACK_X, 0 }, { CREDITS_X, -1 }, { BACK_X, 0 }, { OPTIONS_X, -2 }, { BACK_X, 0 } };
		for (float[] step : steps) {
			player.tap(step[0], MENU_ROW);
			player.frame();
			assertEquals((int) step[1], game.theMenu.screen);
		}
	}

	@Test
	public void options() {
		player.tap(OPTIONS_X, MENU_ROW);
		// The three toggles at x 145 are graphics quality, anti-aliasing and the FPS display; the
		// second taps on the last two turn them off again.
		player.tap(145, 78);
		player.tap(145, 153);
		player.tap(145, 228);
		assertTrue(game.highGraphicsQuality);
		assertTrue(game.antiAliasing);
		assertTrue(game.showFps);
		player.tap(145, 153);
		player.tap(145, 228);
		assertFalse(game.antiAliasing);
		assertFalse(game.showFps);

		// the next map loads its light ray
		player.tap(BACK_X, MENU_ROW);
		player.startMatch(NORMAL_X);
		assertNotNull(game.defenseMap.lightRay);

		// QUIT opens the dialog, and (310, 278) confirms it and leads to the after-match menu. TO
		// MENU then opens the play menu, so BACK returns to the main menu.
		player.tap(QUIT_X, HUD_Y);
		player.tap(310, 278);
		player.tap(TO_MENU_X, MENU_ROW);
		player.tap(BACK_X, MENU_ROW);
		player.tap(OPTIONS_X, MENU_ROW);
		player.tap(145, 78);
		assertFalse(game.highGraphicsQuality);
		player.tap(BACK_X, MENU_ROW);
		player.startMatch(NORMAL_X);
		assertNull(game.defenseMap.lightRay);
	}

	@Test
	public void playMenu() {
		player.tap(PLAY_X, MENU_ROW);
		Android.PLAYMENU menu = game.theMenu.thePlayMenu;
		// Defaults: the first map is picked, it is 30 x 20, and hardness 2 matches NORMAL.
		assertEquals("Valley", menu.mapButtons[0].buttonText);
		assertEquals("30 x 20", menu.theMaps[0][0][3]);
		assertNotNull(menu.theMapIcons[0]);
		assertEquals(0, menu.mapPicked);
		assertEquals(2, menu.hardness);
		player.tap(350, 163);
		assertTrue(menu.mapButtons[0].isActive);
		assertEquals(0, menu.mapPicked);

		player.tap(EASY_X, LEVEL_Y);
		assertEquals(1, menu.hardness);
		player.tap(NORMAL_X, LEVEL_Y);
		assertEquals(2, menu.hardness);
		player.tap(HARD_X, LEVEL_Y);
		assertEquals(3, menu.hardness);

		// 8 moves of -10 scroll the list by -80. The next 8 moves of +15 would reach +40, but
		// centerY stops at 0.
		player.drag(400, 300, 0, -10, 8);
		assertEquals(-80, menu.centerY);
		assertEquals(-80, menu.mapButtons[0].scrollOffset);
		player.drag(400, 200, 0, 15, 8);
		assertEquals(0, menu.centerY);

		player.tap(START_X, MENU_ROW);
		assertTrue(game.loadingMap);
		assertNull(game.theMenu);
		// At 2500 ms the map is still loading, and by 3100 ms it exists; this is why startMatch
		// waits 3100 ms.
		player.wait(2500);
		assertNull(game.defenseMap);
		player.wait(600);
		assertFalse(game.loadingMap);
		assertEquals("maps/valley", game.defenseMap.mapPath);
		assertEquals(3, game.defenseMap.difficulty);
	}

	@Test
	public void match() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		// Starting state at NORMAL. action is 5 here, becomes 1 after a build, 3 on a win and 4 on
		// a loss.
		assertEquals(100, map.theGui.money);
		assertEquals(10, map.theGui.lifes);
		assertEquals(0, map.enemyWaves.currentWave);
		assertEquals(3, map.enemyWaves.theWaves.length);
		// the next wave's icons: runners and brutes
		Android.ENEMY[] next = map.enemyWaves.theWaves[1].enemies;
		assertEquals(2, next.length);
		assertNotNull(next[0].enemyIcon);
		assertNotNull(next[1].enemyIcon);
		assertEquals(5, map.theActions.action);
		assertNotNull(map.mapImage);
		assertNotNull(map.theGui.hudTop);
		assertNotNull(map.theGui.hudBottom);
	}

	@Test
	public void build() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		Android.INPUT input = game.inputHandler;

		// path tiles open no menu
		player.tap(4 * 32 + 16, 3 * 32 + 16);
		assertNull(input.buildMenu);

		// a tap elsewhere closes the menu
		player.tap(10 * 32 + 16, 6 * 32 + 16);
		assertEquals(4, input.buildMenu.iconCount);
		player.tap(600, 40);
		assertNull(input.buildMenu);
		assertTrue(map.theTowers.towers.isEmpty());

		// Icon 0 costs 50, so money goes from 100 to 50.
		build(10, 6, 0);
		assertEquals(1, map.theTowers.towers.size());
		assertEquals(50, map.theGui.money);
		assertEquals(1, map.theActions.action);

		// the cannon costs 120: nothing is bought
		build(14, 6, 2);
		assertNull(input.buildMenu);
		assertEquals(1, map.theTowers.towers.size());
		assertEquals(50, map.theGui.money);

		// With these taps included, the first wave starts between 7 and 8 seconds into the match.
		player.wait(7000);
		assertFalse(map.enemyWaves.started);
		player.wait(1000);
		assertTrue(map.enemyWaves.started);

		// BUILD only toggles the display of the build areas and opens no menu.
		player.tap(BUILD_X, HUD_Y);
		assertTrue(map.showBuildAreas);
		assertNull(input.buildMenu);
		player.tap(BUILD_X, HUD_Y);
		assertFalse(map.showBuildAreas);
	}

	@Test
	public void towerMenu() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		Android.INPUT input = game.inputHandler;
		build(10, 6, 0);
		Android.TOWER tower = map.theTowers.getTower(0);
		// Tower menu icons sit 33 * 1.7 = 56.1 px away. Repair is straight below; upgrade and sell
		// are at 30 degrees above the horizontal on the right and left (0.866 is cos 30).
		float x = 10 * 32 + 16, y = 6 * 32 + 16, reach = 33 * 1.7f;

		player.tap(x, y);
		assertEquals("DMG: 10   FR: 0.8s\nShoots arrows at the leading enemy.", input.towerMenu.tmInfo.desc);

		// Repairing 50 lost health costs 6, so money goes from 50 to 44.
		tower.enemyDamage(50);
		player.tap(x, y + reach);
		assertEquals(100, tower.health);
		assertEquals(44, map.theGui.money);

		// The upgrade costs 40 (44 to 4), raises the invested costs from 50 to 90, and changes the
		// description to match.
		player.tap(x + reach * 0.866f, y - reach / 2);
		assertEquals(1, tower.currentUpdate);
		assertEquals(15, tower.damage);
		assertEquals(700, tower.fireRate);
		assertEquals(220, tower.fireRadius);
		assertEquals(90, tower.costs);
		assertEquals(4, map.theGui.money);
		assertEquals("DMG: 15   FR: 0.7s\nShoots arrows at the leading enemy.", input.towerMenu.tmInfo.desc);

		player.tap(x - reach * 0.866f, y - reach / 2);
		assertNull(input.towerMenu);
		assertTrue(map.theTowers.towers.isEmpty());
		// Selling refunds 72, which is 0.8 of the 90 invested.
		assertEquals(4 + 72, map.theGui.money);
	}

	@Test
	public void wavesAndCombat() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		// Two archers use the whole starting 100, so all later money comes from kills.
		build(9, 11, 0);
		build(7, 4, 0);
		player.wait(8000);
		Android.WAVE wave = map.enemyWaves.theWaves[0];
		assertEquals(40, ((Android.ENEMY) wave.theWave.get(0)).maxHealth);

		// the first enemy leaves the start, the next ones wait their turn
		player.wait(600);
		int released = 0;
		for (Object enemy : wave.theWave)
			if (((Android.ENEMY) enemy).wayPointsSet)
				released++;
		assertEquals(1, released);

		for (int i = 0; i < 1200 && map.enemyWaves.currentWave == 0; i++)
			player.frame();
		assertEquals(1, map.enemyWaves.currentWave);
		int killed = 0;
		for (Object enemy : wave.theWave)
			if (((Android.ENEMY) enemy).health <= 0)
				killed++;
		assertTrue(killed > 0);
		// Each kill pays 10, and each of the six first-wave enemies that escapes costs a life; for
		// example, 4 kills leave 10 - 2 = 8 lives.
		assertEquals(killed * 10, map.theGui.money);
		assertEquals(10 - (6 - killed), map.theGui.lifes);

		// the next wave starts two seconds later
		player.wait(1900);
		assertFalse(map.enemyWaves.theWaves[1].waveStarting);
		player.wait(200);
		assertTrue(map.enemyWaves.theWaves[1].waveStarting);
	}

	@Test
	public void endOfMatch() {
		// a won match: towers are built wherever the money allows
		player.startMatch(EASY_X);
		int[][] spots = { { 9, 11 }, { 7, 4 }, { 19, 11 }, { 9, 9 }, { 21, 7 }, { 7, 2 } };
		int built = 0;
		// Each frame, builds at the next spot once money reaches 50. Each build takes two taps of
		// 300 ms, and the loop stops when action is 3 (won) or after 3000 frames.
		for (int i = 0; i < 3000 && game.defenseMap != null && game.defenseMap.theActions.action != 3; i++) {
			if (built < spots.length && game.defenseMap.theGui.money >= 50)
				build(spots[built][0], spots[built++][1], 0);
			player.frame();
		}
		assertEquals(3, game.defenseMap.theActions.action);
		// 2900 ms after the win the menu is still absent, so the after-match menu appears only
		// later.
		player.wait(2900);
		assertNull(game.theMenu);
		waitForAfterMatch();
		assertEquals(2, game.theMenu.screen);
		assertTrue(game.theMenu.theAfterMatchMenu.wonTheGame);

		// a lost match: one tower far from the path
		player.tap(TO_MENU_X, MENU_ROW);
		player.tap(HARD_X, LEVEL_Y);
		player.tap(START_X, MENU_ROW);
		player.wait(3100);
		// A single tower at tile (2, 17) cannot stop the wave, so lives run out and action becomes
		// 4.
		build(2, 17, 0);
		for (int i = 0; i < 6000 && game.defenseMap.theGui.lifes > 0; i++)
			player.frame();
		assertEquals(4, game.defenseMap.theActions.action);
		waitForAfterMatch();
		assertEquals(2, game.theMenu.screen);
		assertFalse(game.theMenu.theAfterMatchMenu.wonTheGame);
	}

	@Test
	public void pause() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		// a pixel of the button's face: pause and play have their own colours
		int face = 18 * 36 + 2, pauseColour = map.theGui.hudPlay.pixels[face];
		// Pausing sets the global speed to 0 and changes the button image; a second tap restores
		// speed 1 and the original pixel.
		player.tap(PAUSE_X, HUD_Y);
		assertTrue(map.pause);
		assertEquals(0, game.globalSpeed, 0);
		assertNotEquals(pauseColour, map.theGui.hudPlay.pixels[face]);
		player.tap(PAUSE_X, HUD_Y);
		assertFalse(map.pause);
		assertEquals(1, game.globalSpeed, 0);
		assertEquals(pauseColour, map.theGui.hudPlay.pixels[face]);
	}

	@Test
	public void quitDialog() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		// The quit dialog stops the game, and (490, 278) dismisses it and resumes.
		player.tap(QUIT_X, HUD_Y);
		assertTrue(map.backToMenu);
		assertEquals(0, game.globalSpeed, 0);
		player.tap(490, 278);
		assertFalse(map.backToMenu);
		assertEquals(1, game.globalSpeed, 0);

		player.tap(QUIT_X, HUD_Y);
		// Confirming drops the map and shows the after-match menu as a loss.
		player.tap(310, 278);
		assertNull(game.defenseMap);
		assertEquals(2, game.theMenu.screen);
		assertFalse(game.theMenu.theAfterMatchMenu.wonTheGame);
	}

	@Test
	public void panAndZoom() {
		player.startMatch(NORMAL_X);
		Android.THEMAP map = game.defenseMap;
		// the map is 960 x 640 on an 800 x 450 screen
		player.drag(400, 300, -10, -10, 8);
		assertEquals(-80, map.centerX, 0);
		assertEquals(-80, map.centerY, 0);
		// 15 more frames of -15 would reach -305, but the pan clamps at 800 - 960 = -160 and 450 -
		// 640 = -190.
		player.drag(400, 300, -15, -15, 15);
		assertEquals(-160, map.centerX, 0);
		assertEquals(-190, map.centerY, 0);

		// Spreading the fingers zooms in, capped at 1.5; pinching them together from 300 px clamps
		// the zoom back to 1.
		player.pinch(400, 200, 50, 10, 10);
		assertTrue(map.zoom > 1.1f);
		player.pinch(400, 200, 50, 20, 20);
		assertEquals(1.5f, map.zoom, 0);
		player.pinch(400, 200, 300, -20, 12);
		assertEquals(1f, map.zoom, 0);
	}

	@Test
	public void afterTheMatch() {
		player.startMatch(HARD_X);
		player.tap(QUIT_X, HUD_Y);
		player.tap(310, 278);

		// PLAY AGAIN: the same map at the same difficulty
		player.tap(AGAIN_X, MENU_ROW);
		player.wait(3100);
		assertEquals("maps/valley", game.defenseMap.mapPath);
		assertEquals(3, game.defenseMap.difficulty);

		player.tap(QUIT_X, HUD_Y);
		player.tap(310, 278);
		player.tap(TO_MENU_X, MENU_ROW);
		player.frame();
		assertEquals(1, game.theMenu.screen);

		// START on the play menu reuses the last choice, so another match loads.
		player.tap(START_X, MENU_ROW);
		player.wait(3100);
		player.tap(QUIT_X, HUD_Y);
		player.tap(310, 278);
		assertFalse(game.isFinishing());
		player.tap(EXIT_GAME_X, MENU_ROW);
		assertTrue(game.isFinishing());
	}

	@Test
	public void exitFromMainMenu() {
		player.tap(EXIT_X, MENU_ROW);
		assertTrue(game.isFinishing());
	}

	@Test
	public void backKey() {
		// The back key does not finish the activity, and keyCode is reset to 0.
		player.key(KeyEvent.KEYCODE_BACK);
		assertFalse(game.isFinishing());
		assertEquals(0, game.keyCode);
	}
}
