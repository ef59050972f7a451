/*
 * Holds a named, coloured line and its stations in order; toString joins the stations' own text
 * into a bracketed, comma-separated list.
 */
import java.awt.Color;

public class JTPLine {
    // a line used in the JTP format

    public String name;
    public Color colour;
    public JTPStation[] stations;

    public JTPLine(String name, Color colour, JTPStation[] stations) {
        this.name = name;
        this.colour = colour;
        this.stations = stations;
    }

    @Override
    public String toString() {
        String str = "[";
        for (int i=0; i<stations.length; i++) {
            str+=stations[i].toString();
            str+=(i==stations.length-1?"]":", ");
        }
        return str;
    }
}
