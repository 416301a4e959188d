package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.util.Service;

/**
 * Chart parser over the Chomsky rules of Parser. A cell of the matrix keyed by pair(X,Y) holds
 * pair(split, symbol) for every symbol that derives the tokens X..Y-1.
 */
public class CYK extends Parser {
    /** for each symbol, every symbol that derives it through unit rules, itself included */
    public Set<Integer>[] singleRhsRules;
    /** keyed by pair(rhs0, rhs1): the heads of the binary rules and all that derive them through unit rules */
    public Map<Integer, Set<Integer>> doubleRhsRules;

    private int[][] secondRhs;      // for each first rhs symbol: the second rhs symbols of binary rules
    private int[][][] secondHeads;  // and the heads (closed over unit rules) each pair gives
    private int[][] binaryRules;    // for each head: the indexes of its binary rules

    @SuppressWarnings("unchecked")
    public CYK(Set<RuleTuple> rules) {
        super(rules);
        int n = allSymbols.length;
        List<Integer>[] derivedFrom = new List[n];
        for (int i = 0; i < n; i++)
            derivedFrom[i] = new ArrayList<Integer>();
        // Unit rules are those with rhs1 == -1; each links rhs0 to the head it derives.
        for (ChomskiTuple r : this.rules)
            if (r.rhs1 == -1)
                derivedFrom[r.rhs0].add(r.head);
        singleRhsRules = new Set[n];
        for (int i = 0; i < n; i++) {
            Set<Integer> closure = new TreeSet<Integer>();
            List<Integer> todo = new ArrayList<Integer>();
            todo.add(i);
            // Depth-first over unit rules; add returns false for a symbol already seen, so unit
            // cycles end.
            while (!todo.isEmpty()) {
                int s = todo.remove(todo.size() - 1);
                if (closure.add(s))
                    todo.addAll(derivedFrom[s]);
            }
            singleRhsRules[i] = closure;
        }
        doubleRhsRules = new HashMap<Integer, Set<Integer>>();
        Map<Integer, Set<Integer>> seconds = new HashMap<Integer, Set<Integer>>();
        List<Integer>[] byHead = new List[n];
        for (int i = 0; i < this.rules.length; i++) {
            ChomskiTuple r = this.rules[i];
            if (r.rhs1 == -1)
                continue;
            Set<Integer> heads = doubleRhsRules.get(Service.pair(r.rhs0, r.rhs1));
            if (heads == null) {
                heads = new TreeSet<Integer>();
                doubleRhsRules.put(Service.pair(r.rhs0, r.rhs1), heads);
            }
            // Storing the unit closure of the head here means a filled cell already holds every
            // symbol that derives it, with no separate unit pass.
            heads.addAll(singleRhsRules[r.head]);
            if (!seconds.containsKey(r.rhs0))
                seconds.put(r.rhs0, new TreeSet<Integer>());
            seconds.get(r.rhs0).add(r.rhs1);
            if (byHead[r.head] == null)
                byHead[r.head] = new ArrayList<Integer>();
            byHead[r.head].add(i);
        }
        secondRhs = new int[n][];
        secondHeads = new int[n][][];
        binaryRules = new int[n][];
        // Symbols with no binary rule get empty arrays rather than null, so computeCell and expand
        // loop over them without checks.
        for (int a = 0; a < n; a++) {
            Set<Integer> bs = seconds.get(a);
            secondRhs[a] = new int[bs == null ? 0 : bs.size()];
            secondHeads[a] = new int[secondRhs[a].length][];
            int j = 0;
            if (bs != null)
                for (int b : bs) {
                    secondRhs[a][j] = b;
                    secondHeads[a][j++] = toArray(doubleRhsRules.get(Service.pair(a, b)));
                }
            binaryRules[a] = byHead[a] == null ? new int[0] : toArray(byHead[a]);
        }
    }

    private static int[] toArray(java.util.Collection<Integer> c) {
        int[] ret = new int[c.size()];
        int i = 0;
        for (int x : c)
            ret[i++] = x;
        return ret;
    }

    /** symbols whose spans the closure records in skipRanges; none by default */
    public int[] atomicSymbols() {
        return new int[0];
    }

    /** symbol to its delimiter: a span standing between two delimiters is recorded; none by default */
    public Map<Integer, Integer> delimitedSymbols() {
        return new HashMap<Integer, Integer>();
    }

