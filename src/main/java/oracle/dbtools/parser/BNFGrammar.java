package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads a grammar file into RuleTuples. The format:
 * <pre>
 *   head: sym sym | sym | ;
 * </pre>
 * a rule per head, alternatives separated by |, an empty alternative allowed. Terminals stand in
 * single quotes and are kept as written ('BEGIN'); nonterminals are identifiers, or stand in
 * double quotes when the name has other characters ("..stmt.."). Comments are -- and /* *&#47;.
 */
public class BNFGrammar {

    /**
     * Must stay above rule: static fields initialize in text order, so rule reads
     * cyk.symbolIndexes only once cyk is built.
     */
    private static CYK cyk = metaParser();
    private static int rule = cyk.symbolIndexes.get("rule");

    private static CYK metaParser() {
        Set<RuleTuple> rules = new TreeSet<RuleTuple>();
        rules.add(new RuleTuple("grammar", new String[] { "rule" }));
        rules.add(new RuleTuple("grammar", new String[] { "grammar", "rule" }));
        rules.add(new RuleTuple("rule", new String[] { "identifier", "':'", "alternatives", "';'" }));
        rules.add(new RuleTuple("alternatives", new String[] { "alternative" }));
        rules.add(new RuleTuple("alternatives", new String[] { "alternatives", "'|'", "alternative" }));
        rules.add(new RuleTuple("alternative", new String[] {}));
        rules.add(new RuleTuple("alternative", new String[] { "symbols" }));
        rules.add(new RuleTuple("symbols", new String[] { "symbol" }));
        rules.add(new RuleTuple("symbols", new String[] { "symbols", "symbol" }));
        rules.add(new RuleTuple("symbol", new String[] { "identifier" }));
        rules.add(new RuleTuple("symbol", new String[] { "string_literal" }));
        // Marks rule as atomic, so the closure records each rule's span in skipRanges and builds
        // no span that starts inside one.
        return new CYK(rules) {
            public int[] atomicSymbols() {
                return new int[] { symbolIndexes.get("rule") };
            }
        };
    }

    /**
     * Parses the tokens of a grammar file; when they do not parse, prints the text around the
     * spot where parsing broke and throws.
     */
    public static ParseNode parseGrammarFile(List<LexerToken> tokens, String text) throws Exception {
        Matrix matrix = cyk.initArray1(tokens);
        int n = matrix.size();
        // R is n + 1 because the closure loop stops below R, so Y reaches n and the whole-input
        // cell gets filled.
        cyk.closure(matrix, 0, n + 1, new TreeMap<Integer, Integer>(), -1);
        ParseNode root = cyk.forest(n, matrix);
        if (!root.contains(cyk.symbolIndexes.get("grammar"))) {
            int begin = 0;
            int end = text.length();
            // Pieces come sorted by start, so the first two frame the spot where parsing broke;
            // with one piece or none the whole text is printed.
            if (root.topLevel != null && root.topLevel.size() > 1) {
                ParseNode[] pieces = root.topLevel.toArray(new ParseNode[0]);
                // Twenty characters before the end of the first piece's last token: with end 150,
                // begin is 130, clamped at 0.
                begin = Math.max(0, tokens.get(pieces[0].to - 1).end - 20);
                end = Math.min(text.length(), tokens.get(pieces[1].from).begin + 20);
            }
            System.out.println("..." + text.substring(begin, end) + "...\n");
            throw new Exception("Grammar file does not parse");
        }
        return root;
    }

    /**
     * The rules of the tree that parseGrammarFile built.
     */
    public static Set<RuleTuple> grammar(ParseNode root, List<LexerToken> tokens) {
        Set<RuleTuple> ret = new TreeSet<RuleTuple>();
        for (ParseNode node : root.descendants()) {
            if (!node.contains(rule))
                continue;
            String head = name(tokens.get(node.from));
            List<String> rhs = new ArrayList<String>();
            // Starts past the head and ':'; an empty alternative between two separators adds a
            // rule with an empty rhs.
            for (int i = node.from + 2; i < node.to; i++) {
                LexerToken t = tokens.get(i);
                if (t.type == Token.OPERATION) { // '|' or the closing ';'
                    ret.add(new RuleTuple(head, rhs));
                    rhs = new ArrayList<String>();
                } else
                    rhs.add(name(t));
            }
        }
        return ret;
    }

    private static String name(LexerToken t) {
        // Drops only the surrounding double quotes; single-quoted terminals keep their quotes, as
        // the grammar keys them.
        return t.type == Token.DQUOTED_STRING ? t.content.substring(1, t.content.length() - 1) : t.content;
    }
}
