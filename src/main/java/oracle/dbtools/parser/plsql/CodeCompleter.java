/*
 * Parses a token fragment with the shared PlsqlCYK instance and answers grammar queries that
 * support code completion. A caller sets fragment and matrix first; evaluate then runs the full
 * closure and builds root from the matrix, while reduce removes tokens, shifts the surviving cells
 * and recalculates only the area around the cut. Queries about the parsed result, such as
 * maxCover, weightedLength and validatedSymbolsAtPos, walk root. Symbol-set queries, such as
 * startingSymbols, endingSymbols, the keyword sets and rules, are derived from the grammar's rules
 * and symbol names on first use and then cached in fields. The startingSymbols cache is static and
 * so shared by every instance.
 */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

public class CodeCompleter {
	
	/**
	 * Tokens being parsed; positions in matrix cells are indexes into this list.
	 */
	public List <LexerToken> fragment;								// matrix preserving
	/**
	 * CYK table keyed by Service.pair(start, end) of a half-open token interval, with the symbols
	 * found there as the value.
	 */
	public Matrix matrix;
	public TreeMap <Integer, Integer> 	skipRanges = new TreeMap <Integer, Integer>(); 		// preserved through the reduction
	public ParseNode root;											// maintained current
	/**
	 * One grammar instance shared by all completers, set by the first constructor call.
	 */
	private static PlsqlCYK plsCyk = null;
	
	public CodeCompleter() {
		if (plsCyk == null)
			plsCyk = PlsqlCYK.getInstance();
	}

	/**
	 * Removes delta tokens at pos from a copy of fragment and rebuilds the matrix. Cells ending at
	 * or before pos are kept unchanged, cells starting at or after pos+delta move left by delta,
	 * and cells straddling the cut are dropped. For example, with pos=2 and delta=1 the cell [3,5)
	 * becomes [2,4).
	 */
	public void shiftUpperTriangle (int pos, int delta) {
		List <LexerToken> fragment2 = new ArrayList <LexerToken> ();
		fragment2.addAll(fragment);
		for (int i = 0; i < delta; i++) 
			fragment2.remove(pos);
		fragment = fragment2;
		
		Matrix matrix2 = new Matrix (plsCyk);
		for (Integer cell : matrix.keySet()) {
			int xPos = Service.X(cell);
			int yPos = Service.Y(cell);
			// transfer all cells upto pos 
			if (yPos <= pos)
				matrix2.put(cell, matrix.get(cell));
			// shift all cells after pos+delta 
			if (pos+delta <= xPos) {
				int cell2 = Service.pair(xPos-delta,yPos-delta);
				// Each entry is a pair whose X part is a position and whose Y part is a symbol, as
				// cover() reads it. Only the position moves, in a copy: a cell may be kept as well.
				int symbolAtCell [] = matrix.get(cell).clone();
				for (int i = 0; i < symbolAtCell.length; i++) {
					int symbolAtCell0 = symbolAtCell[i];
					int xPos0 = Service.X(symbolAtCell0);
					int yPos0 = Service.Y(symbolAtCell0);
					symbolAtCell[i] = Service.pair(xPos0-delta,yPos0);
				}
				matrix2.put(cell2, symbolAtCell);
			}
		}
		matrix = matrix2;
	}

	/**
	 * With a delta of -1 no token is removed, and cells starting at or after pos-1 move one place
	 * right.
	 */
	public void shiftUpperTriangle (int pos) {
		shiftUpperTriangle (pos, -1);
	}
	
	/**
	 * Closure must run before forest, because forest reads the cells that closure fills in; root
	 * is replaced on each call.
	 */
	public void evaluate (int startSymbol) {
		plsCyk.closure(matrix, 0, fragment.size()+1, skipRanges, startSymbol);
		root = plsCyk.forest(fragment.size(), matrix);
	}
	
	public void reduce (int pos, int delta) {
		shiftUpperTriangle (pos, delta);
		// Only cells spanning pos..pos+1, where the removed tokens joined, are recalculated;
		// shiftUpperTriangle has already moved the rest.
		plsCyk.recalculateRectangle(matrix, skipRanges, fragment.size() + 1, pos, pos+1);
		root = plsCyk.forest(fragment.size(), matrix);
	}