    /**
     * Fills the one-token cell at X: the terminal 'TEXT' and, unless checkKeywords finds the text
     * a terminal, identifier, string_literal or digits by token type, each only where the grammar
     * has it.
     */
    public void initArrayElement(Matrix matrix, int X, LexerToken token, boolean checkKeywords) {
        Set<Integer> symbols = new TreeSet<Integer>();
        // Terminals are kept upper-cased in quotes, so the token begin is looked up as 'BEGIN'.
        Integer terminal = symbolIndexes.get("'" + token.content.toUpperCase() + "'");
        if (terminal != null)
            symbols.addAll(singleRhsRules[terminal]);
        // With checkKeywords, a word the grammar has as a terminal gets no identifier category;
        // without it, it gets both.
        if (terminal == null || !checkKeywords) {
            Integer category = null;
            if (token.type == Token.IDENTIFIER || token.type == Token.DQUOTED_STRING)
                category = symbolIndexes.get("identifier");
            else if (token.type == Token.QUOTED_STRING)
                category = symbolIndexes.get("string_literal");
            else if (token.type == Token.DIGITS)
                category = symbolIndexes.get("digits");
            if (category != null)
                symbols.addAll(singleRhsRules[category]);
        }
        int[] cell = new int[symbols.size()];
        int i = 0;
        for (int s : symbols)
            cell[i++] = Service.pair(X, s);
        // A token's own cell uses X as the split of each entry.
        matrix.put(Service.pair(X, X + 1), cell);
    }

    public Matrix initArray(List<LexerToken> tokens) {
        Matrix matrix = new Matrix(this);
        initArray(tokens, matrix);
        return matrix;
    }

    public void initArray(List<LexerToken> tokens, Matrix matrix) {
        initArray(tokens, matrix, false);
    }

    /** as initArray, with keyword checking on */
    public Matrix initArray1(List<LexerToken> tokens) {
        Matrix matrix = new Matrix(this);
        initArray(tokens, matrix, true);
        return matrix;
    }

    private void initArray(List<LexerToken> tokens, Matrix matrix, boolean checkKeywords) {
        int x = 0;
        for (LexerToken token : tokens)
            initArrayElement(matrix, x++, token, checkKeywords);
    }

