/*
 * Stand-in for the Processing-for-Android core library's PApplet, which no registry serves: the
 * kind whose sketch is itself the Activity. It runs setup() and then draw() frames on the main
 * looper, hands touches and keys to the sketch and reads its assets. The renderer is not rebuilt:
 * the drawing calls at the end draw nothing, and the matrix stack keeps only its depth, so that a
 * popMatrix() without its pushMatrix() fails as it does on a real renderer.
 */
package processing.core;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import processing.data.XML;

public class PApplet extends Activity implements PConstants {

	public int displayWidth;
	public int displayHeight;
	public int width;
	public int height;

	public int mouseX;
	public int mouseY;
	public boolean mousePressed;

	public char key;
	public int keyCode;

	/**
	 * Frames a second, measured between the last two frames.
	 */
	public float frameRate;

	private long startTime;
	private long lastFrameTime;
	private long frameDelay = 1000 / 60;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			frameRate = 1000f / Math.max(1, now - lastFrameTime);
			lastFrameTime = now;
			draw();
			handler.postDelayed(this, frameDelay);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		width = sketchWidth();
		height = sketchHeight();
		startTime = SystemClock.uptimeMillis();
		setup();
		lastFrameTime = SystemClock.uptimeMillis();
		handler.postDelayed(frame, frameDelay);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(frame);
		super.onDestroy();
	}

	public void setup() {
	}

	public void draw() {
	}

	public int sketchWidth() {
		return displayWidth;
	}

	public int sketchHeight() {
		return displayHeight;
	}

	public void frameRate(float fps) {
		frameDelay = Math.round(1000 / fps);
	}

	public void orientation(int which) {
		if (which == LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * Milliseconds since the sketch started, on the looper's clock.
	 */
	public int millis() {
		return (int) (SystemClock.uptimeMillis() - startTime);
	}

	public void exit() {
		finish();
	}

	// input

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return surfaceTouchEvent(event);
	}

	/**
	 * mouseX and mouseY follow the first pointer and keep its place after it lifts.
	 */
	public boolean surfaceTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		mouseX = (int) event.getX();
		mouseY = (int) event.getY();
		mousePressed = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		return true;
	}

	/**
	 * BACK closes the app unless keyPressed() cleared keyCode.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int character = event.getUnicodeChar();
			key = character == 0 ? CODED : (char) character;
			keyCode = event.getKeyCode();
			keyPressed();
			if (keyCode == KeyEvent.KEYCODE_BACK)
				exit();
		}
		return true;
	}

	public void keyPressed() {
	}

	// files

	public String sketchPath(String where) {
		return getFilesDir().getAbsolutePath() + "/" + where;
	}

	/**
	 * The image at that asset path, or null when there is none.
	 */
	public PImage loadImage(String path) {
		Bitmap bitmap;
		try (InputStream input = getAssets().open(path)) {
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			return null;
		}
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return new PImage(w, h, pixels);
	}

	/**
	 * The root element of the XML asset at that path.
	 */
	public XML loadXML(String path) {
		try (InputStream input = getAssets().open(path)) {
			return new XML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement());
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + path, e);
		}
	}

	/**
	 * A name ending in .ttf or .otf is a font file of the assets; other names are system fonts.
	 */
	public PFont createFont(String name, float size) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".ttf") || lower.endsWith(".otf"))
			return new PFont(Typeface.createFromAsset(getAssets(), name), size);
		return new PFont(Typeface.create(name, Typeface.NORMAL), size);
	}

	// helpers

	public static float dist(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float tan(float angle) {
		return (float) Math.tan(angle);
	}

	public static float atan(float value) {
		return (float) Math.atan(value);
	}

	public static float atan2(float y, float x) {
		return (float) Math.atan2(y, x);
	}

	public static float abs(float value) {
		return Math.abs(value);
	}

	public static int parseInt(float value) {
		return (int) value;
	}

	public static int parseInt(String value) {
		return Integer.parseInt(value.trim());
	}

	public float alpha(int argb) {
		return Color.alpha(argb);
	}

	// drawing: the renderer is not rebuilt, so these draw nothing

	public void background(float gray) {
	}

	public void fill(float... colour) {
	}

	public void noFill() {
	}

	public void stroke(float... colour) {
	}

	public void noStroke() {
	}

	public void tint(float... colour) {
	}

	public void noTint() {
	}

	public void smooth() {
	}

	public void noSmooth() {
	}

	public void image(PImage image, float... place) {
	}

	public void imageMode(int mode) {
	}

	public void rect(float... place) {
	}

	public void rectMode(int mode) {
	}

	public void ellipse(float x, float y, float w, float h) {
	}

	public void ellipseMode(int mode) {
	}

	public void line(float x1, float y1, float x2, float y2) {
	}

	public void beginShape() {
	}

	public void vertex(float x, float y) {
	}

	public void bezierVertex(float x2, float y2, float x3, float y3, float x4, float y4) {
	}

	public void endShape(int mode) {
	}

	public void text(String text, float x, float y) {
	}

	public void text(int number, float x, float y) {
	}

	public void textFont(PFont font) {
	}

	public void textFont(PFont font, float size) {
	}

	public void textAlign(int align) {
	}

	public void textLeading(float leading) {
	}

	private int matrixDepth;

	public void pushMatrix() {
		matrixDepth++;
	}

	public void popMatrix() {
		if (--matrixDepth < 0)
			throw new RuntimeException("popMatrix() without a pushMatrix()");
	}

	public void translate(float x, float y) {
	}

	public void scale(float s) {
	}

	public void rotate(float angle) {
	}
}
