/** Global configuration constants for the game. */
public class GameConstants {
	/**
	 * Package-private, static and not final, so same-package code can reassign it.
	 */
	static int maxPlayers = 5;

	static int tileSize = 32;
}
