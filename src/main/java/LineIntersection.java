/**
 * A point where line segments cross, with the layers of the segments that meet there.
 */
public class LineIntersection {
    public int x;
    public int y;
    /**
     * Layer indices; Board.findIntersections replaces the array when another layer meets here.
     */
    public int[] lines;

    public LineIntersection(int x, int y, int[] lines) {
        this.x = x;
        this.y = y;
        this.lines = lines;
    }
}
