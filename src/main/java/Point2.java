public class Point2
{
    public int x;
    public int y;
    public Point2 parent;
    public int costSoFar;
    public int estimate;
    public int totalCost;
    
    public Point2() {
        costSoFar = 0;
        estimate = 0;
        totalCost = 0;
    }
    
    /**
     * Only x and y are compared; parent and the costs are ignored.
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
