/*
 * Checks that TimerValueFormat turns tick counts into text by a pattern and back, including
 * negative values, and that malformed text or patterns raise exceptions.
 */
package com.tallarix.common.oglml.timers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

public class TimerValueFormatTest {

	@Test
	public void formatsAndParsesWithPattern() throws ParseException {
		TimerValueFormat format = new TimerValueFormat("HH:mm:ss.SSS");
		// Adding 45 ticks prints as .045 under SSS, so one tick reads as one millisecond: 1 h, 2
		// min, 3 s and 45 ticks give 01:02:03.045.
		long value = 1 * TimerValueFormat.TICKS_IN_HOUR + 2 * TimerValueFormat.TICKS_IN_MINUTE
				+ 3 * TimerValueFormat.TICKS_IN_SECOND + 45;
		assertEquals("01:02:03.045", format.format(value));
		assertEquals(value, format.parseObject("01:02:03.045"));
		assertEquals(-value, format.parseObject("-01:02:03.045"));
		// minutes run straight into milliseconds, with no seconds between them
		assertEquals(TimerValueFormat.TICKS_IN_MINUTE + 500, new TimerValueFormat("mmSSS").parseObject("01500"));
	}

	@Test
	public void rejectsMalformedValueAndPattern() {
		TimerValueFormat format = new TimerValueFormat("HH:mm:ss");
		ParseException e = assertThrows(ParseException.class, () -> format.parseObject("01-02-03"));
		// Offset 2 is where the first '-' stands in place of the pattern's ':'.
		assertEquals(2, e.getErrorOffset());
		// text shorter than the pattern, or none, is no value rather than zero
		assertThrows(ParseException.class, () -> format.parseObject("01:02"));
		assertThrows(ParseException.class, () -> format.parseObject(null));
		// With the extra true argument, a pattern that skips minutes between hours and seconds is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> new TimerValueFormat("HH:ss.SSS", true));
		assertThrows(IllegalArgumentException.class, () -> new TimerValueFormat("ss.SSS.ff"));
	}
}
