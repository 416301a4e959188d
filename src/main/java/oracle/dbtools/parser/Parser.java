/*
 * Turns a set of grammar productions into binary rules over integer symbol indexes. The
 * constructor first drops empty productions through RuleTransforms, then splits each right-hand
 * side longer than two symbols into halves under '+'-joined intermediate heads, then numbers every
 * symbol by category and encodes each rule as a ChomskiTuple. allSymbols and symbolIndexes are
 * filled as a side effect of that conversion, and ChomskiTuple.toString reads allSymbols, so
 * tuples can only be printed after construction finishes.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Chomsky parser
 */
public class Parser {
    /**
     * One entry per binary or unary rule, in the iteration order of the sorted rule set built by
     * extractBinaryRules.
     */
    public ChomskiTuple[] rules;
    public String[] allSymbols;
    /**
     * Inverse of allSymbols: it maps each symbol name to its position in that array.
     */
    public Map<String,Integer> symbolIndexes;

    public Parser(Set<RuleTuple> productions){
        rules = getChomskyRules(productions);
    }

    protected ChomskiTuple[] getChomskyRules(Set<RuleTuple> productions){
        return convertToChomskyRules(RuleTransforms.eliminateEmptyProductions(productions));
    }

    /**
     * The class is inner, not static, so toString can resolve indexes through the enclosing
     * parser's allSymbols; an rhs1 of -1 marks a rule with a single right-hand symbol.
     */
    public class ChomskiTuple implements Comparable<ChomskiTuple>{
        public int head, rhs0, rhs1;

        public ChomskiTuple(int h, int r0, int r1){
            head = h;
            rhs0 = r0;
            rhs1 = r1;
        }

        int size(){
            return rhs1 == -1 ? 1 : 2;
        }

        int content(int i){
            if (i == 0) return rhs0;
            else if (i == 1) return rhs1;
            else throw new IndexOutOfBoundsException("ChomskiTuple.content(" + i+")");
        }

        @Override
        public boolean equals(Object src){
            return this == src || src instanceof ChomskiTuple && compareTo((ChomskiTuple)src) == 0;
        }

        @Override
        public int hashCode(){
            // Throwing here means tuples cannot go into hash-based collections; sorted collections
            // that use compareTo still work.
            throw new RuntimeException("hashCode inconssitent with equals");
        }

        public int compareTo(ChomskiTuple src){
            // Index 0 belongs to "exec" when that symbol is present, otherwise to the first plain
            // symbol, so comparing any rule headed by it throws.
            if (head == 0 || src.head == 0) throw new RuntimeException("head==0 || src.head==0");
            // Indexes are small and non-negative, or -1 for a missing rhs1, so the subtractions
            // cannot overflow.
            int t = head - src.head;
            if (t != 0) return t;
            int s = rhs0 - src.rhs0;
            if (s != 0) return s;
            return rhs1 - src.rhs1;
        }

        @Override
        public String toString(){
            if (rhs1 == -1) return allSymbols[head] + ": " + allSymbols[rhs0] + ";";
            else return allSymbols[head] + ": " + allSymbols[rhs0] + '\u0020' + '\u0020' + allSymbols[rhs1] + ";";
        }
    }

