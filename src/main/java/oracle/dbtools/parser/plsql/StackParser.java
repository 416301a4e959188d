/*
 * Splits a PL/SQL token list into nested scopes in one pass without a grammar. parse keeps a stack
 * of open LazyNodes above a pseudo root spanning all tokens: each token may push a new scope,
 * close the innermost one and open a sibling, or just close the innermost one, and a closed node
 * is attached to the scope beneath it. Node ranges are token index intervals [from, to) over the
 * same list. main lexes a test script, times the grouping and checks that no two nodes partly
 * overlap.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

public class StackParser {

	/**
	 * Groups consecutive tokens that constitute a plsql scope
	 * (compilation unit, block, statement, parenthesized expression)
	 * into a tree of LazyNodes using a stack of open scopes.
	 * 
	 * @param tokens
	 * @return
	 */
	public static LazyNode parse(List<LexerToken> tokens) {
		LinkedList<LazyNode> stack = new LinkedList<LazyNode>();
		
		LazyNode topLevel = new LazyNode(0, "pseudo root", tokens);
		topLevel.to = tokens.size();
		stack.add(topLevel);
		
		int ix = -1;
		// prev and prevp hold the one and two preceding tokens, giving context such as end if or
		// open c for.
		LexerToken prevp = null;
		LexerToken prev = null;
		for(LexerToken lt : tokens) {
			ix++;
			if(stack.size()==0 || lt==null)
				break;
			
			String tokenS = lt.content;
			// A node is built for every token to classify it, but is kept only when it opens a
			// scope.
			LazyNode node = new LazyNode(ix, tokenS, tokens);
			// Opening depends on the innermost scope: inside a DDL node keywords open nothing; a
			// DDL keyword opens only first or after an OPERATION token; if, case and loop right
			// after end do not open; for two tokens after open, or inside a pivot parenthesis,
			// stays put; with after time or timestamp, as in timestamp with time zone, is no new
			// statement; a compilation-unit keyword after a dot does not open.
			LazyNode parentNode = stack.getLast();
			
			 // tokens that open a new scope
			 if(node.isDDL() && (prev==null||prev.type==Token.OPERATION)
			 ||node.isAs() && parentNode.isCompilationUnit()
			 ||node.isCompilationUnit() && !parentNode.isDDL()
			              &&(prev==null || !".".equals(prev.content))
			 ||node.isDML() && !parentNode.isDML()
			          && ! "(".equals(parentNode.startToken)
			          && !parentNode.isDDL()
			          && ! parentNode.isAs()
			          && (prev==null||!"with".equalsIgnoreCase(tokenS) 
                             || !"time".equalsIgnoreCase(prev.content) && !"timestamp".equalsIgnoreCase(prev.content)
			  )
			 ||"declare".equalsIgnoreCase(tokenS) && !parentNode.isDDL()
			 							&& !parentNode.isAs()
			 || ("begin".equalsIgnoreCase(tokenS) && !parentNode.isAs()
					  && !parentNode.isDDL()
					 )			            
			 || ("if".equalsIgnoreCase(tokenS) && prev!=null && (!"end".equalsIgnoreCase(prev.content)
                                    && !parentNode.isDDL()
					 ))
			 || ("case".equalsIgnoreCase(tokenS) && prev!=null && !"end".equalsIgnoreCase(prev.content)
					  && !parentNode.isDDL()
			 )
			 || ("loop".equalsIgnoreCase(tokenS) && prev!=null && !"end".equalsIgnoreCase(prev.content)
					  && !parentNode.isDDL()
			    )
			 || ("for".equalsIgnoreCase(tokenS) && (prevp==null || !"open".equalsIgnoreCase(prevp.content))
			 		 && !isPivot(parentNode,tokens)
					  && !parentNode.isDDL()
					  && !parentNode.isAs()
					 )
			 || "while".equalsIgnoreCase(tokenS) && !parentNode.isDDL()				  
			 || "(".equals(tokenS)
			) {
				 stack.add(node);
			 }
			
			 // tokens that close the current scope and open a sibling one
			 else if(("begin".equalsIgnoreCase(tokenS) && parentNode.isAs() )
					          ||node.isCompilationUnit() && parentNode.isDDL()
			 ) {
				 // The parent ends before this token, which starts the next scope: begin inside an
				 // AS scope ends that scope here and opens the begin block as its sibling.
				 parentNode.to = ix;
				 stack.removeLast();
				 // Popping the root leaves the stack empty, and parse gives up with an error node
				 // rather than attach to nothing.
				 if(stack.size() == 0) {
					 return new LazyNode(0, "error", tokens);
				 }
				 stack.getLast().addTopLevel(parentNode);
				 stack.add(node);
			 }
			 // tokens that close the current scope
			 else if (";".equals(tokenS) && parentNode.isCompilationUnit() 
			 		|| ";".equals(tokenS) && parentNode.isDML()
			 		|| ";".equals(tokenS) && parentNode.isDDL()
			 		
			 		|| ";".equals(tokenS) && "if".equalsIgnoreCase(parentNode.startToken) && prev!=null && "if".equalsIgnoreCase(prev.content)   // end if;
			 	|| ";".equals(tokenS)  && "for".equalsIgnoreCase(parentNode.startToken)  && prev!=null && "loop".equalsIgnoreCase(prev.content) // end loop;
			 	|| ";".equals(tokenS)  && "while".equalsIgnoreCase(parentNode.startToken)  && prev!=null && "loop".equalsIgnoreCase(prev.content) // end loop;
			 	|| ";".equals(tokenS)  && "declare".equalsIgnoreCase(parentNode.startToken) && prev!=null && "end".equalsIgnoreCase(prev.content) // end;
			 		
			        || "end".equalsIgnoreCase(tokenS)  && "case".equalsIgnoreCase(parentNode.startToken)
			        || "end".equalsIgnoreCase(tokenS)  && "begin".equalsIgnoreCase(parentNode.startToken)
			        || "end".equalsIgnoreCase(tokenS)  && "loop".equalsIgnoreCase(parentNode.startToken)
			        || "end".equalsIgnoreCase(tokenS)  && parentNode.isAs()
			        || ")".equals(tokenS) 
			        || prev!=null && "language".equalsIgnoreCase(prev.content) && "java".equalsIgnoreCase(tokenS) && parentNode.isAs()
			 ) {
				 // A closing token belongs to the scope it ends, so to is one past it. A semicolon
				 // closes if, for, while or declare only after end if, end loop or end, so
				 // semicolons of inner statements leave them open.
				 parentNode.to = ix+1;
				 stack.removeLast();
				 // A lone ) at top level closes the pseudo root itself and yields the error node.
				 if(stack.size() == 0) {
					 return new LazyNode(0, "error", tokens);
				 }
				 stack.getLast().addTopLevel(parentNode);
			 }
			 prevp=prev;
			 prev = lt;
		}
		// With no child scopes the root is named after its first token instead of pseudo root.
		if(topLevel.shallowChildren().size()==0 
				 && topLevel.from<tokens.size() ) {
			topLevel.startToken=tokens.get(topLevel.from).content;
		}		
		// A single child covering the whole range replaces the wrapper: for select 1 from dual;
		// the semicolon at index 4 sets to 5, matching the root's [0,5).
		if(topLevel.shallowChildren().size()==1)
			for(LazyNode child:topLevel.shallowChildren()) {
				if(child.from==topLevel.from && child.to==topLevel.to)
					topLevel= child;
			}				 
		return topLevel;
	}
	
	/**
	 * Recognises a parenthesis directly preceded by pivot, where for belongs to the pivot clause.
	 */
	private static boolean isPivot(LazyNode parentNode, List<LexerToken> tokens) {
		return  "(".equals(parentNode.startToken) 
				&& parentNode.from>0
				&&  "pivot".equalsIgnoreCase(tokens.get(parentNode.from-1).content);
	}

    public static void main(String args[]) throws Exception {

    String source = Service.readFile(StackParser.class, "test.sql");
	long usedMem  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	System.out.println("mem="+usedMem);
	long start = System.currentTimeMillis();	
	LinkedList<LexerToken> tokens = LexerToken.parse(source);
	System.gc();
	usedMem  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	System.out.println("lex mem="+usedMem);	
	long end = System.currentTimeMillis();
	System.out.println("lex time = "+(end-start));	
	System.gc();
	LazyNode groupNode = parse(tokens);
	usedMem  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	System.out.println("parse mem="+usedMem);	
	
	long parsed = System.currentTimeMillis();
	System.out.println("parse time = "+(parsed-end));
	// report the first pair of overlapping, non-nested nodes
	Set<Long> pairs = new HashSet<Long>();
	// Each node's span is tested against every earlier span; spans that partly overlap, such as
	// [2,5) and [4,8), cannot come from proper nesting.
	for(ParseNode pn:groupNode.descendants()){
		for(long pair:pairs){
			int x = Service.lX(pair);
			int y = Service.lY(pair);
			if(pn.from<x && x<pn.to && pn.to<y
			|| x<pn.from && pn.from<y && y<pn.to)
			{
				System.out.println("[x,y)=[" +x+","+y+")\n"
			           + "[from,to)=" + "["+pn.from+","+pn.to+")");
				System.out.println("time = "+(System.currentTimeMillis()-start));
				System.exit(0);
			}
		}
		pairs.add(Service.lPair(pn.from, pn.to));
	}
	
	groupNode.printTree();
	
    }


}
