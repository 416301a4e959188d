/*
 * Tests grammar transformations on rules written as "head: symbols" strings. They cover the
 * conversion to binary Chomsky form in Parser, and removal of empty productions, substitution of a
 * symbol and printing the hierarchy of recursive rules in RuleTransforms.
 */
package oracle.dbtools.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import oracle.dbtools.parser.plsql.ProgramsTest;

public class ParserTest {

    private static Set<RuleTuple> rules(String... rules) {
        Set<RuleTuple> ret = new TreeSet<RuleTuple>();
        for (String r : rules) {
            // Splits at the first colon only; an empty right side becomes an empty array, and
            // symbols are separated by single spaces.
            String[] parts = r.split(":", 2);
            String rhs = parts[1].trim();
            ret.add(new RuleTuple(parts[0], rhs.isEmpty() ? new String[0] : rhs.split(" ")));
        }
        return ret;
    }

    @Test
    public void chomskyForm() {
        Parser parser = new Parser(rules("s: a b c d e"));
        Set<String> converted = new TreeSet<String>();
        for (Parser.ChomskiTuple t : parser.rules)
            converted.add(t.toString());
        // A five-symbol rule becomes binary rules named by joining symbols with '+': s takes a+b
        // and c+d+e, and c+d+e in turn takes c and d+e.
        assertEquals("[a+b: a  b;, c+d+e: c  d+e;, d+e: d  e;, s: a+b  c+d+e;]", converted.toString());
        // identifier always takes the last index
        assertEquals(parser.allSymbols.length - 1, (int) parser.symbolIndexes.get("identifier"));
    }

    @Test
    public void emptyProductions() {
        Set<RuleTuple> rules = rules("s: x e y", "e:", "e: z", "t: e x e", "u: e e", "w: u x");
        assertTrue(RuleTransforms.isEmptyHead("e", rules));
        Set<RuleTuple> eliminated = RuleTransforms.eliminateEmptyProductions(rules);
        assertFalse(RuleTransforms.isEmptyHead("e", eliminated));
        // Each rule gets a copy for every choice of dropped e, so t: e x e yields four rules; u: e
        // e makes u nullable, so w: u x also gains w: x, and the set keeps a single u: e.
        assertEquals(rules("s: x e y", "s: x y", "e: z", "t: e x e", "t: x e", "t: e x", "t: x",
                "u: e e", "u: e", "w: u x", "w: x"), eliminated);
    }

    @Test
    public void substituteHeadUsedTwice() {
        Set<RuleTuple> rules = rules("x: h a h", "h: p", "h: q");
        RuleTransforms.substituteSymbols("h", new TreeSet<String>(java.util.Arrays.asList("p", "q")), rules);
        // Each occurrence is replaced on its own, so two choices at two places give four rules;
        // the set passed in is changed in place.
        assertEquals(rules("x: p a p", "x: p a q", "x: q a p", "x: q a q"), rules);
    }

    /**
     * The timeout ends the test if the recursive rule s: s a is expanded without end.
     */
    @Test(timeout = 5000)
    public void hierarchyOfRecursiveRules() throws Exception {
        String out = ProgramsTest.output(() -> RuleTransforms.printRulesHierachy("s", rules("s: s a", "s: a")));
        assertEquals("-------------Rules Hierachy------------\ns: a\ns: s a\n s: a\n-------------------------------------\n",
                out.replace(System.lineSeparator(), "\n"));
    }
}
