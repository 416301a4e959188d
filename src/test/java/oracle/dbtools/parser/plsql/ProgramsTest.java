/*
 * Runs the UnitTest and VolumeTest programs through their main methods and checks what they print
 * to standard out. output swaps System.out for a buffer around any Program. unitTest also loads
 * UnitTest in a class loader of its own, so that a script written to a temporary directory is read
 * as its unit.test resource.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/** UnitTest.main and VolumeTest.main as they run from their own start */
public class ProgramsTest {

    /**
     * Like Runnable, but run may throw checked exceptions, so main methods and reflective calls
     * fit in a lambda.
     */
    public interface Program {
        void run() throws Exception;
    }

    /**
     * System.out is restored in finally, so a failing program does not leave output redirected;
     * the buffer is decoded with the default charset.
     */
    public static String output(Program program) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void unitTestScript() throws Exception {
        String out = output(() -> UnitTest.main(new String[0]));
        assertTrue(out.contains("UnitTest checks the trees"));
        assertTrue(out.contains("TEST#4:  ---> true"));
        // The whole output starts with the banner and ends with the success line.
        assertTrue(out.trim().startsWith("UnitTest") && out.trim().endsWith("*** ALL TESTS are OK *** --->"));
    }

    /** runs UnitTest in a class loader of its own that finds the given script as unit.test */
    private static String unitTest(String script) throws Exception {
        File dir = Files.createTempDirectory("unittest").toFile();
        File resource = new File(dir, "oracle/dbtools/parser/plsql/unit.test");
        resource.getParentFile().mkdirs();
        Files.write(resource.toPath(), script.getBytes());
        URL classes = UnitTest.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform class loader, so UnitTest and the classes it uses load again
        // from the class path location; the temporary directory is listed first, so its unit.test
        // is found ahead of any other.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), classes }, ClassLoader.getPlatformClassLoader())) {
            Class<?> unitTest = loader.loadClass(UnitTest.class.getName());
            // main is static, so invoke gets null, and the cast to Object passes the array as the
            // single argument instead of spreading it as varargs.
            return output(() -> unitTest.getMethod("main", String[].class).invoke(null, (Object) new String[0]));
        }
    }

    @Test
    public void wrongExpectedTreeFails() throws Exception {
        String tree = "[1,4) [1,2) [2,4) [2,3) 'FROM' [3,4) from_item";
        // Each script line is "input -> expected tree;" and all four lines parse the same query,
        // with only the second expectation matching.
        String out = unitTest("select ename from emp -> [0,4) where_clause [0,1) " + tree + ";\n"
                + "select ename from emp -> [0,4) query_block [0,1) 'SELECT' " + tree + ";\n"
                + "select ename from emp -> [0,4) query_block [0,2) [2,4);\n"
                + "select ename from emp -> [0,4) query_block;\n");
        assertTrue(out, out.contains("TEST#0:  ---> false"));
        assertTrue(out, out.contains("TEST#1:  ---> true"));
        assertTrue(out, out.contains("TEST#2:  ---> false"));
        assertTrue(out, out.contains("TEST#3:  ---> false")); // a leaf where the query has children
        assertTrue(out, out.contains("*** TEST FAILED! ***"));
        try {
            // The unclosed "[0,4" makes the script invalid.
            unitTest("select ename from emp -> [0,4 query_block ;\n");
            fail("a broken script passes");
        } catch (InvocationTargetException e) {
            assertEquals(">>>> syntactically invalid code fragment <<<<", e.getCause().getMessage());
        }
    }

    @Test
    public void volumeTestParsesTheStoredUnits() throws Exception {
        String out = output(() -> VolumeTest.main(new String[0]));
        // Standard out must hold exactly two lines, each starting with txt.length=.
        String[] lines = out.trim().split("\n");
        assertEquals(out, 2, lines.length);
        for (String line : lines)
            assertTrue(line, line.startsWith("txt.length="));
    }
}
