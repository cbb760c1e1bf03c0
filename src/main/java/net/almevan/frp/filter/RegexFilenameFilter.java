package net.almevan.frp.filter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches filenames in directories using a regular expression.
 * 
 */
public class RegexFilenameFilter extends FrpBaseFilter implements Serializable, FilenameFilter {

    private Pattern pattern;
    private String regex;
    /**
     * When this is true, the path relative to rootFoler is matched, using '/' as separator,
     * instead of the bare name.
     */
    boolean matchFullpath = false;
    private int regexFlags;

    public RegexFilenameFilter(String regex, boolean ignoreCase) {
        super();
        this.regex = regex;
        this.regexFlags = this.getRegexFlags(ignoreCase);
        // The pattern is compiled once here. regex must already be a Java regex, and wildcards
        // have to be converted with simpleToRegex first.
        pattern = Pattern.compile(regex, regexFlags);
    }

    /**
     * Returns true if the specified name matches the regex pattern.
     */
    public boolean accept(File dir, String name) {

        String lookFor = null;
        if (matchFullpath) {
            /* Match the entire path: */
            StringBuffer buf = new StringBuffer();

            /* Make filestructure relative to rootfolder... */
            String fileStruct = dir.getPath() + File.separator;
            String normRootfolder = new File(this.rootFoler).getPath();
            // dir is rootFoler or lies below it. Example: root "C:\r", dir "C:\r\a\b" and name
            // "x.txt" give "a/b/x.txt"; dir "C:\r" gives "x.txt".
            fileStruct = fileStruct.substring(normRootfolder.length() + 1);

            // Backslashes become '/' so that one pattern serves both separator styles.
            buf.append(fileStruct.replace('\\', '/'));
            buf.append(name);
            lookFor = buf.toString();
        }
        else {
            /* match the filename only */
            lookFor = name;
        }

        /* Now match: */
        Matcher matcher = pattern.matcher(lookFor);
        // matches() requires the whole string to match, not just part of it.
        return matcher.matches();
    }

    public boolean accept(File filenames) {

        String lookFor = null;
        if (matchFullpath) {
            /* Get the structure relative to the root folder: */
            String fileStruct = filenames.getPath();
            String normRootfolder = new File(this.rootFoler).getPath();

            /* Make filestructure relative to rootfolder: */
            fileStruct = fileStruct.substring(normRootfolder.length() + 1);

            lookFor = fileStruct.replace('\\', '/');
        }
        else {
            /* Match the filename only: */
            lookFor = filenames.getName();
        }

        /* Now match: */
        Matcher matcher = pattern.matcher(lookFor);
        return matcher.matches();

    }

    public int getRegexFlags(boolean ignoreCase) {
        // DOTALL lets '.' and the wildcards '?' and '*' also match line terminators.
        return ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL;
    }

    /**
     * Converts a simplified filename wildcard pattern.
     * <p>
     * </p>
     * The source string is converted so that it can be used and compiled by the
     * regex compiler.
     * 
     * @param source
     *            String to convert
     * @return a regular expression, suitable for compilation with
     *         {@link Pattern#compile(String)}
     */
    public static String simpleToRegex(String source) {
        // Example: "*.log" becomes ".*\.log" and "a?.txt" becomes "a.\.txt".
        StringBuffer buf = new StringBuffer();

        int strlen = source.length();
        for (int i = 0; i < strlen; i++) {
            char chr = source.charAt(i);
            String convert = convertChar(chr);

            if (convert == null) {
                // character is not some that are converted
                // to regex - just add it as it is
                buf.append(chr);
            }
            else {
                // character is a part of regex syntax and
                // is replaced by regex-syntax
                buf.append(convert);
            }
        }
        return buf.toString();
    }

    /**
     * Only the characters listed here are changed, and every other character is copied as it is.
     */
    private static String convertChar(char chr) {
        switch (chr) {
            case ('.'):
                return "\\.";
            case ('\\'):
                return "\\\\";
            case ('^'):
                return "\\^";
            case ('$'):
                return "\\$";
            case ('{'):
                return "\\{";
            case ('|'):
                return "\\|";
            case ('['):
                return "\\[";
            case ('('):
                return "\\(";
            case (')'):
                return "\\)";
            case ('+'):
                return "\\+";

            // Convert wildcards
            case ('?'):
                return ".";
            case ('*'):
                return ".*";
            default:
                return null;
        }
    }

    public boolean isMatchFullpath() {
        return matchFullpath;
    }

    public void setMatchFullpath(boolean matchFullpath) {

        this.matchFullpath = matchFullpath;
    }

}
