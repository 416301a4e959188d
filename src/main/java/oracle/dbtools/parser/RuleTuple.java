/*
 * Holds a grammar production, ordered by head and then by right-hand side symbols in turn, so a
 * TreeSet of rules keeps each distinct rule once and lists them sorted.
 */
package oracle.dbtools.parser;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A production: head and its right-hand side symbols.
 */
public class RuleTuple implements Comparable<RuleTuple>, Serializable {
    private static final long serialVersionUID = 1L;

    public String head;
    public String[] rhs;

    public RuleTuple(String head, String[] rhs) {
        this.head = head;
        this.rhs = rhs;
    }

    public RuleTuple(String head, List<String> rhs) {
        this(head, rhs.toArray(new String[0]));
    }

    public int compareTo(RuleTuple src) {
        int c = head.compareTo(src.head);
        if (c != 0)
            return c;
        for (int i = 0; i < rhs.length && i < src.rhs.length; i++) {
            c = rhs[i].compareTo(src.rhs[i]);
            if (c != 0)
                return c;
        }
        // When one right-hand side is a prefix of the other the shorter sorts first, so a: b comes
        // before a: b c.
        return rhs.length - src.rhs.length;
    }

    public boolean equals(Object obj) {
        return obj instanceof RuleTuple && compareTo((RuleTuple) obj) == 0;
    }

    public int hashCode() {
        // Rules that compare equal have the same head and symbols and so the same text, which
        // keeps this hash consistent with equals.
        return toString().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(head + ":");
        for (String s : rhs)
            sb.append(' ').append(s);
        return sb.toString();
    }

    public static void printRules(Set<RuleTuple> rules) {
        for (RuleTuple rule : rules)
            System.out.println(rule.toString() + ";");
    }
}
