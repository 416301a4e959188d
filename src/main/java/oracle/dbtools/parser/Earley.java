/*
 * Runs an Earley-style chart parse of a lexed SQL token list over a grammar of ChomskiTuple rules.
 * The chart is a Matrix whose cells, keyed by a packed (x, y) pair, hold int arrays of items, each
 * packing a dot position and a rule index. main drives the cycle: scan advances items over the
 * next token into a new cell, complete combines adjacent cells when one item has finished its
 * rule, and predict adds fresh rules for the symbols items are waiting on. Each step works from
 * the matrix's last key. insert and indexOf keep the arrays that predict and complete grow sorted
 * and free of duplicates, which lets complete detect growth by comparing lengths.
 */
package oracle.dbtools.parser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.plsql.SqlCYK;
import oracle.dbtools.parser.plsql.SqlRules;
import oracle.dbtools.util.Service;

public class Earley extends Parser{

        /**
         * Maps each symbol index to the index of the first rule with that head, or -1 when no rule
         * has that head; predict starts its rule search there.
         */
        int[] head2rule = null;

        /**
         * Symbol indexes of generic token classes; scan lets a token of the matching lexer type
         * satisfy them without a literal keyword match.
         */
        int identifier = -1;
        int string_literal = -1;
        int digits = -1;


        public Earley(Set<RuleTuple> ruleSet) {
                super(ruleSet);
                // Each lookup is unboxed into an int, so the grammar must define all three
                // symbols.
                identifier = this.symbolIndexes.get("identifier");
                string_literal = this.symbolIndexes.get("string_literal");
                digits = this.symbolIndexes.get("digits");

                head2rule = new int[allSymbols.length];
                for (int i = 0; i < head2rule.length; i++) {
                        head2rule[i] = -1;
                }
                // Rules are walked in order, and the -1 check keeps only the first rule found for
                // each head.
                for (int i = 0; i < rules.length; i++) {
                        int h = rules[i].head;
                        if (head2rule[h] == -1) {
                                head2rule[h] = i;
                        }
                }
        }

        void scan(Matrix matrix, List<LexerToken> tokens) {

                // An empty chart is seeded with one cell at (0, 0) holding every rule with its dot
                // at 0, so the first call only initialises and scans nothing.
                if (matrix.size() == 0) {
                        int[] scan = new int[rules.length];
                        for (int i = 0; i < rules.length; i++) {
                                scan[i] = Service.pair(0, i);
                        }
                        matrix.put(Service.pair(0, 0), scan);
                        return;
                }
                // Only the items of the cell with the greatest key are scanned; y is where that
                // cell ends, so tokens.get(y) is the next token.
                Integer index = matrix.lastKey();
                int x = Service.X(index);
                int y = Service.Y(index);
                if (y >= tokens.size()) return; // the input is used up: nothing to scan
                LexerToken token = tokens.get(y);
                // Keywords appear in the grammar as quoted upper-case symbols, so a token select
                // is looked up as 'SELECT'; match is null when the text is no keyword.
                Integer match = symbolIndexes.get("'" + token.content.toUpperCase() + "'");

                Set<Integer> scan = new HashSet<Integer>();
                for (int internal_key : matrix.get(index)) {
                        int j = Service.X(internal_key);
                        ChomskiTuple r = rules[Service.Y(internal_key)];

                        // An item whose dot is already at the end of its rule has no symbol left
                        // to match.
                        if (r.size() - 1 < j) {
                                continue;
                        }
                        int matchInternal = r.content(j);
                        if (
                         (match != null && match.intValue() == matchInternal) ||

                                        (matchInternal == identifier && token.type == Token.IDENTIFIER) ||
                                        (matchInternal == digits && token.type == Token.DIGITS) ||

                                        (matchInternal == string_literal && token.type == Token.QUOTED_STRING)
                                        ) {

                                // The dot moves one symbol right: item pair(1, r) whose rule has a
                                // matching symbol at 1 becomes pair(2, r); the HashSet drops
                                // duplicates.
                                scan.add(Service.pair(j + 1, Service.Y(internal_key)));
                        }
                }

                // Convert the set to an array
                int l = scan.size();
                if (l == 0) {
                        return;
                } else {
                        int[] array = new int[l];
                        int i = 0;
                        for (int externalKey : scan) {
                                array[i++] = externalKey;
                        }
                        // The new cell keeps start column x and extends the end to y + 1; its
                        // array follows HashSet order, not sorted order.
                        matrix.put(Service.pair(x, y + 1), array);
                        return;
                }
        }

        /**
         * Fills the diagonal cell (y, y), where y is the end of the last key: for every item in
         * the keys from pair(0, y) through the last key whose dot is before the end of its rule,
         * each rule headed by the symbol after the dot is inserted with its dot at 0. The cell is
         * stored only when it ends up non-null.
         */
        void predict(Matrix matrix) {
                Integer key = matrix.lastKey();
                int y = Service.Y(key);
                int[] predict = matrix.get(Service.pair(y, y));
                Iterator<Integer> iterator = matrix.subMap(Service.pair(0, y), true, key, true)
                                                                                .keySet()
                                                                                .iterator();
                while (iterator.hasNext()) {
                        Integer ikey = iterator.next();
                        int[] a = matrix.get(ikey);
                        for (int internal_key : a) {
                                int j = Service.X(internal_key);
                                ChomskiTuple dotted = rules[Service.Y(internal_key)];
                                if (dotted.size() > j) {
                                        int i;
                                        // head2rule skips the rules before the first one with this
                                        // head; the loop still checks each later rule's head, so
                                        // rules with the same head need not be adjacent.
                                        if ((i = head2rule[dotted.content(j)]) != -1) {
                                                for (int k = i; k < rules.length; k++) {
                                                        if (rules[k].head == dotted.content(j)) {
                                                                predict = insert(predict, Service.pair(0, k));
                                                        }
                                                }
                                        }
                                }
                        }
                }
                if (predict != null) {
                        matrix.put(Service.pair(y, y), predict);
                }
        }

