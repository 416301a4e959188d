/*
 * A parse-tree node over a token range of src that records only the reserved word opening that
 * range; the full CYK parse of the range is built on demand by expand and stored in branch, which
 * children() then reports beside the ordinary children. The shallow methods walk only the LazyNode
 * children of the base tree to find the nodes enclosing a range. The is* predicates classify a
 * node by its start token. collectIdentifiers expands selected descendants and maps each
 * identifier or table-reference node in them to a pair of positions taken from the enclosing node;
 * the map accumulates across calls.
 */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.javatools.util.Pair;

public class LazyNode extends ParseNode {	// lazy tree, which expands only on demand
	public String startToken;    			// reserved word opening a stmt/declaration seq/etc
	List <LexerToken> src;					// source tokens of the whole text
	
	public LazyNode (int from, String startToken, List <LexerToken> src) {
		super(from, -1, -1, -1, PlsqlCYK.getInstance());
		this.startToken = startToken;
		this.src = src;
	}
	
	private ParseNode branch = null;			// the tree in which children are available
	public ParseNode getBranch() {
		return branch;
	}
	
	/**
	 * Returns a new set on each call, ordered by ParseNode's own ordering.
	 */
	public Set <ParseNode> children() {	// includes the expanded branch, if any; overrides the method in super-class
		if (branch == null)
			return super.children();
		Set <ParseNode> children = new TreeSet <ParseNode> ();
		children.addAll(super.children());
		children.add(branch);
		return children;
	}
	
	public List <LazyNode> shallowChildren() {		// gets detached children
		List <LazyNode> shallowChildren = new ArrayList <LazyNode> ();
		for (ParseNode child : super.children()) 
			if (child instanceof LazyNode)
				shallowChildren.add((LazyNode)child);
		return shallowChildren;
	}
	
	/**
	 * Preorder: this node first, then each shallow child's subtree.
	 */
	public List <LazyNode> shallowDescendants() {
		List <LazyNode> shallowDescendants = new ArrayList <LazyNode> ();
		shallowDescendants.add(this);
		for (LazyNode child : shallowChildren())
			shallowDescendants.addAll(child.shallowDescendants());
		return shallowDescendants;
	}

	/**
	 * Lists, outermost first, this node and every LazyNode below it whose range holds [start,end);
	 * only children containing the range are searched.
	 */
	public List <LazyNode> shallowIntermediates(int start, int end) {
		List <LazyNode> shallowIntermediates = new ArrayList <LazyNode> ();
		if (from <= start && end <= to)
			shallowIntermediates.add(this);
		for (LazyNode child : shallowChildren()) 
			if (child.from <= start && end <= child.to)
				shallowIntermediates.addAll(child.shallowIntermediates(start, end));
		return shallowIntermediates;
	}
	
	/**
	 * Returns the first enclosing node that has a shallow child spanning exactly [start,end), or
	 * null.
	 */
	public LazyNode shallowParent (int start, int end) {
		for (LazyNode intermediate : shallowIntermediates(start, end)) {
			for (LazyNode child : intermediate.shallowChildren()) 
				if (child.from == start && child.to == end)
					return intermediate;
		}
		return null;
	}

	public LazyNode shallowLeaf (int start, int end) {
		for (LazyNode intermediate : shallowIntermediates(start, end))
			if (intermediate.shallowChildren().size() == 0 && intermediate.from <= start && end <= intermediate.to)
				return intermediate;
		return null;
	}	
	
	/**
	 * Follows the first child holding [start,end) down to the deepest one; this node itself is
	 * returned when no child holds the range, even if it does not hold the range itself.
	 */
	public LazyNode ancestor (int start, int end) {
		List <LazyNode> shallowChildren = shallowChildren();
		if (shallowChildren.size() == 0)
			return this;
		for (LazyNode child : shallowChildren) 
			if (child.from <= start && end <= child.to)
				return child.ancestor(start, end);
		return this;
	}
	
	public boolean isAuxiliary() {
		return false;
	}
	
	/**
	 * Two spaces per indent level, then the half-open interval and the start token.
	 */
	protected String toString (int indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < indent; i++) 
			sb.append("  ");
		sb.append("["+from+","+to+") ");

