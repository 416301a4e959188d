/*
 * Stamps SQL statements in source files with a marker comment. walkDir recurses through a
 * directory tree and hands each file to rewrite, which filters by extension, lexes the text,
 * groups tokens with StackParser and asks getInsertionsPoints which token indexes begin a
 * statement. After each such token it inserts the prefixed comment with six random characters,
 * unless one with the same prefix already follows, then writes the file back; counters accumulate
 * across files for log.
 */
package oracle.dbtools.parser.plsql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.util.Service;

/*
Stamps every SQL statement in files with matching extensions
with a comment holding the prefix and a random 6-character id.
*/

public class SqlId {
	
    public int fileCnt=0;
    private int sqlCnt;
    private int changeCnt;
    private String prefix = " ";
	private Set<String> fileExtensions;
    
    public void walkDir (File dir) throws FileNotFoundException, Exception {
        if (dir.isDirectory()) {
                File listFile[] = dir.listFiles();
                for (int i=0; i<listFile.length; i++) {
                        walkDir(listFile[i]);
                }
        } else {
                rewrite(dir);
        }
    }


    public SqlId(String prefix,Set<String> fileExtensions){
    	sqlCnt = 0;
	    changeCnt = 0;
    	this.prefix = prefix;
		this.fileExtensions = fileExtensions;
    }
    public void rewrite (File file) throws FileNotFoundException, Exception  {
    	String UUIDSTAMP = " /* "+prefix;

    	String fileName = file.getName();		
    	
    	// Names of four characters or fewer are skipped, as are names with no dot or fewer than
    	// three characters after the last dot: for abcd.ps, pos 4 equals length 7 minus 3, so it
    	// returns.
    	if(fileName.length()>4){
	    	int pos = fileName.lastIndexOf('.');
	    	    	
	    	if(pos<0 || pos >= fileName.length()-3)
	    		return;
	    	// Lower-cased into a pattern such as *.pls, so extension case does not matter; *.* in
	    	// the set accepts any extension.
	    	String netFextension = "*"+fileName.substring(pos).toLowerCase();
	    	if(fileExtensions.contains("*.*")||fileExtensions.contains(netFextension)) {
	    	
		    	String source = Service.readFile(new FileInputStream(file));
				LinkedList<LexerToken> lexerTokens = LexerToken.parse(source); //1) tokenize
				LazyNode groupNode = StackParser.parse(lexerTokens);//2) group
				List<Integer> insertionPoints = getInsertionsPoints(groupNode,lexerTokens);
		
				int ix = -1;
				int copyfrom = 0;
				StringBuilder rewritten = new StringBuilder();
				for(LexerToken lt:lexerTokens){
					ix++;
					if(!insertionPoints.contains(ix))
						continue;
					sqlCnt++;
					// already stamped
					if(UUIDSTAMP.equals(
									source.substring(lt.end, Math.min(source.length(), lt.end+UUIDSTAMP.length()))
							)
					)
						continue;
					// Copies up to this token's end and moves copyfrom there, so the final append
					// writes only the remainder.
					rewritten.append(source.substring(copyfrom,lt.end)); 
						copyfrom=lt.end;
						String uuid6 = UUID.randomUUID().toString().substring(0, 6);	
						rewritten.append(UUIDSTAMP+uuid6+" */ ");
					changeCnt++;
				}
				
				rewritten.append(source.substring(copyfrom));
	
				// The file is rewritten whenever its extension matches, even if nothing was
				// stamped.
				FileWriter fw = new FileWriter(file);
			    BufferedWriter bw = new BufferedWriter(fw);
			    
			    bw.write(rewritten.toString());
			    
			    bw.close();
				fileCnt++;
	    	}
    	}
	}

	/**
	 * A node starting with a DML keyword yields its own first token and its children are not
	 * visited, so nested statements get no separate stamp. Cursor and FOR nodes yield the first
	 * select token in their range; other nodes defer to their children. The list need not be
	 * ascending, since rewrite only tests membership.
	 */
	private static List<Integer> getInsertionsPoints(LazyNode groupNode, LinkedList<LexerToken> tokens) {
		List<Integer> pointsOrdered = new LinkedList<Integer>();
		if("insert".equalsIgnoreCase(groupNode.startToken)
		|| "update".equalsIgnoreCase(groupNode.startToken)
		|| "delete".equalsIgnoreCase(groupNode.startToken)
		|| "select".equalsIgnoreCase(groupNode.startToken)
		|| "with".equalsIgnoreCase(groupNode.startToken)
		|| "merge".equalsIgnoreCase(groupNode.startToken)
		)
			pointsOrdered.add(groupNode.from);
		else if("cursor".equalsIgnoreCase(groupNode.startToken)
			 || "for".equalsIgnoreCase(groupNode.startToken)
		) {
			int from =groupNode.from;
			int to =groupNode.to;
			
			// For FOR the select search narrows to the first child's span, and the other children
			// are searched recursively.
			if("for".equalsIgnoreCase(groupNode.startToken)) {
				int child_ix = -1;
				for(LazyNode child:groupNode.shallowChildren()) {
					child_ix++;
					if(child_ix==0) {
						from = child.from;
						to = child.to;
						continue;	
					}				
					pointsOrdered.addAll(getInsertionsPoints(child, tokens));
				}			
			}
			int ix=-1;
			for(LexerToken token:tokens){
				ix++;
				if(ix>=to)
					break;
				if(ix<from)
					continue;
				if("select".equalsIgnoreCase(token.content)) {
	    			pointsOrdered.add(ix);
	    			break;
	    		}
			}
		}
		else
			for(LazyNode child:groupNode.shallowChildren()){
				pointsOrdered.addAll(getInsertionsPoints(child, tokens));
			}
		return pointsOrdered;
	}

	/**
	 * One argument names the directory and an optional second sets the prefix; only .plb, .pls and
	 * .pkb files are processed.
	 */
	public static void main(String[] args) throws Exception { 
         //specify the path of a directory 
	    switch(args.length) {
	     case 1: case 2:
	    	File dir = new File(args[0]);  
			Set<String> fileExtensions = new HashSet<String>();
	    	fileExtensions.add("*.plb");
	    	fileExtensions.add("*.pls");
	    	fileExtensions.add("*.pkb");
	    	SqlId lparser = new SqlId(" ",fileExtensions);
	
	    	if (!dir.exists())
	                System.out.println ("Specified directory does not exist.");
	        if(args.length==2)
	        	lparser.prefix=args[1];
	        lparser.walkDir(dir);
	        System.out.println(lparser.log());
    		return;
	    default: System.out.println("Usage: java -jar <utils-nodeps.jar> \n"
	    		+ "<directory> <prefix> \ne.g. \njava -jar C:\\sqld\\sqldeveloper\\lib\\oracle.sqldeveloper.utils-nodeps.jar\n"
	    		 		+ "C:\\Apex_code APEX");
		
	    	return;
	    }	     
    }

	public  String log() {
		return "Processed "+fileCnt+ " files, found "+sqlCnt+ " statements, stamped "+changeCnt+ " of them";
	}
		
}
