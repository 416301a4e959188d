/*
 * Tests the Earley parser by running its scan, complete and predict passes over a Matrix until a
 * pass adds no cells. The tests then read the chart's text, in which each cell appears as
 * "[from,to)" followed by its dotted rules, with alternatives separated by " | ".
 */
package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class EarleyTest {
    private static String chart(String grammar, String text) throws Exception {
        grammar += " v: identifier | string_literal | digits ;";
        List<LexerToken> rules = LexerToken.parse(grammar);
        Earley parser = new Earley(BNFGrammar.grammar(BNFGrammar.parseGrammarFile(rules, grammar), rules));
        List<LexerToken> tokens = LexerToken.parse(text);
        Matrix matrix = new Matrix(parser);
        // the loop of Earley.main
        while (true) {
            // A pass that leaves the size unchanged added nothing, so the chart is finished.
            int size = matrix.size();
            parser.scan(matrix, tokens);
            parser.complete(matrix);
            parser.predict(matrix);
            if (size == matrix.size())
                break;
        }
        return matrix.toString().trim();
    }

    @Test
    public void runsToTheEndOfTheInput() throws Exception {
        String chart = chart("s: 'A' 'B' ;", "A B");
        // The last line of the chart is the finished item over both tokens, so the parse reached
        // the end of the input.
        assertEquals("[0,2) s: 'A' 'B' .", chart.substring(chart.lastIndexOf('\n') + 1));
    }

    @Test
    public void completion() throws Exception {
        // two items complete into the same cell in one pass
        String chart = chart("s: 'A' t ; u: 'A' t ; t: 'B' ;", "A B");
        assertTrue(chart, chart.contains("[0,2) s: 'A' t . | u: 'A' t ."));
        // a finished item meets a finished two-symbol item
        chart = chart("s: w r ; w: 'A' ; r: 'B' 'C' ;", "A B C");
        assertTrue(chart, chart.contains("[0,3) s: w r ."));
    }
}
