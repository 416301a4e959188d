package oracle.dbtools.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.util.Service;

/**
 * Transformations performed on sets of rules.
 *
 */

public class RuleTransforms {

  /**
   *  logging
   */
  private static void log(Set<RuleTuple> before, Set<RuleTuple> after) {
    // Debug output is switched off by this local flag, so log prints nothing unless it is set to
    // true here.
    boolean b_Debug = false;
    if(b_Debug) {
      System.out.println("---:");
      RuleTuple.printRules(before);
      System.out.println("+++:");
      RuleTuple.printRules(after);
      System.out.println();
    }
  }  
   
  /**
   *  remove Rules whith <code>head</code> as head
   */
  public static void removeRules(String head, Set<RuleTuple> rules) {
    // Matches are collected first and removed afterwards, because removing from rules while
    // iterating it would throw ConcurrentModificationException.
    Set<RuleTuple> rulesToRemove = new TreeSet<RuleTuple>();
    for (RuleTuple rt : rules)
      if (head.equals(rt.head))
        rulesToRemove.add(rt);
    rules.removeAll(rulesToRemove);
  }

  /**
   *  substitute all Rules with <code>head</code> as head
   */
  public static void substituteSymbols(String head, Set<String> rhs, Set<RuleTuple> rules) {
    for(String spRhs : rhs) {
      // If a head without a trailing ")" would be replaced by a bracketed symbol, nothing is
      // changed and the head is recorded in exceptions, so substituteAll and
      // substituteSingleBinaryProductions skip it from then on.
      if( ! head.endsWith(")") && spRhs.endsWith(")")) {
        exceptions.add(head);
        return;
      }
    }
    
    // just for debugging
    System.out.print(""+head + "   -->   ");
    
    Set<RuleTuple> before = new TreeSet<RuleTuple>();
    Set<RuleTuple> after = new TreeSet<RuleTuple>();
    // Each occurrence of head is replaced on its own. A rule with head in two positions gives one
    // copy per position, and each copy still contains head in the other position; those copies
    // are substituted again below.
    for(String spRhs : rhs) {
      System.out.print(spRhs + "  |  ");
      for (RuleTuple rt : rules) {
        for(int idx = 0; idx < rt.rhs.length; idx++) {   
          if (rt.rhs[idx].equals(head)) {
            before.add(rt);
            // The rhs array is cloned so the rule being replaced keeps its own array. Only the
            // copy gets the new symbol.
            RuleTuple rtNew = new RuleTuple(rt.head, rt.rhs.clone());
            rtNew.rhs[idx] = spRhs;
            after.add(rtNew);
          }
        }
      }
    }
    System.out.println();
    
    // just for debugging
    log(before, after);

    // All originals are removed before the rewritten copies are added. Otherwise a copy equal to
    // an original would be added and then removed again.
    rules.removeAll(before);
    rules.addAll(after);

    // remove all rules with the substituted head
    removeRules(head, rules);
    for (RuleTuple rt : after)
      if (!rhs.contains(head) && Arrays.asList(rt.rhs).contains(head)) {
        substituteSymbols(head, rhs, rules);
        break;
      }
  }

  /**
   * Static and never cleared, so heads marked here stay excluded in every later call within the
   * same JVM.
   */
  private static List<String> exceptions = new LinkedList<String>();

  
  /**
   * substitute all rules which have only one rhs production 
   */
  public static void substituteAll(Set<RuleTuple> rules) {
    // substitute single types
    while(true) {
      // Searches for a head whose rules all have an rhs of length one. That head is then replaced
      // by those single symbols, and the search repeats until none are left.
      String same = null;
      Set<String> spRhs = new HashSet<String>();
      for (RuleTuple rt1 : rules) {
        boolean add = true;
        for (RuleTuple rt2 : rules) {
          if (!rt1.head.equals(rt2.head))
            continue;
          // An rhs longer than one disqualifies the head, and the symbols gathered so far are
          // discarded. An empty rhs reaches rhs[0] and throws ArrayIndexOutOfBoundsException, so
          // empty productions must already be eliminated.
          if (rt2.rhs.length > 1) {
            add = false;
            spRhs = new HashSet<String>();
            break;
          }
          spRhs.add(rt2.rhs[0]);
        }
        if(add) { 
          same = rt1.head;
          // A head in exceptions is passed over. Its symbols are reset so the search can go on to
          // the next rule.
          if(exceptions.contains(same)) {
            same = null;
            spRhs = new HashSet<String>();
          } else
            break;
        }
      }
      // The loop ends only when no replaceable head is found. Each substitution removes that
      // head's rules, so every pass leaves fewer heads.
      if(same == null || spRhs.size() == 0) {
        break;
      } else {
        substituteSymbols(same, spRhs, rules);
      }
    }      
  }

