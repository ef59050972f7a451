/**
 * Pairs a node index with a layer and a time; toString prints them as index(layer), for example
 * 4(2).
 */
public class PathSuccessor {
    public int ndIndex;
    public int layer;
    public int time;

    public PathSuccessor(int nd, int lay, int time){
        ndIndex = nd;
        layer = lay;
        this.time = time;
    }

    public String toString() {
        return ndIndex + "(" + layer + ")";
    }
}
