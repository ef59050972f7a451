/**
 * Records one undoable edit as a type string and the affected node, with optional before and after
 * values held as text. The constructor taking a move array stores only the type and the node.
 */
public class UndoAction {
    public String type;
    public NodeData nd;
    public String prevVal;
    public String afterVal;
    public UndoAction(String type, NodeData nd){
        this.type = type;
        this.nd = nd;
    }

    public UndoAction(String type, NodeData nd, int[] move){
        this.type = type;
        this.nd = nd;
    }

    //String here represents a copy of the thing
    public UndoAction(String type, NodeData nd, String prevVal, String afterVal){
        this.type = type;
        this.nd = nd;
        this.prevVal = prevVal;
        this.afterVal = afterVal;
    }
}
