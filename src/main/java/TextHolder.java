/**
 * Holds menu text rows and a level for its owning loader.
 */
public class TextHolder {
	public String[][] menuTexts;
	   public byte level;
	   private final MapScriptLoader owner;
	
	public TextHolder(MapScriptLoader o)
	{
	owner =o;
	}
}
