package com.tallarix.common.util.stringfixers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.ISimpleContextAttributes;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the %...% placeholders of attribute values against a context. Built in are
 * %const['key']% (the shared lookup table), %const['id']['key']% (the lookup table of that id) and
 * %panel-path[path]% (the path resolved against the document of the context, as a URI). Further
 * fixers, such as the script evaluation of %eval[...]%, are added with {@link #registerFixer}.
 */
public class StringFixerRegistry {
	private static final StringFixerRegistry singleton = new StringFixerRegistry();

	/**
	 * Copy-on-write lets registerFixer run while fixID iterates, without
	 * ConcurrentModificationException. A running loop sees the fixers as they were when it began.
	 */
	private final List<StringFixerRegex> fixers = new CopyOnWriteArrayList<StringFixerRegex>();

	public static StringFixerRegistry getSingleton() {
		return singleton;
	}

	private StringFixerRegistry() {
		// \Q...\E quotes the literal parts. For example, %const['title']% is replaced by "title"
		// from the shared table.
		registerFixer(new LookupFixer("\\Q%const['\\E([A-Za-z0-9_.\\-]+)\\Q']%\\E", false));
		// %const['dlg']['title']% reads "title" from the attribute "idLookup-dlg". The single-key
		// pattern needs ']% right after its key, so it never matches this form.
		registerFixer(new LookupFixer("\\Q%const['\\E([A-Za-z0-9_.\\-]+)\\Q']['\\E([A-Za-z0-9_.\\-]+)\\Q']%\\E", true));
		registerFixer(new PanelPathFixer());
	}

	/**
	 * Adds a fixer; fixers run in the order they were registered.
	 */
	public void registerFixer(StringFixerRegex fixer) {
		fixers.add(fixer);
	}

	/**
	 * Runs every fixer once over the text.
	 *
	 * @param text the value to fix; its toString() is used
	 * @param context the context the placeholders are resolved in
	 * @return the fixed text, the plain text when there is no context, or null for a null text
	 */
	public String fixID(Object text, ISimpleContext context) {
		if (text == null)
			return null;

		String fixed = text.toString();
		if (context == null)
			return fixed;

		for (StringFixerRegex fixer : fixers) {
			// Without a '%' no later fixer can match. Each fixer works on the output of the one
			// before, so a replacement may hold a placeholder for a later fixer.
			if (fixed.indexOf('%') < 0)
				break;
			fixed = fixer.fix(fixed, context);
		}
		return fixed;
	}

	/**
	 * Replaces a key with its value from the shared lookup table, or, for a private lookup, from the
	 * table of the id in the first group.
	 */
	private static class LookupFixer extends StringFixerRegex {
		private final boolean privateLookup;

		LookupFixer(String regex, boolean privateLookup) {
			super(Pattern.compile(regex));
			this.privateLookup = privateLookup;
		}

		@Override
		protected String getReplacementValue(ISimpleContext context, Matcher match) {
			Object table = privateLookup
					? context.getAttribute(ISimpleContextAttributes.KEY_LOOKUP_PREFIX + match.group(1))
					: context.getAttribute(ISimpleContextAttributes.KEY_LOOKUP);
			// A missing table, or one that is not a Map, removes the placeholder.
			if (!(table instanceof Map))
				return null;

			Object value = ((Map<?, ?>) table).get(match.group(privateLookup ? 2 : 1));
			return value == null ? null : value.toString();
		}
	}

	/**
	 * Replaces %panel-path[path]% with the path resolved against the document of a styled context.
	 */
	private static class PanelPathFixer extends StringFixerRegex {
		PanelPathFixer() {
			// Leading spaces are skipped, and the lazy group stops at the first "]%".
			super(Pattern.compile("\\Q%panel-path[\\E *(.+?)\\Q]%\\E"));
		}

		@Override
		protected String getReplacementValue(ISimpleContext context, Matcher match) {
			// In a context without a document the placeholder is removed.
			if (!(context instanceof IStyledElementContext<?>))
				return null;
			try {
				URL url = ContextUtils.getFromPath((IStyledElementContext<?>) context, match.group(1));
				// The URI constructor rejects spaces, so they are encoded first. toASCIIString
				// then percent-encodes non-ASCII characters; any other illegal character removes
				// the placeholder through the catch.
				return new URI(url.toString().replace(" ", "%20")).toASCIIString();
			} catch (MalformedURLException | URISyntaxException e) {
				return null;
			}
		}
	}
}
