/*
 * Helpers for file-name and path strings: a regex strips everything up to the last dot to get an
 * extension, a character-set scan checks names against a fixed list of characters, a path is split
 * on the platform separator, and a throwable's stack trace is rendered into a String. Both
 * containsAnyChar overloads treat null input as "no match", and the String overload hands off to
 * the char[] overload.
 */
package com.valrezo.tools;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class FileNameUtils {
	static final String nulReplacement = Character.toString((char) 1984);
	static final String quoteChar = Character.toString('"');
	static final String quoteReplacement = Character.toString((char) 1985);
	static final String asteriskChar = Character.toString('*');
	static final String asteriskReplacement = Character.toString((char) 1986);
	static final String colonChar = Character.toString(':');
	static final String colonReplacement = Character.toString((char) 1987);
	static final String lessThanChar = Character.toString('<');
	static final String lessThanReplacement = Character.toString((char) 1988);
	static final String greaterThanChar = Character.toString('>');
	static final String greaterThanReplacement = Character.toString((char) 1989);
	static final String questionChar = Character.toString('?');
	static final String questionReplacement = Character.toString((char) 1990);
	static final String pipeChar = Character.toString('|');
	static final String pipeReplacement = Character.toString((char) 1991);
	static final String backslashChar = Character.toString('\\');
	static final String backslashReplacement = Character.toString((char) 1992);
	static final String slashChar = Character.toString('/');


	/**
	 * Returns the extension of a filename (the part after the last dot)
	 */
	public static String getExtension(String filename) {
		// The greedy ".*\." removes everything up to and including the last dot, so "a.tar.gz"
		// gives "gz". A name with no dot comes back whole, and "dir.x/file" gives "x/file" because
		// the dot may sit in a parent folder.
		return filename.replaceAll(".*\\.", "");
	}

	/**
	 * Checks the specified file name for invalid characters.
	 */
	public static boolean hasInvalidFileNameChar(String filename) {
		// invalid characters of the file name itself
		return containsAnyChar(filename, "\0\"*?<>|\\:");
	}

	/**
	 * Checks if a string contains any of the specified characters.
	 */
	public static boolean containsAnyChar(final String text,
			final String searchChars) {
		// A null text or a null search set counts as no match instead of throwing.
		if (text == null || searchChars == null) {
			return false;
		}
		return containsAnyChar(text, searchChars.toCharArray());
	}

	/**
	 * Only one leading and one trailing separator are stripped, so "/a/b/" gives ["a","b"] and "/"
	 * gives [""]. Pattern.quote makes the separator match literally, since split takes a regex. A
	 * null path throws.
	 */
	public static String[] splitPath(String path) {
		if (path.startsWith(File.separator)) {
			path = path.substring(1);
		}
		if (path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		return path.split(Pattern.quote(File.separator));
	}

	/**
	 * Checks if a string contains any of the specified characters.
	 */
	public static boolean containsAnyChar(final String text,
			final char[] searchChars) {
		if (text == null || searchChars == null) {
			return false;
		}
		final int textLength = text.length();
		final int searchLength = searchChars.length;
		// Compares every text char against every search char and returns on the first hit. An
		// empty text or an empty search set gives false.
		for (int i = 0; i < textLength; i++) {
			final char ch = text.charAt(i);
			for (int j = 0; j < searchLength; j++) {
				if (searchChars[j] == ch) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Prints the trace into a StringWriter through a PrintWriter. Any exception while printing is
	 * swallowed, and the preset fallback text is returned instead, which is also what a null
	 * argument gives.
	 */
	public static String stackTraceToString(Throwable e)
	{
		String result = "bad stack2String";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.flush();
			sw.flush();
			result = sw.toString();
		}
		catch(Exception ex)
		{}
		return result;
	}
}
