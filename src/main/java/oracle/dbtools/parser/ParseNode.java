package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A node of the parse tree: the token interval [from,to), the grammar symbols that hold for it
 * and its children in position order.
 */
public class ParseNode implements Comparable<ParseNode> {
    public int from;
    public int to;
    /**
     * Stays null until a child is added; callers test for null to tell leaves.
     */
    public Set<ParseNode> topLevel = null;
    private Set<Integer> content = new TreeSet<Integer>();
    private Parser parser;

    public ParseNode(int from, int to, int symbol, int symbol2, Parser parser) {
        this.from = from;
        this.to = to;
        this.parser = parser;
        // Negative symbols are skipped, so -1 builds a node with no content, which isAuxiliary
        // reports.
        if (symbol >= 0)
            content.add(symbol);
        if (symbol2 >= 0)
            content.add(symbol2);
    }

    public Set<Integer> content() {
        return content;
    }

    /**
     * The text of the node's tokens, separated by spaces.
     */
    public String content(List<LexerToken> tokens) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(i > from ? " " : "").append(tokens.get(i).content);
        return sb.toString();
    }

    public boolean contains(int symbol) {
        return content.contains(symbol);
    }

    public void addContent(int symbol) {
        content.add(symbol);
    }

    public void addTopLevel(ParseNode child) {
        if (topLevel == null)
            topLevel = new TreeSet<ParseNode>();
        topLevel.add(child);
    }

    public Set<ParseNode> children() {
        // For a leaf this returns a new empty set; adding to it attaches nothing.
        return topLevel == null ? new TreeSet<ParseNode>() : topLevel;
    }

    /**
     * This node and every node below it, parents before children.
     */
    public List<ParseNode> descendants() {
        List<ParseNode> ret = new ArrayList<ParseNode>();
        ret.add(this);
        for (ParseNode child : children())
            ret.addAll(child.descendants());
        return ret;
    }

    /**
     * The node below (or at) this one that has a child spanning [from,to), or null.
     */
    public ParseNode parent(int from, int to) {
        // Searches parents before children, so the topmost match wins.
        for (ParseNode node : descendants())
            for (ParseNode child : node.children())
                if (child.from == from && child.to == to)
                    return node;
        return null;
    }

    public void moveInterval(int offset) {
        // Shifts every node below as well; the TreeSet order stays valid since all move by the
        // same offset.
        for (ParseNode node : descendants()) {
            node.from += offset;
            node.to += offset;
        }
    }

    public boolean isAuxiliary() {
        return content.isEmpty();
    }

    public void printTree() {
        print(0);
    }

    private void print(int indent) {
        System.out.println(toString(indent));
        for (ParseNode child : children())
            child.print(indent + 1);
    }

    protected String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++)
            sb.append("  ");
        sb.append("[" + from + "," + to + ")");
        for (int symbol : content)
            sb.append("  ").append(parser != null ? parser.allSymbols[symbol] : String.valueOf(symbol));
        return sb.toString();
    }

    public String toString() {
        return toString(0);
    }

    /**
     * By interval: earlier start first, and of two nodes with the same start the longer first.
     */
    public int compareTo(ParseNode node) {
        if (from != node.from)
            return from - node.from;
        return node.to - to;
    }
}
