package com.tallarix.swingbean.formatdoc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A text document that only holds text fitting a mask such as "##:##:##", where each '#' is a digit slot and
 * every other character is a literal separator. The text may stop anywhere, and a group of digits may be
 * shorter than its slots (so "1:5" fits the mask above), but it never holds more digits than a group has slots,
 * a wrong separator or anything that is not a digit.
 * <p>
 * Typing a digit into a full group moves on to the next group and puts in the separator, typing where the text
 * would grow too long replaces the characters after the caret, and any other input that would break the mask is refused with the
 * look and feel's error feedback on the field.
 */
public class FormattedDocument extends PlainDocument {
	private static final long serialVersionUID = -5174609271350883112L;
	private static final Logger logger = LoggerFactory.getLogger(FormattedDocument.class);

	private final String format;
	private final JTextField field;
	private final Pattern pattern;
	/** The separators of the mask, in order. */
	private final List<String> separators = new ArrayList<String>();

	/**
	 * @param format the mask: '#' for a digit, any other character for itself
	 * @param field the field that shows this document, for error feedback
	 * @param initialText the text to start with; it is left out if it does not fit the mask
	 */
	public FormattedDocument(String format, JTextField field, String initialText) {
		this.format = format;
		this.field = field;
		this.pattern = Pattern.compile(buildRegex(format));
		// The separators come from splitting at digit runs: "##:##:##" gives "", ":" and ":". The
		// leading empty piece appears when the mask starts with '#' and is skipped.
		for (String separator : format.split("#+")) {
			if (!separator.isEmpty()) {
				separators.add(separator);
			}
		}
		// The pattern and the separators must be set before this call, because the overridden
		// insertString below uses both.
		try {
			// The initial text passes the same mask check as typing, so text that does not fit is
			// refused with error feedback and the document stays empty. A null or empty text
			// inserts nothing.
			insertString(0, initialText, null);
		} catch (BadLocationException e) {
			logger.warn("Could not set the initial text \"{}\"", initialText, e);
		}
	}

	/**
	 * @return the mask this document enforces
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Builds a regular expression that matches every text the mask allows. Working back from the end, each digit
	 * group becomes \d{0,n} and each separator wraps the rest in an optional group, so the text can stop at any
	 * point: "##:##" gives \d{0,2}(?::\d{0,2})?
	 */
	private static String buildRegex(String format) {
		String regex = "";
		int end = format.length();
		while (end > 0) {
			boolean digits = format.charAt(end - 1) == '#';
			int start = end - 1;
			// Grows the run backwards while the characters stay of the same kind, all '#' or all
			// literal.
			while (start > 0 && (format.charAt(start - 1) == '#') == digits) {
				start--;
			}
			if (digits) {
				regex = "\\d{0," + (end - start) + "}" + regex;
			} else {
				// Quoting makes separators such as '.' match only themselves.
				regex = "(?:" + Pattern.quote(format.substring(start, end)) + regex + ")?";
			}
			end = start;
		}
		return regex;
	}

	private boolean fits(String text) {
		return pattern.matcher(text).matches();
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		// Nothing to insert, so there is no error feedback either.
		if (str == null || str.isEmpty()) {
			return;
		}
		String text = getText(0, getLength());
		if (fits(text.substring(0, offs) + str + text.substring(offs))) {
			super.insertString(offs, str, a);
			return;
		}
		// typing over the existing characters
		int overwrite = Math.min(str.length(), text.length() - offs);
		if (overwrite > 0 && fits(text.substring(0, offs) + str + text.substring(offs + overwrite))) {
			// Goes to super and not this.remove, because the mask check there could refuse the
			// shortened text that the insert is about to fill again.
			super.remove(offs, overwrite);
			super.insertString(offs, str, a);
			return;
		}
		// typing on past the end of a group: put the mask's separator in front of the typed text
		for (String separator : separators) {
			String withSeparator = separator + str;
			if (fits(text.substring(0, offs) + withSeparator + text.substring(offs))) {
				super.insertString(offs, withSeparator, a);
				return;
			}
		}
		UIManager.getLookAndFeel().provideErrorFeedback(field);
	}

	@Override
	public void remove(int offs, int len) throws BadLocationException {
		String text = getText(0, getLength());
		// A deletion that breaks the mask is refused: removing ':' from "12:34" would leave
		// "1234", which does not fit.
		if (fits(text.substring(0, offs) + text.substring(offs + len))) {
			super.remove(offs, len);
		} else {
			UIManager.getLookAndFeel().provideErrorFeedback(field);
		}
	}
}
