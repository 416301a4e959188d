/*
 * Runs grammar-driven parser unit tests: a test grammar read from a resource is turned into CYK
 * rules, the test script is parsed with them, and the resulting forest is walked for assertions,
 * outputs and comments. Each assertion reparses its quoted SQL fragment with SqlCYK, builds an
 * expected tree from interval-and-label node specs, and checks that this tree is contained in the
 * actual parse. The static symbol-index fields are filled in by main right after the parser is
 * built, and every helper reads them, so main must run before any helper. Results accumulate in
 * testNo and unitTestIsOK.
 */
package oracle.dbtools.parser.plsql;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.BNFGrammar;
import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.util.Service;

public class UnitTest
{
   static int testNo = 0;//id(test)
   static boolean unitTestIsOK = true;
	private static CYK cyk = null;

   private static int output = -1;
   private static int tree = -1;
   private static int node = -1;
   private static int range = -1;
   private static int digits = -1;
   private static int label = -1;
   private static int assertion = -1;
   private static int query = -1;
   private static int atest = -1;
   private static int sql_fragment = -1;


   public static void main(String[] args)
   throws Exception
   {
      Set<RuleTuple> rules = getRules();
	  // atomicSymbols reads the static fields each time it is called, so it returns the indexes
	  // assigned below only for calls made after those assignments.
	  cyk = new CYK(rules){public int[] atomicSymbols(){return new int[]{assertion,output};}};
      output = cyk.symbolIndexes.get("output");
      tree = cyk.symbolIndexes.get("tree");
      assertion = cyk.symbolIndexes.get("assertion");
      query = cyk.symbolIndexes.get("query");
      atest = cyk.symbolIndexes.get("atest");
      node = cyk.symbolIndexes.get("node");
      range = cyk.symbolIndexes.get("range");
      label = cyk.symbolIndexes.get("label");
      digits = cyk.symbolIndexes.get("digits");
      sql_fragment = cyk.symbolIndexes.get("sql_fragment");
      String txt = Service.readFile(UnitTest.class,"unit.test");
      List<LexerToken> tokens = LexerToken.parse(txt);
      Matrix chart = cyk.initArray1(tokens);
      int start = 0;
      int finish = chart.size();
      int length = chart.size()+1;
      TreeMap removed = new TreeMap();
      cyk.closure(chart,start,length,removed,-1);//transitive closure
      ParseNode root = cyk.forest(finish,chart);
	  // When the script does not parse as a whole, the gap between the first two top-level
	  // fragments is shown with up to 20 extra characters on each side, e.g. a=35, b=50 prints
	  // characters 15 to 70.
	  if(!root.contains(atest)){
		  ParseNode top1 = null;
		  ParseNode top2 = null;
			for(ParseNode top:root.topLevel){
			  if(top1==null)top1 = top;
			  else if(top2==null)top2 = top;
			  else break;
			}
		  int a = tokens.get(top1.to - 1).end;
		  int b = top2 == null ? a : tokens.get(top2.from).begin;
		  // With only one fragment, b equals a, and the swap keeps the substring bounds ordered.
		  if(a>b){int c = a; a = b; b = c;}
		  if(20<=a) a -= 20;
		  if(b+20<=txt.length()) b += 20;
		  System.out.println("..."+txt.substring(a,b)+"...\n");
	      throw new Exception(">>>> syntactically invalid code fragment <<<<");
		}
      atest(root,tokens,txt);
      if(unitTestIsOK) System.out.println("*** ALL TESTS are OK *** ---> ");
      else System.out.println("*** TEST FAILED! *** ---> ");
   }
     
   
   private static Set<RuleTuple> getRules()
   throws Exception
   {
      String txt = Service.readFile(UnitTest.class,"unitTest.grammar");
      LinkedList<LexerToken> lexerTokens = LexerToken.parse(txt);//tokenize unitTestGrammar
      return BNFGrammar.grammar(BNFGrammar.parseGrammarFile(lexerTokens,txt), lexerTokens); //produce CYK rules from grammar
   }

   
   /**
    * Depth-first walk over the script forest that dispatches on the first matching symbol;
    * assertion and output nodes stop the descent, while comment nodes are printed and their
    * children still visited.
    */
   private static void atest(ParseNode root, List<LexerToken> tokens, String txt)
   throws Exception
   {
	  if(root.contains(assertion)) {assertion(root,tokens,txt); return;}
	  if(root.contains(output)) {
	     // Returns inside the loop, so an output prints only the SQL tree of its first child.
	     for(ParseNode query: root.children()){//only the first child is processed
	        ParseNode queryRoot = query(query,tokens,txt);
            System.out.println("TEST#"+testNo+++":  ---> ");
            queryRoot.printTree();
            return;
	     }
	     return;
	  }
	  if(root.contains(cyk.symbolIndexes.get("comment"))){ comment(root,tokens,txt); }
      for (ParseNode child: root.children()) atest(child,tokens,txt);
   }


