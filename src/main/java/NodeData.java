/*
 * Holds one node (its type, coordinates, name and label placement, colour, layer, time, anchor
 * lists, pattern and offsets) and converts it to and from a single '&'-separated record tagged
 * "$ND$". toString writes the fields in a fixed order, turning the type and name location into
 * small integer codes and escaping the name. parseString reads the fields back by position and
 * keeps defaults for any trailing fields the record leaves out. The colour goes through a Layer
 * instance in both directions.
 */
import java.awt.Color;
import java.awt.Point;

public class NodeData {
    public String type;
    public int[] coords;
    public String name = "";
    public String nameLoc = "North";
    public Color colour;
    public int layer;
    /**
     * Both anchor lists default to empty. An empty anchors list still writes its separator, so the
     * fields after it keep their positions.
     */
    public int[] anchors = new int[0];
    public int[] deselAnchors = new int[0];
    public int time = 1;
    public int pattern = 0;
    /**
     * Both offsets are written as a pair, and only when at least one is not (0, 0). Otherwise
     * parseString leaves both at (0, 0).
     */
    public Point textPosDiff = new Point(0, 0);
    public Point nodePosDiff = new Point(0, 0);

    /**
     * Colour defaults to black here. The constructors that take a name without a colour leave
     * colour null.
     */
    public NodeData(int layer, String type, int[] x) {
        this.layer = layer;
        this.type = type;
        coords = x;
        colour = Color.black;
    }

    public NodeData(int layer, String type, int[] x, Color colour) {
        this.layer = layer;
        this.type = type;
        coords = x;
        this.colour = colour;
    }

    public NodeData(int layer, String type, int[] x, String name) {
        this.layer = layer;
        this.type = type;
        coords = x;
        this.name = name;
    }

    public NodeData(int layer, String type, int[] x, String name, Color colour) {
        this.layer = layer;
        this.type = type;
        coords = x;
        this.name = name;
        this.colour = colour;
    }

    public NodeData(int layer, String type, int[] x, String name, String nameLocation) {
        this.layer = layer;
        this.type = type;
        coords = x;
        this.name = name;
        this.nameLoc = nameLocation;
    }

    /**
     * North and any unrecognised text give 0, and intToNL turns 0 or any out-of-range code back
     * into "North", so all eight names round-trip: "South-west" becomes 5, and 5 becomes
     * "South-west".
     */
    private int nlToInt(String s) {
        switch (s) {
            case "North-east":
                return 1;
            case "East":
                return 2;
            case "South-east":
                return 3;
            case "South":
                return 4;
            case "South-west":
                return 5;
            case "West":
                return 6;
            case "North-west":
                return 7;
        }
        return 0;
    }

    private String intToNL(int i) {
        switch (i) {
            case 1:
                return "North-east";
            case 2:
                return "East";
            case 3:
                return "South-east";
            case 4:
                return "South";
            case 5:
                return "South-west";
            case 6:
                return "West";
            case 7:
                return "North-west";
        }
        return "North";
    }

    /**
     * Line, like any unrecognised type, becomes 0, which intToType maps back to "Line".
     */
    private int typeToInt(String s) {
        switch (s) {
            case "INode":
                return 1;
            case "Interchange":
                return 2;
            case "SmallStation":
                return 3;
            case "RegStop":
                return 4;
        }
        return 0;
    }

    private String intToType(int i) {
        switch (i) {
            case 1:
                return "INode";
            case 2:
                return "Interchange";
            case 3:
                return "SmallStation";
            case 4:
                return "RegStop";
        }
        return "Line";
    }

    /**
     * Escapes a name so it holds no separator of the .jtp format; Layer uses it too.
     */
    public static String escape(String name) {
        //"\"->"\\", "$"->"\d", "#"->"\h", ";"->"\s", ":"->"\c", "&"->"\a"
        return name.replace("\\", "\\\\").replace("$", "\\d")
                .replace("#", "\\h").replace(";", "\\s")
                .replace(":", "\\c").replace("&", "\\a");
    }