	/**
	 * Returns the interval as a pair: for an auxiliary root, the first child whose [from, to)
	 * holds pos, or the empty interval [pos,pos) if none does; otherwise the root's own interval.
	 */
	public static int maxCover (ParseNode root, int pos) {
		int maxCoverCell = -1;
		if (root.isAuxiliary()) {
			maxCoverCell = Service.pair(pos, pos);
			for (ParseNode child : root.children()) {
				if (child.from <= pos && pos < child.to) {
					maxCoverCell = Service.pair(child.from, child.to);
					break;
				}
			}
		} else {
			maxCoverCell = Service.pair(root.from, root.to);
		}
		return maxCoverCell;
	}
	
	/**
	 * Distance back to the start counts quadratically: from=2, pos=5, to=9 gives 4 + 3*3 = 13.
	 */
	public static int weightedLength (int from, int pos, int to) {
		return (to - pos)+(pos-from)*(pos-from);
	}
	
	public int weightedLength (int pos) {
		int cell = maxCover (root, pos);
		int from = Service.X(cell);
		int to = Service.Y(cell);
		return weightedLength (from, pos, to);
	}
	
	/**
	 * Stops at the first auxiliary symbol; an empty set gives false.
	 */
	public boolean containsAuxiliary (Set <Integer> symbols) {
		boolean contains = false;
		for (Integer symbol : symbols) {
			if (isAuxiliary (symbol)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
	
	/**
	 * Once set, this answer is returned for every position.
	 */
	private Set <Integer> validatedSymbols = null;
	public Set <Integer> validatedSymbolsAtPos (int pos) {
		// special case: is it the top-level?
		if (validatedSymbols != null) 
			return validatedSymbols;
		return validatedSymbolsAtPos (pos, root);
	}
	
	/**
	 * Descends root: a child starting exactly at pos yields its symbols; a child that merely
	 * contains pos is searched recursively; if no child qualifies the result is an empty set. The
	 * first match in child order wins.
	 */
	private static Set <Integer> validatedSymbolsAtPos (int pos, ParseNode root) {
		for (ParseNode child : root.children()) {
			if (child.from == pos)
				return child.content();
			if (child.from <= pos &&  pos < child.to)
				return validatedSymbolsAtPos (pos, child);
		}
		return new HashSet <Integer> (); 
	}
	
	/**
	 * Keeps the cells with start <= pos < end that no other such cell strictly contains, then only
	 * the longest of those. For pos=3 and cells [1,4), [2,4), [2,5), the cell [2,4) is dominated
	 * by [1,4), while [1,4) and [2,5) both survive with length 3.
	 */
	private Set <SymbolAtCell> cover (int pos, Matrix matrix) {
		Set <Integer> maxis = new TreeSet <Integer> ();
		for (int cell : matrix.keySet()) {
			if (pos < Service.X(cell) || Service.Y(cell) <= pos)
				continue;
			List <Integer> redundants = new ArrayList <Integer> ();
			boolean isDominated = false;
			for (int maxi : maxis) {
				// The new cell strictly contains this one, so this one is no longer maximal.
				if (Service.X(cell) <= Service.X(maxi) && Service.Y(cell) > Service.Y(maxi) || Service.X(cell) < Service.X(maxi) && Service.Y(cell) >= Service.Y(maxi))
					redundants.add(maxi);
				// The new cell lies strictly inside this one; equal intervals match neither test.
				if (Service.X(cell) >= Service.X(maxi) && Service.Y(cell) < Service.Y(maxi) || Service.X(cell) > Service.X(maxi) && Service.Y(cell) <= Service.Y(maxi)) {
					isDominated = true;
					break;
				}
			}
			maxis.removeAll(redundants);
			if (!isDominated)
				maxis.add(cell);
		}
		Set <SymbolAtCell> module = new TreeSet <SymbolAtCell> ();
		int moduleSize = 0;
		for (int maxi : maxis) 
			if (Service.Y(maxi)-Service.X(maxi) > moduleSize)
				moduleSize = Service.Y(maxi)-Service.X(maxi);
		for (int maxi : maxis) {
			if (Service.Y(maxi)-Service.X(maxi) < moduleSize) 
				continue;
			boolean nonAux = false;
			for (int s : matrix.get(maxi)) 
				if (!isAuxiliary(Service.Y(s))) 
					nonAux = true;
			for (int s : matrix.get(maxi)) {
				// auxiliary symbols are kept only when no other symbol covers the cell
				if (nonAux && isAuxiliary (Service.Y(s)))
					continue;
				module.add(new SymbolAtCell (maxi, Service.Y(s)));
			}
		}
		return module;
	}

	/**
	 * Orders by interval, then symbol, so the TreeSet in cover holds each pair once and sorts it
	 * by position.
	 */
	private class SymbolAtCell implements Comparable <SymbolAtCell> {
		SymbolAtCell (int c, int s) {
			interval = c;
			symbol = s;
		}
		int interval, symbol;
		public int compareTo (SymbolAtCell sc) {
			if (sc.interval != interval)
				return interval - sc.interval;
			return symbol - sc.symbol;
		}
		public String toString () {
			return plsCyk.allSymbols[symbol]+"["+Service.X(interval)+","+Service.Y(interval)+")";
		}
	}
	
	/**
	 * A symbol counts as auxiliary when its name contains a '+'.
	 */
	private boolean isAuxiliary (int s) {
		return plsCyk.allSymbols[s].indexOf('+')>=0;
	}
	
	/**
	 * Each returned set holds s itself plus every symbol that can begin a derivation of s.
	 */
	public Set <Integer> startingSymbols (int s) {
		if (startingSymbolsMap == null)
			startingSymbolsMap = startingSymbols();
		return startingSymbolsMap[s];
	}
	
	public Set <String> startingKeywords (int s) {
		Set <Integer> startingSymbols = startingSymbols(s);
		Set <String> startingKeywords = new TreeSet <String> ();
		for (int symbol : startingSymbols) {
			String sym = plsCyk.allSymbols[symbol];
			// Accepts names that begin with a quote and have no '+' past the second character; the
			// first and last characters are stripped, so a name 'x' gives x.
			if (sym.charAt(0) == '\'' && sym.lastIndexOf('+') <=1) {
				startingKeywords.add(sym.substring(1, sym.length()-1));
			}
		}
		return startingKeywords;
	}
	
	@SuppressWarnings("unchecked")
	private static Set <Integer> [] startingSymbolsMap = null;
	
	@SuppressWarnings("unchecked")
	private Set <Integer> [] startingSymbols() {
		Map <Integer, Set <Integer>> leading = new TreeMap <Integer, Set <Integer>> ();
		for (int i = 0; i < plsCyk.allSymbols.length; i++) {
			Set <Integer> initialSymbols = new TreeSet <Integer> ();
			initialSymbols.add(i);
			leading.put(i, initialSymbols);
		}
		// initialise
		for (Parser.ChomskiTuple r : plsCyk.rules) {
			Set <Integer> leftSymbols = leading.get(r.head);
			if (leftSymbols == null)
				leftSymbols = new TreeSet <Integer> ();
			leftSymbols.add(r.rhs0);
			leading.put(r.head, leftSymbols);
		}
		// close
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Parser.ChomskiTuple r : plsCyk.rules) {
				Set <Integer> tmp = new TreeSet <Integer> ();
				Set <Integer> tmp0 = leading.get(r.rhs0);
					if (tmp0 != null)
						tmp.addAll(tmp0);
				Set <Integer> tmp1 = leading.get(r.head);
					if (tmp1 != null)
						tmp.addAll(tmp1);
				// A pass ends the loop only when no union added anything, which makes the result a
				// fixed point.
				if (tmp0 != null && tmp1 != null && tmp.size() > tmp1.size())
					changed = true;
				leading.put(r.head, tmp);
			}
		}
		Set <Integer> startingSymbols [] =  (Set <Integer> [])new Set [plsCyk.allSymbols.length];
		for (int sym : leading.keySet()) 
			startingSymbols[sym] = leading.get(sym);
		return startingSymbols;
	}
	
	public Set <Integer> endingSymbols (int s) {
		if (endingSymbolsMap == null)
			endingSymbolsMap = endingSymbols();
		return endingSymbolsMap[s];
	}
	
	@SuppressWarnings("unchecked")
	private Set <Integer> [] endingSymbolsMap = null;
	
	@SuppressWarnings("unchecked")
	private Set <Integer> [] endingSymbols() {
		Map <Integer, Set <Integer>> trailing = new TreeMap <Integer, Set <Integer>> ();
		for (int i = 0; i < plsCyk.allSymbols.length; i++) {
			Set <Integer> endingSymbols = new TreeSet <Integer> ();
			endingSymbols.add(i);
			trailing.put(i, endingSymbols);
		}
		// initialise
		for (Parser.ChomskiTuple r : plsCyk.rules) {
			Set <Integer> rightSymbols = trailing.get(r.head);
			if (rightSymbols == null)
				rightSymbols = new TreeSet <Integer> ();
			// a unary rule ends with its only symbol
			rightSymbols.add(r.rhs1 < 0 ? r.rhs0 : r.rhs1);
			trailing.put(r.head, rightSymbols);
		}
		// close
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Parser.ChomskiTuple r : plsCyk.rules) {
				Set <Integer> tmp = new TreeSet <Integer> ();
				Set <Integer> tmp1 = trailing.get(r.rhs1 < 0 ? r.rhs0 : r.rhs1);
				if (tmp1 != null)
					tmp.addAll(tmp1);
				Set <Integer> tmp0 = trailing.get(r.head);
					if (tmp0 != null)
						tmp.addAll(tmp0);
				if (tmp1 != null && tmp0 != null && tmp.size() > tmp0.size())
					changed = true;
				trailing.put(r.head, tmp);
			}
		}
		Set <Integer> endingSymbols [] =  (Set <Integer> [])new Set [plsCyk.allSymbols.length];
		for (int sym : trailing.keySet()) 
			endingSymbols[sym] = trailing.get(sym);
		return endingSymbols;
	}
	
	private Set <Integer> allSymbols = null;
	/**
	 * Cached set of every symbol index from 0 to the number of symbols minus one.
	 */
	public Set <Integer> allSymbols () {
		if (allSymbols != null)
			return allSymbols;
		allSymbols = new TreeSet <Integer> ();
		for (int i = 0; i < plsCyk.allSymbols.length; i++) 
			allSymbols.add(i);
		return allSymbols;
	}

	private Set <Integer> allKeywords = null;
	/**
	 * For each keyword-like name, this adds the entries of singleRhsRules at that index rather
	 * than the index itself.
	 */
	public Set <Integer> allKeywords () {
		if (allKeywords != null)
			return allKeywords;
		allKeywords = new TreeSet <Integer> ();
		for (int i = 0; i < plsCyk.allSymbols.length; i++) {
			String sym = plsCyk.allSymbols[i];
			if (sym.charAt(0) == '\'' && sym.lastIndexOf('+') <=1) {
				allKeywords.addAll(plsCyk.singleRhsRules[i]);
			}
		}
		return allKeywords;
	}

	private Set <Integer> allKeywordsPlusId = null;
	public Set <Integer> allKeywordsPlusId () {
		if (allKeywordsPlusId != null)
			return allKeywordsPlusId;
		allKeywordsPlusId = new TreeSet <Integer> ();
		for (int i = 0; i < plsCyk.allSymbols.length; i++) {
			String sym = plsCyk.allSymbols[i];
			// The length test excludes quoted names with a single inner character, and the
			// identifier symbol is added as well.
			if (
					(sym.charAt(0) == '\'' && sym.lastIndexOf('+') <=1 && sym.length() > 3)
					||
					i == plsCyk.identifier
				)
				allKeywordsPlusId.addAll(plsCyk.singleRhsRules[i]);
		}
		return allKeywordsPlusId;
	}

	/**
	 * Case-sensitive match of a quote followed by prefix at the start of the name; for prefix "e",
	 * a name beginning 'e is kept. An empty prefix returns the cached set itself.
	 */
	public Set <Integer> allKeywordsPlusId (String prefix) {
		if ("".equals(prefix))
			return allKeywordsPlusId();
		Set <Integer> allKeywordsPlusIdPrefixed = new TreeSet <Integer> ();
		for (Integer symbol : allKeywordsPlusId()) {
			String sym = plsCyk.allSymbols[symbol];
			if (sym.startsWith("'"+prefix))
				allKeywordsPlusIdPrefixed.add(symbol);
		}
		return allKeywordsPlusIdPrefixed;
	}

	@SuppressWarnings("unchecked")
	private Set <Integer> [] rulesStartedWithMap = null;
	@SuppressWarnings("unchecked")
	private Set <Integer> [] rulesEndingWithMap = null;

	/**
	 * Inverts the starting and ending closures, then returns every symbol that can both start with
	 * startingSymbol and end with endSymbol. No slot is null, because each symbol's set contains
	 * the symbol itself.
	 */
	public Set <Integer> rules (int startingSymbol, int endSymbol) {
		if (rulesStartedWithMap == null) {
			rulesStartedWithMap = new Set [plsCyk.allSymbols.length];
			for (int i = 0; i < plsCyk.allSymbols.length; i++) {
				Set <Integer> startingSymbols = startingSymbols (i); 
				if (startingSymbols != null) 
					for (int s : startingSymbols) {
						Set <Integer> s2 = rulesStartedWithMap [s];
						if (s2 == null) {
							s2 = new HashSet <Integer> ();
							rulesStartedWithMap [s] = s2;
						}
						s2.add(i);
					}
			}
		}
		if (rulesEndingWithMap == null) {
			rulesEndingWithMap = new Set [plsCyk.allSymbols.length];
			for (int i = 0; i < plsCyk.allSymbols.length; i++) {
				Set <Integer> endingSymbols = endingSymbols (i); 
				if (endingSymbols != null) 
					for (int s : endingSymbols) {
						Set <Integer> s2 = rulesEndingWithMap [s];
						if (s2 == null) {
							s2 = new HashSet <Integer> ();
							rulesEndingWithMap [s] = s2;
						}
						s2.add(i);
					}
			}
		}
		Set <Integer> rules = new HashSet <Integer> ();
		for (int sym : rulesStartedWithMap [startingSymbol]) {
			if (!rulesEndingWithMap [endSymbol].contains(sym))
				continue;
			rules.add(sym);
		}
		return rules;
	}

	/**
	 * Builds four tokens, seeds three of the one-token cells with candidate symbol sets, parses
	 * with start symbol 1 and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) {
		CodeCompleter cc = new CodeCompleter ();
		cc.fragment = new ArrayList <LexerToken> ();
		cc.fragment.add(new LexerToken ("UPDATE", -2, -1, Token.IDENTIFIER));
		cc.fragment.add(new LexerToken ("?aux tok1?", -2, -1, Token.AUXILIARY));
		cc.fragment.add(new LexerToken ("?aux tok2?", -2, -1, Token.AUXILIARY));
		cc.fragment.add(new LexerToken ("?aux tok3?", -2, -1, Token.AUXILIARY));

		int pos = 1;
		cc.matrix = PlsqlCYK.getInstance().initArray1(cc.fragment);
		// manually sim terminal symbols
		if (pos < cc.fragment.size()) {
			// Cell [1,2) gets the keyword or identifier symbols whose names begin with "e".
			cc.matrix.put(Service.pair(pos, pos+1), Service.toArray(cc.allKeywordsPlusId("e"), pos));
		}
		pos++;
		if (pos < cc.fragment.size() && cc.fragment.get(pos).type == Token.AUXILIARY) {
			cc.matrix.put(Service.pair(pos, pos+1), Service.toArray(cc.allKeywordsPlusId(), pos));
		}
		pos++;
		if (pos < cc.fragment.size() && cc.fragment.get(pos).type == Token.AUXILIARY) {
			// Cell [3,4) is left open to every symbol.
			cc.matrix.put(Service.pair(pos, pos+1), Service.toArray(cc.allSymbols(), pos));
		}
		long t0 = System.currentTimeMillis();
		cc.evaluate (1);
		long t1 = System.currentTimeMillis();
		System.out.println("CC time = "+(t1-t0));
		
	}

}
