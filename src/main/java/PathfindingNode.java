public class PathfindingNode {
    //A search node, storing which layer the step leading to it is on
    public int f;
    public int g;
    public int h;
    public int ndIndex;
    public int layerFromPrev;
    //The node this one was reached from, null for the start
    public PathfindingNode parent;

    /**
     * layerFromPrev comes first, ahead of ndIndex, f, g and h.
     */
    public PathfindingNode(int layerFromPrev, int ndIndex, int f, int g, int h) {
        this.layerFromPrev = layerFromPrev;
        this.ndIndex = ndIndex;
        this.f = f;
        this.g = g;
        this.h = h;
    }

    /**
     * Prints as index(layer), the same form PathSuccessor uses.
     */
    public String toString() {
        return Integer.toString(ndIndex) + "(" + layerFromPrev + ")";
    }
}