    /** converts rules to Chomsky normalized form when symbols are separated and sorted by categories.
     *
     * First there is the exec symbol and the plain symbols, next the symbols starting with '.' or
     * ending with ')', then the '+' joined intermediate symbols, and "identifier" at the end
     */
    private ChomskiTuple[] convertToChomskyRules(Set<RuleTuple> self){
        Set<RuleTuple> rules = extractBinaryRules(self);
        ChomskiTuple[] ret = new ChomskiTuple[rules.size()];
        Set<String> rawSymbols = new TreeSet<String>();
        int n = 0;
        for (RuleTuple r : rules){
            if (r.head == null || r.rhs[0] == null || r.rhs.length > 1 && r.rhs[1] == null) throw new RuntimeException("ct has null symbols");
            rawSymbols.add(r.head);
            rawSymbols.add(r.rhs[0]);
            if (r.rhs.length > 1) rawSymbols.add(r.rhs[1]);
            if (r.rhs.length > 2) throw new RuntimeException("ct.rhs.length > 2");
        }
        // The extra slot holds "identifier", which is appended after all collected symbols.
        allSymbols = new String[rawSymbols.size() + 1];
        symbolIndexes = new TreeMap<String,Integer>();
        int index = 0;
        if (rawSymbols.contains("exec")){
            symbolIndexes.put("exec", index);
            allSymbols[index] = "exec";
            rawSymbols.remove("exec");
            index++;
        }
        Set<String> symbols = new TreeSet<String>();
        for (String symbol : rawSymbols){
            // First pass numbers the plain symbols, holding back joined, '.'-prefixed and
            // ')'-suffixed ones for later passes.
            if (symbol.contains("+") || symbol.charAt(0) == '.' || symbol.charAt(symbol.length() - 1) == ')') continue;
            symbolIndexes.put(symbol, index);
            allSymbols[index] = symbol;
            symbols.add(symbol);
            index++;
        }
        rawSymbols.removeAll(symbols);
        // What remains without '+' is the '.'-prefixed or ')'-suffixed group.
        for (String symbol : rawSymbols){
            if (symbol.contains("+")) continue;
            symbolIndexes.put(symbol, index);
            allSymbols[index] = symbol;
            symbols.add(symbol);
            index++;
        }
        rawSymbols.removeAll(symbols);
        // Only '+'-joined intermediate symbols are left, so they take the highest indexes before
        // "identifier".
        for (String symbol : rawSymbols){
            symbolIndexes.put(symbol, index);
            allSymbols[index] = symbol;
            symbols.add(symbol);
            index++;
        }
        rawSymbols.removeAll(symbols);
        symbolIndexes.put("identifier", index);
        allSymbols[index] = "identifier";
        index++;
        int c = 0;
        for (RuleTuple r : rules){
            // Every symbol was collected above, so each lookup finds an index before it is
            // unboxed.
            ret[c++] = new ChomskiTuple(symbolIndexes.get(r.head), symbolIndexes.get(r.rhs[0]),
                                                    r.rhs.length > 1 ? symbolIndexes.get(r.rhs[1]) : -1);
        }
        return ret;
    }

    /** splits rhs longer than 2 symbols into 2 symbols
     *
     * It splits the rule recursively. Intermediate rules have a name consisting of their symbols
     * joined with '+'.
     */
    Set<RuleTuple> split(RuleTuple r){
        Set<RuleTuple> result = new TreeSet<RuleTuple>();
        if (r.rhs.length == 0) throw new RuntimeException("Empty Rule!");
        if (r.rhs.length == 1 || r.rhs.length == 2) result.add(r);
        else {
            // For "h: a b c d e", m is 2, giving "a+b: a b", "d+e: d e", "c+d+e: c d+e" and
            // finally "h: a+b c+d+e".
            int m = r.rhs.length / 2;
            List<String> lp = new ArrayList<String>();
            StringBuffer ls = new StringBuffer();
            for (int i = 0; i < m; i++){
                lp.add(r.rhs[i]);
                if (i > 0) ls.append('+');
                ls.append(r.rhs[i]);
            }
            // A one-symbol left half is used directly in the final rule, so no intermediate rule
            // is created for it.
            if (m > 1) result.addAll(split(new RuleTuple(ls.toString(), lp)));
            List<String> rp = new ArrayList<String>();
            StringBuffer rs = new StringBuffer();
            for (int i = m; i < r.rhs.length; i++){
                rp.add(r.rhs[i]);
                if (i > m) rs.append('+');
                rs.append(r.rhs[i]);
            }
            if (m < r.rhs.length) result.addAll(split(new RuleTuple(rs.toString(), rp)));
            result.add(new RuleTuple(r.head, new String[] {ls.toString(), rs.toString()}));
        }
        return result;
    }

    /** splits rules with rhs longer than 2 */
    private Set<RuleTuple> extractBinaryRules(Set<RuleTuple> self){
        Set<RuleTuple> ret = new TreeSet<RuleTuple>();
        // Because the results are gathered in a sorted set, intermediate rules that come out equal
        // from different productions are kept only once.
        for (RuleTuple r : self) ret.addAll(split(r));
        return ret;
    }
}
