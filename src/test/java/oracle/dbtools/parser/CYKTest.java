/*
 * Tests the CYK chart parser on small grammars built from text through BNFGrammar. Most tests fill
 * a Matrix in a fixed order: initArray1 for the single-token cells, then closure for the longer
 * spans, then forest to read the tree back. The tests check the shape of the forest and the
 * auxiliary root over input that does not parse. They also check the skip ranges closure records
 * for atomic and delimited symbols, grammar file reading and its error, and rebuilding a cleared
 * rectangle of the chart.
 */
package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import oracle.dbtools.util.Service;

public class CYKTest {
    // assignment: name ':' '=' expr ';' with a left recursive sum
    private static CYK parser() throws Exception {
        // expr is left recursive, so in "(a + 1) + b" the left operand of the sum is itself an
        // expr, and term admits a parenthesised expr, which gives the nested spans the tests look
        // for.
        String grammar = "stmt: name ':' '=' expr ';' ;\n"
                + "name: identifier ;\n"
                + "expr: term | expr '+' term ;\n"
                + "term: identifier | digits | '(' expr ')' ;\n";
        List<LexerToken> tokens = LexerToken.parse(grammar);
        return new CYK(BNFGrammar.grammar(BNFGrammar.parseGrammarFile(tokens, grammar), tokens));
    }

    /**
     * initArray1 seeds the single-token cells that closure extends to longer spans, and forest
     * reads the tree over all n tokens; a non-null skipRanges map is filled with the spans closure
     * skipped.
     */
    private static ParseNode parse(CYK cyk, String text, Map<Integer, Integer> skipRanges) {
        List<LexerToken> tokens = LexerToken.parse(text);
        Matrix matrix = cyk.initArray1(tokens);
        assertEquals(tokens.size(), matrix.size());
        cyk.closure(matrix, 0, matrix.size() + 1, skipRanges, -1);
        return cyk.forest(tokens.size(), matrix);
    }

    /**
     * Lists the names of a node's symbols in the order content() returns their indexes.
     */
    private static String names(CYK cyk, ParseNode node) {
        List<String> names = new ArrayList<String>();
        for (int s : node.content())
            names.add(cyk.allSymbols[s]);
        return names.toString();
    }

    @Test
    public void forest() throws Exception {
        CYK cyk = parser();
        // The lexer splits ":=" into ':' and '=', so the input is the 11 tokens x : = ( a + 1 ) +
        // b ; and the root spans [0,11).
        ParseNode root = parse(cyk, "x := (a + 1) + b;", null);
        assertEquals(0, root.from);
        assertEquals(11, root.to);
        assertTrue(root.contains(cyk.symbolIndexes.get("stmt")));
        // five children: the intermediates of the split rule are spliced out
        List<ParseNode> children = new ArrayList<ParseNode>(root.children());
        assertEquals(5, children.size());
        // The node for x also carries identifier, derived through name: identifier, so the
        // replacements strip it before comparing.
        assertEquals("[name]", names(cyk, children.get(0)).replace("identifier, ", "").replace(", identifier", ""));
        // a child holds the symbol its parent needs and what that derives through unit rules
        assertEquals("[expr]", names(cyk, children.get(3)));
        // The expr child splits as expr '+' term, so its first child is the left expr over ( a + 1
        // ), the tokens from 3 up to 8.
        ParseNode parenthesised = new ArrayList<ParseNode>(children.get(3).children()).get(0);
        assertEquals("[expr, term]", names(cyk, parenthesised));
        assertEquals(3, parenthesised.children().size());
        assertEquals("( a + 1 )", parenthesised.content(LexerToken.parse("x := (a + 1) + b;")));
        assertTrue(root.descendants().contains(parenthesised));
        // Looking up the span [3,8) by position gives the node whose first child is that same
        // node, so walking down and looking up by span agree.
        assertEquals(parenthesised, root.parent(parenthesised.from, parenthesised.to).children().iterator().next());
    }

    @Test
    public void coveringRootOfInputThatDoesNotParse() throws Exception {
        CYK cyk = parser();
        // "a + ;" has no right operand, so no stmt covers the 11 tokens; the root is auxiliary and
        // its children cover the input left to right without gaps.
        ParseNode root = parse(cyk, "x := a + ; y := 2;", null);
        assertTrue(root.isAuxiliary());
        List<String> pieces = new ArrayList<String>();
        for (ParseNode piece : root.children())
            pieces.add("[" + piece.from + "," + piece.to + ")");
        // "x :" is the longest piece from 0 (an intermediate of the split rule); "a +" is none
        assertEquals("[[0,2), [2,3), [3,4), [4,5), [5,6), [6,11)]", pieces.toString());
    }

