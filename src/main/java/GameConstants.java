/** Global configuration constants for the game. */
public class GameConstants {
	/**
	 * Package-private, static and not final, so same-package code can reassign it.
	 */
	static int hitFrame = 5;

	static int effectFrames = 32;
}
