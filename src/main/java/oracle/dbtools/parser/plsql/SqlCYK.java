/*
 * Specialises the generic CYK chart parser for SQL: it builds one shared parser from the SQL
 * grammar, decides which grammar symbols each lexer token may stand for, and gives the base class
 * the SQL list separators and atomic symbols. initArray fills the chart's bottom row, one cell per
 * token, first from a small essential rule table and, if any token is not covered there, from the
 * full single-symbol closure. The static instance must be assigned before keyword symbols are
 * resolved, because getSymbol reads its symbol table.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

public class SqlCYK extends CYK{

	/**
	 * Created lazily by init and left null when loading fails, so getInstance then returns null
	 * and tries init again on the next call.
	 */
	public static SqlCYK instance=null;
	public static SqlCYK getInstance() {
		if(instance!=null)
			return instance; 
		else{
			init();
			return instance;
		}
	}
	
	/**
	 * Diagnostic driver that fills and closes a chart for test.sql, then builds and prints the
	 * parse tree, reporting memory use and the time of each phase.
	 */
	public static void main(String[] args) throws Exception {
		long usedMem  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println("mem="+usedMem);	
		
		SqlCYK instance = getInstance();
		instance.printSelectedChomskiRules("group_by_clause");
		System.out.println(instance.allSymbols.length);
		System.out.println(instance.doubleRhsRules.size());		
		String text = Service.readFile(SqlCYK.class, "test.sql");
		LinkedList<LexerToken> tokens = LexerToken.parse(text);
		// The second assignment wins, so this run uses the full closure rather than the essential
		// table.
		instance.tryMinSymbolSet=true;
		instance.tryMinSymbolSet=false;
		Visual visual = new Visual(tokens, instance);
		// Start timer here
		long start = System.currentTimeMillis();
		Matrix array = instance.initArray(tokens);
		long end = System.currentTimeMillis();
		System.out.println("Init array time = "+(end-start));
		int n = array.size();
		// Start timer here
		TreeMap<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
		start = System.currentTimeMillis(); 			
		instance.closure(array, 0, n+1, skipRanges, -1); 		
		end = System.currentTimeMillis();
		// End timer
		System.out.println("Parse time = " + (end-start));
		// Show results
		System.out.println(skipRanges);
		SqlCYK.instance.print(array, 0, n); 
		long start_tree = System.currentTimeMillis();
		ParseNode root = SqlCYK.instance.forest(n, array);
		long end_tree = System.currentTimeMillis();
		System.out.println("Reduction time = "+(end_tree-start_tree));		
		usedMem  = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		System.out.println("mem="+usedMem);	
		root.printTree();
		if (visual != null) {
			visual.draw(array);
		}
	}
	
	/**
	 * Symbol indexes of quoted keyword terminals; an IDENTIFIER token spelling one of them is not
	 * also offered as identifier, so SELECT cannot parse as a column name.
	 */
	private static Set<Integer> keywords = new TreeSet<Integer>();
	static void init() {
		try {
			Set<RuleTuple> rules = SqlRules.getRules();
			// instance is assigned before initKeywords because getSymbol resolves names through
			// it; a keyword missing from the symbol table makes that lookup throw, and the catch
			// then leaves instance null.
			instance = new SqlCYK(rules);
			initKeywords();
		}catch (Exception ex) {
			instance = null;
			Logger.getLogger(SqlCYK.class.getName()).log(Level.WARNING,ex.getStackTrace()[0].toString(), ex);
		}
	}
	static void initKeywords() {
		keywords.add(getSymbol("'SELECT'"));
		keywords.add(getSymbol("'FROM'"));
		keywords.add(getSymbol("'WHERE'"));
		keywords.add(getSymbol("'AND'"));
		keywords.add(getSymbol("'OR'"));
		keywords.add(getSymbol("'NOT'"));
		keywords.add(getSymbol("'UNION'"));
		keywords.add(getSymbol("'ALL'"));
		keywords.add(getSymbol("'INNER'"));
		keywords.add(getSymbol("'LEFT'"));
		keywords.add(getSymbol("'NATURAL'"));
		keywords.add(getSymbol("'FULL'"));
		keywords.add(getSymbol("'OUTER'"));
		keywords.add(getSymbol("'JOIN'"));
		keywords.add(getSymbol("'CREATE'"));
		keywords.add(getSymbol("'ALTER'"));
		keywords.add(getSymbol("'TABLE'"));
		keywords.add(getSymbol("'TABLESPACE'"));
		keywords.add(getSymbol("'VALUES'"));
		keywords.add(getSymbol("'NUMBER'"));
		keywords.add(getSymbol("'VARCHAR2'"));
		keywords.add(getSymbol("'DATE'"));
		keywords.add(getSymbol("'INTEGER'"));
	}
	
	/**
	 * Symbol indexes that token types map to, plus expr for sortBySymbolPos, resolved once in the
	 * constructor.
	 */
	int identifier = -1;
	int string_literal = -1;
	int digits = -1;
	int expr = -1;

	public SqlCYK(Set<RuleTuple> rules) {
		super(rules);
		identifier = symbolIndexes.get("identifier");
		string_literal = symbolIndexes.get("string_literal");
		digits = symbolIndexes.get("digits");	
		expr = symbolIndexes.get("expr");			
	}

	@Override
	public int[] atomicSymbols() {
		return new int[] { 
			symbolIndexes.get("scalar_subquery_expression")
			,symbolIndexes.get("parenthesized_condition")
		};
	}

	/**
	 * Maps each list symbol to its item separator: select_list to ',', condition to AND_OR and
	 * subquery to SET_OPER; a new map is built on each call.
	 */
	@Override
	public Map<Integer, Integer> delimitedSymbols() {
		Map<Integer, Integer> symbolDelimits = new HashMap<Integer, Integer>();
		symbolDelimits.put(symbolIndexes.get("select_list"), symbolIndexes.get("','"));
		symbolDelimits.put(symbolIndexes.get("condition"), symbolIndexes.get("AND_OR"));
		symbolDelimits.put(symbolIndexes.get("subquery"), symbolIndexes.get("SET_OPER"));
		return symbolDelimits;
	}
	
	@Override
	public void initArrayElement(Matrix array, int x, LexerToken lexerToken, boolean setMinY) {
		// A token is a terminal when its upper-cased text in quotes names a symbol, so select and
		// Select both become 'SELECT'.
		Integer symbol = symbolIndexes.get("'"+lexerToken.content.toUpperCase()+"'");
		Set<Integer> cellElements = new TreeSet<Integer>();
		
		if(symbol != null) 
			cellElements.addAll(singleRhsRules[symbol]);
		// A listed keyword stays a keyword only; other words, including terminals not in keywords,
		// also get every symbol derivable from identifier.
		if(lexerToken.type==Token.IDENTIFIER) {
			if(symbol==null || !keywords.contains(symbol))
				cellElements.addAll(singleRhsRules[identifier]);
		}
		else if(lexerToken.type==Token.DQUOTED_STRING) {
			cellElements.addAll(singleRhsRules[identifier]);
		}
		else if(lexerToken.type==Token.QUOTED_STRING) {
			cellElements.addAll(singleRhsRules[string_literal]);
		}
		else if(lexerToken.type==Token.DIGITS) {
			cellElements.addAll(singleRhsRules[digits]);
		}	
		// The TreeSet has already merged symbols reached both from the terminal and from the token
		// type, so each packs start position x with one distinct symbol, and the cell is keyed by
		// the span [x, x+1).
		int[] cellValues = new int[cellElements.size()];
		int ic=0;
		for(Integer e : cellElements)
			cellValues[ic++] = Service.pair(x, e);
		array.put(Service.pair(x, x+1), cellValues);
	}
	
	/**
	 * Returns false at the first token the essential table cannot cover; cells already written
	 * stay in the array that initArray then hands to the full initialisation.
	 */
	private boolean partialInitArray(List<LexerToken> tokens, Matrix array) {
		int x = 0;
		for(LexerToken lt : tokens) {
			if(!partialInitArrayElement(array, x, lt))
				return false;
			x++;
		}
		return true;
	}
	
	private boolean partialInitArrayElement(Matrix array, int x, LexerToken lexerToken) {
		Integer symbol = symbolIndexes.get("'"+lexerToken.content.toUpperCase()+"'");
		int[] tcellElements = null; 
		int[] ecellElements = null; 
		
		// A known terminal without an essential entry fails the fast path even if its type would
		// map to identifier.
		if(symbol != null) {
			ecellElements = essentialRhsRules.get(symbol);
			if(ecellElements==null)
				return false;
		}
		if(lexerToken.type==Token.IDENTIFIER) {
			if(symbol==null || !keywords.contains(symbol))
				tcellElements = essentialRhsRules.get(identifier);
		}
		else if(lexerToken.type==Token.DQUOTED_STRING) {
			tcellElements = essentialRhsRules.get(identifier);
		}
		else if(lexerToken.type==Token.QUOTED_STRING) {
			tcellElements = essentialRhsRules.get(string_literal);
		}
		else if(lexerToken.type==Token.DIGITS) {
			tcellElements = essentialRhsRules.get(digits);
		}	
		// Fails for a token whose text names no symbol and whose type is none of the four handled
		// above.
		if(tcellElements==null && ecellElements==null) return false;
		int[] cellValues = null;
		int l = 0;
		if(ecellElements!=null)
			l += ecellElements.length;
		if(tcellElements!=null) 
			l += tcellElements.length;
		// Terminal symbols come first, then type symbols; the two arrays are concatenated without
		// removing symbols they share.
		cellValues = new int[l];		 
		int ic=0;
		if(ecellElements!=null) {
			for(Integer e : ecellElements)
				cellValues[ic++] = Service.pair(x, e);			
		}
		if(tcellElements!=null) {
			for(Integer e : tcellElements)
				cellValues[ic++] = Service.pair(x, e);	
		}
		array.put(Service.pair(x, x+1), cellValues);
		return true; 
	}
	
	
	boolean tryMinSymbolSet = true;
	@Override
	public Matrix initArray(List<LexerToken> tokens){
		initEssentials();
		Matrix array = new Matrix(this);
		if(tryMinSymbolSet) {
			if(partialInitArray(tokens,array))
				return array;
		}
		super.initArray(tokens, array);
		return array;
	}
	@Override
	public Matrix initArray1(List<LexerToken> tokens){
		return initArray(tokens);
	}	
	/**
	 * Prints the Chomsky-form rules reachable from a symbol as an indented tree, after narrowing
	 * them to rules whose head contains the name, with any suffix from '[' cut off, or whose
	 * right-hand symbols contain it.
	 */
	public void printChomskiRulesHierachy(String decomposeSymbolName){
		System.out.println("-------------Chomsky Rules Hierachy------------");
		int bracketPos = decomposeSymbolName.indexOf('[');
		List<Parser.ChomskiTuple> selRules = new LinkedList<Parser.ChomskiTuple>();
		for(Parser.ChomskiTuple rule:rules){
			// Matching is by substring, so expr also picks rules for longer names containing it;
			// rhs1 below zero marks a one-symbol right-hand side.
			if(allSymbols[rule.head].contains(bracketPos>0?decomposeSymbolName.substring(0, bracketPos):decomposeSymbolName)
			  || allSymbols[rule.rhs0].contains(decomposeSymbolName)
			  || rule.rhs1>=0 && allSymbols[rule.rhs1].contains(decomposeSymbolName)
			){
				selRules.add(rule);				
			}
		}
		printRule(decomposeSymbolName,selRules,0);
		System.out.println("-------------------------------------");
	}

	/**
	 * Only rules still in selRules are expanded, so a symbol with no selected rule adds no lines
	 * below its parent.
	 */
	private void printRule(String symbol,  List<Parser.ChomskiTuple> selRules, int indent) {
		for(Parser.ChomskiTuple r:selRules){
			if(allSymbols[r.head].equals(symbol)){
				System.out.println(Service.identln(indent, r.toString()));
				// a rule is not expanded again below itself, so recursive rules end
				List<Parser.ChomskiTuple> rest = new LinkedList<Parser.ChomskiTuple>();
				for(Parser.ChomskiTuple other:selRules) if(other != r) rest.add(other);
				printRule(allSymbols[r.rhs0], rest, indent+1 );
				if(r.rhs1>=0)
				printRule(allSymbols[r.rhs1], rest, indent+1 );
			}
		}
	}
	private static int getSymbol(String name){
		return instance.symbolIndexes.get(name);
	}	
	/**
	 * Essential symbols per terminal symbol index, shared by all instances and loaded once by
	 * initEssentials.
	 */
	private static Map<Integer, int[]> essentialRhsRules = null;
	private static void initEssentials() {
	    if(essentialRhsRules==null){ 
			try {
				essentialRhsRules = EssentialSQLRules.getRules();
			} catch (Exception e) {
				System.out.println("Failed to init essentialRhsRules: "+e.getMessage());
				// An empty table makes every token fail in partialInitArrayElement, so initArray
				// always falls back to the full closure instead of failing.
				essentialRhsRules = new HashMap<Integer, int[]>();
			}
	    }
	}	
	/**
	 * Returns a copy sorted by ascending symbol (Y), ties by descending position (X), but only if
	 * some entry's symbol is expr; otherwise, and for fewer than two entries, returns the input
	 * itself. With expr as symbol 7, [pair(5,7), pair(2,7), pair(1,3)] becomes [pair(1,3),
	 * pair(5,7), pair(2,7)].
	 */
	public int [] sortBySymbolPos(int[] arr) {
		int[] arr1 = new int[arr.length];
		boolean has_expr=false;
		for(int i=0;i<arr1.length;i++)
			arr1[i]=arr[i];
		for(int i=0; i<arr1.length; i++)
			for(int j=i+1; j<arr1.length; j++){
				int jj = Service.Y(arr1[j]);
				int ii = Service.Y(arr1[i]);
				if(ii==expr || jj==expr)
					has_expr=true; 
				// select symbol with smallest y first
				if(jj<ii){
					int t = arr1[j];
					arr1[j] = arr1[i];
					arr1[i] = t;
				}
				else if(jj==ii){
					int s1 = Service.X(arr1[i]);
					int s2 = Service.X(arr1[j]);
					if(s2>s1){
						int t = arr1[j]; 
						arr1[j] = arr1[i]; 
						arr1[i] = t; 			
					}
				}
			}
		return has_expr? arr1 : arr;
	}
	

}
