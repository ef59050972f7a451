public class JTPRouteSeg {
    // a single section of a route as calculated by the pathfinder

    public int startND;
    public int endND;
    public int layer;
    /**
     * The constructor does not set time, so it prints as 0 with an "m" suffix until assigned.
     */
    public int time;
    
    public JTPRouteSeg(int startND, int endND, int layer) {
        this.startND = startND;
        this.endND = endND;
        this.layer = layer;
    }

    @Override
    public String toString() {
        return startND + " to " + endND + " on " + layer + " (" + time + "m)";
    }
}