    /**
     * Undoes escape. The name is first cut at each escaped backslash, so "\\c", the escaped form
     * of a backslash followed by c, is not read as ':'.
     */
    public static String unescape(String string) {
        // The limit of -1 keeps trailing empty parts. A name ending in two backslashes after "a"
        // splits into "a" and an empty part, which join back to "a" plus one backslash; without it
        // the backslash would be lost.
        String[] parts = string.split("\\\\\\\\", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].replace("\\c", ":")
                    .replace("\\s", ";").replace("\\h", "#")
                    .replace("\\d", "$").replace("\\a", "&");
        }
        return String.join("\\", parts);
    }

    @Override
    public String toString() {
        // The write order fixes the indices parseString reads: 0 type, 1 coords, 2 name, 3 name
        // location, 4 colour, 5 layer, 6 time, 7 anchors, 8 deselected anchors, then the optional
        // offsets and pattern.
        String string = "$ND$" + typeToInt(type) + "&";
        for (int i = 0; i < coords.length; i++) {
            string += coords[i];
            string += i == coords.length - 1 ? "&" : ",";
        }
        string += escape(name) + "&" + nlToInt(nameLoc) + "&";
        // A throwaway Layer is built only to reach its colour-to-text conversion; parseString
        // builds another one to convert back.
        Layer layer = new Layer("", null);
        string += layer.colToString(colour) + "&" + this.layer + "&" + time + "&";
        for (int i = 0; i < anchors.length; i++) {
            string += anchors[i];
            string += i == anchors.length - 1 ? "&" : ",";
        }
        // Keeps an empty anchors slot, so deselected anchors still land at index 8 when parsed.
        if (anchors.length == 0) string += "&";
        for (int i = 0; i < deselAnchors.length; i++) {
            string += deselAnchors[i];
            string += i == deselAnchors.length - 1 ? "" : ",";
        }
        // Example: with time 1, no anchors, textPosDiff (3, -2) and nodePosDiff (0, 0), the record
        // ends "&1&&&3,-2&0,0", which gives parseString eleven fields.
        if (!(textPosDiff.x == 0 && textPosDiff.y == 0) || !(nodePosDiff.x == 0 && nodePosDiff.y == 0))
            string += "&" + textPosDiff.x + "," + textPosDiff.y + "&" + nodePosDiff.x + "," + nodePosDiff.y;
        // Pattern lands at index 11 after the offsets, or at index 9 when they are omitted;
        // parseString tells the two cases apart by the field count.
        if (pattern != 0) {
            string += "&" + pattern;
        }
        return string;
    }

    public NodeData parseString(String string) {
        // Text without the $ND$ tag gives null. The string needs at least four characters.
        if (string.substring(0, 4).equals("$ND$")) {
            NodeData data = new NodeData(0, "", new int[]{0, 0});
            // split drops trailing empty fields, so a record ending in empty anchor lists yields
            // only seven fields, which the length checks below allow for.
            String[] nd = string.substring(4).split("&");
            String type = nd[0];
            // A type that is not a number is kept as its text. The name location below uses the
            // same fallback.
            try {
                type = intToType(Integer.parseInt(type));
            } catch (Exception ignored) {
            }
            data.type = type;
            String[] coords = nd[1].split(",");
            int[] coordsi = new int[coords.length];
            for (int i = 0; i < coords.length; i++) {
                coordsi[i] = Integer.parseInt(coords[i]);
            }
            data.coords = coordsi;
            data.name = unescape(nd[2]);
            String nl = nd[3];
            try {
                nl = intToNL(Integer.parseInt(nl));
            }catch(Exception ignored){
            }
            data.nameLoc = nl;
            data.colour = new Layer("", null).stringToCol(nd[4]);
            data.layer = Integer.parseInt(nd[5]);
            data.time = Integer.parseInt(nd[6]);
            if (nd.length > 7 && !nd[7].equals("")) {
                String[] anchors = nd[7].split(",");
                int[] anchorsInts = new int[anchors.length];
                for (int i = 0; i < anchorsInts.length; i++) {
                    anchorsInts[i] = Integer.parseInt(anchors[i]);
                }
                data.anchors = anchorsInts;
            }
            if (nd.length > 8 && !nd[8].equals("")){
                String[] deselAnchors = nd[8].split(",");
                int[] deselAnchorsInts = new int[deselAnchors.length];
                for (int i = 0; i < deselAnchorsInts.length; i++) {
                    deselAnchorsInts[i] = Integer.parseInt(deselAnchors[i]);
                }
                data.deselAnchors = deselAnchorsInts;
            }
            // Eleven or more fields means the offsets were written and index 9 holds the text
            // offset. Exactly ten fields means index 9 holds the pattern.
            if(nd.length > 10){
                String[] textDiff = nd[9].split(",");
                data.textPosDiff = new Point(Integer.parseInt(textDiff[0]), Integer.parseInt(textDiff[1]));
                String[] nodeDiff = nd[10].split(",");
                data.nodePosDiff = new Point(Integer.parseInt(nodeDiff[0]), Integer.parseInt(nodeDiff[1]));
            }
            else if(nd.length > 9){
                data.pattern = Integer.parseInt(nd[9]);
            }
            if(nd.length > 11){
                data.pattern = Integer.parseInt(nd[11]);
            }else if(nd.length <= 9) data.pattern = 0;
            return data;
        }
        return null;
    }
}
