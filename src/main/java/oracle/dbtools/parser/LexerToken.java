/*
 * Splits text into tokens in one left-to-right pass. At each position the first character chooses
 * the kind: white space, identifier, number, quoted literal, block or line comment, or a
 * one-character operation. The run is then extended to the end of that kind, and the token keeps
 * its text and its offsets. White space and comments are dropped unless the caller asks to keep
 * them, and quotes and comments are scanned only when quotedLiterals is set.
 */
package oracle.dbtools.parser;

import java.util.LinkedList;

/**
 * A token of SQL or PL/SQL text; begin and end are offsets into the text, end exclusive.
 */
public class LexerToken {
    public String content;
    public int begin;
    public int end;
    public Token type;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    /**
     * Tokens without white space and comments.
     */
    public static LinkedList<LexerToken> parse(String text) {
        return parse(text, false, true);
    }

    /**
     * keepWhiteSpaceAndComments keeps WS, COMMENT and LINE_COMMENT tokens in the list.
     * Without quotedLiterals, quotes, "/*" and "--" are read as one-character operations.
     */
    public static LinkedList<LexerToken> parse(String text, boolean keepWhiteSpaceAndComments, boolean quotedLiterals) {
        LinkedList<LexerToken> ret = new LinkedList<LexerToken>();
        int n = text.length();
        int pos = 0;
        // Each pass consumes at least one character, because end starts at pos+1; any character
        // that no case claims becomes a one-character OPERATION.
        while (pos < n) {
            char c = text.charAt(pos);
            int end = pos + 1;
            Token type;
            if (Character.isWhitespace(c)) {
                while (end < n && Character.isWhitespace(text.charAt(end)))
                    end++;
                type = Token.WS;
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#') {
                while (end < n && isIdentifierPart(text.charAt(end)))
                    end++;
                type = Token.IDENTIFIER;
            } else if (Character.isDigit(c)) {
                end = number(text, pos);
                type = Token.DIGITS;
            } else if (quotedLiterals && (c == '\'' || c == '"')) {
                // A literal with no closing quote runs to the end of the text; in 'it''s' the
                // doubled quote is skipped as a pair and the literal ends at the last quote.
                while (end < n) {
                    if (text.charAt(end) == c) {
                        // a doubled quote inside the literal stands for the quote itself
                        if (end + 1 < n && text.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        end++;
                        break;
                    }
                    end++;
                }
                type = c == '\'' ? Token.QUOTED_STRING : Token.DQUOTED_STRING;
            } else if (quotedLiterals && c == '/' && pos + 1 < n && text.charAt(pos + 1) == '*') {
                int close = text.indexOf("*/", pos + 2);
                // An unclosed block comment runs to the end of the text.
                end = close < 0 ? n : close + 2;
                type = Token.COMMENT;
            } else if (quotedLiterals && c == '-' && pos + 1 < n && text.charAt(pos + 1) == '-') {
                // The line comment stops before the newline, which then starts a WS token.
                while (end < n && text.charAt(end) != '\n')
                    end++;
                type = Token.LINE_COMMENT;
            } else
                type = Token.OPERATION;
            if (keepWhiteSpaceAndComments || type != Token.WS && type != Token.COMMENT && type != Token.LINE_COMMENT)
                ret.add(new LexerToken(text.substring(pos, end), pos, end, type));
            pos = end;
        }
        return ret;
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * The end of a number literal such as 10, 0.20 or 1e1d; in 1..10 the first number is 1.
     */
    private static int number(String text, int pos) {
        int n = text.length();
        int end = digits(text, pos);
        // The fraction is read only when a digit follows the dot, so in 1.e the number is just 1.
        if (end + 1 < n && text.charAt(end) == '.' && Character.isDigit(text.charAt(end + 1)))
            end = digits(text, end + 1);
        if (end < n && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
            int exp = end + 1;
            if (exp < n && (text.charAt(exp) == '+' || text.charAt(exp) == '-'))
                exp++;
            // The exponent is taken only when digits follow the optional sign; in 1e+x the number
            // stays 1.
            if (exp < n && Character.isDigit(text.charAt(exp)))
                end = digits(text, exp);
        }
        // A trailing f, F, d or D joins the number only when no identifier character follows it:
        // 1d is one token, while 1day is the number 1 and the identifier day.
        if (end < n && "fFdD".indexOf(text.charAt(end)) >= 0 && (end + 1 == n || !isIdentifierPart(text.charAt(end + 1))))
            end++;
        return end;
    }

    private static int digits(String text, int pos) {
        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
            pos++;
        return pos;
    }

    public String toString() {
        return content + "[" + begin + "," + end + ")" + type;
    }
}
