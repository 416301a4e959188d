/*
 * Checks how LexerToken.parse splits SQL text into typed tokens, with and without white space and
 * comments, and how Service.handleMixedCase normalises names.
 */
package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import oracle.dbtools.util.Service;

public class LexerTokenTest {

    private static String show(List<LexerToken> tokens) {
        StringBuilder sb = new StringBuilder();
        for (LexerToken t : tokens)
            sb.append(t.content).append(':').append(t.type).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sqlTokens() {
        // ':=' and '||' come out as single-character operations, while '#' and '$' stay inside
        // identifiers.
        assertEquals("x:IDENTIFIER ::OPERATION =:OPERATION a:IDENTIFIER |:OPERATION |:OPERATION OBJ#:IDENTIFIER +:OPERATION MON_MODS$:IDENTIFIER ;:OPERATION",
                show(LexerToken.parse("x := a || OBJ# + MON_MODS$;")));
        // Decimal and exponent forms stay one DIGITS token, but "1..10" splits into 1, two dots
        // and 10.
        assertEquals("10:DIGITS ,:OPERATION 0.20:DIGITS ,:OPERATION 1e1d:DIGITS ,:OPERATION 1:DIGITS .:OPERATION .:OPERATION 10:DIGITS",
                show(LexerToken.parse("10, 0.20, 1e1d, 1..10")));
        // A doubled quote stays inside the literal, and both comment forms are dropped by default.
        assertEquals("'it''s':QUOTED_STRING \"Total dosh\":DQUOTED_STRING x:IDENTIFIER",
                show(LexerToken.parse("'it''s' \"Total dosh\" /* note */ -- rest\n x")));
        LexerToken t = LexerToken.parse("  select").getFirst();
        // begin and end are character offsets with end exclusive: "select" after two spaces spans
        // 2 to 8.
        assertEquals(2, t.begin);
        assertEquals(8, t.end);
    }

    @Test
    public void keptWhiteSpaceAndComments() {
        List<LexerToken> tokens = LexerToken.parse("a /* c */ -- d\n'q'", true, true);
        assertEquals("a:IDENTIFIER  :WS /* c */:COMMENT  :WS -- d:LINE_COMMENT \n:WS 'q':QUOTED_STRING", show(tokens));
        // Unquoted names are upper-cased; quoted parts keep their case, lose their quotes and are
        // joined by a dot.
        assertEquals("EMP", Service.handleMixedCase("emp"));
        assertEquals("DOT.DOt", Service.handleMixedCase("\"DOT.DOt\""));
        assertEquals("HR.DOT.DOT", Service.handleMixedCase("\"HR\".\"DOT.DOT\""));
    }

    @Test
    public void bnfText() {
        // quotes and comment openers stand alone when literals are not read
        assertEquals("<:OPERATION b:IDENTIFIER >:OPERATION ':OPERATION x:IDENTIFIER ':OPERATION -:OPERATION -:OPERATION",
                show(LexerToken.parse("<b>'x'--", false, false)));
    }
}
