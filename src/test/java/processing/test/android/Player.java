package processing.test.android;

import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the launched game as a person does: touches and keys sent to the activity, with the
 * looper's clock moving between frames. Points are in screen pixels.
 */
class Player {

	final ActivityController<Android> controller;
	final Android game;
	long downTime;

	/** Starts the launcher activity that the manifest names. */
	Player() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(Android.class, launch).setup();
		game = controller.get();
	}

	void wait(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** One frame at 30 frames a second. */
	void frame() {
		wait(34);
	}

	/** Sends one event whose pointers stand at points {x0, y0, x1, y1, ...}. */
	void touch(int action, float... points) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		int count = points.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
		}
		MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		game.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A short press, then a wait past the tap timeout, so the tap acts. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		wait(300);
	}

	/** One finger moved by (dx, dy) each frame for that many frames. */
	void drag(float x, float y, float dx, float dy, int frames) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		for (int i = 1; i <= frames; i++) {
			touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x + frames * dx, y + frames * dy);
		frame();
	}

	/** Two fingers on a line through (x, y), each moved apart by step a frame. */
	void pinch(float x, float y, float distance, float step, int frames) {
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(MotionEvent.ACTION_DOWN, x - distance, y);
		touch(second, x - distance, y, x + distance, y);
		frame();
		float d = distance;
		for (int i = 0; i < frames; i++) {
			d += step;
			touch(MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
			frame();
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y, x + d, y);
		touch(MotionEvent.ACTION_UP, x - d, y);
		frame();
	}

	/** From the main menu through the play menu into a match at that difficulty button. */
	void startMatch(float levelX) {
		tap(JobsTest.PLAY_X, JobsTest.MENU_ROW);
		tap(levelX, JobsTest.LEVEL_Y);
		tap(JobsTest.START_X, JobsTest.MENU_ROW);
		wait(3100);
	}

	void key(int code) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frame();
	}
}
