package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A string fixer that replaces every match of a pattern with a value worked out from the match and
 * a context. Registered with the {@link StringFixerRegistry}.
 */
public abstract class StringFixerRegex {
	private final Pattern pattern;

	protected StringFixerRegex(Pattern pattern) {
		this.pattern = pattern;
	}

	/**
	 * Replaces every match in the text; a match whose replacement is null is removed.
	 */
	public String fix(String text, ISimpleContext context) {
		Matcher match = pattern.matcher(text);
		// Without any match the same text is returned and nothing is built.
		if (!match.find())
			return text;

		StringBuilder sb = new StringBuilder();
		do {
			String replacement = getReplacementValue(context, match);
			// quoteReplacement makes $ and \ in the value literal instead of group references. A
			// null replacement removes the match.
			match.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? "" : replacement));
		} while (match.find());
		match.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @return the text that replaces the current match, or null to remove it
	 */
	protected abstract String getReplacementValue(ISimpleContext context, Matcher match);
}
