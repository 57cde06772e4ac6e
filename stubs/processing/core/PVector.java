/*
 * Stand-in for the Processing-for-Android core library's PVector, which no registry serves.
 */
package processing.core;

public class PVector {

	public float x;
	public float y;

	public PVector(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
