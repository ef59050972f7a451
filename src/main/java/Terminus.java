//Represents whether or not a node's 0 and 2 node are terminuses
public class Terminus {
    public int line;
    public boolean zeroIsTerminus;
    public boolean twoIsTerminus;

    public Terminus(int line, boolean zeroIsTerminus, boolean twoIsTerminus) {
        this.line = line;
        this.zeroIsTerminus = zeroIsTerminus;
        this.twoIsTerminus = twoIsTerminus;
    }

    @Override
    public String toString() {
        String str = "";
        str += zeroIsTerminus ? "T" : "F";
        str += twoIsTerminus ? "T" : "F";
        return line + str;
    }
}
