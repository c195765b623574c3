/*
 * Compares strings approximately using Levenshtein edit distance scaled by string length.
 * chunkedMatch slides an input-sized window over a longer string. blockMatch pairs the non-trivial
 * lines of the shorter text, in order, with lines of the longer text.
 */
package unnamed;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public final class FuzzyMatcher {

	/**
	 * Returns distance divided by the length of s1; for example, distance 1 on a 10-character
	 * string gives 0.1. An empty s1 makes the double division yield Infinity or NaN.
	 */
	public static double similarity(final String s1, final Integer value) {
		return new Double(value) / new Double(s1.length());
	}

	public static boolean chunkedMatch(final String input,
			final String retrieved,
			final LevenshteinDistance fuzzyMatch) {
		boolean sim = false;
		if (input.length() > retrieved.length()) {
			return false;
		}
		int start = 0;
		int end = input.length();
		// The chunks run to the end of retrieved, so for input length 3 and retrieved length 7,
		// [0,3), [3,6) and [6,7) are checked.
		while (start < end) {
			final String retrievedPiece = retrieved.substring(start, end);
			final Integer apply = fuzzyMatch.apply(input, retrievedPiece);
			// Both ratios must be at most 0.1, so an input shorter than 10 characters matches only
			// a chunk it equals exactly. For example, "abc" against "abd" gives 1/3.
			sim = (similarity(input, apply) <= 0.1 && similarity(retrievedPiece, apply) <= 0.1);
			if (sim) {
				break;
			}
			start = end;
			end = Math.min(end + input.length(), retrieved.length());
		}

		return sim;
	}

	public static boolean blockMatch(final String str1,
			final String str2,
			final LevenshteinDistance fuzzyMatch) {
		boolean matched = false;
		// The length check is one-sided: it rejects only a str1 more than 25% longer than str2.
		// For example, 100 against 79 returns false.
		if (str1.length() * 0.8 > str2.length()) {
			return false;
		}

		String small = null;
		String large = null;

		if (str1.length() < str2.length()) {
			small = str1;
			large = str2;
		} else {
			small = str2;
			large = str1;
		}

		int nextLine = 0;
		int checkedLines = 0;
		int match = 0;
		final String[] smallSplit = small.split("\n");
		for (String smallStatement : smallSplit) {
			smallStatement = smallStatement.replaceAll("\r|\n|\t| ", "");
			final String[] largeLines = large.split("\n");
			// Lines of 5 or fewer characters after whitespace removal are not counted.
			if (StringUtils.isNotBlank(smallStatement) && smallStatement.length() > 5) {
				checkedLines++;
				for (int i = nextLine; i < largeLines.length; i++) {
					String ls;
					if (StringUtils.isNotBlank(ls = largeLines[i])) {
						String largeLine = ls.replaceAll("\r|\n|\t| ", "");
						final Integer apply = fuzzyMatch.apply(smallStatement, largeLine);
						if (similarity(smallStatement, apply) <= 0.5 && similarity(largeLine, apply) <= 0.5) {
							match++;
							// The search resumes after the matched line, so matches must appear in
							// the same order in both texts.
							nextLine = i;
							nextLine = nextLine + 1;
							break;
						}
					}
				}
			}
		}

		// More than half of the counted lines must match: 3 of 4 passes, 2 of 4 fails. With no
		// counted lines, 0 > 0 is false.
		if (match > checkedLines * 0.5) {
			matched = true;
		}
		return matched;
	}
}
