public class Guideline {
    // whenever lines are being created, guidelines can be used to snap cursor to grid

    public int angle;
    public int fromX;
    public int fromY;
    public int toX;
    public int toY;

    /**
     * This constructor leaves toX and toY at 0 until they are assigned.
     */
    public Guideline(int angle, int fromX, int fromY) {
        this.angle = angle;
        this.fromX = fromX;
        this.fromY = fromY;
    }
}
