package com.tallarix.common.util;

import java.util.Comparator;

/**
 * Orders the strings of objects so that runs of digits compare by their numeric value: "a2" comes
 * before "a10". Other text compares ignoring case; null comes first.
 */
public class StringNumberComparator<T> implements Comparator<T> {
	private static final StringNumberComparator<Object> defaultComparator = new StringNumberComparator<Object>();

	public static StringNumberComparator<Object> getDefault() {
		return defaultComparator;
	}

	@Override
	public int compare(T o1, T o2) {
		if (o1 == null || o2 == null)
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);

		String a = o1.toString();
		String b = o2.toString();
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			int endA = endOfRun(a, i);
			int endB = endOfRun(b, j);
			String runA = a.substring(i, endA);
			String runB = b.substring(j, endB);
			int result;
			// A digit run compared with a run of letters compares as text, ignoring case.
			if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j)))
				result = compareNumbers(runA, runB);
			else
				result = runA.compareToIgnoreCase(runB);
			if (result != 0)
				return result;
			i = endA;
			j = endB;
		}
		// One string is a prefix of the other in this order; the shorter remainder comes first,
		// and equal ones are told apart by case or leading zeros.
		int result = (a.length() - i) - (b.length() - j);
		// The case-sensitive tie-break makes 0 mean equal strings. For example, "a01" and "a1" are
		// told apart here.
		return result != 0 ? result : a.compareTo(b);
	}

	/**
	 * @return the end of the run of digits, or of other characters, that starts at the index
	 */
	private static int endOfRun(String s, int start) {
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits)
			end++;
		return end;
	}

	/**
	 * Compares two runs of digits by value, whatever their length.
	 */
	private static int compareNumbers(String a, String b) {
		// Leading zeros are stripped, keeping one digit ("000" becomes "0"). A longer run is then
		// the larger number, so "010" is greater than "9", with no overflow at any length.
		a = a.replaceFirst("^0+(?=.)", "");
		b = b.replaceFirst("^0+(?=.)", "");
		if (a.length() != b.length())
			return a.length() - b.length();
		return a.compareTo(b);
	}
}
