/*
 * Builds the SQL grammar as a set of RuleTuple productions by reading BNF text embedded in
 * HTML-like pre blocks. A small CYK grammar recognises bracketed options, braces, ellipses,
 * alternation and bold literals. Names are resolved first from the bundled SqlBnf.fixed resource
 * and otherwise from downloaded pages. Each nonterminal met inside a rule body is collected
 * recursively through shared static state: a visited set, a not-found set, and the cached fixes
 * parse tree. The collected rules are simplified with RuleTransforms and written out with Java
 * object serialization; getRules reads them back from the classpath.
 */
package oracle.dbtools.parser.plsql;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

/**
 * Only static members; the CYK instance, the fixes cache and the visited and not-found sets are
 * shared by every call, so a second extraction in the same JVM would see names already marked as
 * visited.
 */
public class SqlRules {
    
    /**
     * Runs the extraction and serialization first, then hands control to EssentialSQLRules.main.
     */
    public static void main(String []args) throws Exception {

        if (0 != 0)
            testParseSqlBnf();
        else {
            // Must finish before the next step, because it writes the serialized rule file into
            // the source resources tree.
            memorizeRules();

            EssentialSQLRules.main(null);
        }
    }
    
    /**
     * When true, recursiveCollectBNF still marks a name as visited but fetches nothing, so a test
     * parse yields only the rules of the one definition it asks for.
     */
    static boolean debugNoRecursiveDescend = false;
    /**
     * Debug path: parses a local BNF file with the bnf grammar, prints the chart and parse tree,
     * then extracts and prints only the rules headed by user_defined_function.
     */
    private static void testParseSqlBnf() throws Exception {
        debugNoRecursiveDescend = true;
        List<LexerToken> scan = LexerToken.parse(Service.readFile("d:/raptor_trunk/utils-nodeps/src/oracle/dbtools/parser/plsql/testsql.bnf"), false, false);
        correctDots(scan);
        Visual v = new Visual(scan, cyk);

        Matrix arr = cyk.initArray1(scan);
        int size = arr.size();
        cyk.closure(arr, 0, size+1, new HashMap(), -1);
        
        ParseNode parse = cyk.forest(size, arr);
        cyk.print(arr, 0, size);
        parse.printTree();
        TreeSet<RuleTuple> rules = new TreeSet();
        SqlRules.descend(parse, rules, "user_defined_function", scan);
        
        System.out.println("-------------Optimized---------------");
        RuleTuple.printRules(rules);
        System.out.println("-------------------------------------");
    }

    /**
     * Lets each listed punctuation character or letter stand where the bnf grammar expects an
     * identifier, so such characters in a rule body still parse as a block.
     */
    private static void bnfIdentifiers(Set<RuleTuple> rules) {
        
        for (char x : identifiers) {
            rules.add(new RuleTuple("identifier", new String[]{"'"+x+"'"}));
        }
    }
    
    /**
     * Also read by evaluate, where a one-character token equal to any of these is always emitted
     * as a quoted terminal. It must stay declared above cyk, because static initializers run in
     * textual order and bnfParser reads this array while cyk is being initialized.
     */
    private static char identifiers[] = { '(', ')', '\'', ',', ';', ':', '=', '+', '-', '*', '/', '@', '!', '^', 'e', 'f', 'd', };

    /**
     * Built once at class load; bnfParser also assigns this field itself before returning the same
     * instance.
     */
    private static CYK cyk = bnfParser();
    
