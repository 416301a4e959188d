/*
 * Builds the PL/SQL rule set: it reads plsql.grammar as a resource beside the class, tokenizes it,
 * parses the tokens as a grammar file and turns that parse into rule tuples, passing both the
 * tokens and the raw text to BNFGrammar.
 */
package oracle.dbtools.parser.plsql;

import java.util.LinkedList;
import java.util.Set;

import oracle.dbtools.parser.BNFGrammar;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.util.Service;

/**
 * The PL/SQL grammar, read from plsql.grammar beside this class.
 */
public class PlsqlRules {
    public static Set<RuleTuple> getRules() throws Exception {
        String text = Service.readFile(PlsqlRules.class, "plsql.grammar");
        LinkedList<LexerToken> tokens = LexerToken.parse(text);
        return BNFGrammar.grammar(BNFGrammar.parseGrammarFile(tokens, text), tokens);
    }
}