  /**
   * substitutes a head which has a single binary production
   * into the rules whose rhs starts with that head
   */
  public static void substituteSingleBinaryProductions(Set<RuleTuple> rules) {
    while(true) {
      Set<RuleTuple> before = new TreeSet<RuleTuple>();
      Set<RuleTuple> after = new TreeSet<RuleTuple>();
      
      for(RuleTuple a : rules) {
        // do not substitute:
        // - exceptions
        // - rules with rhs.length != 2
        if(exceptions.contains(a.head) || a.rhs.length != 2) {
          continue;
        }
        // do not substitute where the head has other rules
        boolean add = true;
        for(RuleTuple b : rules) {
          if(a.head.equals(b.head)) {
            if(!a.equals(b)) {
              add = false;
              break;
            }
          }
        }
        // do not substitute where the head appears in a binary rhs
        for(RuleTuple b : rules) {
          if(b.rhs.length != 2) 
            continue;
          if(b.rhs[0].equals(a.head) || b.rhs[1].equals(a.head)) {
            add = false;
            break;
          }
        }
        if(!add) 
          continue;

        before.add(a);
        System.out.println(">>> " + a.toString());
        
        for(RuleTuple b : rules) {
          // This reads rhs[0] of every rule, so an empty production here throws
          // ArrayIndexOutOfBoundsException. Rules starting with the head are replaced by the
          // head's own two symbols, and anything after the head in the rhs is dropped.
          if(b.rhs[0].equals(a.head)) {
            before.add(b);
            after.add(new RuleTuple(b.head, a.rhs.clone()));
          }
        }
        // A candidate that no rule starts with is passed over.
        if(after.size() == 0) {
          before.clear();
          continue;
        }
        // Only one head is handled per pass, because the sets being built must not be applied to
        // rules while it is still being iterated.
        break;
      }
      // Stops when no candidate is found.
      if(before.size() == 0 || after.size() == 0)
        return;
      
      log(before, after);
              
      rules.removeAll(before);
      rules.addAll(after);      
    }
  }

  /**
   * remove all empty productions allways on first occurance, then again
   * until no empty productions are left
   *
   * @return unmodified rules if nothing to be #done
   */
  public static Set<RuleTuple> eliminateEmptyProductions(Set<RuleTuple> rules) {
    Set<RuleTuple> newRules = null;

    newRules = rules;
    while(true) {
      // Each call removes one empty head. The result of that call becomes the input to the next,
      // until a call returns null because no empty rule is left.
      newRules = eliminateEmptyProduction(rules);
      if (newRules == null)
        break;
      rules = newRules;
    }

    return rules;
  }