        /**
         * Works on the last key (x, y): for each start column i from x down to 0 it pairs items of
         * cell (i, x) with items of cell (x, y) and writes the advanced items into cell (i, y).
         */
        void complete(Matrix matrix) {
                Integer index = matrix.lastKey();
                int x = Service.X(index);
                int y = Service.Y(index);
                for (int i = x; 0 <= i; i--) {
                        // With i == x == y both source cells and the target would be the same
                        // diagonal cell, so that column is skipped.
                        if (i == x && x == y) {
                                continue;
                        }
                        // When i == x the target (x, y) is also the source a2, so items added in
                        // one pass feed the next; hence the repeat loop.
                        int[] other = matrix.get(Service.pair(i, y));
                        // Repeats until a pass adds no new item to cell (i, y); only the break
                        // statements end it.
                        while (true) {
                        int oldLen = other == null ? 0 : other.length;
                        int[] a1 = matrix.get(Service.pair(i, x));
                        if (a1 == null) {
                                break;
                        }
                        int[] a2 = matrix.get(Service.pair(x, y));
                        if (a2 == null) {
                                break;
                        }

                        for (int k1 : a1 ) {
                                for (int k2 : a2) {
                                        int c1 = Service.X(k1);
                                        int c2 = Service.X(k2);
                                        int t1 = Service.Y(k1);
                                        int t2 = Service.Y(k2);

                                        ChomskiTuple d1 = rules[t1];
                                        ChomskiTuple d2 = rules[t2];

                                        // A dot equal to the rule size means every symbol has been
                                        // matched. Example: if d1 is complete with head B and d2
                                        // is pair(0, t2) with d2.content(0) == B, then pair(1, t2)
                                        // is added to (i, y).
                                        if (d1.size() == c1 || d2.size() == c2) {
                                                if (d1.size() == c1) {
                                                        if (d2.size() > c2 && d2.content(c2) == d1.head) {
                                                                other = insert(other, Service.pair(c2 + 1, t2));
                                                        }
                                                } else if (d2.size() == c2) {
                                                        if (d1.content(c1) == d2.head) {
                                                                other = insert(other, Service.pair(c1 + 1, t1));
                                                        }
                                                }
                                        }
                                }
                        }
                        // insert returns the same array on a duplicate and a one-longer array
                        // otherwise, so an unchanged length means the pass found nothing new.
                        if (other != null && other.length != oldLen) {
                                matrix.put(Service.pair(i, y), other);
                                System.out.println(other.length);
                        } else {
                                break;
                        }

                        }
                }
        }

          /**
           * Binary search for the position of sr within the sorted range a[f..l).
           */
          static int indexOf(int[] a, int f,int l, int sr) {
             // Base case of one element. Example: a = {2, 5, 9}, sr = 6 narrows [0,3) to [1,3) to
             // [1,2), and since 5 < 6 it returns 2.
             if ((f+1) == l || f == l) {
                 return a[f]<sr ? l : f; // Whether to insert (on the left), or insert (to the right).
             }

             int m =(f + l)/2;

             if (sr<a[m]) {
                 return indexOf(a,f, m ,sr);
             }
             return indexOf(a,m, l  ,sr);
         }

          /**
           * Inserts sr into the sorted array a, keeping it sorted and without duplicates.
           */
         static int[] insert(int[] a, int sr) {
             if (a==null || a.length == 0) {
                 return new int[] {sr};
             }
             // A hit returns the input array itself, which complete relies on when it compares
             // lengths to detect no change.
             int i = indexOf(a,0,a.length,sr);
             if (i < a.length && a[i] == sr) {
                 return a;
             }

             int[] a1 = new int[a.length+1];
             int x = 0;

             while (x < i) {
                 a1[x] = a[x++];
             }

             a1[x] = sr;
             // The remaining elements shift one slot right: inserting 6 at index 2 into {2, 5, 9}
             // gives {2, 5, 6, 9}.
             while (x < a1.length-1) {
                 a1[x+1] = a[x++];
             }
              return a1;
         }

        public static void main(String[] argv) throws Exception {

                // Reads test.sql through the SqlCYK class, then lexes it into the token list the
                // parse consumes.
                String text = Service.readFile(SqlCYK.class, "test.sql");

                LinkedList<LexerToken> tokens = LexerToken.parse(text);

                Earley parser = new Earley(SqlRules.getRules());

                Matrix matrix = new Matrix(parser);

                Visual visual = new Visual(tokens,parser);

                // Each round runs scan, complete and predict in that order; the loop stops when a
                // round adds no cell, since size counts cells, not items, and the final chart is
                // then drawn.
                while (true) {
                        int size = matrix.size();
                        parser.scan(matrix, tokens);
                        parser.complete(matrix);
                        parser.predict(matrix);
                        if (size == matrix.size()) {
                                if (visual != null) {
                                        visual.draw(matrix);
                                }
                                break;
                        }
                        System.out.println(matrix.toString());
                }

        }
}
