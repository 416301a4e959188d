package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class EarleyTest {
    @Test
    public void runsToTheEndOfTheInput() throws Exception {
        String grammar = "s: 'A' 'B' ; t: identifier | string_literal | digits ;";
        List<LexerToken> rules = LexerToken.parse(grammar);
        Earley parser = new Earley(BNFGrammar.grammar(BNFGrammar.parseGrammarFile(rules, grammar), rules));
        List<LexerToken> tokens = LexerToken.parse("A B");
        Matrix matrix = new Matrix(parser);
        // the loop of Earley.main
        while (true) {
            int size = matrix.size();
            parser.scan(matrix, tokens);
            parser.complete(matrix);
            parser.predict(matrix);
            if (size == matrix.size())
                break;
        }
        assertEquals("[0,2) s: 'A' 'B' .", matrix.toString().trim().substring(matrix.toString().trim().lastIndexOf('\n') + 1));
    }
}
