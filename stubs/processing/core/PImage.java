/*
 * Stand-in for the Processing-for-Android core library's PImage, which no registry serves. The
 * image lives in pixels, one ARGB int a pixel, row by row.
 */
package processing.core;

public class PImage {

	public int width;
	public int height;
	public int[] pixels;

	public PImage(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * The w x h part whose top left corner is (x, y), as a new image. Pixels outside this image
	 * stay transparent.
	 */
	public PImage get(int x, int y, int w, int h) {
		int[] part = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int column = 0; column < w; column++) {
				int sx = x + column;
				int sy = y + row;
				if (sx >= 0 && sx < width && sy >= 0 && sy < height)
					part[row * w + column] = pixels[sy * width + sx];
			}
		}
		return new PImage(w, h, part);
	}

	/**
	 * pixels is always current here: nothing draws into an image.
	 */
	public void loadPixels() {
	}
}
