/*
 * Holds the parse chart as a map sorted by the pair key and turns cells into text for printing;
 * how a cell entry is read depends on the parser class the chart was built for.
 */
package oracle.dbtools.parser;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.util.Service;

/**
 * The chart: cells keyed by Service.pair(start, end). CYK cells hold pair(split, symbol), Earley
 * cells hold pair(dot, ruleIndex).
 */
public class Matrix extends TreeMap<Integer, int[]> {
    private static final long serialVersionUID = 1L;

    Parser parser;

    public Matrix(Parser parser) {
        this.parser = parser;
    }

    public String cellString(int[] cell) {
        StringBuilder sb = new StringBuilder();
        for (int entry : cell) {
            if (sb.length() > 0)
                sb.append(parser instanceof Earley ? " | " : " ");
            // Earley entries are shown as dotted rules separated by bars, others as symbol names
            // separated by spaces.
            if (parser instanceof Earley)
                sb.append(dotted(parser.rules[Service.Y(entry)], Service.X(entry)));
            else
                sb.append(parser.allSymbols[Service.Y(entry)]);
        }
        return sb.toString();
    }

    /**
     * For rule a: b c with dot 1 this gives a: b . c; with dot 2 the dot goes after the last
     * symbol, as a: b c .
     */
    private String dotted(Parser.ChomskiTuple rule, int dot) {
        StringBuilder sb = new StringBuilder(parser.allSymbols[rule.head] + ":");
        for (int i = 0; i < rule.size(); i++)
            sb.append(i == dot ? " . " : " ").append(parser.allSymbols[rule.content(i)]);
        if (dot == rule.size())
            sb.append(" .");
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, int[]> e : entrySet())
            sb.append("[" + Service.X(e.getKey()) + "," + Service.Y(e.getKey()) + ") " + cellString(e.getValue()) + "\n");
        return sb.toString();
    }
}
