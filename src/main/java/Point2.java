public class Point2
{
    public int x;
    public int y;
    public Point2 parent;
    public int hp;
    public int mp;
    public int exp;
    
    public Point2() {
        hp = 0;
        mp = 0;
        exp = 0;
    }
    
    /**
     * Only x and y are compared; parent, hp, mp and exp are ignored.
     */
    public boolean samePosition(Point2 point) {
        if (point.x == x && point.y == y) {
            return true;
        }
        return false;
    }
    
 public Point2(int x,int y)
 {
 this.x=x;
 this.y=y;
 }
   
}