    private static int block = -1;
    // parse ebnf form
    private static CYK bnfParser() {
        // Grammar for the documentation notation: a bnf is a pre-tagged rawbnf, rawbnf is a
        // '|'-separated union of concatenated blocks, and a block is a name, a bold literal, or a
        // bracketed or braced rawbnf, optionally followed by three dots.
        Set<RuleTuple> rule = new TreeSet();
        rule.add(new RuleTuple("pre", new String[]{"'pre'"}));                        
        rule.add(new RuleTuple("pre", new String[]{"'PRE'"}));                        
        rule.add(new RuleTuple("b", new String[]{"'b'"}));                        
        rule.add(new RuleTuple("b", new String[]{"'B'"}));                        
        bnfIdentifiers(rule);
                
        // something to remember a . was originally between identifiers
        // e.g. a1.a2.a3, as opposed to a 1. a2 .a3
        rule.add(new RuleTuple("qualifid", new String[]{"identifier", "'.'", "identifier"}));                        

        // BLOCK
        rule.add(new RuleTuple("block", new String[]{"identifier"}));
        // A dotted name such as a1.a2.a3 parses as a unit; evaluate copies its three child tokens
        // verbatim into one production.
        rule.add(new RuleTuple("block", new String[]{"qualifid"}));
        
        ///////////////////////////
        ///// b, < >
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "rawbnf", "'<'", "'/'", "b", "'>'"}));
        // Bold brackets and bars are literal characters of SQL rather than BNF operators; evaluate
        // turns these forms into quoted terminals.
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "'['",     "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "']'",     "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "'|'","'|'",   "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("lt", new String[]{"'<'"}));
        rule.add(new RuleTuple("gt", new String[]{"'>'"}));
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "lt",   "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "gt",   "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("boldrawbnf", new String[]{"'<'", "b", "'>'", "lt", "gt",   "'<'", "'/'", "b", "'>'"}));
        rule.add(new RuleTuple("block", new String[]{"boldrawbnf"}));

        ////block
        rule.add(new RuleTuple("block", new String[]{"bnfid"}));
        // In order: optional, group, one-or-more and zero-or-more; type() tells them apart by the
        // count and kind of the block's children.
        rule.add(new RuleTuple("block", new String[]{"'['", "rawbnf", "']'"}));
        rule.add(new RuleTuple("block", new String[]{"'{'", "rawbnf", "'}'"}));
        rule.add(new RuleTuple("block", new String[]{"'{'", "rawbnf", "'}'", "'.'", "'.'", "'.'"}));
        rule.add(new RuleTuple("block", new String[]{"'['", "rawbnf", "']'", "'.'", "'.'", "'.'"}));

        // CONCATENATION
        rule.add(new RuleTuple("concat", new String[]{"block"}));
        // Right-recursive, so a sequence of n blocks nests into binary concat nodes that
        // BnfTypes.JOIN handles two at a time.
        rule.add(new RuleTuple("concat", new String[]{"block", "concat"}));

        // UNION
        rule.add(new RuleTuple("rawbnf", new String[]{"concat"}));
        // Ambiguous on purpose for chains such as a | b | c; every split yields a three-child node
        // that BnfTypes.UNION handles.
        rule.add(new RuleTuple("rawbnf", new String[]{"rawbnf", "'|'", "rawbnf"}));

        // The second form names the rule in the pre tag; descend relies on that identifier child
        // to find a rule inside the fixes file.
        rule.add(new RuleTuple("bnf", new String[]{"'<'", "pre", "'>'", "rawbnf", "'<'", "'/'", "pre", "'>'"}));            
        rule.add(new RuleTuple("bnf", new String[]{"'<'", "pre",  "identifier", "'>'", "rawbnf", "'<'", "'/'", "pre", "'>'"}));                        

        // collection of rules
        rule.add(new RuleTuple("bnflist", new String[]{"bnf"}));                        
        // Any number of bnf definitions in a row, which is how parseFixesFile accepts the whole
        // fixes file as a single node.
        rule.add(new RuleTuple("bnflist", new String[]{"bnflist", "bnflist"}));                        

        // Anonymous subclass so the two hooks below can refer to symbol indexes of this grammar.
        cyk = new CYK(rule) {
            @Override
            public int[] atomicSymbols() {
                // Reports the indexes of bnf, boldrawbnf and bnflist to CYK through its
                // atomicSymbols hook.
                return new int[]{symbolIndexes.get("bnf"),symbolIndexes.get("boldrawbnf"),symbolIndexes.get("bnflist")};
            }

            @Override
            public Map<Integer, Integer> delimitedSymbols() {
                HashMap ret = new HashMap();
                // Pairs rawbnf with the '|' symbol for CYK's delimitedSymbols hook.
                ret.put(symbolIndexes.get("rawbnf"),symbolIndexes.get("'|'"));
                return ret;
            }
            
        };
        
        block = cyk.symbolIndexes.get("block");
        return cyk;
    }
    

    /**
     * Seeds a rule set with aliases, collects each top-level statement family and its whole
     * dependency closure, then simplifies the result. It prints the rules of two sample heads and
     * every name that could not be found.
     */
    private static Set<RuleTuple> extractRules() throws Exception {
        // These aliases map placeholder names used in the documentation to base nonterminals. They
        // are added before collection, and their names are marked in masterRules, so
        // recursiveCollectBNF never fetches them.
        Set<RuleTuple> extraRules = new TreeSet();
        
        ////////////////////////////
        // BULK EXTRACTS...
        ////////////////////////////
        extraRules.add(new RuleTuple( "#",                    new String[] {"'#'"}));
        // Each alias maps a name to a base nonterminal such as identifier, expr, literal or
        // digits, so these names are never looked up online.
        extraRules.add(new RuleTuple( "access_driver_type",   new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "alias",                new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "argument",             new String[] { "expr"       }));
        extraRules.add(new RuleTuple( "attribute",            new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "c_alias",              new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "char1",                new String[] { "expr"       }));
        extraRules.add(new RuleTuple( "char2",                new String[] { "expr"       }));
        extraRules.add(new RuleTuple( "cluster",              new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "class",                new String[] { "literal"    }));
        extraRules.add(new RuleTuple( "class_value",          new String[] { "literal"    }));
        extraRules.add(new RuleTuple( "cost_value",           new String[] { "literal"    }));
        extraRules.add(new RuleTuple( "collection_item",      new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "column_expression",    new String[] { "expr"       }));
        extraRules.add(new RuleTuple( "column_name",          new String[] { "identifier" }));
        extraRules.add(new RuleTuple( "comparison_expr",      new String[] { "expr"       }));
        extraRules.add(new RuleTuple( "constant",          new String[] {"literal"   }));
        extraRules.add(new RuleTuple( "constraint_name",   new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "constraint",              new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "data_item",               new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "dimension_column",                 new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "else_expr",                        new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "esc_char",                         new String[] {"string_literal"}));
        extraRules.add(new RuleTuple( "expr1",                            new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "expr2",                            new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "expr3",                            new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "filename",                         new String[] {"string_literal"}));
        extraRules.add(new RuleTuple( "fractional_seconds_precision",     new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "fractional_second_precision",      new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "hash_partition_quantity",          new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "hash_subpartition_quantity",       new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "index",                            new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "integer",                          new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "java_ext_name",                    new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "leading_field_precision",          new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "len",                              new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "lib_name",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "literal",                          new String[] {"string_literal"}));
        extraRules.add(new RuleTuple( "literal",                          new String[] {"number"    }));
        extraRules.add(new RuleTuple( "literal",                          new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "LOB_item",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "LOB_segname",                      new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "main_model_name",                  new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "measure_column",                   new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "method",                           new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "model",                            new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "name",                             new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "nested_item",                      new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "nested_table",                     new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "nested_table1",                    new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "nested_table2",                    new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "new_name",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "new_table_name",                   new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "object",                           new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "object_table_alias",               new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "old_name",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "old_password",                     new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "package",                          new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "parameter",                        new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "partition",                        new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "password",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "pattern",                          new String[] {"string_literal"}));
        extraRules.add(new RuleTuple( "position",                         new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "precision",                        new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "procedure_name",                   new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "query_name",                       new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "reference_spreadsheet_name",        new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "return_expr",                       new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "role",                              new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "sample_percent",                    new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "scale",                             new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "schema",                            new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "scope_table",                       new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "seed_value",                        new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "sequence",                          new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "size",                              new String[] {"digits"    }));
        extraRules.add(new RuleTuple( "storage_table",                     new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "string",                            new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "string",                            new String[] {"string_literal"}));
        extraRules.add(new RuleTuple( "subpartition",                      new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "synonym",                           new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "t_alias",                           new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "table",                             new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "tablespace",                        new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "table_alias",                       new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "tablespace",                        new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "type_name",                         new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "type",                              new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "user",                              new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "user_defined_types",                new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "value_expr",                        new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "value_expression",                  new String[] {"expr"      }));
        extraRules.add(new RuleTuple( "view",                              new String[] {"identifier"}));
        extraRules.add(new RuleTuple( "variable_expression", new String[] {"':'", "identifier" }));
        extraRules.add(new RuleTuple( "variable_expression", new String[] {"':'", "number" }));
        extraRules.add(new RuleTuple( "varray_type",                            new String[] {"identifier"}));
        for (RuleTuple alias : extraRules) masterRules.add(alias.head);
        
        
        ////////////////////////////
        // CREATE / ALTER / DML / MERGE...
        ////////////////////////////
        recursiveCollectBNF(extraRules, "create");
        // Each call skips names already gathered, so statement families that share sub-rules fetch
        // each shared rule only once.
        recursiveCollectBNF(extraRules, "alter");
        
        recursiveCollectBNF(extraRules, "grant");
        
        recursiveCollectBNF(extraRules, "select");
        recursiveCollectBNF(extraRules, "insert");
        recursiveCollectBNF(extraRules, "delete");
        recursiveCollectBNF(extraRules, "update");
        recursiveCollectBNF(extraRules, "merge");
        
        recursiveCollectBNF(extraRules, "SET_OPER");
        
        // Debug print of the productions headed by measure_column before simplification.
        RuleTransforms.printSelectedRules("measure_column", extraRules);

        // eliminateEmptyProductions returns a new set, while the two substitution passes that
        // follow change that set in place.
        Set<RuleTuple> optimizedRules = RuleTransforms.eliminateEmptyProductions(extraRules);
        RuleTransforms.substituteAll(optimizedRules);
        RuleTransforms.substituteSingleBinaryProductions(optimizedRules);

        Set<String> set = new HashSet();
        set.add("'.'");
        // Passes the marker that correctDots gives a lone dot, together with a set holding the
        // quoted dot terminal, so the marker is handled as the '.' terminal in the final rules.
        RuleTransforms.substituteSymbols("<b>.</b>", set,   optimizedRules);
        
        RuleTransforms.printSelectedRules("create", optimizedRules);
        
        // Names whose pages could not be fetched; any rule still referring to them has no
        // definition.
        System.out.println("*************NOT FOUND************");
        System.out.println(notFound);
        return optimizedRules;
    }
    
    /**
     * Runs the full extraction and writes the set with ObjectOutputStream to a path relative to
     * the working directory, the same place getRules later reads from the classpath.
     */
    public static void memorizeRules() throws Exception {
        Set<RuleTuple> rules = extractRules();
        FileOutputStream fileout = new FileOutputStream("src/main/resources"+path+fname);
        ObjectOutputStream out = new ObjectOutputStream(fileout);
        out.writeObject(rules); 
        out.close();
    }
    
    /**
     * Despite the extension, the content is a Java serialized object stream, not XML.
     */
    private static final String fname     = "serializedSqlBNF.xml";
    private static final String path     = "/oracle/dbtools/parser/plsql/";
    
    /**
     * Reads back the set written by memorizeRules; the unchecked cast holds only if that file was
     * written by this class.
     */
    public static Set<RuleTuple> getRules() throws Exception {
        InputStream in = SqlRules.class.getResource(path+fname).openStream();
        ObjectInputStream oin = new ObjectInputStream(in);
        Set<RuleTuple> ret = (Set<RuleTuple>) oin.readObject();
        oin.close();
        return ret;
    }


    /**
     * Names whose documentation page raised FileNotFoundException; evaluate and
     * recursiveCollectBNF skip them so a missing page is requested only once.
     */
    private static Set<String> notFound = new HashSet(); 

    /**
     * Visited set of rule names, seeded with every alias head in extractRules, and it stops cycles
     * between mutually recursive rules.
     */
    private static Set<String> masterRules = new HashSet(); 
    /**
     * Resolves one nonterminal into productions added to the given set, preferring the fixes file
     * over the website.
     */
    private static void recursiveCollectBNF(Set<RuleTuple> extraRules, String rule) throws Exception {

        // A name that already heads a production in this set needs no lookup.
        if (contains(extraRules, rule)) {
            return;
        }

        if (masterRules.contains(rule)) {
            return;
        }
        // Marked before fetching, so a rule that refers to itself, directly or through others,
        // returns here on re-entry instead of looping.
        masterRules.add(rule);

        // This test comes after the visited mark, so a not-found name is also recorded as visited.
        if (notFound.contains(rule)) {
            return;
        }


        System.out.println("searching for...  "+ rule);
        // The hint rule is never fetched, from either source.
        if ("hint".equals(rule))
            return;

        // The website is asked only when the fixes file has no definition with this name.
        if (!debugNoRecursiveDescend && !fetchFromFixes(extraRules, rule))
            fetchFromDocWebsite(extraRules, rule);

    }

    /**
     * Downloads the page for a name, parses its pre block as a bnf, and adds the productions for
     * that name to the set.
     */
    private static void fetchFromDocWebsite(Set<RuleTuple> extraRules, String rule) throws Exception {
        List<LexerToken> scan;
        ParseNode parse;
        // try the plain name first, then the plural form
        String s = null;

            // A missing page surfaces as FileNotFoundException from the HTTP connection; if the
            // plural page fails too, that exception reaches the caller, and evaluate records the
            // name as not found.
            try {
                s = readURL("http://bnf-docs.example/sql_grammar/sqlbnf/bnffiles/"+rule+".htm");
            } catch (Exception e) {
                s = readURL("http://bnf-docs.example/sql_grammar/sqlbnf/bnffiles/"+rule+"s.htm");
            }

        // Both spellings of a parenthesized condition become one name before lexing, so the
        // grammar sees a single identifier instead of a bracketed block.
        s = s.replace("(condition)", "parenthesized_condition");
        s = s.replace("( condition )", "parenthesized_condition");
        scan = LexerToken.parse(s, false, false);
        correctDots(scan);
        
        System.out.println(rule+"...");
        Matrix arr=null;
        // Wraps a tokenizing failure with the rule name so the failing page can be identified.
        try {
            arr = cyk.initArray1(scan);
        } catch (Exception e) {
            throw new Exception("failed to scan >>>"+rule+"<<<", e);
        }
        
        int size = arr.size();
        // Passes null as the map argument here, where the other two parse paths pass an empty map.
        cyk.closure(arr, 0, size+1, null, -1);
        parse = cyk.forest(size, arr);
        // The chart must contain a bnf spanning the input; anything else means the page text did
        // not fit the notation.
        if (parse.contains(cyk.symbolIndexes.get("bnf"))) { 
        } else throw new Exception("failed to parse >>>"+rule+"<<< to bnf");

        // bnf() may itself fetch further names while walking the body, and those rules arrive in
        // the same returned set.
        extraRules.addAll(bnf(parse, rule, scan));
    }
    
    
    
    /**
     * Linear scan over the set; true when any production has this head, whatever its body.
     */
    private static boolean contains(Set<RuleTuple> extraRules, String rule) {
        for (RuleTuple r : extraRules)
            if (r.head.equals(rule))
                return true;
        return false;
    }
    
    /**
     * Parses the whole fixes file and requires it to reduce to one bnflist. On failure it takes
     * the first two top-level pieces and prints the text around the gap between them.
     */
    private static ParseNode parseFixesFile(List<LexerToken> scan, String content) throws Exception {
        correctDots(scan);        
        Matrix arr = cyk.initArray1(scan);
        int size = arr.size();
        cyk.closure(arr, 0, size+1, new TreeMap(), -1);
        ParseNode parse = cyk.forest(size, arr);
        if (parse.contains(cyk.symbolIndexes.get("bnflist"))) { 
        } else {
            
            ParseNode a = null;
            ParseNode b = null;
            
            // Only the first two top-level nodes are needed to locate where the parse broke apart.
            for (ParseNode c : parse.topLevel)
                if (a == null)
                    a = c;
                else if (b == null) {
                    b = c;
                } else break;
            
            // Character offsets in content: the end of the last token of the first piece and the
            // start of the first token of the second.
            int begin = scan.get(a.to-1).end;
            int end = scan.get(b.from).begin;
            // Ordered so the substring call below works even when the pieces arrive in reverse
            // order.
            if (begin > end) {
                int x = begin;
                begin = end;
                end=x;
            }
            
            // Shows up to 20 characters on each side; for a gap from 500 to 510 it prints content
            // from 480 to 530, clipped to the string bounds.
            System.out.println("..."+content.substring(Math.max(0, begin-20), Math.min(content.length(), end+20))+"...\n");
            throw new Exception("Parse error in SqlBnf.fixed");
        }
            
        return parse;
    }
    /**
     * Lazily built parse of SqlBnf.fixed together with its token list; both are kept because node
     * spans index into that list.
     */
    private static ParseNode fixesParseTree = null;
    private static List<LexerToken> fixesScan = null;
    
    /**
     * Returns true and adds productions when the fixes file defines the name, and false so the
     * caller falls back to the website.
     */
    private static boolean fetchFromFixes(final Set<RuleTuple> extraRules, String rule) throws Exception {


        // The file is read and parsed only on the first lookup; later lookups reuse the cached
        // tree.
        if (fixesParseTree == null || fixesScan == null) {
            String content = Service.readFile(SqlRules.class, "SqlBnf.fixed");
            fixesScan = LexerToken.parse(content, false, false);
            fixesParseTree = SqlRules.parseFixesFile(fixesScan, content);
        }
        
        // Searches the cached tree for a definition named in its pre tag.
        return descend(fixesParseTree, extraRules, rule, fixesScan);
    }

    /**
     * Depth-first search for a bnf node whose identifier child has text equal to the name; the
     * first match is expanded into rules and ends the search.
     */
    private static boolean descend(ParseNode parse, Set<RuleTuple> rules, String rule, List<LexerToken> scan) throws Exception {
        // Only the named pre form has an identifier child, so a definition written with a bare pre
        // tag never matches here.
        if (parse.contains(cyk.symbolIndexes.get("bnf"))) {
            for (ParseNode k : parse.children())
                if (k.contains(cyk.symbolIndexes.get("identifier")) && 
                        rule.equals(k.content(scan))) {
                    rules.addAll(bnf(parse, rule, scan));
                    return true;
                }
        }
        // Searches the children of non-matching nodes, bnf nodes included, so nested definitions
        // can still be found.
        for (ParseNode k : parse.children())
            if (descend(k, rules, rule, scan))
                return true;
        return false;
    }

    /**
     * Separates a lone dot from the three-dot iteration marker, which must stay as separate '.'
     * tokens for the block rules.
     */
    private static void correctDots(List<LexerToken> scan) {
        int i = -1;
        for (LexerToken t : scan) {
            i++;
            // A dot counts as lone when neither neighbour token is a dot; in x [y]... the three
            // dots are untouched, while in a.b the dot is rewritten.
            if (".".equals(t.content) && 
                    !(i != 0               && ".".equals(scan.get(i-1).content)) &&
                    !(i != scan.size()-1   && ".".equals(scan.get(i+1).content)))  
            {
                // Turning it into an identifier lets the grammar parse it as an ordinary block;
                // extractRules later substitutes this marker.
                t.content = "<b>.</b>";
                t.type=Token.IDENTIFIER;
            }
        }
    }

    /**
     * Turns one parsed definition into productions: a root production from the rule name to the
     * span name of its rawbnf child, then one production per node below it.
     */
    static Set<RuleTuple> bnf(ParseNode parse, String rule, List<LexerToken> scan) throws Exception {
        Set<RuleTuple> rules = new TreeSet();
        for (ParseNode c : parse.children()) {
            // The first child holding a rawbnf is the body between the opening and closing pre
            // tags.
            if (c.contains(cyk.symbolIndexes.get("rawbnf"))) {
                // Links the plain name to the body span, for example select to select[3,20), so
                // other rules can refer to it by name.
                rules.add(new RuleTuple(rule, new String[]{ruleName(rule, c)}));
                evaluate(rules, c, rule, scan, false);
                // Simplification runs only when isEmptyHead is false for this rule in the
                // collected set.
                if (!RuleTransforms.isEmptyHead(rule, rules)) {
                    rules = RuleTransforms.eliminateEmptyProductions(rules);
                    RuleTransforms.substituteAll(rules);
                    RuleTransforms.substituteSingleBinaryProductions(rules);
                }
                
                return rules;
            }
        }
        // Reached only if no child spans a rawbnf.
        throw new Exception("no rawbnf child");
    }

    /**
     * Recursive walk over one body node. It dispatches on a single token, a bold literal, a dotted
     * name, or otherwise an operator form chosen by type(). The bold flag passes down to the nodes
     * below so tokens inside bold text become quoted terminals.
     */
    private static void evaluate(Set<RuleTuple> rules, ParseNode parse, String rule, List<LexerToken> scan, boolean bold) throws Exception {
        // A node one token wide is a leaf whatever nonterminal chain covers it, so the token text
        // decides the production.
        if (parse.to == parse.from+1) {
            String s = scan.get(parse.from).content;
            // A single character from the identifiers table, such as '(' or ',', is always SQL
            // punctuation, so it is quoted even outside bold text.
            if (s.length() == 1) {
                for (char x : identifiers) {
                    if (s.charAt(0)==x) {
                        bold = true;
                    } 
                }
            }
            // Inside bold text the token is a keyword, so select[4,5) -> 'SELECT'; outside it is a
            // reference such as select[4,5) -> schema.
            if (bold)
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{"'"+s+"'"}));
            else {
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{s}));
                // A referenced name with no productions yet is resolved now, and its rules go into
                // this same local set, so they travel up with the result.
                if (!contains(rules, s) && !notFound.contains(s)) {
                    try {
                    recursiveCollectBNF(rules, s);
                    } catch (FileNotFoundException e) {
                        // Prints which rule referred to the missing name before recording it.
                        System.out.println(rule+" -> " + s);
                        notFound.add(s);
                    }
                }
            }
        } else if (parse.contains(cyk.symbolIndexes.get("boldrawbnf"))) {
            // Collects bold literal characters for forms with no rawbnf inside, such as bold ||
            // which becomes the two terminals '|' '|'.
            List<String> tail = new LinkedList();
            for (ParseNode c : parse.children()) {
                // A bold rawbnf is linked and evaluated with bold forced on, and the remaining
                // children are ignored.
                if (c.contains(cyk.symbolIndexes.get("rawbnf"))) {
                    rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, c)}));
                    evaluate(rules, c, rule, scan, true);
                    return;
                } else if (c.contains(cyk.symbolIndexes.get("lt")) ||
                           c.contains(cyk.symbolIndexes.get("gt")) ||
                           c.contains(cyk.symbolIndexes.get("'['")) ||
                           c.contains(cyk.symbolIndexes.get("']'")) ||
                           c.contains(cyk.symbolIndexes.get("'|'"))) {
                    // Uses the text of the child's first token, so lt and gt become '<' and '>'.
                    tail.add("'"+scan.get(c.from).content+"'");
                }
            }
            // Adds a production only when at least one literal was found.
            if (tail.size()>0)
                rules.add(new RuleTuple(ruleName(rule, parse), tail.toArray(new String[]{})));

        } else if (parse.contains(cyk.symbolIndexes.get("qualifid"))) {
            // identifier '.' identifier has exactly three children, each copied as its first
            // token's text without quotes.
            String[] strings = new String[3];
            int x = 0;
            for (ParseNode n : parse.children())
                strings[x++]=scan.get(n.from).content;
            rules.add(new RuleTuple(ruleName(rule, parse), strings));
        } else {
            if (parse.from == 9 && parse.to==17)
                parse.from=9;
            // Any other multi-token node must be one of the operator shapes recognised by type().
            type(parse).eval(rules, parse, rule, scan, bold);
        }
    }
    
    /**
     * Names a subtree by its rule and half-open token span, for example select[3,7). Names stay
     * unique within one rule because spans index that rule's own token list, and nodes that share
     * a span share a name.
     */
    static String ruleName(String rule, ParseNode child) {
        return rule+"["+child.from+","+child.to+")";
    }


    /**
     * Operator forms of a block: alternation, binary concatenation, optional, zero-or-more,
     * one-or-more, and plain grouping.
     */
    public enum BnfTypes {
        UNION, JOIN, OPT, ITER0, ITER1, GRP;

        /**
         * Adds the productions for one operator node, then recurses into its operand nodes. For
         * bracket and brace forms the operand is children[1], because children[0] is the opening
         * bracket.
         */
        void eval(Set<RuleTuple> rules, ParseNode parse, String rule, List<LexerToken> scan, boolean bold) throws Exception {
            ParseNode[] children = parse.children().toArray(new ParseNode[]{});

            switch (this) {
            // Three children, left '|' right: two alternative productions, one per side.
            case UNION:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[0])}));
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[2])}));
                evaluate(rules, children[0], rule, scan, bold);
                evaluate(rules, children[2], rule, scan, bold);
                break;
            // Two children from a concat node: one production with both span names in order.
            case JOIN:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[0]), ruleName(rule, children[1])}));
                evaluate(rules, children[0], rule, scan, bold);
                evaluate(rules, children[1], rule, scan, bold);
                break;
            // Either the operand or the empty body.
            case OPT:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[1])}));
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{}));
                evaluate(rules, children[1], rule, scan, bold);
                break;
            // Operand, self followed by self, or empty; for example x[0,6) derives zero or more
            // copies of its operand.
            case ITER0:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[1])}));
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, parse), ruleName(rule, parse)}));
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{}));
                evaluate(rules, children[1], rule, scan, bold);
                break;
            // Same as ITER0 without the empty body, so at least one copy is required.
            case ITER1:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[1])}));
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, parse), ruleName(rule, parse)}));
                evaluate(rules, children[1], rule, scan, bold);
                break;
            // A single production that just renames the braced operand.
            case GRP:
                rules.add(new RuleTuple(ruleName(rule, parse), new String[]{ruleName(rule, children[1])}));
                evaluate(rules, children[1], rule, scan, bold);
                break;
            default:
                throw new RuntimeException("Unknown op: " + this);
            }
        }
    }

    /**
     * Chooses the operator form from the node's children, returning null for shapes it does not
     * recognise.
     */
    static BnfTypes type(ParseNode parse) {
        ParseNode[] children = parse.children().toArray(new ParseNode[]{});
        ParseNode b1 = children[0];
        // Opening bracket: six children means [ x ] followed by three dots, and any other count
        // with a closing bracket is treated as optional.
        if (b1.contains(cyk.symbolIndexes.get("'['"))) {                
            if (!children[2].contains(cyk.symbolIndexes.get("']'")))
                return null;
            // Only the first of the three dots is checked.
            if (children.length == 6) {
                if (!children[3].contains(cyk.symbolIndexes.get("'.'")))
                    return null;                    
                return BnfTypes.ITER0;
            } else 
                return BnfTypes.OPT;
        } else if (b1.contains(cyk.symbolIndexes.get("'{'"))) {                
            // Opening brace: three children is a group, six is one-or-more, and any other count
            // falls through to null.
            if (!children[2].contains(cyk.symbolIndexes.get("'}'")))
                return null;
            if (children.length == 3) {
                return BnfTypes.GRP;
            } else if (children.length == 6) {
                if (!children[3].contains(cyk.symbolIndexes.get("'.'")))
                    return null;                    
                return BnfTypes.ITER1;
            }
        } else {
            // Without a bracket, three children with '|' in the middle is a union and two children
            // is a concatenation.
            ParseNode b2 = children[1];
            if (children.length == 3 && b2.contains(cyk.symbolIndexes.get("'|'")))
                return BnfTypes.UNION;
            else   if (children.length == 2)
                return BnfTypes.JOIN;
        }
        return null;
    }


    /**
     * Fetches a documentation page and trims it to the BNF part before parsing.
     */
    static String readURL(String url) throws Exception {
        // The whole URL is lowercased, so a name such as LOB_item requests lob_item.htm.
        URL url1 = new URL(url.toLowerCase());
        // readFile decodes the page once it is whole and closes the stream.
        String s = Service.readFile(url1.openStream());

        // Cuts the page at the first note, which can cut off the closing pre tag; a note at
        // position 0 is kept because only positions above zero trigger the cut.
        int pos = s.indexOf("<p>Note:"); if (pos > 0) s = s.substring(0,pos);
        pos = s.indexOf("Note:"); if (pos> 0) s = s.substring(0,pos);
        // If neither case of the closing tag remains, one is appended so the text can still end a
        // bnf definition.
        pos = s.indexOf("</pre>"); if (pos < 0) pos = s.indexOf("</PRE>");
        if (pos < 0) s = s + "</pre>";
        return s;
    }
}
