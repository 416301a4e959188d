/*
 * Specializes the CYK chart parser for the PL/SQL grammar from PlsqlRules, with one shared
 * instance built when the class loads. The constructor resolves named grammar symbols to indexes,
 * initArrayElement seeds one cell per token, and closure fills wider spans by joining two adjacent
 * cells through binary rules. Cells are keyed by Service.pair of start and end positions, and each
 * entry holds a split point paired with a symbol. While filling the chart, closure records in a
 * caller-supplied map the spans it treats as finished, so that wider spans skip over their inner
 * start positions. main runs the lexer, seeding, closure and forest steps on a test script and
 * prints timings and memory use.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

public class PlsqlCYK extends CYK {

	/**
	 * Shared parser set by init; it stays null if building the rules or the parser throws.
	 */
	public static PlsqlCYK instance;

	/**
	 * Returns the cached parser, retrying init only when the class-load attempt left it null, so
	 * it can still return null.
	 */
	public static PlsqlCYK getInstance() {
		if (instance != null) {
			return instance;
		}
		init();
		return instance;
	}

	/**
	 * Failures are logged at WARNING with the top stack frame as the message rather than rethrown.
	 */
	static void init() {
		try {
			Set rules = PlsqlRules.getRules();
			instance = new PlsqlCYK(rules);
		} catch (Exception e) {
			Logger.getLogger(PlsqlCYK.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}

	/**
	 * Symbol indexes of reserved words that initArrayElement will not also read as identifiers
	 * while keyword checking is on.
	 */
	private Set<Integer> keywords = new TreeSet<Integer>();

	/**
	 * Test driver: reads test.sql next to this class and prints lexer, chart-init, parse and
	 * reduction times, with used-heap figures in between.
	 */
	public static void main(String args[]) throws Exception {
		long totalMem1 = Runtime.getRuntime().totalMemory();
		long approxFreeMem1 = Runtime.getRuntime().freeMemory();
		long used1 = (totalMem1 - approxFreeMem1);
		System.out.println("mem=" + used1);

		String s = Service.readFile(PlsqlCYK.class, "test.sql");

		PlsqlRules.getRules();
		PlsqlCYK cyk = getInstance();
		cyk.printSelectedChomskiRules("prefix_dot");

		long t = System.currentTimeMillis();
		LinkedList<LexerToken> tokens = LexerToken.parse(s);
		long t1 = System.currentTimeMillis();
		System.out.println("Lexer time = " + (t1 - t));

		Visual visual = null;

		visual = new Visual(tokens, cyk);

		totalMem1 = Runtime.getRuntime().totalMemory();
		approxFreeMem1 = Runtime.getRuntime().freeMemory();
		used1 = (totalMem1 - approxFreeMem1);
		System.out.println("mem=" + used1);

		long t2 = System.currentTimeMillis();
		Matrix a = cyk.initArray1(tokens);
		long t3 = System.currentTimeMillis();
		System.out.println("Init array time = " + (t3 - t2));

		int N = a.size();

		HashMap<Integer, Integer> skipRanges = new HashMap<Integer, Integer>();
		long t4 = System.currentTimeMillis();
		// An empty skip map is passed so closure can record skips, and atomicStart -1 means no
		// span is excluded from being recorded.
		cyk.closure(a, 0, N + 1, skipRanges, -1);
		long t5 = System.currentTimeMillis();
		System.out.println("Parse time = " + (t5 - t4));
		System.out.println(skipRanges);

		cyk.print(a, 0, N);

		System.out.println("^^^^^^^^^^^^^");

		long start = System.currentTimeMillis();
		// Builds the parse tree from the filled chart, using N as the token count.
		ParseNode tree = cyk.forest(N, a);
		long end = System.currentTimeMillis();
		System.out.println("Reduction time = " + (end - start));

		System.gc();

		long totalMem = Runtime.getRuntime().totalMemory();
		long approxFreeMem = Runtime.getRuntime().freeMemory();
		long used = (totalMem - approxFreeMem);
		System.out.println("mem=" + used);

		tree.printTree();
		if (visual != null) {
			visual.draw(a);
		}
	}

	/**
	 * super(rules) must run first because it fills symbolIndexes and the rule tables that every
	 * getSymbol call below reads.
	 */
	public PlsqlCYK(Set<RuleTuple> rules) {
		super(rules);
		// initialize indexes AFTER including terminal (normal forms) conversion rules

		body = getSymbol("body");
		stmt = getSymbol("stmt");
		fml_part = getSymbol("fml_part");
		plain_subquery = getSymbol("plain_subquery");
		dotdot_basic_decl_item_dotdot = getSymbol("..basic_decl_item..");
		expr = getSymbol("expr");
		query_term = getSymbol("query_term");
		set_operator = getSymbol("set_operator");
		procedure_call = getSymbol("procedure_call");

		allSymbol = getSymbol("'ALL'");
		beginSymbol = getSymbol("'BEGIN'");
		dotdotAND__reldotdot = getSymbol("..AND__rel..");
		andSymbol = getSymbol("'AND'");
		orSymbol = getSymbol("'OR'");
		commaSymbol = getSymbol("','");
		semicolonSymbol = getSymbol("';'");
		verticalStrokeSymbol = getSymbol("'|'");

		dotdot_dotprm_specdotdot = getSymbol(".._.prm_spec..");

		dotdotdotsim_expr_dotiddotdotdot = getSymbol("...sim_expr_.id...");
		dotdotdotcmpon_ascdotdot = getSymbol("...cmpon_asc..");
		dotdotstmtdotdot = getSymbol("..stmt..");
		binary_add_op = getSymbol("binary_add_op");
		termdotdotbinary_add_op__termdotdot = getSymbol("term..binary_add_op__term..");

		idents = getSymbol("idents");
		table_reference_or_subquery = getSymbol("table_reference_or_subquery");
		from_table_reference_or_subquery = getSymbol("from_table_reference_or_subquery");

		identifier = getSymbol("identifier");

		// containsKwd treats any symbol whose index is at or below this one as a keyword.
		maxKwdIdx = getSymbol("'|'");

		keywords.add(getSymbol("'IF'"));

		keywords.add(beginSymbol);

		keywords.add(getSymbol("'ELSE'"));
		keywords.add(getSymbol("'THEN'"));

		keywords.add(getSymbol("'ELSIF'"));

		keywords.add(getSymbol("'CHAR'"));
		keywords.add(getSymbol("'FOR'"));
		keywords.add(getSymbol("'LOOP'"));

		keywords.add(getSymbol("'WITH'"));
		keywords.add(getSymbol("'SELECT'"));
		keywords.add(getSymbol("'FROM'"));
		keywords.add(getSymbol("'WHERE'"));

		keywords.add(andSymbol);
		keywords.add(getSymbol("'NOT'"));
		keywords.add(orSymbol);

		keywords.add(getSymbol("'PROCEDURE'"));
		keywords.add(getSymbol("'IS'"));
		keywords.add(getSymbol("'AS'"));
		keywords.add(getSymbol("'EXCEPTION'"));

		keywords.add(getSymbol("'IN'"));

		keywords.add(getSymbol("'RETURN'"));
		keywords.add(getSymbol("'NULL'"));

		keywords.add(getSymbol("'CURSOR'"));
	}

	private int body = -1;
	public int stmt = -1;
	private int fml_part = -1;
	private int plain_subquery = -1;
	private int query_term = -1;
	private int set_operator = -1;
	private int binary_add_op = -1;
	private int procedure_call = -1;
	private int expr = -1;
	private int orSymbol = -1;
	private int andSymbol = -1;
	private int verticalStrokeSymbol = -1;
	private int commaSymbol = -1;
	private int semicolonSymbol = -1;
	private int allSymbol = -1;
	private int beginSymbol = -1;
	private int dotdotAND__reldotdot = -1;
	private int dotdot_basic_decl_item_dotdot = -1;
	private int dotdot_dotprm_specdotdot = -1;
	private int dotdotdotsim_expr_dotiddotdotdot = -1;
	private int dotdotdotcmpon_ascdotdot = -1;
	private int dotdotstmtdotdot = -1;
	private int termdotdotbinary_add_op__termdotdot = -1;
	public int idents = -1;
	public int table_reference_or_subquery = -1;
	public int from_table_reference_or_subquery = -1;
	public int identifier = -1;
	private final int maxKwdIdx;

	/**
	 * Returns true if any entry's symbol index is at or below maxKwdIdx; a null cell counts as
	 * having no keyword.
	 */
	private boolean containsKwd(int[] is) {
		if (is == null) return false;
		for (int Z : is) {
			if (Service.Y(Z) <= maxKwdIdx) {
				return true;
			}
		}
		return false;
	}

	static {
		// Runs when the class loads, so instance is normally ready before the first getInstance
		// call.
		init();
	}

	static boolean debug = true;

	/**
	 * An unknown name makes the unboxing of a null map value throw; the stack trace is printed and
	 * -1 is returned.
	 */
	public int getSymbol(String symbol) {
		try {
			int intValue = symbolIndexes.get(symbol);
			return intValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Fills the diagonal cell for the token at position X; identifiers that are keywords
	 * are only taken as identifiers when checkKeywords is off.
	 */
	@Override
	public void initArrayElement(Matrix matrix, int X, LexerToken s, boolean checkKeywords) {
		// Terminal symbols are stored in quoted upper case, so the token text "begin" is looked up
		// as "'BEGIN'".
		Integer I = symbolIndexes.get("'"+s.content.toUpperCase()+"'");
		Set<Integer> integers = new TreeSet<Integer>();
		if (I != null) {
			integers.addAll(singleRhsRules[I]);
		}
		if (s.type == Token.IDENTIFIER) {
			// Example: "begin" with checking on maps to the 'BEGIN' index, which is in keywords,
			// so no identifier rules are added; "emp" finds no terminal and gets only the
			// identifier rules.
			if (!checkKeywords || I == null || !keywords.contains(I)) {
				integers.addAll(singleRhsRules[identifier]);
			}
		} else if (s.type == Token.DQUOTED_STRING) {
			integers.addAll(singleRhsRules[identifier]);
		} else if (s.type == Token.QUOTED_STRING) {
			int intValue = symbolIndexes.get("string_literal");
			integers.addAll(singleRhsRules[intValue]);
		} else if (s.type == Token.DIGITS) {
			int intValue = symbolIndexes.get("digits");
			integers.addAll(singleRhsRules[intValue]);
		}

		// The TreeSet removes duplicate symbols and puts the array in ascending symbol order.
		int[] a = new int[integers.size()];
		int i = 0;
		for (int Z : integers) {
			// On the diagonal the token's own position X takes the place of the split point.
			a[i++] = Service.pair(X, Z);
		}

		// A token at X covers the span from X to X+1.
		matrix.put(Service.pair(X, X + 1), a);
	}


	/**
	 * Populates cells in the triangle above diagonal.
	 */
	@Override
	public void closure(Matrix matrix, int L, int R, Map<Integer, Integer> addCache, int atomicStart) {

		// Y is the end and X the start of each span. X runs downward, so every (Y1, Y) with X < Y1
		// is already filled this round, and every (X, Y1) was filled in an earlier round of Y.
		// Spans start at length two, because length one comes from initArrayElement.
		for (int Y = 1; Y < R; Y++) {
			for (int X = Y - 2; X >= L; X--) {

				// segment already processed earlier, skip recalculation
				Integer adX = null;
				// addCache maps a recorded end minus one to its start. For example, with {7→3}, at
				// X=7 the assignment sets X to 4 and the loop decrement resumes at 3, so starts 7
				// to 4 are skipped for this Y.
				if ((addCache != null) && ((adX = addCache.get(X)) != null)) {

					if (Visual.skipped != null) {
						for (int r = X; r > adX; r--) {
							Visual.skipped[r][Y] = Visual.causes.get(Service.pair(X, adX));
						}
					}

					X = adX + 1;

					continue;
				}

				// The keys of the chart in this range supply the split points Y1 that are tried
				// for span X..Y.
				int start = Service.pair(X, Y);
				int end = Service.pair(0, Y + 1);

				LinkedList<Integer> integerList = new LinkedList<Integer>();
				SortedMap<Integer, int[]> subMap = matrix.subMap(start, end);
				for (int leftPair : subMap.keySet()) {
					// Both halves must exist: X..Y1 as the left part and Y1..Y as the right part.
					int Y1 = Service.X(leftPair);
					int[] first = matrix.get(Service.pair(X, Y1));
					if (first == null)
						continue;

					int[] second = matrix.get(Service.pair(Y1, Y));
					if (second == null)
						continue;

					for (int i = 0; i < first.length; ++i) {
						int x = Service.Y(first[i]);

						for (int j = 0; j < second.length; ++j) {
							int y = Service.Y(second[j]);

							// doubleRhsRules maps an ordered pair of child symbols to every parent
							// symbol that derives them.
							Set<Integer> rhsRules = doubleRhsRules.get(Service.pair(x, y));
							if (rhsRules != null) {
								for (int Z : rhsRules) {
									int pair = Service.pair(Y1, Z);
									// A pair is added only once, so two derivations with the same
									// split and symbol give a single entry.
									if (!integerList.contains(pair)) {
										integerList.add(pair);
									}
								}
							}
						}
					}
				}
				if (integerList.size() > 0) {
					int[] arr = new int[integerList.size()];

					int i = 0;
					for (int x : integerList) {
						arr[i++] = x;
					}
					matrix.put(start, arr);

					// Spans of exactly two tokens are never recorded as skips.
					if (addCache != null && Y - 1 != X + 1) {

						// A span is recorded only if neither atomicStart nor atomicStart+3 lies in
						// [X, Y).
						if (atomicStart < 0 || (X > atomicStart || atomicStart >= Y) && (X > atomicStart + 3 || atomicStart + 3 >= Y)) {

							for (int xi : arr) {

								// The first symbol that qualifies records this span and breaks
								// out, so each span is recorded at most once.
								int sym = Service.Y(xi);
								// symbols and contexts for which the segment X..Y is recorded in addCache
								boolean atomic = sym == body || sym == fml_part || sym == plain_subquery;

								// A statement list counts as finished when the token before it can
								// be ';' or 'BEGIN'.
								if (sym == dotdotstmtdotdot) {
									if (X > 1) {
										if (containsEither(matrix.get(Service.pair(X - 1, X)), new int[] { semicolonSymbol, beginSymbol })) {
											atomic = true;
										}
									}
								}

								// A declaration list counts as finished when it follows ';' and
								// its first token cannot be 'BEGIN'.
								if (sym == dotdot_basic_decl_item_dotdot) {
									if (X > 1) {
										if (containsSymbol(matrix.get(Service.pair(X - 1, X)), semicolonSymbol)
												&& !containsSymbol(matrix.get(Service.pair(X, X + 1)), beginSymbol)) {
											atomic = true;
										}
									}
								}

								if (sym == query_term) {
									// query_term preceded by a set operator (or set operator with ALL)
									if ((X > 1)
											&& (containsSymbol(matrix.get(Service.pair(X - 1, X)), set_operator) || (containsSymbol(matrix.get(Service.pair(X - 2,
													X - 1)), set_operator) && containsSymbol(matrix.get(Service.pair(X - 1, X)), allSymbol)))) {
										// The check Y < R-1 makes sure the cell Y..Y+1 that is
										// tested next lies inside the range.
										if (Y < R - 1) {
											// and followed by another set operator
											if (containsSymbol(matrix.get(Service.pair(Y, Y + 1)), set_operator)) {
												atomic = true;
											}
										}
									}
								}

								// An additive chain counts when it sits between additive
								// operators, where '||' is matched as two '|' tokens on either
								// side.
								if (sym == termdotdotbinary_add_op__termdotdot) {
									if ((X > 1)
											&& (containsSymbol(matrix.get(Service.pair(X - 1, X)), binary_add_op) || (containsSymbol(matrix.get(Service.pair(X - 2,
													X - 1)), verticalStrokeSymbol) && containsSymbol(matrix.get(Service.pair(X - 1, X)), verticalStrokeSymbol)))) {
										// The check Y < R-2 keeps the two-token '|' '|' lookahead
										// at Y+1..Y+2 inside the range.
										if (Y < R - 2) {
											if (containsSymbol(matrix.get(Service.pair(Y, Y + 1)), binary_add_op)
													|| (containsSymbol(matrix.get(Service.pair(Y, Y + 1)), verticalStrokeSymbol) && containsSymbol(
															matrix.get(Service.pair(Y + 1, Y + 2)), verticalStrokeSymbol))) {
												atomic = true;
											}
										}
									}
								}

								// Only the cells before X and after Y are tested for OR.
								if (sym == expr) {
									if ((X > 0)
											&& (containsSymbol(matrix.get(Service.pair(X - 1, X)), orSymbol) && containsSymbol(matrix.get(Service.pair(Y,
													Y + 1)), orSymbol))) {
										// X to Y is an operand between two ORs
										atomic = true;
									}
								}

								if (sym == procedure_call) {
									// first token of the call is not a keyword
									if (!containsKwd(matrix.get(Service.pair(X, X + 1)))) {
										atomic = true;
									}
								}

								if (sym == dotdotAND__reldotdot) {
									if ((X > 0)
											&& (containsSymbol(matrix.get(Service.pair(X - 1, X)), andSymbol) && containsSymbol(matrix.get(Service.pair(Y,
													Y + 1)), andSymbol))) {
										// X to Y is an operand between two ANDs
										atomic = true;
									}
								}

								if (!atomic) {
									// long comma separated lists are split and only their tail is recorded
									if (Y >= X + 6
											&& (
													((sym == dotdot_dotprm_specdotdot) && (Y < R - 1) && containsSymbol(matrix.get(Service.pair(Y, Y + 1)), commaSymbol))
													|| (sym == dotdotdotsim_expr_dotiddotdotdot)
													|| (sym == dotdotdotcmpon_ascdotdot))
											) {

										// The list is cut at a point searched from the left and
										// then from the right, and only the part between the cuts
										// is recorded; if either search returns -1, nothing is
										// recorded.
										int iX = splitInterval(matrix, X, Y, sym, true);
										if (iX != -1) {
											int iY = splitInterval(matrix, iX, Y, sym, false);
											if (iY != -1) {

												// The right cut must come after the left cut, or the
												// recorded skip would have a start past its end.
												if (iY <= iX)
													throw new AssertionError("iY <= iX");

												// only if we can process, add skip
												iX = next(iX, addCache);
												// next may move the recorded start further, based on
												// skips already in addCache.
												addCache.put(iY - 1, iX);

												if (Visual.skipped != null) {
													Visual.causes.put(Service.pair(iY - 1, iX), sym);
												}
												// Once a split is recorded, the remaining symbols of
												// this span are not examined.
												break;
											}
										}
									}
									// A non-atomic symbol with no recorded split lets the next
									// symbol in arr be tested.
									continue;
								}

								// Recorded as end minus one mapped to start, the form the skip
								// lookup at the top of the X loop expects.
								addCache.put(Y - 1, X);
								if (Visual.skipped != null) {
									// Each recorded span may get only one cause for the
									// visualizer.
									if (Visual.causes.get(Service.pair(Y - 1, X)) != null)
										throw new AssertionError("Visual.causes.get(Service.pair(Y,X))!=null");
									Visual.causes.put(Service.pair(Y - 1, X), sym);
								}

								break;
							}
						}
					}
				}
			}
		}
	}

}
