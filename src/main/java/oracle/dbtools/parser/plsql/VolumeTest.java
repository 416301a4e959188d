/*
 * Volume-tests the PL/SQL CYK parser on source text read over JDBC. The static initializer chooses
 * a query by isSQL, opens the connection and leaves a result set positioned for the reader; next
 * dispatches to nextPLSQL or nextSQL, which share rs and rowsUsedUp. main parses each unit in
 * turn, prints progress every ten units, and stops at the first unit whose whole-input chart cell
 * lacks compilation_unit or whose exception message does not mention "Skipped".
 */
package oracle.dbtools.parser.plsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

public class VolumeTest 
{
  /**
   * Chooses between reading single SQL statements and reading package-body source line by line.
   */
  static boolean isSQL = false;
  private static Connection c = null;
  private static String query = null;
  private static ResultSet rs = null;
  static{try{
  	      Class.forName ("oracle.jdbc.OracleDriver");
  	      if(isSQL){
  	      c  = DriverManager.getConnection ("jdbc:oracle:thin:@dbhost.example:1526:VIS","sqlrepo","<password>");
          query = "select sql_text||';' from statements\n"
          + "where sql_id between 0 and 20000\n"
     	  + "and length(sql_text) between 1000 and 5000\n"
          + "and sql_text not like '%:symbolic_arguments:i_symargs%'\n"
          + "and sql_text not like '%for update of order_number%'\n"
          + "and sql_text not like '%and service_line_id = :B2 for update of unit_effectivity_id%'\n"
          + "order by sql_id";
  	      }
    	  else{
    	  c  = DriverManager.getConnection ("jdbc:oracle:thin:@dbhost2.example:1552:seed120","apps_read_only","<password>");
          query = "select * from dba_source\n"
          + "where owner = 'APPS'\n"
          + "and type = 'PACKAGE BODY'\n"
          + "and name like 'AMS%'"
     	  + "order by name,line";
    	  }
          rs = c.prepareStatement(query).executeQuery();
          // nextPLSQL reads the current row before advancing, so the cursor must already stand on
          // a row; nextSQL advances before it reads.
          if(!isSQL) rowsUsedUp = !rs.next();//a dummy next
  	   } 
  	   catch(Exception e){ throw new RuntimeException("failed to connect to database");}
  	   }
 
     private static boolean rowsUsedUp;
     /**
      * Appends the text of successive rows until it reaches the next row whose line is 1; the
      * counter lets the loop pass the line-1 row that starts the current unit.
      */
     public static String nextPLSQL() throws Exception {
      if(rowsUsedUp) return null;
      StringBuffer string = new StringBuffer();
      int line = 0;
      while(rs.getInt("line")!=1||line==0) {
            line++;
            string.append(rs.getString("text"));
            // Running out of rows ends the current unit, and the following call then returns null.
            if(!rs.next()) {rowsUsedUp = true; break;}
      }
      return string.toString();
     }

     public static String nextSQL() throws Exception {
      if(rs.next())  return rs.getString(1);
      return null;
     }

    public static String next() throws Exception{
      if(isSQL) return nextSQL();
      return nextPLSQL();
    } 

    public static void main(String args[]) throws Exception{
	  Set<Integer> compileUnit = new TreeSet<Integer>();
	  // Only in PL/SQL mode is a target symbol registered; a unit counts as parsed when its
	  // whole-input cell holds that symbol.
	  if(!isSQL) compileUnit.add(PlsqlCYK.getInstance().getSymbol("compilation_unit"));
	  int passed = 0;
      //for all code samples from database
      String sql = null;
	  long parse_time = 0;
	  int allUnmergedNodes = 0;
	  
   //Main test loop
   while ( null != (sql = next())) {
               passed++;
		if(passed%10 == 0){
			System.out.println("============== "+passed+" ==============");
			System.out.println("Cumulative parse time: "+(parse_time));
			System.out.println("Cumulative member count: "+(allUnmergedNodes));
		}
		try{
        	long a = System.currentTimeMillis();
			int[] wholeInputCell = parse(sql); 
			long b = System.currentTimeMillis();
			// parse_time adds up the full parse call for each unit, tokenizing and chart setup
			// included.
			parse_time+= (b - a);
			boolean notFound = true;
			for(int sym: compileUnit){
				for(int y : wholeInputCell) if(Service.Y(y)==sym) notFound = false;
				}
			// A unit that did not reduce to the target symbol is printed and ends the run.
			if(!notFound) continue;
			System.out.println(sql);
			return;
			}
		catch(Exception e){
			System.out.println(passed);
			System.out.println(e.getMessage());
		// Exceptions whose message contains "Skipped" only skip that unit; any other prints the
		// source and stack trace and stops the loop.
		if(e.getMessage()!=null&&e.getMessage().contains("Skipped")) continue;
		System.out.println(sql);
		e.printStackTrace();
		break;
		}
       }
     }
  
	static int[] parse(String txt)
	throws Exception
	{
		LinkedList<LexerToken> tokens = LexerToken.parse(txt);
        CYK instance = getInstance();
		Matrix chart = instance.initArray1( tokens);
	  	int start = 0;
	    int finish = chart.size();
	    int length = chart.size()+1;
        TreeMap removed = new TreeMap();
       	// Only the closure is timed here.
       	long b = System.currentTimeMillis();
	    getInstance().closure(chart,start,length,removed,-1);//transitive closure
        long c = System.currentTimeMillis();
  		// This cell holds the packed entries for the span from the first to the last token, and
  		// Service.Y of an entry gives the symbol that main checks.
  		int[] wholeInputCell = chart.get(Service.pair(start,finish));
        System.out.print("txt.length="+txt.length());
        System.out.print(", #tokens="+finish);
        System.out.println(", time = "+(c-b));
		return wholeInputCell;
	}


private static CYK getInstance() {
	if(isSQL) return null;
	return PlsqlCYK.getInstance();
}
}