    @Test
    public void skipRanges() throws Exception {
        // The anonymous subclass marks stmt as atomic and term as delimited by '+'; these two
        // overrides decide which spans closure skips in this test.
        CYK cyk = new CYK(rulesOf("stmt: name ':' '=' expr ';' ; name: identifier ; "
                + "expr: term | expr '+' term ; term: identifier | '(' expr ')' ;")) {
            public int[] atomicSymbols() {
                return new int[] { symbolIndexes.get("stmt") };
            }

            public Map<Integer, Integer> delimitedSymbols() {
                Map<Integer, Integer> ret = new TreeMap<Integer, Integer>();
                ret.put(symbolIndexes.get("term"), symbolIndexes.get("'+'"));
                return ret;
            }
        };
        Map<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
        // The 13 tokens are x : = a + ( b + c ) + d ; and a skip range maps the index of a span's
        // last token to its first, so the whole statement gives 12=0 and the term from the '(' at
        // 5 to the ')' at 9, between the '+' at 4 and at 10, gives 9=5.
        ParseNode root = parse(cyk, "x := a + (b + c) + d;", skipRanges);
        assertTrue(root.contains(cyk.symbolIndexes.get("stmt")));
        // the whole statement is atomic; the parenthesised term stands between two '+'
        assertEquals("{9=5, 12=0}", skipRanges.toString());
        // Skipping changes only the work done: the tree has as many descendants as a parse without
        // skip ranges.
        assertEquals(root.descendants().size(), parse(cyk, "x := a + (b + c) + d;", null).descendants().size());
    }

    /**
     * Turns grammar text into rules the same way parser() does.
     */
    private static Set<RuleTuple> rulesOf(String grammar) throws Exception {
        List<LexerToken> tokens = LexerToken.parse(grammar);
        return BNFGrammar.grammar(BNFGrammar.parseGrammarFile(tokens, grammar), tokens);
    }

    @Test
    public void grammarFile() throws Exception {
        // The -- line is ignored, the double-quoted head is kept by its inner text, and the empty
        // alternative after | becomes a rule with no right side; the TreeSet sorts the printed
        // rules so the comparison is stable.
        Set<RuleTuple> rules = rulesOf("-- a comment\n\"..x..\": 'BEGIN' y | ; y: \"..x..\" z ;");
        Set<String> shown = new TreeSet<String>();
        for (RuleTuple r : rules)
            shown.add(r.toString());
        assertEquals("[..x..:, ..x..: 'BEGIN' y, y: ..x.. z]", shown.toString());
        try {
            // "d e ;" has no head and colon, so the rules cannot be built and the exception
            // carries this message.
            rulesOf("a: b c ; d e ; f: g ;");
            fail("a broken grammar file parses");
        } catch (Exception e) {
            assertEquals("Grammar file does not parse", e.getMessage());
        }
    }

    @Test
    public void recalculateRectangle() throws Exception {
        CYK cyk = parser();
        List<LexerToken> tokens = LexerToken.parse("x := a + b;");
        Matrix matrix = cyk.initArray1(tokens);
        cyk.closure(matrix, 0, tokens.size() + 1, null, -1);
        // The clone keeps the full chart to compare against once the rectangle is rebuilt.
        Matrix full = (Matrix) matrix.clone();
        for (Integer cell : full.keySet())
            if (Service.X(cell) <= 3 && 4 <= Service.Y(cell) && Service.Y(cell) - Service.X(cell) > 1)
                matrix.remove(cell);
        // The loop cleared every cell longer than one token that starts at or before 3 and ends at
        // or after 4, leaving the single-token cells as seeds.
        assertNull(matrix.get(Service.pair(0, 6)));
        // Rebuilding the rectangle around tokens 3 and 4 from the remaining cells must restore
        // exactly the set of cells the full closure produced.
        cyk.recalculateRectangle(matrix, null, tokens.size() + 1, 3, 4);
        assertEquals(full.keySet(), matrix.keySet());
        // Cell [3,4) is the single token a and does not hold ';'.
        assertFalse(cyk.containsSymbol(matrix.get(Service.pair(3, 4)), cyk.symbolIndexes.get("';'")));
    }
}
