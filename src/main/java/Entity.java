/**
 * Base for map actors; Npc sets state to 1 while walking and 0 when idle.
 */
public abstract class Entity {
	public byte state;
}