   private static ParseNode comment(ParseNode node, List<LexerToken> tokens, String txt)
   throws Exception
   {
   		// Text starts at the third token of the comment node and stops one character before the
   		// end of its last token.
   		String c = txt.substring(tokens.get(node.from+2).begin, tokens.get(node.to-1).end - 1);
		System.out.println(c);
		return null;
   }



   // parse the sql fragment of a query in the assertion with the SQL grammar
   private static ParseNode query(ParseNode query, List<LexerToken> tokens, String txt)
   {
     StringBuilder sb = new StringBuilder();
     sb.append(sql_fragment(query,tokens,txt));
     LinkedList<LexerToken> sqlTokens = LexerToken.parse(sb.toString());
     SqlCYK instance = SqlCYK.getInstance();
     Matrix chart = instance.initArray(sqlTokens);
     int start = 0;
     int finish = chart.size();
     int length = chart.size()+1;
     TreeMap removed = new TreeMap();
     SqlCYK.getInstance().closure(chart,start,length,removed,-1);//transitive closure
     ParseNode queryRoot = SqlCYK.getInstance().forest(finish,chart);
	 return queryRoot;
   }


   /**
    * Rebuilds the SQL text by joining the leaf tokens under the query node with spaces; a leaf
    * whose content starts with a double quote loses its first and last characters, so a token
    * "from" in quotes yields " from ".
    */
   private static String sql_fragment(ParseNode query, List<LexerToken> tokens, String txt)
   {
      if(query.from+1==query.to) {
      	  String label = tokens.get(query.from).content;
      	  if(label.charAt(0)=='"') label = label.substring(1,label.length()-1);
		  return " "+label+" ";
      }
      String sql = "";
      for (ParseNode child: query.children())
        sql += " "+sql_fragment(child,tokens,txt);
      return sql;
   }

 
   /**
    * Children of the form -, > or ; are separators; the query child becomes the actual SQL parse
    * and the tree child the expected tree, and the two are compared once the loop ends.
    */
   private static ParseNode assertion(ParseNode root, List<LexerToken> tokens, String txt)
   throws Exception
   {
      ParseNode queryRoot = null;
      ParseNode treeRoot = null;
      for(ParseNode parseNode:root.children()) {
         if(parseNode.contains(UnitTest.query)) queryRoot = query(parseNode,tokens,txt);
         else if(parseNode.from+1==parseNode.to&&( "-".equals(parseNode.content(tokens))
         || ">".equals(parseNode.content(tokens))
         || ";".equals(parseNode.content(tokens))))
            continue;
         else if(parseNode.contains(UnitTest.tree))  treeRoot = tree(nodeList(parseNode,tokens,txt));
      };
      boolean ok = isSubtree(treeRoot,queryRoot);
      // One failing assertion makes the final summary report failure while the later tests still
      // run.
      if(!ok) unitTestIsOK = false;
      System.out.println("TEST#"+testNo+++":  ---> "+ok);
	  return null;
   }


