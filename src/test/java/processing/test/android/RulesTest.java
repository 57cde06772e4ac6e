package processing.test.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules that the jobs rest on, on a match of the shipped map (30 x 20 tiles of 32 px) at
 * NORMAL difficulty, on an 800 x 450 display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class RulesTest {

	Player player = new Player();
	Android game = player.game;

	Android.THEMAP match() {
		player.startMatch(JobsTest.NORMAL_X);
		return game.defenseMap;
	}

	Android.ENEMY enemy(Android.THEMAP map, int wave, int i) {
		return (Android.ENEMY) map.enemyWaves.theWaves[wave].theWave.get(i);
	}

	/** Enemy i of the wave, sent onto the map's path. */
	Android.ENEMY released(Android.THEMAP map, int wave, int i) {
		Android.ENEMY enemy = enemy(map, wave, i);
		Android.WAYPOINTS path = map.theWayPoints;
		enemy.setWaypoints(path.getStart(), path.getEnd(), path.getWP());
		return enemy;
	}

	void place(Android.ENEMY enemy, float x, float y, float progress) {
		enemy.position[0] = x;
		enemy.position[1] = y;
		enemy.moveComplete = progress;
	}

	@Test
	public void tileAndTapGeometry() {
		Android.THEMAP map = match();
		Android.INPUT input = game.inputHandler;
		assertArrayEquals(new int[] { 3, 2 }, game.pixelToTiles(127, 64, 32));

		// zoomed, the cell is tileSize x zoom as drawn: 41.6 px at 1.3, not cut to 41
		map.zoom = 1.3f;
		assertArrayEquals(new int[] { 1, 2 }, game.pixelToTiles(83, 124, 32));

		// screen 400 at zoom 1.5 is map x 400, returned times zoom
		map.zoom = 1.5f;
		assertEquals(600, input.winToMapX(400));
		assertEquals(150 + 112, input.winToMapY(150));
		map.centerX = -100;
		map.centerY = 50;
		assertEquals(700, input.winToMapX(400));
		assertEquals(150 + 112 - 50, input.winToMapY(150));
		assertEquals(12, game.pixelToTiles(600, 0, 32)[0]);

		// path codes 1, 3, 4 and 5 take no tower, nor the build button's area
		map.zoom = 1;
		game.mouseXp = 400;
		game.mouseYp = 100;
		assertFalse(map.canBuild(4 * 32, 3 * 32));
		assertFalse(map.canBuild(8 * 32, 3 * 32));
		assertFalse(map.canBuild(0, 3 * 32 + 5));
		assertFalse(map.canBuild(29 * 32, 6 * 32));
		assertTrue(map.canBuild(10 * 32, 6 * 32));
		game.mouseXp = 95;
		game.mouseYp = 420;
		assertFalse(map.canBuild(10 * 32, 6 * 32));
	}

	@Test
	public void mapUnserializing() {
		int[][][] tiles = game.unserializeMap("1,0#3,0_0,0#5,2", 2, 2);
		assertArrayEquals(new int[] { 1, 0 }, tiles[0][0]);
		assertArrayEquals(new int[] { 3, 0 }, tiles[0][1]);
		assertArrayEquals(new int[] { 0, 0 }, tiles[1][0]);
		assertArrayEquals(new int[] { 5, 2 }, tiles[1][1]);
		// missing tiles stay 0
		assertArrayEquals(new int[] { 0, 0 }, game.unserializeMap("4,1", 2, 2)[1][1]);
	}

	@Test
	public void panAndZoomClamping() {
		Android.THEMAP map = match();
		Android.INPUT input = game.inputHandler;
		input.zoom(10);
		assertEquals(1.5f, map.zoom, 0);
		input.scroll(1000, 1000);
		assertEquals(200, map.centerX, 0);
		assertEquals(112.5f, map.centerY, 0);
		input.scroll(-5000, -5000);
		assertEquals(800 - 960 * 1.5f + 200, map.centerX, 0);
		assertEquals(450 - 640 * 1.5f + 112.5f, map.centerY, 0);

		// zooming out pulls the pan back into the smaller range
		input.zoom(-10);
		assertEquals(1, map.zoom, 0);
		assertEquals(-160, map.centerX, 0);
		assertEquals(-190, map.centerY, 0);
	}

	/** How many enemies of the wave have left the start after that many more ms. */
	int releasedAfter(Android.WAVE wave, int ms) {
		player.wait(ms);
		wave.calcEnemyDistance();
		int count = 0;
		for (Object enemy : wave.theWave)
			if (((Android.ENEMY) enemy).wayPointsSet)
				count++;
		return count;
	}

	@Test
	public void enemyReleaseTiming() {
		Android.WAVE wave = match().enemyWaves.theWaves[0];
		// enemy i leaves after 500 + 900 x i ms
		wave.startWave();
		assertEquals(0, releasedAfter(wave, 490));
		assertEquals(1, releasedAfter(wave, 20));
		assertEquals(1, releasedAfter(wave, 880));
		assertEquals(2, releasedAfter(wave, 20));
		assertTrue(wave.waveStarting);
	}

	@Test
	public void enemiesWalkThePathToTheEnd() {
		Android.THEMAP map = match();
		Android.ENEMY runner = released(map, 0, 0);
		assertEquals(-32, runner.position[0], 0);
		// the health bar sits a row above the frame's first opaque row
		assertEquals(5, runner.healthBarOffset);
		List<Integer> facings = new ArrayList<>();
		for (int i = 0; i < 1000 && runner.enemyAlive; i++) {
			player.wait(34);
			runner.display();
			if (runner.enemyAlive && (facings.isEmpty() || facings.get(facings.size() - 1) != runner.moveDirection))
				facings.add(runner.moveDirection);
		}
		// right, down, right, up, right
		assertEquals(List.of(2, 0, 2, 3, 2), facings);
		assertTrue(runner.position[0] > 944);
		assertEquals(208, runner.position[1], 0);
		assertEquals(9, map.theGui.lifes);
	}

	@Test
	public void targetingPrefersTheLeaderAndUnfrozenEnemies() {
		Android.THEMAP map = match();
		Android.WAVES waves = map.enemyWaves;
		Android.ENEMY leader = enemy(map, 0, 0), second = enemy(map, 0, 1);
		Android.ENEMY spawning = enemy(map, 0, 2), far = enemy(map, 0, 3), dead = enemy(map, 0, 4);
		place(second, 120, 100, 200);
		place(leader, 100, 100, 300);
		place(spawning, -10, 100, 400);
		place(far, 400, 400, 500);
		place(dead, 110, 100, 600);
		dead.enemyAlive = false;

		assertSame(leader, waves.getEnemy(waves.checkEnemy(110, 110, 100, 0)));

		// a freezing tower passes over a frozen enemy until under 300 ms of its freeze are left
		leader.getDamageByTower(0, 0.5f);
		assertSame(second, waves.getEnemy(waves.checkEnemy(110, 110, 100, 0.5f)));
		assertSame(leader, waves.getEnemy(waves.checkEnemy(110, 110, 100, 0)));
		player.wait(2250);
		assertSame(leader, waves.getEnemy(waves.checkEnemy(110, 110, 100, 0.5f)));

		// all in reach frozen: the leader
		leader.getDamageByTower(0, 0.5f);
		second.getDamageByTower(0, 0.5f);
		assertSame(leader, waves.getEnemy(waves.checkEnemy(110, 110, 100, 0.5f)));

		assertEquals(-1, waves.checkEnemy(700, 100, 50, 0));
	}

	@Test
	public void escalatingDamageAndReward() {
		Android.THEMAP map = match();
		map.theTowers.addTower(0, 10, 6);
		map.theTowers.addTower(0, 12, 6);
		Android.TOWER first = map.theTowers.getTower(0), other = map.theTowers.getTower(1);
		Android.ENEMY runner = enemy(map, 0, 0);
		assertEquals(40, runner.health);
		// 10, then 10 x 1.2 = 12, then 12 x 1.2 = 14.4, truncated
		runner.hitByTower(10, 0, first, 1.2f);
		assertEquals(30, runner.health);
		runner.hitByTower(10, 0, first, 1.2f);
		assertEquals(18, runner.health);
		runner.hitByTower(10, 0, first, 1.2f);
		assertEquals(4, runner.health);
		assertTrue(runner.alive());
		assertEquals(0, map.theGui.money);

		// another tower starts again from its base damage and kills
		runner.hitByTower(10, 0, other, 1.2f);
		assertEquals(-6, runner.health);
		assertFalse(runner.alive());
		assertEquals(10, map.theGui.money);

		// an arrow still in flight to the dead enemy pays nothing more
		land(first, runner);
		assertEquals(-6, runner.health);
		assertEquals(10, map.theGui.money);
	}

	/** The tower's shot at the enemy lands. */
	void land(Android.TOWER tower, Android.ENEMY enemy) {
		tower.shoot(enemy.position[0], enemy.position[1]);
		tower.shootAtEnemy = enemy;
		tower.shootingCount -= tower.fireRate;
		tower.displayArrow();
	}

	@Test
	public void shotsCarryTheirTowerTypesEffects() {
		Android.THEMAP map = match();
		map.theGui.money = 1000;
		map.theTowers.addTower(1, 10, 6);
		map.theTowers.addTower(2, 12, 6);
		map.theTowers.addTower(3, 14, 6);
		Android.TOWER frost = map.theTowers.getTower(0), cannon = map.theTowers.getTower(1), mage = map.theTowers.getTower(2);
		Android.ENEMY target = enemy(map, 0, 0), near = enemy(map, 0, 1), far = enemy(map, 0, 2), dead = enemy(map, 0, 3);
		place(target, 300, 300, 0);
		place(near, 330, 330, 0);
		place(far, 300, 370, 0);
		place(dead, 310, 300, 0);
		dead.enemyAlive = false;

		land(frost, target);
		assertEquals(36, target.health);
		assertTrue(target.frozen);
		assertEquals(0.4f, target.freezeFactor, 0);
		assertTrue(target.gotHit);
		assertEquals(40, near.health);

		// splash: half the damage within 60 px, not to the dead or the far
		land(cannon, target);
		assertEquals(6, target.health);
		assertEquals(25, near.health);
		assertEquals(40, far.health);
		assertEquals(40, dead.health);
		assertFalse(near.frozen);
		assertTrue(cannon.hitAniBool);

		// 8, then 8 x 1.2 truncated
		land(mage, near);
		land(mage, near);
		assertEquals(25 - 8 - 9, near.health);
	}

	@Test
	public void freezeSlowsTheEnemy() {
		Android.THEMAP map = match();
		Android.ENEMY runner = released(map, 0, 0);
		player.wait(100);
		runner.display();
		assertEquals(-32 + 7, runner.position[0], 0.01);
		// frozen, it walks at the freeze factor for 2500 ms
		runner.getDamageByTower(2, 0.4f);
		assertEquals(38, runner.health);
		player.wait(100);
		runner.display();
		assertEquals(-25 + 2.8f, runner.position[0], 0.01);
		assertTrue(runner.frozen);
		player.wait(2500);
		runner.display();
		assertFalse(runner.frozen);
	}

	@Test
	public void enemiesAttackTowersThatFadeWhenDestroyed() {
		Android.THEMAP map = match();
		map.theTowers.addTower(0, 10, 6);
		Android.TOWER tower = map.theTowers.getTower(0);
		Android.ENEMY brute = released(map, 1, 6);
		assertEquals(16, brute.damage);
		place(brute, 10 * 32 + 16, 6 * 32 + 16 + 40, 0);
		brute.display();
		assertEquals(84, tower.health);
		place(brute, 10 * 32 + 16, 6 * 32 + 16 + 60, 0);
		player.wait(1000);
		brute.display();
		assertEquals(84, tower.health);

		tower.enemyDamage(100);
		assertTrue(tower.towerDestroyed);
		assertEquals(-1, map.theTowers.isTower(10 * 32, 6 * 32));
		player.wait(3000);
		assertTrue(tower.towerDestroyOpacity < 255);
		assertEquals(1, map.theTowers.towers.size());
		player.wait(4100);
		assertTrue(map.theTowers.towers.isEmpty());
	}

	@Test
	public void repairAndUpgradeCosts() {
		Android.THEMAP map = match();
		map.theGui.money = 1000;
		map.theTowers.addTower(0, 10, 6);
		map.theTowers.addTower(3, 12, 6);
		Android.TOWER archer = map.theTowers.getTower(0);
		assertEquals(1, archer.getRepairCosts());
		archer.enemyDamage(50);
		assertEquals(6, archer.getRepairCosts());

		// not enough money: nothing changes
		map.theGui.money = 5;
		archer.repairTower();
		assertEquals(50, archer.health);
		archer.updateTower();
		assertEquals(0, archer.currentUpdate);

		map.theGui.money = 1000;
		archer.updateTower();
		assertEquals(11, archer.getRepairCosts());
		archer.updateTower();
		assertEquals(2, archer.currentUpdate);
		assertEquals(22, archer.damage);
		assertEquals(50 + 40 + 60, archer.costs);
		assertEquals(1000 - 100, map.theGui.money);

		// the top level and a tower without upgrades take no more
		archer.updateTower();
		Android.TOWER mage = map.theTowers.getTower(1);
		mage.updateTower();
		assertEquals(2, archer.currentUpdate);
		assertEquals(0, mage.currentUpdate);
		assertEquals(900, map.theGui.money);
	}

	@Test
	public void livesReachingZeroLoseTheMatch() {
		Android.THEMAP map = match();
		map.theGui.lifes = 2;
		map.theGui.enemyReachedEnd();
		assertEquals(1, map.theGui.lifes);
		assertFalse(map.defeated);
		map.theGui.enemyReachedEnd();
		assertEquals(4, map.theActions.action);
		assertTrue(map.defeated);
		assertEquals(0, game.globalSpeed, 0);
	}

	@Test
	public void tapGestures() {
		Android.TouchProcessor touch = game.new TouchProcessor();
		touch.pointDown(10, 10, 0);
		touch.pointUp(0);
		touch.analyse();
		assertTrue(touch.events.isEmpty());
		player.wait(210);
		touch.analyse();
		Android.TapEvent tap = (Android.TapEvent) touch.events.remove(0);
		assertTrue(tap.isSingleTap());
		assertEquals(10, tap.x, 0);

		// two taps within 30 px: one double tap
		touch.pointDown(10, 10, 0);
		touch.pointUp(0);
		touch.pointDown(30, 10, 0);
		touch.pointUp(0);
		touch.analyse();
		assertTrue(((Android.TapEvent) touch.events.remove(0)).isDoubleTap());
		assertEquals(0, touch.tapCount);

		// a held press is no tap
		touch.pointDown(10, 10, 0);
		player.wait(250);
		touch.pointUp(0);
		player.wait(250);
		touch.analyse();
		assertTrue(touch.events.isEmpty());

		// a fast last step is a flick
		touch.pointDown(100, 100, 0);
		touch.pointMoved(130, 100, 0);
		touch.pointUp(0);
		assertTrue(touch.events.remove(0) instanceof Android.FlickEvent);
		assertEquals(0, touch.tapCount);
	}

	@Test
	public void dragAndPinchGestures() {
		Android.TouchProcessor touch = game.new TouchProcessor();
		touch.pointDown(100, 100, 0);
		touch.analyse();
		assertTrue(touch.events.isEmpty());
		touch.pointMoved(105, 103, 0);
		touch.analyse();
		Android.DragEvent drag = (Android.DragEvent) touch.events.remove(0);
		assertEquals(5, drag.dx, 0);
		assertEquals(3, drag.dy, 0);
		assertEquals(1, drag.numberOfPoints);
		// under a whole pixel is no move
		touch.pointMoved(105.5f, 103.5f, 0);
		touch.analyse();
		assertTrue(touch.events.isEmpty());

		// two fingers apart: a pinch of the mean change of distance to the centroid
		touch = game.new TouchProcessor();
		touch.pointDown(105, 103, 0);
		touch.pointDown(205, 103, 1);
		touch.analyse();
		touch.pointMoved(95, 103, 0);
		touch.pointMoved(215, 103, 1);
		touch.analyse();
		assertEquals(1, touch.events.size());
		assertEquals(10, ((Android.PinchEvent) touch.events.get(0)).amount, 0.01);
		touch.events.clear();

		// moving together: a drag by the centroid
		touch.pointMoved(99, 103, 0);
		touch.pointMoved(219, 103, 1);
		touch.analyse();
		drag = (Android.DragEvent) touch.events.remove(0);
		assertEquals(4, drag.dx, 0.01);
		assertEquals(2, drag.numberOfPoints);
	}

	@Test
	public void animationValues() {
		Android.ANIMATIONS animations = game.new ANIMATIONS();
		Object target = new Object();
		// y from 200 to 0 over 800 ms after a 1000 ms delay
		animations.addAnimation(target, new int[][] { { 2, 200, 0, 800, 1000, 0 } });
		Android.ANIMATION slide = (Android.ANIMATION) animations.anims.get(0);
		player.wait(500);
		animations.animate(target);
		assertEquals(200, slide.animationValue[0], 0.01);
		player.wait(900);
		animations.animate(target);
		assertEquals(100, slide.animationValue[0], 0.5);
		player.wait(500);
		animations.animate(target);
		assertTrue(animations.anims.isEmpty());

		// a range below 0 runs shifted and is shifted back: -100 to 100 over 400 ms after 100 ms
		animations.addAnimation(target, new int[][] { { 1, -100, 100, 400, 100, 0 } });
		Android.ANIMATION shift = (Android.ANIMATION) animations.anims.get(0);
		assertEquals(-100, shift.animationValue[0], 0.01);
		player.wait(200);
		animations.animate(target);
		assertEquals(-50, shift.animationValue[0], 0.5);
	}
}
