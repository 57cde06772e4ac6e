/*
 * Stand-in for the constants of the Processing-for-Android core library, which no registry serves.
 * Only the constants that the sketch names are here; their values are this stand-in's own.
 */
package processing.core;

public interface PConstants {

	float PI = (float) Math.PI;
	float TWO_PI = 2 * PI;

	// key value of keys that have no character, such as BACK
	char CODED = 0xffff;

	// modes and alignments
	int CORNER = 0;
	int CENTER = 1;
	int LEFT = 2;
	int RIGHT = 3;
	int CLOSE = 4;

	// orientation
	int LANDSCAPE = 5;
}