   /**
    * Links each node to the nodes directly inside it; for intervals [0,5), [0,2) and [1,2), [1,2)
    * lies inside [0,5) but [0,2) sits between them, so only [0,2) is added under [0,5) and [1,2)
    * under [0,2).
    */
   private static ParseNode tree(Set<ParseNode> nodes)
   {
       for(ParseNode x:nodes) for(ParseNode y:nodes) if(x.from < y.from && y.to <= x.to || x.from <= y.from && y.to < x.to) {
                // the invariance I(x,y) <=> x.from < y.from && y.to <= x.to || x.from <= y.from && y.to < x.to
                // (is interval y inside x?); y becomes a child of x only if no z lies in between
            boolean xIsChild = true;
            for(ParseNode z:nodes) if((x.from < z.from && z.to <= x.to || x.from <= z.from && z.to < x.to)//if (z inside x) and
                                   && (z.from < y.from && y.to <= z.to || z.from <=  y.from && y.to < z.to)//(y inside z) then z is in between x and y
                   ) { xIsChild = false; break;}
            if(xIsChild) x.addTopLevel(y);//child.parent pointer
            }
        return root(nodes);//The root of the tree is the element that is not contained inside anyone else
   }


    /**
     * Keeps the first node and replaces it by any later node whose interval encloses it, so with
     * [0,2) seen before [0,5) the result is [0,5).
     */
    private static ParseNode root (Set<ParseNode> nodes)
    {
        ParseNode root = null;
        for(ParseNode y:nodes)
            if(root==null) root = y;
            else if(y.from < root.from && root.to <= y.to || y.from <= root.from && root.to < y.to) root = y;
            return root;
    }


   /*
    Check whether tree is subtree of query.
    For all children verify they match a query child with the same range.
    The isSubtree is recursive.
    All content of tree should be included in query.
    */
   private static boolean isSubtree(ParseNode tree, ParseNode query)
   {
      // A leaf in the expected tree matches only a leaf in the parse, and only if the parse node
      // carries every symbol listed for it.
      if(tree.topLevel==null&&query.children().size()==0) return query.content().containsAll(tree.content());
      // Child counts must be equal, so the expected tree has to name every child of each matched
      // parse node.
      if(tree.topLevel==null||tree.topLevel.size()!=query.children().size()) return false;
      for(ParseNode child:tree.topLevel){
          boolean found = false;
          for(ParseNode queryChild:query.children())
              if(child.from==queryChild.from && child.to==queryChild.to
              && isSubtree(child,queryChild)) {found = true; break;}
          if(!found) return false;
          }
      return query.content().containsAll(tree.content());
   }


   //collect nodes defining a tree
   private static Set<ParseNode> nodeList(ParseNode root, List<LexerToken> tokens, String txt)
   {
     // Nested tree specs are flattened into one set, and the containment checks in tree() later
     // restore their nesting.
     Set<ParseNode> nodeList = new TreeSet<ParseNode>();
     for(ParseNode parseNode:root.children()) {
           if(parseNode.contains(UnitTest.node)) nodeList.add(node(parseNode, tokens, txt));
           if(parseNode.contains(UnitTest.tree)) nodeList.addAll(nodeList(parseNode, tokens, txt));
     }
     return nodeList;
   }
      
   /**
    * A range gives a fresh node spanning the two numbers; labels are then resolved against the SQL
    * grammar's symbol table and added to the node built by the nested node spec, and labels
    * unknown to that grammar are ignored.
    */
   private static ParseNode node(ParseNode root, List<LexerToken> tokens, String txt)
   {
      if(root.contains(UnitTest.range)) {
        int interval = range(root,tokens,txt);
        return new ParseNode(Service.X(interval),Service.Y(interval),-1,-1,SqlCYK.getInstance());
      }
      ParseNode x = null;
      for (ParseNode parseNode: root.children())
         if (parseNode.contains(label)) {
            SqlCYK instance = SqlCYK.getInstance();
            String label = tokens.get(parseNode.from).content;
            if(label.charAt(0)=='"') label = label.substring(1,label.length()-1);
            Integer s = instance.symbolIndexes.get(label);
            if(s!=null) x.addContent(s);   
         }
         else if (parseNode.contains(UnitTest.node)) x = node(parseNode,tokens,txt);
      return x;
   }

   /**
    * The first number becomes from and each later one overwrites to, so "3 7" packs (3,7), while a
    * single number leaves to at -1.
    */
   private static int range(ParseNode root, List<LexerToken> tokens, String txt)
   {
      int from = -1;
      int to = -1;
      for (ParseNode parseNode: root.children())
         if (parseNode.contains(digits)){
             if(from==-1) from = Integer.parseInt(tokens.get(parseNode.from ).content );
             else         to =   Integer.parseInt(tokens.get(parseNode.from ).content );
         }
      return Service.pair(from,to);
   }


}