  /**
   * remove all empty productions from first occurance
   * for a 'head' with two rhs appearances,
   * each 'rhs option' leads to three new rules 
   *
   * @return null of nothing to be #done
   */
  static Set<RuleTuple> eliminateEmptyProduction(Set<RuleTuple> rules) {
    Set<RuleTuple> newRules = new TreeSet<RuleTuple>();
    String emptyHead = null;
    for (RuleTuple rt : rules)
      if (0 == rt.rhs.length) {
        emptyHead = rt.head;
        break;
      }
    if (emptyHead == null)
      return null;
    
    for (RuleTuple rt : rules) {
      // Drops the empty rule itself. The variants built below stand in for it wherever the head
      // was used.
      if (rt.head.equals(emptyHead) && rt.rhs.length == 0)
        continue;

      // count how often the empytHead occures in a rule
      int countEmptySymbols = 0;
      for (int i = 0; i < rt.rhs.length; i++)
        if (emptyHead.equals(rt.rhs[i]))
          countEmptySymbols++;

      newRules.add(rt);
      if (countEmptySymbols == 1) {
        for (int i = 0; i < rt.rhs.length; i++) {
          if (emptyHead.equals(rt.rhs[i])) {
            // Example: A -> x E y with E empty keeps the rule and adds A -> x y.
            String rhs[] = new String[rt.rhs.length - 1]; // reduce length by one

            for (int j = 0; j < rt.rhs.length - 1; j++)
              if (j < i)
                rhs[j] = rt.rhs[j];
              else if (j >= i)
                rhs[j] = rt.rhs[j + 1]; // shift left p+1

            RuleTuple newRule = new RuleTuple(rt.head, rhs);
            newRules.add(newRule);
          }
        }
      } else if (countEmptySymbols == 2) {
        // The rule E: E E of the empty head itself is only kept as it is: E: E would be a loop and
        // E's empty rule is the one being removed. Any other A: E E gets A: E and an empty A below.
        if(rt.rhs.length == 2 && rt.head.equals(emptyHead))
          continue;
        String rhs1[] = new String[rt.rhs.length - 1];
        String rhs2[] = new String[rt.rhs.length - 1];
        // Example: A -> E x E gives x E (rhs1), E x (rhs2) and x (rhs3), together with the
        // original rule.
        String rhs3[] = new String[rt.rhs.length - 2];
        int countEmptySymbolsX = 0;
        for (int i = 0; i < rt.rhs.length; i++) {
          if (emptyHead.equals(rt.rhs[i])) {
            if (countEmptySymbolsX == 0)
              rhs2[i] = rt.rhs[i];     
            else if (countEmptySymbolsX == 1)
              rhs1[i - 1] = rt.rhs[i];     
          countEmptySymbolsX++;
          } else {
            // The index is shifted left by the number of empty symbols skipped so far for that
            // variant: rhs1 skips the first one, rhs2 skips the second, and rhs3 skips both.
            rhs1[i - (countEmptySymbolsX > 0 ? 1 : 0)] = rt.rhs[i];
            rhs2[i - (countEmptySymbolsX > 1 ? 1 : 0)] = rt.rhs[i];
            rhs3[i - countEmptySymbolsX] = rt.rhs[i];
          }
        }
        newRules.add(new RuleTuple(rt.head, rhs1));
        newRules.add(new RuleTuple(rt.head, rhs2));
        newRules.add(new RuleTuple(rt.head, rhs3));
      } else if (countEmptySymbols > 2)
        throw new RuntimeException("countEmptySymbols > 2 " + rt.toString());
    }
    return newRules;
  }

  /**
   * Print rules which <p>rule.start()</p> with <p>start</p>
   */
  public static void printRulesHierachy(String start, Set<RuleTuple> rules) {
    System.out.println("-------------Rules Hierachy------------");
    int bracket = start.indexOf('[');
    List<RuleTuple> list = new LinkedList<RuleTuple>();
    for (RuleTuple ruleTuple : rules) {
      // Only the part before "[" is compared, so related bracketed heads are listed as well. A "["
      // at position 0 is not treated as a bracket.
      if (ruleTuple.head.startsWith(bracket > 0 ? start.substring(0, bracket) : start))
        list.add(ruleTuple);
    }
    printRule(start, list, 0);
    System.out.println("-------------------------------------");
  }

  private static void printRule(String start, List<RuleTuple> list, int level) {
    for (RuleTuple ruleTuple : list) {
      if (ruleTuple.head.equals(start)) {
        System.out.println(Service.identln(level, ruleTuple.toString()));
        // a rule is not expanded again below itself, so recursive rules end
        List<RuleTuple> rest = new LinkedList<RuleTuple>();
        for (RuleTuple other : list) if (other != ruleTuple) rest.add(other);
        for (int i = 0; i < ruleTuple.rhs.length; i++)
          printRule(ruleTuple.rhs[i], rest, level + 1);
      }
    }
  }

  /**
   * print rules
   */
  public static void print(Set<RuleTuple> rules) {
    for (RuleTuple rule : rules) {
      System.out.println(rule.toString() + ";");
    }
  }

