/**
 * Mutable pair of integer x and y coordinates.
 */
public class Point {
	int x;
	int y;

	Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