		sb.append("  "+startToken);
		return sb.toString();		
	}
	
	public boolean isAs () {
		return "is".equalsIgnoreCase(startToken) || "as".equalsIgnoreCase(startToken) || "before".equalsIgnoreCase(startToken) || "after".equalsIgnoreCase(startToken);
	}

	public boolean isCompilationUnit () {
		return "package".equalsIgnoreCase(startToken) || "trigger".equalsIgnoreCase(startToken) || isProcedure (); 
	}

	public boolean isProcedure () {
		return "function".equalsIgnoreCase(startToken) || "procedure".equalsIgnoreCase(startToken);
	}

	public boolean isDML () {
		return "insert".equalsIgnoreCase(startToken) || "update".equalsIgnoreCase(startToken) || "delete".equalsIgnoreCase(startToken)
				|| "select".equalsIgnoreCase(startToken) || "with".equalsIgnoreCase(startToken)
				|| "cursor".equalsIgnoreCase(startToken) || "merge".equalsIgnoreCase(startToken) || "fetch".equalsIgnoreCase(startToken)
				;
	}

	public boolean isDDL () {
		return "alter".equalsIgnoreCase(startToken) || "create".equalsIgnoreCase(startToken) || "grant".equalsIgnoreCase(startToken)	
			|| "drop".equalsIgnoreCase(startToken) || "comment".equalsIgnoreCase(startToken);
	}
	
	/**
	 * Because && binds tighter than ||, the parent check applies only to "loop": a loop whose
	 * parent starts with "for" or "while" is not counted, while "if", "case", "for" and "while"
	 * always are.
	 */
	boolean isControlStmt (LazyNode procedureNode) {
		LazyNode parent = (LazyNode)(procedureNode.parent(from, to));
		String parentToken = parent == null ? "N/A" : parent.startToken;
		return "if".equalsIgnoreCase(startToken) || "case".equalsIgnoreCase(startToken) 
					|| "for".equalsIgnoreCase(startToken) || "while".equalsIgnoreCase(startToken)
					|| "loop".equalsIgnoreCase(startToken) && !"for".equalsIgnoreCase(parentToken) && !"while".equalsIgnoreCase(parentToken);
	}

	/**
	 * A "begin" counts as a statement only without a parent or when the parent is neither
	 * "declare" nor a procedure or function; otherwise it falls through to the tests below, which
	 * it fails.
	 */
	public boolean isStmt (LazyNode procedureNode) {
		if ("declare".equalsIgnoreCase(startToken))
			return true;
		if ("begin".equalsIgnoreCase(startToken)) {
			LazyNode parent = (LazyNode)(procedureNode.parent(from, to));
			if (parent == null)
				return true;
			if (!"declare".equalsIgnoreCase(parent.startToken) && !parent.isProcedure())
				return true;
		}
		return isControlStmt (procedureNode) || isDML () || isDDL ();
	}

	private Map <ParseNode, Pair <Integer, Integer>> identifiers = null;
	
	public Map <ParseNode, Pair <Integer, Integer>> collectIdentifiers (Pair <Integer, Integer> presumedAuxiliaryDomain) {
		if (identifiers == null)
			identifiers = new TreeMap <ParseNode, Pair <Integer, Integer>> ();
		for (LazyNode shallowDescendant : shallowDescendants()) {
			// Block-like nodes are expanded and scanned for identifiers and table references; a
			// "for" node is handled in the branch below.
			if (shallowDescendant.isAs() || "declare".equalsIgnoreCase(shallowDescendant.startToken)
					|| "(".equals(shallowDescendant.startToken) || shallowDescendant.isDML()) {
				LazyNode ancestor = null;
				if (shallowDescendant.isAs() || "(".equals(shallowDescendant.startToken))
					ancestor = shallowParent (shallowDescendant.from, shallowDescendant.to);
				// skip when outside the presumedAuxiliaryDomain
				if (ancestor != null && "package".equalsIgnoreCase(ancestor.startToken)
						||
					ancestor != null 
					&& 
					(ancestor.to <= presumedAuxiliaryDomain.first || presumedAuxiliaryDomain.second <= ancestor.from)
					||
					ancestor == null
					&&
					(shallowDescendant.to <= presumedAuxiliaryDomain.first || presumedAuxiliaryDomain.second <= shallowDescendant.from)
					)
					continue;
				LazyNode ancestor2 = ancestor != null ? ancestor : shallowDescendant;
				try {
					// A node with no children is parsed whole; otherwise parsing stops before its
					// first nested "begin".
					shallowDescendant.expand (shallowDescendant.children().size() == 0);
				} catch (FragmentTooLargeException e) {
					// An oversized fragment ends the whole scan, so the map returns what was
					// collected so far.
					break;
				}
				for (ParseNode node : shallowDescendant.branch.descendants()) {
					if (node.contains(PlsqlCYK.getInstance().idents)) {
						// With an ancestor spanning [10,40), an identifier at 15 maps to (15,38);
						// without one, it maps to the node's own end.
						identifiers.put(node, new Pair <Integer, Integer> (node.from, ancestor != null ? ancestor2.to-2 : shallowDescendant.to));
						continue;
					}
					if (node.contains(PlsqlCYK.getInstance().table_reference_or_subquery) || node.contains(PlsqlCYK.getInstance().from_table_reference_or_subquery)) {
						identifiers.put(node, new Pair <Integer, Integer> (ancestor != null ? ancestor2.from+1 : shallowDescendant.from+1, ancestor != null ? ancestor2.to : shallowDescendant.to));
					}
				}
			} else if ("for".equalsIgnoreCase(shallowDescendant.startToken) 
					&& !(shallowDescendant.to <= presumedAuxiliaryDomain.first || presumedAuxiliaryDomain.second <= shallowDescendant.from)) {
				// the for construct yields "i" in "for i in..."
				ParseNode i = new ParseNode (shallowDescendant.from+1, shallowDescendant.from+2, PlsqlCYK.getInstance().identifier, PlsqlCYK.getInstance().identifier, PlsqlCYK.getInstance());
				shallowDescendant.branch = i;
				identifiers.put(i, new Pair <Integer, Integer> (shallowDescendant.from+1, shallowDescendant.to));
			}
		}
		return identifiers;
	}
	public static class FragmentTooLargeException extends Exception {}
	/*
	 * the expand method fills up the branch tree within a LazyNode
	 */
	public void expand (boolean wholeStmt) throws FragmentTooLargeException {
		// Collects the tokens in [from, to) of src; unless wholeStmt, stops at the first "begin"
		// after the start token.
		List <LexerToken> fragment = new LinkedList <LexerToken> ();
		int pos = -1;
		for (LexerToken tok : src) {
			pos++;
			if (!(from <= pos && pos < to))
				continue;
			if (!wholeStmt && from != pos && "begin".equalsIgnoreCase(tok.content))
				break;
			fragment.add(tok);
		}
		// Fragments over 3000 tokens are refused before parsing.
		if (3000 < fragment.size())
			throw new FragmentTooLargeException();
		Matrix matrix = PlsqlCYK.getInstance().initArray1(fragment);
		int last = matrix.size();
		TreeMap <Integer, Integer> skipRanges = new TreeMap <Integer, Integer> ();
		// Parses the fragment with start symbol -1 and no skip ranges.
		PlsqlCYK.getInstance().closure(matrix, 0, last+1, skipRanges, -1);
		branch = PlsqlCYK.getInstance().forest(last, matrix);
		// The fragment is indexed from 0 while from is a position in src, so the branch is passed
		// from to moveInterval.
		branch.moveInterval (from);
	}
	
	/**
	 * Copies the tokens at src positions from to to-1, stopping once to is reached.
	 */
	public LinkedList <LexerToken> getSrcFragment() {
		LinkedList <LexerToken> srcFragment = new LinkedList <LexerToken> ();
		int pos = -1;
		for (LexerToken tok : src) {
			pos++;
			if (!(to > pos))
				break;
			if (from <= pos)
				srcFragment.add(tok);
		}
		return srcFragment;
	}
	
}
