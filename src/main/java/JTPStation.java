public class JTPStation {
    // a station used in the JTP format

    public String name;
    public int ttns;
    public String[] lines;
    public int ndIndex;

    public JTPStation(
        String name, String[] lines,
        int ndIndex
    ) {
        this.name = name;
        this.lines = lines;
        this.ndIndex = ndIndex;
    }

    // constructor that sets ttns instead of ndIndex
    public JTPStation(String name, String[] lines, boolean isTTN, int ttns) {
        this.name = name;
        this.lines = lines;
        this.ttns = ttns;
    }

    @Override
    public String toString() {
        // Only the name is printed, and JTPLine.toString builds its list from this.
        return name;
    }
}
