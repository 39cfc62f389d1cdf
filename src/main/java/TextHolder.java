/**
 * Holds one dialog of its owning loader: its id and its text, by page and line.
 */
public class TextHolder {
	public String[][] lines;
	   public byte id;
	   private final MapScriptLoader owner;
	
	public TextHolder(MapScriptLoader o)
	{
	owner =o;
	}
}
