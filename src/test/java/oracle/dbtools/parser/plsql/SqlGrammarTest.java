/*
 * Tests the SQL grammar and its tools. It covers SqlCYK parsing with the full and the minimal
 * symbol sets for the first row, the sample queries, reading BNF markup into rules, rebuilding the
 * rule set against a local HTTP site, and printing the recursive rule hierarchy. tryMinSymbolSet
 * is a field of the instance from SqlCYK.getInstance, so the tests that clear it set it back to
 * true.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.util.Service;

public class SqlGrammarTest {

    /**
     * Closure gets an empty, non-null skip map, so spans may be skipped; the chart comes from the
     * caller's initArray.
     */
    private static ParseNode parse(SqlCYK cyk, List<LexerToken> tokens, Matrix matrix) {
        cyk.closure(matrix, 0, matrix.size() + 1, new TreeMap<Integer, Integer>(), -1);
        return cyk.forest(tokens.size(), matrix);
    }

    @Test
    public void sqlCykParsesTestSql() throws Exception {
        SqlCYK cyk = SqlCYK.getInstance();
        List<LexerToken> tokens = LexerToken.parse(Service.readFile(SqlCYK.class, "test.sql"));
        // With tryMinSymbolSet off, initArray fills the first row from the full symbol set; the
        // flag goes back on after the parse.
        cyk.tryMinSymbolSet = false;
        ParseNode root = parse(cyk, tokens, cyk.initArray(tokens));
        cyk.tryMinSymbolSet = true;
        assertEquals(tokens.size(), root.to);
        assertTrue(root.contains(cyk.symbolIndexes.get("select")));
    }

    @Test
    public void essentialAndFullInit() throws Exception {
        SqlCYK cyk = SqlCYK.getInstance();
        List<LexerToken> tokens = LexerToken.parse(EssentialSQLRules.SELECT_QUERIES[6] + ";");
        Matrix partial = cyk.initArray(tokens);
        cyk.tryMinSymbolSet = false;
        Matrix full = cyk.initArray(tokens);
        cyk.tryMinSymbolSet = true;
        // the first row from the essential rules is smaller
        assertTrue(partial.get(Service.pair(1, 2)).length < full.get(Service.pair(1, 2)).length);
        int select = cyk.symbolIndexes.get("select");
        assertTrue(parse(cyk, tokens, partial).contains(select));
        assertTrue(parse(cyk, tokens, full).contains(select));
    }

    @Test
    public void everySampleQueryParses() throws Exception {
        SqlCYK cyk = SqlCYK.getInstance();
        cyk.tryMinSymbolSet = false;
        try {
            for (String query : EssentialSQLRules.SELECT_QUERIES) {
                // The returned cell must exist and hold select; a null cell fails the assertion
                // just as a missing select does.
                int[] cell = EssentialSQLRules.parse(query + ";", cyk);
                assertTrue(query, cell != null && cyk.containsSymbol(cell, cyk.symbolIndexes.get("select")));
            }
        } finally {
            cyk.tryMinSymbolSet = true;
        }
    }

    @Test
    public void bnfReading() throws Exception {
        // union, group, repeat, optional and bold, with a reference to the rule itself
        String text = "<pre lst> { <b>X</b> | <b>Y</b> } [ , lst ]... [ <b>Z</b> <b><></b> ] </pre>";
        List<LexerToken> scan = LexerToken.parse(text, false, false);
        // parseFixesFile is private and is reached by reflection; the scan leaves quotes and
        // comment openers as plain operations, as LexerTokenTest shows.
        Method parseFixesFile = SqlRules.class.getDeclaredMethod("parseFixesFile", List.class, String.class);
        parseFixesFile.setAccessible(true);
        ParseNode root = (ParseNode) parseFixesFile.invoke(null, scan, text);
        Set<RuleTuple> rules = SqlRules.bnf(root, "lst", scan);
        CYK cyk = new CYK(rules);
        // The first input repeats the group, and the second takes the optional tail; "X Y" lacks
        // the comma and "X Z" lacks < >.
        assertTrue(parses(cyk, "X , Y , X"));
        assertTrue(parses(cyk, "Y Z < >"));
        assertTrue(!parses(cyk, "X Y"));
        assertTrue(!parses(cyk, "X Z"));
    }

    private static boolean parses(CYK cyk, String text) {
        List<LexerToken> tokens = LexerToken.parse(text);
        Matrix matrix = cyk.initArray1(tokens);
        cyk.closure(matrix, 0, tokens.size() + 1, null, -1);
        return cyk.forest(tokens.size(), matrix).contains(cyk.symbolIndexes.get("lst"));
    }

    /** SqlRules rebuilds the shipped rules from SqlBnf.fixed, taking what it lacks from the site's stand-in */
    @Test
    public void rebuildFromTheFixesFile() throws Exception {
        // Binding port 0 picks a free port, which is closed at once so the site can bind it.
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        Thread site = new Thread() {
            public void run() {
                try {
                    // Serves the stubs/bnf-docs directory on that port.
                    bnfdocs.BnfDocsSite.main(new String[] { String.valueOf(port), "stubs/bnf-docs" });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        site.setDaemon(true);
        site.start();
        // A short pause so the site is listening before the first request.
        Thread.sleep(300);
        // The proxy settings route plain HTTP requests made during extractRules to the local site.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Method extractRules = SqlRules.class.getDeclaredMethod("extractRules");
        extractRules.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<RuleTuple>[] rebuilt = new Set[1];
        String out = ProgramsTest.output(() -> rebuilt[0] = (Set<RuleTuple>) extractRules.invoke(null));
        // The rebuilt rules must equal those SqlRules.getRules returns.
        assertEquals(SqlRules.getRules(), rebuilt[0]);
        assertTrue(rebuilt[0].toString().contains("'NOWAIT'"));
        // the aliases are not asked for
        assertTrue(out.contains("searching for...  for_update_clause") && !out.contains("searching for...  c_alias"));
    }

    @Test(timeout = 20000)
    public void hierarchyOfRecursiveRules() throws Exception {
        // The output must contain the rule condition: 'NOT' condition printed in Chomsky form and
        // must end with the closing dashes.
        String out = ProgramsTest.output(() -> SqlCYK.getInstance().printChomskiRulesHierachy("condition"));
        assertTrue(out, out.contains("\ncondition: 'NOT'  condition;") && out.trim().endsWith("---"));
    }
}
