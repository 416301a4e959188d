/*
 * Static helpers for file and resource reading, copying a file out of a jar or directory,
 * identifier case and quoting rules, packing two ints into one int or long, and a reversible
 * two-letter encoding of characters. No state is shared between the methods. The 16-bit helpers
 * are built to work together: pair builds the value, X and Y take it apart, decrPair steps both
 * halves, and toArray fills an array with pair values. profile starts a background thread that
 * prints stack samples of the calling thread.
 */
package oracle.dbtools.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

public class Service {
    
    /**
     * Prints handleMixedCase results for an unquoted name, a quoted name, and a dotted quoted
     * name.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(Service.handleMixedCase("emp"));
        System.out.println(Service.handleMixedCase("\"DOT.DOt\""));
        System.out.println(Service.handleMixedCase("\"HR\".\"DOT.DOT\""));
    }
    
    public static String readFile( Class clazz, String resourceName) throws Exception {
        // The name is resolved relative to clazz by Class.getResource, and the stream is closed by
        // the InputStream overload.
        return readFile( clazz.getResource(resourceName).openStream());
    }
    
    public static String readFile( String fileName) throws Exception {
        return readFile( new FileInputStream(fileName));
    }
    
    /**
     * Reads the whole stream into memory and closes it, including a stream the caller passed in.
     */
    public static String readFile( InputStream is) throws Exception {
        int size = 4096;
        byte[] b = new byte[size];
        int bytesRead = 0;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bis = new BufferedInputStream(is);
            bytesRead = bis.read(b, 0, b.length);
            while (bytesRead != -1) {
                // The bytes are decoded with the default charset once they are all read, so no
                // multi-byte character is split between two reads.
                bytes.write(b, 0, bytesRead);
                bytesRead = bis.read(b, 0, b.length);
            }
        } finally {
            if (bis != null)
                bis.close();
        }
        return bytes.toString();
    }

    public static void copy(URL source, String dirDest) {
        JarFile jar = null;
        InputStream is = null;
        try {
            String sourceFileLocation;
            // Jar URLs have the form jar:file:<path>!/<entry>; the path sits before '!' and the
            // entry after "!/". The path is URL-encoded, so it is read as a file: URI.
            if (source.toString().startsWith("jar:file:")) {
                int bangPos = source.toString().indexOf('!');
                // The text between "jar:" and '!' is a file: URI, so File(URI) decodes escapes
                // such as %20 into a plain path.
                String libraryPath = new File(new URI(source.toString().substring("jar:".length(), bangPos))).getPath();
                jar = new JarFile(libraryPath);

                // gets the entry from the jar file by the part of the URL after "!/"
                JarEntry library = jar.getJarEntry(source.toString().substring(bangPos + 2));

                is = jar.getInputStream(library);

                sourceFileLocation = library.getName();

            } else {
                sourceFileLocation = new File(source.toURI()).getPath();
                is = new FileInputStream(sourceFileLocation);
            }
            sourceFileLocation = new File(sourceFileLocation).getName();
            // The target is dirDest plus the bare file name, and an existing file there is
            // overwritten.
            try (OutputStream os = new FileOutputStream(new File(dirDest + File.separator + sourceFileLocation))) {
                byte[] buffer = new byte[1024];
                int length;
                // copy the file content in bytes
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad URI or a missing file, comes back as one unchecked
            // exception that holds the cause.
            throw new RuntimeException("failed to copy " + source + " to " + dirDest, e);
        } finally {
            // Errors on close are ignored, so they never hide the copy's own result.
            try {
                if (is != null)
                    is.close();
                if (jar != null)
                    jar.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps the empty string to null and returns any other value, null included, unchanged.
     */
    public static String toNull(String pre) {
        return "".equals(pre) ? null : pre;
    }

    /**
     * Puts indent spaces before str, so an indent of zero or less returns str as it is.
     */
    public static String identln(int indent,String str) {
        StringBuffer buf=new StringBuffer();
        for(int i=0;i<indent;i++)
            buf.append(" ");
        buf.append(str);
        return buf.toString();
    }
    
    /**
     * val2 goes in the high 16 bits and val1 in the low 16. val1 is not masked, so it must lie in
     * 0..65535 for X and Y to give it back. Example: pair(3,2) = 2*65536+3 = 131075.
     */
    public static int pair(int val1,int val2) {
        return (val2<<16)|val1;
    }

    /**
     * The shift keeps the sign, so Y(131075) is 2.
     */
    public static int Y(int value) {
        return value>>16;
    }
    
    /**
     * Keeps the low 16 bits, so X(131075) is 3.
     */
    public static int X(int value) {
        return (value)&0xFFFF;
    }
    
    /**
     * val1 is sign-extended when widened, so lY gives back val2 only when val1 is not negative. lX
     * always gives back val1.
     */
    public static long lPair(int val1,int val2) {
        return (((long)val2)<<32)|val1;
    }
    
    public static int lY(long value) {
        return (int)(value>>32);
    }
    
    public static int lX(long value) {
        return (int)(value);
    }
    
    /**
     * Takes one from each half. pair(3,2)-65536-1 = 65538 = pair(2,1). X must be above zero, or
     * the borrow reaches the high half.
     */
    public static int decrPair(int value) {
        return value-(1<<16)-1;
    }
    
    
    
    
    /**
     * Quoted tokens lose their quotes and keep their case, and all other tokens are upper-cased.
     * The token texts are joined with nothing between them.
     */
    public static String handleMixedCase(String tmp) {
       List<LexerToken> tokens=LexerToken.parse(tmp,true,true);
       StringBuilder buffer=new StringBuilder();
       for(LexerToken token:tokens) {
            String str=token.content;
            String result=token.type==Token.DQUOTED_STRING?
                    str.substring(1, str.length()-1):
                        str.toUpperCase();
            buffer.append(result);
       }
       return buffer.toString();
    }
    
 

    /**
     * Wraps s in double quotes when it starts with a digit or an underscore, or when it holds any
     * character other than A-Z, 0-9, $, # and _. For example, "emp" becomes "\"emp\"" and "EMP_1"
     * stays as it is. Text that already starts with a quote, and the empty string, are returned
     * unchanged.
     */
    public static String addDoubleQuote(String s) {
        boolean decide = false;
        String unquotedFriendly = "$#_";
        if (!s.startsWith("\"") && !decide) {
            char cc[] = new char[s.length()];
            s.getChars(0, cc.length, cc, 0);
            if (cc.length > 0 && '0' <= cc[0] && cc[0] <= '9') {
                decide = true;
            } else {
                for (char c : cc) {
                    if (unquotedFriendly.indexOf(c) >= 0) {
                        continue;
                    } else if ('0' <= c && c <= '9') {
                        continue;
                    } else if ('A' <= c && c <= 'Z') {
                        continue;
                    }
                    decide = true;
                    break;
                }
            }
        }
        if (s.startsWith("_")) {
          decide = true;
        }
        return decide ? MessageFormat.format("\"{0}\"", s) : s;
    }

    /**
     * Each char becomes two chars, so the output is twice as long as s.
     */
    public static String into2chars(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            sb.append(into2chars(s.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Reads the input two chars at a time and returns null if the length is odd. Null input also
     * gives null.
     */
    public static String from2chars(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char[] d = new char[2];
            d[0] = s.charAt(i++);
            if (i >= s.length()) {
                return null;
            }
            d[1] = s.charAt(i++);
            sb.append(from2chars(d));
        }
        return sb.toString();
    }

    /**
     * The low nibble comes first and the high part second, each added to 'F'. For 'A' (65):
     * 65%16=1 gives 'G' and 65/16=4 gives 'J', so the result is "GJ".
     */
    static char[] into2chars(char c) {
        char[] ret = new char[2];
        ret[0] = (char) ('F' + periodicRemainder(c, 16));
        ret[1] = (char) ('F' + periodicDivision(c, 16));
        return ret;
    }

    static char from2chars(char[] ret) {
        // Undoes into2chars: 16*('J'-'F') + ('G'-'F') = 16*4 + 1 = 65.
        return (char) (16 * (ret[1] - 'F') + (ret[0] - 'F'));
    }

    /**
     * A negative remainder is moved into 0..n-1, so periodicRemainder(-1,16) is 15. A char is
     * never negative, so for a char this is plain %.
     */
    static int periodicRemainder(int i, int n) {
        int ret = i % n;
        if (ret < 0) {
            ret += n;
        }
        return ret;
    }

    static int periodicDivision(int i, int n) {
        int ret = i / n;
        if (ret < 0) {
            ret -= 1;
        }
        return ret;
    }

    
    /**
     * Each entry goes into the high half and modType into the low half. The order of the array
     * follows the set's iteration order.
     */
    public static int[] toArray(Set<Integer> src,int modType) {
        int[] ret=new int[src.size()];
        int i=0;
        for(int entry:src) {
            ret[i++]=pair(modType,entry);
        }
        return ret;
    }
    
    /**
     * Every granularity ms, until duration ms have passed, prints the time elapsed and up to five
     * top stack frames of each thread whose name matches the caller's name. An interrupt only ends
     * the current sleep, and sampling goes on.
     */
    public static void profile(final int duration,final int granularity) {
        final String threadname=Thread.currentThread().getName();
        new Thread () {
            public void run() {
                long now=System.currentTimeMillis();
                while(System.currentTimeMillis()<now+duration) {
                    try {
                        Thread.sleep(granularity);
                        ThreadInfo[] sts=(ManagementFactory.getThreadMXBean()).dumpAllThreads(true,true);
                        System.out.println("================="+(System.currentTimeMillis()-now));
                        for(ThreadInfo st:sts) {
                            if(threadname.equals(st.getThreadName())) {
                                StackTraceElement[] btr=st.getStackTrace();
                                for(int i=0;i<5;i++) {
                                    if(i<btr.length)
                                    System.out.println(btr[i].toString());
                                }
                            }
                        }
                    } catch(InterruptedException error) {
                        
                    }
                }
            }
        }.start();
    }
}
