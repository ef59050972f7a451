import java.awt.Color;

/**
 * One layer of the map, drawn as one line in its own colour. LayerWindow and Board.renameLayer
 * change name and colour in place.
 */
public class Layer {
    public String name;
    public Color colour;

    public Layer(String name, Color colour) {
        this.name = name;
        this.colour = colour;
    }

    /**
     * A colour as the eight hex digits of its ARGB value, so it holds no '&', ':' or ';'. Opaque
     * black gives "ff000000".
     */
    public String colToString(Color colour) {
        return String.format("%08x", colour.getRGB());
    }

    public Color stringToCol(String string) {
        return new Color(Integer.parseUnsignedInt(string, 16), true);
    }

    /**
     * The name, escaped as NodeData escapes node names, then '&' and the colour, so the string
     * holds no ';' or ':' for Board.importMapData to split on. Layer 0 in black gives
     * "Layer 0&ff000000".
     */
    @Override
    public String toString() {
        return NodeData.escape(name) + "&" + colToString(colour);
    }

    public Layer parseString(String string) {
        String[] fields = string.split("&");
        return new Layer(NodeData.unescape(fields[0]), stringToCol(fields[1]));
    }
}
