/*
 * Tests the PL/SQL tools on a package body and on a procedure full of lists. The CYK tests parse
 * each unit with and without skip ranges and require the same tree. Other tests check scope
 * grouping by StackParser and identifier scopes from LazyNode. The rest cover SqlId stamping files
 * in a temporary directory, and CodeCompleter finding and dropping a bad token in a fragment.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.util.Service;
import oracle.javatools.util.Pair;

public class PlsqlTest {
    /**
     * UNIT is 152 tokens long, as the pseudo root span below shows, and holds a cursor SELECT, an
     * UPDATE inside a FOR loop, a SELECT with a join and a UNION, and an INSERT in a nested block.
     */
    static final String UNIT = "CREATE OR REPLACE PACKAGE BODY emp_util IS\n"
            + "  g_count NUMBER := 0;\n"
            + "  PROCEDURE raise_all(p_dept IN NUMBER, p_pct NUMBER) IS\n"
            + "    l_total NUMBER;\n"
            + "    CURSOR c_emp IS SELECT empno, sal FROM emp WHERE deptno = p_dept;\n"
            + "  BEGIN\n"
            + "    FOR r IN c_emp LOOP\n"
            + "      UPDATE emp SET sal = sal * (1 + p_pct / 100) WHERE empno = r.empno;\n"
            + "      g_count := g_count + 1;\n"
            + "    END LOOP;\n"
            + "    SELECT SUM(sal) INTO l_total FROM emp e JOIN dept d ON e.deptno = d.deptno\n"
            + "     WHERE d.deptno = p_dept OR d.deptno IN (SELECT deptno FROM dept UNION SELECT 10 FROM dual);\n"
            + "    BEGIN\n"
            + "      INSERT INTO audit_log (dept, total) VALUES (p_dept, l_total);\n"
            + "    EXCEPTION\n"
            + "      WHEN OTHERS THEN\n"
            + "        NULL;\n"
            + "    END;\n"
            + "  END raise_all;\n"
            + "END emp_util;\n";

    /**
     * Same order as the CYK tests: seed with initArray1, close over all tokens, then read the
     * forest.
     */
    private static ParseNode parse(List<LexerToken> tokens, Map<Integer, Integer> skipRanges) {
        PlsqlCYK cyk = PlsqlCYK.getInstance();
        Matrix matrix = cyk.initArray1(tokens);
        cyk.closure(matrix, 0, tokens.size() + 1, skipRanges, -1);
        return cyk.forest(tokens.size(), matrix);
    }

    // long comma lists, calls, sums, conjunctions and set operations: the spans the closure skips
    static final String LISTS = "PROCEDURE p(a NUMBER, b NUMBER, c NUMBER, d NUMBER, e NUMBER) IS BEGIN\n"
            + "  SELECT a1, a2 + 1, a3 c3, a4, f(a5, a6, a7, a8), a9 INTO x, y FROM t1, t2, t3\n"
            + "   WHERE a1 = 1 AND a2 = 2 AND a3 = 3 OR a4 = 4 OR a5 = 5;\n"
            + "  SELECT a, b, c + 1 INTO x FROM t;\n"
            + "  x := a + b * c - d || e || f + (a - b) + c;\n"
            + "  FOR r IN (SELECT 1 FROM t UNION SELECT 2 FROM t UNION SELECT 3 FROM t MINUS SELECT 4 FROM t) LOOP\n"
            + "    NULL;\n"
            + "  END LOOP;\n"
            + "END p;";

    @Test(timeout = 20000)
    public void unitParsesWithAndWithoutSkipRanges() {
        // Each unit is parsed twice from the same tokens, once collecting skip ranges and once
        // with none.
        for (String unit : new String[] { UNIT, LISTS }) {
            List<LexerToken> tokens = LexerToken.parse(unit);
            TreeMap<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
            ParseNode skipping = parse(tokens, skipRanges);
            ParseNode whole = parse(tokens, null);
            // Both units contain spans closure skips, so the map must not stay empty.
            assertTrue(!skipRanges.isEmpty());
            int compilationUnit = PlsqlCYK.getInstance().getSymbol("compilation_unit");
            assertTrue(unit, skipping.contains(compilationUnit));
            assertEquals(tokens.size(), skipping.to);
            // Root symbols and tree size must match, so skipping loses no node in these units.
            assertEquals(whole.content(), skipping.content());
            assertEquals(whole.descendants().size(), skipping.descendants().size());
        }
    }

    @Test
    public void stackParserGroupsScopes() {
        List<LexerToken> tokens = LexerToken.parse(UNIT);
        // StackParser groups tokens into nested scopes without the chart; each node records the
        // token that opened it and its [from,to) token span.
        LazyNode root = StackParser.parse(tokens);
        List<String> scopes = new ArrayList<String>();
        for (LazyNode node : root.shallowDescendants())
            scopes.add(node.startToken + "[" + node.from + "," + node.to + ")");
        assertEquals("[pseudo root[0,152), CREATE[0,3), PACKAGE[3,152), IS[6,150), PROCEDURE[13,149), ([15,23), IS[23,41), "
                + "BEGIN[41,147), FOR[42,78), LOOP[46,76), UPDATE[47,68), ([54,61), SELECT[78,122), ([80,83), ([110,121), "
                + "BEGIN[122,145), INSERT[123,138), ([126,131), ([132,137)]", scopes.toString());
    }

    @Test
    public void sqlIdStampsOnce() throws Exception {
        File dir = Files.createTempDirectory("sqlid").toFile();
        new File(dir, "sub").mkdir();
        // a two-byte character across the first 4096 bytes read
        String header = "-- " + "x".repeat(4092) + "\u00e9\n";
        // a.pkb and sub/b.pls are the two files processed, so the subdirectory is searched, while
        // c.sql is left exactly as written, as the last assertion checks.
        Files.write(new File(dir, "a.pkb").toPath(), (header + UNIT).getBytes("UTF-8"));
        Files.write(new File(dir, "sub/b.pls").toPath(), UNIT.getBytes());
        Files.write(new File(dir, "c.sql").toPath(), UNIT.getBytes());
        // the SELECT and the INSERT of each file (the UPDATE stands in the loop of a FOR)
        assertEquals("Processed 2 files, found 4 statements, stamped 4 of them", runSqlId(dir));
        // A second run over the stamped files finds the same four statements and stamps none.
        assertEquals("Processed 2 files, found 4 statements, stamped 0 of them", runSqlId(dir));
        String stamped = new String(Files.readAllBytes(new File(dir, "a.pkb").toPath()), "UTF-8");
        // The stamp is a comment placed after INSERT and starting with the given prefix, and the
        // header bytes are unchanged, so the split character survived.
        assertTrue(stamped.contains("INSERT /* APP") && stamped.startsWith(header));
        assertEquals(UNIT, new String(Files.readAllBytes(new File(dir, "c.sql").toPath())));
    }

    private static String runSqlId(File dir) throws Exception {
        // Captures what SqlId prints and restores System.out in finally even if main throws; "APP"
        // is the prefix that appears in the stamps.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            SqlId.main(new String[] { dir.getPath(), "APP" });
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void lazyNodeCollectsIdentifiers() {
        List<LexerToken> tokens = LexerToken.parse(UNIT);
        LazyNode root = StackParser.parse(tokens);
        // Maps each identifier node found in tokens [0,152) to the token span where it applies;
        // p_dept, declared at token 16, applies up to 147.
        Map<ParseNode, Pair<Integer, Integer>> identifiers = root.collectIdentifiers(new Pair<Integer, Integer>(0, tokens.size()));
        Set<String> found = new TreeSet<String>();
        // Nodes that start at FROM or "(" are left out so that only the names are compared.
        for (Map.Entry<ParseNode, Pair<Integer, Integer>> e : identifiers.entrySet())
            if (!"FROM".equals(tokens.get(e.getKey().from).content) && !"(".equals(tokens.get(e.getKey().from).content))
                found.add(e.getKey().content(tokens) + "[" + e.getValue().first + "," + e.getValue().second + ")");
        assertEquals("[c_emp[28,147), dept d[79,122), dept[79,122), dual[79,122), emp e[79,122), emp[14,149), "
                + "l_total[24,147), p_dept[16,147), p_pct[20,147), r[43,78)]", found.toString());
    }

    @Test
    public void codeCompleter() {
        CodeCompleter cc = new CodeCompleter();
        PlsqlCYK cyk = PlsqlCYK.getInstance();
        // The keywords a statement can begin with include BEGIN and SELECT but not THEN.
        Set<String> starting = cc.startingKeywords(cyk.stmt);
        assertTrue(starting.containsAll(java.util.Arrays.asList("BEGIN", "IF", "SELECT", "FOR", "UPDATE")));
        assertTrue(!starting.contains("THEN"));
        // The fragment is nine tokens, begin x : = 1 + ; end ; and token 5 is the dangling '+'.
        cc.fragment = new ArrayList<LexerToken>(LexerToken.parse("begin x := 1 + ; end;"));
        cc.matrix = cyk.initArray1(cc.fragment);
        cc.evaluate(-1);
        assertTrue(cc.root.isAuxiliary());
        // maxCover(root, 5) gives the largest piece starting at token 5, here only the '+' cell
        // [5,6).
        assertEquals(Service.pair(5, 6), CodeCompleter.maxCover(cc.root, 5));
        cc.reduce(5, 1); // drop the dangling +
        // Dropping one token leaves eight, and the fragment now parses as a statement.
        assertEquals(8, cc.fragment.size());
        assertTrue(cc.root.contains(cyk.stmt));
        // Each symbol returned for the prefix "EL" is a quoted keyword that begins with those
        // letters.
        for (int s : cc.allKeywordsPlusId("EL"))
            assertTrue(cyk.allSymbols[s].startsWith("'EL"));
        // An IF statement begins with 'IF' and ends with ';', so stmt is among the rules found for
        // that pair.
        assertTrue(cc.rules(cyk.getSymbol("'IF'"), cyk.getSymbol("';'")).contains(cyk.stmt));
        // binary_add_op: '+' | '-' | '|' '|' ends with '+' through a unary rule
        assertTrue(cc.rules(cyk.getSymbol("'+'"), cyk.getSymbol("'+'")).contains(cyk.getSymbol("binary_add_op")));
        // moving the cells right keeps the cell that ends at pos as it was
        int[] kept = cc.matrix.get(Service.pair(4, 5)).clone();
        cc.shiftUpperTriangle(5);
        assertEquals(java.util.Arrays.toString(kept), java.util.Arrays.toString(cc.matrix.get(Service.pair(4, 5))));
    }
}