    /**
     * Fills every cell X..Y with L <= X and Y < R above the one-token cells. A span of an atomic
     * symbol, or of a delimited symbol standing between two of its delimiters, is recorded in
     * skipRanges as lastToken -> start; later spans start no more inside it. As in PlsqlCYK, no
     * span that holds atomicStart or atomicStart+3 is recorded.
     */
    public void closure(Matrix matrix, int L, int R, Map<Integer, Integer> skipRanges, int atomicStart) {
        boolean[] atomic = new boolean[allSymbols.length];
        for (int s : atomicSymbols())
            atomic[s] = true;
        int[] delimiter = new int[allSymbols.length];
        // -1 marks a symbol with no delimiter; map entries with a null key or value are ignored.
        java.util.Arrays.fill(delimiter, -1);
        for (Map.Entry<Integer, Integer> e : delimitedSymbols().entrySet())
            if (e.getKey() != null && e.getValue() != null)
                delimiter[e.getKey()] = e.getValue();
        Scratch scratch = new Scratch();
        // Y rises and X falls, so both X..Y1 and Y1..Y are filled before X..Y needs them.
        for (int Y = 1; Y < R; Y++) {
            // X starts at Y - 2 because the one-token cell Y-1..Y was filled by initArray.
            for (int X = Y - 2; X >= L; X--) {
                Integer adX;
                if (skipRanges != null && (adX = skipRanges.get(X)) != null) {
                    // The continue decrements X, so the next start tried is the recorded span's
                    // start, and starts strictly inside it are skipped.
                    X = adX + 1;
                    continue;
                }
                int[] cell = computeCell(matrix, X, Y, scratch);
                if (cell == null)
                    continue;
                matrix.put(Service.pair(X, Y), cell);
                // Only spans of three tokens or more are ever recorded.
                if (skipRanges == null || Y - X < 3)
                    continue;
                if (!(atomicStart < 0 || (X > atomicStart || atomicStart >= Y) && (X > atomicStart + 3 || atomicStart + 3 >= Y)))
                    continue;
                for (int entry : cell) {
                    int sym = Service.Y(entry);
                    // X > 0 keeps X - 1 in range; a missing cell past the input's end holds no
                    // delimiter, since containsSymbol takes null as false.
                    if (atomic[sym] || delimiter[sym] >= 0 && X > 0
                            && containsSymbol(matrix.get(Service.pair(X - 1, X)), delimiter[sym])
                            && containsSymbol(matrix.get(Service.pair(Y, Y + 1)), delimiter[sym])) {
                        // Keyed by the span's last token, the first start the descending X loop
                        // meets inside it.
                        skipRanges.put(Y - 1, X);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Recomputes the cells that span pos..pos1 (after CodeCompleter.shiftUpperTriangle dropped them).
     */
    public void recalculateRectangle(Matrix matrix, Map<Integer, Integer> skipRanges, int R, int pos, int pos1) {
        Scratch scratch = new Scratch();
        for (int Y = pos1; Y < R; Y++)
            for (int X = Math.min(pos, Y - 2); X >= 0; X--) {
                int[] cell = computeCell(matrix, X, Y, scratch);
                if (cell == null)
                    matrix.remove(Service.pair(X, Y));
                else
                    matrix.put(Service.pair(X, Y), cell);
            }
    }

    /**
     * Sized by symbol count; computeCell resets every flag it sets, so between calls all are false
     * and one Scratch serves every cell.
     */
    private class Scratch {
        boolean[] inSecond = new boolean[allSymbols.length];
        boolean[] found = new boolean[allSymbols.length];
        int[] result = new int[allSymbols.length];
    }

    /**
     * The entries of cell X..Y from the cells below it, one per symbol with the first split that
     * gives it; null when no symbol derives the span.
     */
    private int[] computeCell(Matrix matrix, int X, int Y, Scratch s) {
        int count = 0;
        for (Map.Entry<Integer, int[]> right : matrix.subMap(Service.pair(X + 1, Y), Service.pair(0, Y + 1)).entrySet()) {
            int Y1 = Service.X(right.getKey());
            int[] first = matrix.get(Service.pair(X, Y1));
            int[] second = right.getValue();
            if (first == null || first.length == 0 || second.length == 0)
                continue;
            for (int e : second)
                s.inSecond[Service.Y(e)] = true;
            for (int e : first) {
                int a = Service.Y(e);
                int[] bs = secondRhs[a];
                for (int j = 0; j < bs.length; j++) {
                    if (!s.inSecond[bs[j]])
                        continue;
                    for (int head : secondHeads[a][j])
                        if (!s.found[head]) {
                            s.found[head] = true;
                            s.result[count++] = Service.pair(Y1, head);
                        }
                }
            }
            for (int e : second)
                s.inSecond[Service.Y(e)] = false;
        }
        if (count == 0)
            return null;
        int[] cell = new int[count];
        for (int i = 0; i < count; i++) {
            cell[i] = s.result[i];
            // Clears found here, since the flags set above are exactly the ones in the result.
            s.found[Service.Y(cell[i])] = false;
        }
        return cell;
    }

    /**
     * The tree of the chart for n tokens. When the whole-input cell has symbols, the root spans it
     * with all of them; otherwise the root is an auxiliary node whose topLevel covers the input,
     * left to right, with the longest parsed pieces.
     */
    public ParseNode forest(int n, Matrix matrix) {
        int[] cell = matrix.get(Service.pair(0, n));
        if (cell != null && cell.length > 0)
            return piece(0, n, cell, matrix);
        ParseNode root = new ParseNode(0, n, -1, -1, this);
        int pos = 0;
        while (pos < n) {
            int end = pos + 1;
            int[] c = new int[0]; // a token no symbol derives is a piece with no content
            // Greedy: from pos it takes the longest parsed span. With n = 5 and cells 0..3 and
            // 3..5, the pieces are 0..3 and 3..5.
            for (int y = n; y > pos; y--) {
                int[] candidate = matrix.get(Service.pair(pos, y));
                if (candidate != null && candidate.length > 0) {
                    end = y;
                    c = candidate;
                    break;
                }
            }
            root.addTopLevel(piece(pos, end, c, matrix));
            pos = end;
        }
        return root;
    }

    private ParseNode piece(int from, int to, int[] cell, Matrix matrix) {
        ParseNode node = new ParseNode(from, to, -1, -1, this);
        for (int entry : cell)
            node.addContent(Service.Y(entry));
        // the grammar's own symbols first, then the [from,to) pieces of BNF rules, then '+' intermediates
        for (int pass = 0; pass < 3 && node.topLevel == null; pass++)
            for (int entry : cell)
                if (rank(allSymbols[Service.Y(entry)]) == pass && expand(node, Service.Y(entry), matrix))
                    break;
        return node;
    }

    private static int rank(String name) {
        // Rank 2 for intermediates, 1 for unquoted names ending in ")", 0 for the rest; '(' is
        // quoted and counts as 0.
        return isIntermediate(name) ? 2 : name.endsWith(")") && name.charAt(0) != '\'' ? 1 : 0;
    }

    /**
     * A node for symbol at from..to: its content is the symbol with the symbols of the cell it
     * derives through unit rules.
     */
    private ParseNode node(int from, int to, int symbol, Matrix matrix) {
        ParseNode node = new ParseNode(from, to, symbol, -1, this);
        int[] cell = matrix.get(Service.pair(from, to));
        if (cell != null)
            for (int entry : cell)
                if (singleRhsRules[Service.Y(entry)].contains(symbol))
                    node.addContent(Service.Y(entry));
        // When the symbol's own binary rules do not span the node, the first unit-derived symbol
        // whose rules do supplies the children.
        if (to > from + 1 && !expand(node, symbol, matrix))
            for (int s : node.content())
                if (s != symbol && expand(node, s, matrix))
                    break;
        return node;
    }

    /**
     * Adds the children of a binary rule of symbol that spans the node, with the '+' joined
     * intermediate symbols spliced out; false when symbol has none.
     */
    private boolean expand(ParseNode node, int symbol, Matrix matrix) {
        for (int r : binaryRules[symbol]) {
            ChomskiTuple rule = rules[r];
            // The first rule and the first split where both halves hold the rhs symbols win; other
            // derivations are not built.
            for (int Y1 = node.from + 1; Y1 < node.to; Y1++) {
                if (!containsSymbol(matrix.get(Service.pair(node.from, Y1)), rule.rhs0)
                        || !containsSymbol(matrix.get(Service.pair(Y1, node.to)), rule.rhs1))
                    continue;
                addChild(node, node(node.from, Y1, rule.rhs0, matrix), rule.rhs0);
                addChild(node, node(Y1, node.to, rule.rhs1, matrix), rule.rhs1);
                return true;
            }
        }
        return false;
    }

    private void addChild(ParseNode parent, ParseNode child, int symbol) {
        // An intermediate's children attach straight to the parent, flattening the binarized rule;
        // an intermediate child without children stays itself.
        if (isIntermediate(allSymbols[symbol]) && child.topLevel != null) {
            for (ParseNode grandChild : child.children())
                parent.addTopLevel(grandChild);
        } else
            parent.addTopLevel(child);
    }

    private static boolean isIntermediate(String name) {
        // The quoted terminal '+' is three characters long and is not an intermediate.
        return name.contains("+") && !(name.length() == 3 && name.charAt(0) == '\'');
    }

    public void print(Matrix matrix, int from, int to) {
        for (Map.Entry<Integer, int[]> e : matrix.entrySet()) {
            int x = Service.X(e.getKey());
            int y = Service.Y(e.getKey());
            if (from <= x && y <= to)
                System.out.println("[" + x + "," + y + ") " + matrix.cellString(e.getValue()));
        }
    }

    public void printSelectedChomskiRules(String select) {
        System.out.println("-------------Chomsky Rules---------------");
        for (ChomskiTuple rule : rules)
            if (rule.toString().contains(select))
                System.out.println(rule.toString());
        System.out.println("-------------------------------------");
    }

    public boolean containsSymbol(int[] cell, int symbol) {
        if (cell == null)
            return false;
        for (int entry : cell)
            if (Service.Y(entry) == symbol)
                return true;
        return false;
    }

    public boolean containsEither(int[] cell, int[] symbols) {
        for (int symbol : symbols)
            if (containsSymbol(cell, symbol))
                return true;
        return false;
    }

    /**
     * A split of the list sym spanning X..Y at a comma standing between its items. With first, the
     * start of the second item: just past the first comma after which X.. is still sym. Otherwise
     * the last comma before Y that ends a parsed span of two tokens or more from X. -1 when there
     * is none.
     */
    public int splitInterval(Matrix matrix, int X, int Y, int sym, boolean first) {
        Integer comma = symbolIndexes.get("','");
        if (comma == null)
            return -1;
        if (first) {
            // For a b , c over X = 0, the comma at 2 with a b parsed as sym gives 3.
            for (int Z = X + 1; Z < Y; Z++)
                if (containsSymbol(matrix.get(Service.pair(Z, Z + 1)), comma) && containsSymbol(matrix.get(Service.pair(X, Z)), sym))
                    return Z + 1;
        } else {
            for (int Z = Y - 1; Z > X + 1; Z--) { // the span X..Z-1 is recorded: two tokens at least
                int[] cell = matrix.get(Service.pair(X, Z));
                if (containsSymbol(matrix.get(Service.pair(Z, Z + 1)), comma) && cell != null && cell.length > 0)
                    return Z;
            }
        }
        return -1;
    }

    /**
     * The start of the recorded span that holds position x, or x itself.
     */
    public int next(int x, Map<Integer, Integer> skipRanges) {
        // Linear scan; a position belongs to a span when it is past the start and no later than
        // the last token.
        for (Map.Entry<Integer, Integer> e : skipRanges.entrySet())
            if (e.getValue() < x && x <= e.getKey())
                return e.getValue();
        return x;
    }
}