  /**
   * print rules selectivly 
   */
  public static void printSelectedRules(String select, Set<RuleTuple> rules) {
    System.out.println("-------------Rules---------------");
    for (RuleTuple rule : rules) {
      if (rule.toString().contains(select))
        System.out.println(rule.toString());
    }
    System.out.println("-------------------------------------");
  }

  
  
  public static boolean isEmptyHead(String head, Set<RuleTuple> rules) {
    // The whole closure is recomputed on every call.
    Set<String> symbols = emptyClosure(rules);
    return symbols.contains(head);
  }

  // determine heads which lead to a EMPTY-rule
  public static Set<String> emptyClosure(Set<RuleTuple> rules) {
    Set<String> emptySymbols = new HashSet<String>();
    for (RuleTuple rt : rules)
      if (rt.rhs.length == 0)
        emptySymbols.add(rt.head);
    
    // Fixed point: a head is nullable when every rhs symbol is already nullable. The loop stops
    // once a pass adds no new head.
    while (true) {
      Set<String> s = new HashSet<String>();
      for (RuleTuple rt : rules) {
        boolean add = true;
        for (String rhs : rt.rhs) {
          if (!emptySymbols.contains(rhs)) {
            add = false;
            break;
          }
        }
        if (add)
          s.add(rt.head);
      }
      if (emptySymbols.containsAll(s))
        break;
      emptySymbols.addAll(s);
    }
    
    return emptySymbols;
  }

  public static void main(String[] args) { 
    Set<RuleTuple> rules = new TreeSet<RuleTuple>();
      rules.add(new RuleTuple("xmltable[6912,6915)",new String[] { "string_literal","xmltable[6913,6915)"}));
    rules.add(new RuleTuple("xmltable[6913,6915)", new String[] {"xmltable_options", "')'"}));
    rules.add(new RuleTuple("xmltable_options", new String[] {"xmltable_options[3,24)"}));
    rules.add(new RuleTuple("xmltable_options", new String[] {"xmltable_options[3,24)"}));
    rules.add(new RuleTuple("xmltable_options[10,11)", new String[] {"COLUMNS"}));
rules.add(new RuleTuple("xmltable_options[15,16)", new String[] {"XML_table_column"}));
rules.add(new RuleTuple("xmltable_options[15,23)", new String[] {"xmltable_options[15,16)", "xmltable_options[16,23)"}));
rules.add(new RuleTuple("xmltable_options[16,23)", new String[] {}));
rules.add(new RuleTuple("xmltable_options[16,23)", new String[] {"xmltable_options[17,19)"}));
rules.add(new RuleTuple("xmltable_options[16,23)", new String[] {"xmltable_options[16,23)", "xmltable_options[16,23)"}));
rules.add(new RuleTuple("xmltable_options[17,18)", new String[] {"','"}));
rules.add(new RuleTuple("xmltable_options[17,19)", new String[] {"xmltable_options[17,18)", "xmltable_options[18,19)"}));
rules.add(new RuleTuple("xmltable_options[18,19)", new String[] {"XML_table_column"}));
rules.add(new RuleTuple("xmltable_options[3,24)", new String[] {"xmltable_options[3,6)", "xmltable_options[6,24)"}));
rules.add(new RuleTuple("xmltable_options[3,6)", new String[] {}));
rules.add(new RuleTuple("xmltable_options[3,6)", new String[] {"xmltable_options[4,5)"}));
rules.add(new RuleTuple("xmltable_options[4,5)", new String[] {"XML_passing_clause"}));
rules.add(new RuleTuple("xmltable_options[6,24)", new String[] {}));
rules.add(new RuleTuple("xmltable_options[6,24)", new String[] {"xmltable_options[7,23)"}));
rules.add(new RuleTuple("xmltable_options[7,15)", new String[] {"xmltable_options[10,11)"}));
rules.add(new RuleTuple("xmltable_options[7,23)", new String[] {"xmltable_options[7,15)", "xmltable_options[15,23)"}));

System.out.println(isEmptyHead("xmltable", rules));
System.out.println(isEmptyHead("xmltable_options", rules));

Set<RuleTuple> newRules1 = eliminateEmptyProductions(rules);

System.out.println(isEmptyHead("xmltable", newRules1));
System.out.println(isEmptyHead("xmltable_options", newRules1));

RuleTuple.printRules(newRules1);
  }
}
