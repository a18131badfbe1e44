package com.tallarix.common.oglml.timers;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class TimerValueFormat extends JFormattedTextField.AbstractFormatter
{

	private static final long serialVersionUID = 7624209134831511490L;

	public static final long TICKS_IN_MILLISECOND = 1;

	public static final long TICKS_IN_SECOND = 1000;
	
	public static final long TICKS_IN_MINUTE = 60 * TICKS_IN_SECOND;
	
	public static final long TICKS_IN_HOUR = 60 * TICKS_IN_MINUTE;
	
	public static final long TICKS_IN_DAY = 24 * TICKS_IN_HOUR;
	
	public static final long TICKS_IN_YEAR = 365 * TICKS_IN_DAY;
	
	/**
	 * 30 years after epoch;
	 * Absolute dates can be 30'ish years after jan 1 1970 (which shows as 0)
	 * If a value is specified that is greater than this...
	 * It's an absolute date.
	 * Note this should be done at the application level imao.
	 */
	public static final long THIRTY_YEARS_AFTER_EPOCH = 946080000000L;

	/**
	 * @param date
	 * @return true if the value is later than THIRTY_YEARS_AFTER_EPOCH
	 */
	public static boolean isDateAbsolute(long date)
	{
		// The check is strictly greater, so exactly thirty 365-day years counts as relative.
		if( date > THIRTY_YEARS_AFTER_EPOCH )
		{
			return true;
		}
		return false;
	}
	
	public enum FrameRate
	{
		None,
		f24,
		f30,
		f50,
		f60,
		f29_97,
		f59_94,
	}

	private double millisecondsPerFrame;

	/**
	 * This is a index parlette
	 * Anything matching one of these characters is a pattern field.
	 * All other chars are string literals.
	 * yDHmsSf
	 * these characters align with the the other TICK_IN values in the list.
	 */
	public static final String SPECIAL_CHARS = "yDHmsSf";
	

	/**
	 * The format pattern
	 */
	private String pattern;

	/**
	 * Creates a formatter with the specified format pattern.
	 * @param pattern
	 * @throws IllegalArgumentException If pattern is not valid (see setPattern)
	 */
	public TimerValueFormat(String pattern) throws IllegalArgumentException
	{
		this(pattern, false);
	}

	/**
	 * Creates a formatter with the specified format pattern.
	 * @param pattern
	 * @param strict Enforce strict pattern
	 * @throws IllegalArgumentException If pattern is not valid (see setPattern)
	 */
	public TimerValueFormat(String pattern, boolean strict)
	{
		this( pattern, strict, null );
	}
	
	/**
	 * Creates a formatter with the specified format pattern.
	 * @param pattern
	 * @param strict Enforce strict pattern
	 * @throws IllegalArgumentException If pattern is not valid (see setPattern)
	 */
	public TimerValueFormat(String pattern, boolean strict, FrameRate frm)
	{
		setFrameRate(frm);
		setPattern(pattern, strict);
	}

	public void setFrameRate(FrameRate frm )
	{
		double millisecondsPerFrame = 1;
		if( frm != null )
		{
			switch( frm )
			{
				case None:
					millisecondsPerFrame = 1;
					break;
				case f24:
					millisecondsPerFrame = 1000.0/24.0;
					break;
				case f30:
					millisecondsPerFrame = 1000.0/30.0;
					break;
				case f50:
					millisecondsPerFrame = 1000.0/50.0;
					break;
				case f60:
					millisecondsPerFrame = 1000.0/60.0;
					break;
				case f29_97:
					millisecondsPerFrame = 1000.0/29.97;
					break;
				case f59_94:
					millisecondsPerFrame = 1000.0/59.94;
					break;
			}
		}
		this.millisecondsPerFrame = millisecondsPerFrame;
	}


	public void setFrameRate(double millisecondsPerFrame)
	{
		this.millisecondsPerFrame = millisecondsPerFrame;
	}
	
	public double getFrameRate()
	{
		return millisecondsPerFrame;
	}


	/**
	 * @param pattern String passed to setPattern
	 * @param currentChar The current character in the pattern
	 * @param count The number of consecutive characters of the same type
	 * @param index The index in the pattern of currentChar, should match the count
	 * 
	 * @throws IllegalArgumentException if count isn't allowed.
	 */
	protected void checkLengthCount( String pattern, char currentChar, int count, int index ) throws IllegalArgumentException
	{
		switch( currentChar )
		{
			case 'y':
				return;
			case 'D':
				if( count != 3 &&
					pattern.indexOf('y') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be DDD when placing pattern charcters next to each other.");
				}
				break;
			case 'H':
				if( count != 2 &&
					pattern.indexOf('D') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be HH when placing pattern charcters next to each other.");
				}
				break;
			case 'm':
				if( count != 2 &&
					pattern.indexOf('H') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be mm when placing pattern charcters next to each other.");
				}
				break;
			case 's':
				if( count != 2 &&
					pattern.indexOf('m') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be ss when placing pattern charcters next to each other.");
				}
				break;
			case 'f':
				if( count != 3 &&
					pattern.indexOf('s') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be fff when placing pattern charcters next to each other.");
				}
				// This rejects frames when the frame length is zero or negative. It can only be
				// hit through setFrameRate(double), because the enum setter always gives a
				// positive value.
				if( millisecondsPerFrame <= 0 )
				{
					throw new IllegalArgumentException("Frames is specified, but no framerate is given.");
				}
				break;
			case 'S':
				if( count != 3 &&
					pattern.indexOf('s') >= 0 )
				{
					throw new IllegalArgumentException("Pattern must be SSS when placing pattern charcters next to each other.");
				}
				break;
		}
		
	}
	
	/**
	 * Returns the pattern to use in format/parse functions.
	 * @return
	 */
	public String getPattern()
	{
		return pattern;
	}

	/**
	 * Sets the pattern to use in format/parse functions, does not require the pattern to be strict or sane
	 * @param pattern
	 */
	public void setPattern(String pattern)
	{
		setPattern(pattern, false);
	}

	/**
	 * Sets the pattern to use in format/parse functions.
	 * Rules:
	 * Null is not allowed.
	 * Having milliseconds and frames is not allowed.
	 * Adjacent fields of different types must have their exact width when the next larger field is in the pattern.
	 * Fields between the smallest and largest cannot be omitted (only in strict mode).
	 * 
	 * @param pattern The pattern to use.
	 * @param strict Any failure to conform to the above means an exception.
	 */
	public void setPattern(String pattern, boolean strict) throws IllegalArgumentException
	{
		// length() is never negative, so only null is rejected here.
		if( pattern == null ||
			pattern.length() < 0 )
		{
			throw new IllegalArgumentException("Null Pattern");
		}

		if( pattern.indexOf('S') >= 0 &&
			pattern.indexOf('f') >= 0 )
		{
			throw new IllegalArgumentException("Pattern can have either milliseconds, or frames. Not both.");
		}

		Character lastChar = null;
		int count = 0;
		boolean mixed = false;
		for( int i = 0; i < pattern.length(); i++ )
		{
			char currentChar = pattern.charAt(i);
			
			// A literal ends the current run. Widths are checked only when the run held more than
			// one field type, since a single field followed by a literal needs no fixed width.
			if( !isSpecialChar( currentChar ) )
			{
				if( lastChar != null &&
					mixed )
				{
					checkLengthCount( pattern, lastChar, count, i );
				}
				
				mixed = false;
				lastChar = null;
				count = 0;
			}
			else
			{
				if( lastChar == null )
				{
					mixed = false;
					lastChar = currentChar;
					count = 1;
				}
				else
				{
					if( lastChar.charValue() == currentChar )
					{
						count++;
					}
					else
					{
						//check lastChar
						//change the last Char
						mixed = true;
						// The run switched to another field type with nothing between them, so the
						// finished field must have its exact width.
						checkLengthCount( pattern, lastChar, count, i );
						lastChar = currentChar;
						count = 1;
					}
				}
			}
		}
		// This checks a mixed run that reaches the end of the pattern.
		if( lastChar != null &&
			mixed )
		{
			checkLengthCount( pattern, lastChar, count, pattern.length() );
		}
		
		
		//check syntax:
			//contiguous
			//lengths
		int[] indicies = 
			{
				Math.max( pattern.indexOf('f'), pattern.indexOf('S') ),
				pattern.indexOf('s'),
				pattern.indexOf('m'),
				pattern.indexOf('H'),
				pattern.indexOf('D'),
				pattern.indexOf('y')
			};

		int smallestValue = -1;	
		int largestValue = -1;

		for( int i = 0; i < indicies.length; i++ )
		{
			if( indicies[i] >= 0 )
			{
				smallestValue = i;
				break;
			}
		}
		for( int i = indicies.length-1; i >= 0; i-- )
		{
			if( indicies[i] >= 0 )
			{
				largestValue = i;
				break;
			}
		}

		// Fields with no pattern letter at all leave smallestValue at -1, so the loop does not
		// run.
		if( strict )
		{
			for( int i = smallestValue; i < largestValue; i++ )
			{
				if( indicies[i] < 0 )
				{
					throw new IllegalArgumentException("Fields are: year, day, hour, minute, second, and millisecond/frames. Fields between smallest and largest cannot be omitted.");
				}
			}
		}

		this.pattern = pattern;
	}

	/**
	 * Handles formatting a <code>long</code>.
	 * @param obj Long value to format
	 */
	public String format(long obj)
	{
		return format( obj, new StringBuffer() ).toString();
	}

	/**
	 * Handles formatting a <code>long</code>.
	 * @param obj Long value to format
	 * @param toAppendTo May be null
	 * @return StringBuffer that has the results written to it.
	 */
	public StringBuffer format(long obj, StringBuffer toAppendTo)
	{
		if( toAppendTo == null )
		{
			toAppendTo = new StringBuffer();
		}

		boolean allZeros = true; //this is set to false if any of the output isn't "0"
		boolean negative = obj < 0;
		if( negative )
		{
			// Fields are computed on the magnitude, and the sign is added back at the end.
			// Long.MIN_VALUE stays negative after negation.
			obj *= -1;
		}

		Character lastChar = null;
		int charCount = 0;
		String pattern = this.pattern;
		for( int i = 0; i < pattern.length(); i++ )
		{
			char currentChar = pattern.charAt(i);
			
			if( !isSpecialChar( currentChar ) )
			{
				if( lastChar != null )
				{
					// A literal closes the current field run, so the pending field is written
					// before the literal character.
					allZeros = formatSpecialCharacter( obj, pattern, lastChar, charCount, toAppendTo, negative ) == false && allZeros;
					lastChar = null;
				}
				toAppendTo.append( currentChar );
			}
			else
			{
				if( lastChar == null ||
					lastChar.charValue() != currentChar )
				{
					if( lastChar != null )
					{
						allZeros = formatSpecialCharacter( obj, pattern, lastChar, charCount, toAppendTo, negative ) == false && allZeros;
					}
					lastChar = currentChar;
					charCount = 1;
				}
				else
				{
					if( lastChar != null &&
						lastChar.charValue() == currentChar )
					{
						charCount++;
					}
				}
			}
		}
		if( lastChar != null )
		{
			allZeros = formatSpecialCharacter( obj, pattern, lastChar, charCount, toAppendTo, negative ) == false && allZeros;
		}

		// The sign is added only when some field shows a nonzero digit, so a small negative value
		// that rounds to all zeros prints without "-".
		if( negative && !allZeros)
		{
			// The sign goes in front of the whole buffer, including any text that was already in
			// the caller's toAppendTo.
			return new StringBuffer( "-" + toAppendTo );
		}

		return toAppendTo;
	}

	/**
	 * Returns true if the specified char is an element of SPECIAL_CHARS
	 * @param c
	 * @return true/false
	 */
	protected boolean isSpecialChar(char c)
	{
		if( SPECIAL_CHARS.indexOf(c) >= 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Formats a TICKs duration in the specified units
	 * @param ticks Actual tick value
	 * @param ticksToRight The number of ticks in the desired output units (1 for milliseconds, 1000 for seconds, etc)
	 * @param ticksToLeft Including this puts a max on this unit type, if omitted than the entire tick value is used. null for unlimited
	 * @return value for this field
	 */
	protected long doRounding(long ticks, long ticksToRight, Long ticksToLeft, boolean negative)
	{
		//negative number rounding is done differently
		if( !negative )
		{
			ticks *= -1;
		}
		// Dividing the negated value truncates toward zero, so for a positive tick count the
		// result after negating back is the same floor. Example: 61000 ticks with 1000 ticks to
		// the right gives -61000/1000 = -61, then 61 seconds.
		long retValue = ticks / ticksToRight;
		if( !negative )
		{
			retValue *= -1;
		}
		if( ticksToLeft != null )
		{
			// With a cap the field wraps into its unit range. Example: 3725000 ticks in minutes is
			// 62, and 62 % 60 gives 2 when hours are also shown.
			return retValue % ticksToLeft;
		}
		return retValue;
	}
	
	/**
	 * Outputs the figure for a given character to a specified StringBuffer.
	 * This is greatly simplified by ticks being in milliseconds.
	 * @param obj
	 * @param pattern Pattern so that it knows what is going on.
	 * @param c
	 * @param count
	 * @param toAppendTo
	 * @param negative
	 * @return true if not a zero value
	 */
	protected boolean formatSpecialCharacter( long obj, String pattern, char c, int count, StringBuffer toAppendTo, boolean negative )
	{
		String appendStr = null;
		switch( c )
		{
			case 'y':
				appendStr = String.valueOf( doRounding( obj, TICKS_IN_YEAR, null, negative ) );
				break;
			case 'D':
				if( pattern.indexOf('y') < 0 )
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_DAY, null, negative ) );
				}
				else
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_DAY, 365L, negative ) );
				}
				break;
			case 'H':
				if( pattern.indexOf('D') < 0 )
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_HOUR, null, negative ) );
				}
				else
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_HOUR, 24L, negative ) );
				}
				break;
			case 'm':
				if( pattern.indexOf('H') < 0 )
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_MINUTE, null, negative ) );
				}
				else
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_MINUTE, 60L, negative ) );
				}
				break;
			case 's':
				if( pattern.indexOf('m') < 0 )
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_SECOND, null, negative ) );
				}
				else
				{
					appendStr = String.valueOf( doRounding( obj, TICKS_IN_SECOND, 60L, negative ) );
				}
				break;
			case 'f':
					{
					long val = 0;
					if( pattern.indexOf('s') < 0 )
					{
						val = obj;
					}
					else
					{
						// When seconds are in the pattern, frames count only the sub-second
						// remainder. Without seconds, the whole millisecond value is converted to
						// frames.
						val = ( obj % TICKS_IN_SECOND );
					}
					val = millisecondsToFrames( val );
					appendStr = String.valueOf( val );
					}
				break;
			case 'S':
				if( pattern.indexOf('s') < 0 )
				{
					appendStr = String.valueOf( obj );
				}
				else
				{
					appendStr = String.valueOf( ( obj % TICKS_IN_SECOND ) );
				}
				break;
		}
		if( appendStr != null )
		{
			if( appendStr.length() < count )
			{
				for( int i = appendStr.length(); i < count; i++ )
				{
					toAppendTo.append("0");
				}
			}
			toAppendTo.append(appendStr);
			// A field counts as nonzero only if its text has some digit other than 0. This decides
			// whether a minus sign is written at all.
			return !appendStr.matches("^[0]+$");
		}
		return false;
	}

	
	/**
	 * Returns a long value parsed from the specified string.
	 */
	public long parseObject(String source) throws ParseException
	{
		// Input shorter than the pattern, or null input, cannot be parsed.
		if( source == null ||
			source.length() < this.pattern.length() )
		{
			throw new ParseException( "Text is shorter than the pattern", 0 );
		}

		boolean negative = false;
		if( source.startsWith("-") )
		{
			negative = true;
			source = source.substring(1);
		}
		
		int sourceIndex = 0;
		long retValue = 0;
		String pattern = this.pattern;
		// i is advanced inside the loop body; a run of pattern fields leaves it on the next literal
		for( int i = 0; i < pattern.length(); )
		{
			char currentChar = pattern.charAt(i);

			if( !isSpecialChar( currentChar ) )
			{
				// A source that ends early can throw StringIndexOutOfBoundsException here rather
				// than ParseException.
				if( source.charAt(sourceIndex) != currentChar )
				{
					throw new ParseException( "Non-matching character found at index " + sourceIndex, sourceIndex );
				}
				sourceIndex++;
				i++;
				continue;
			}

			boolean containsMix = false;
			
			StringBuffer consumedCharsSrc = new StringBuffer();
			StringBuffer consumedCharsPat = new StringBuffer();
			// This takes every consecutive digit, however long. For a mixed run, splitting into
			// fields happens later in subParse.
			while( sourceIndex < source.length() &&
				Character.isDigit( source.charAt(sourceIndex) ) )
			{
				char srcChar = source.charAt(sourceIndex); 
				consumedCharsSrc.append( srcChar );
				sourceIndex++;
			}
			Character patChar = null;
			while( i < pattern.length() &&
				isSpecialChar( pattern.charAt(i) ) )
			{
				char newPatChar = pattern.charAt(i);
				consumedCharsPat.append( newPatChar );
				if( patChar != null &&
					patChar.charValue() != newPatChar )
				{
					containsMix = true;
				}
				patChar = newPatChar;
				i++;
			}
			// A field with no digits adds nothing. Its pattern characters are still consumed.
			if( consumedCharsSrc.length() > 0 )
			{
				retValue += subParse( pattern, consumedCharsPat.toString(), consumedCharsSrc.toString(), containsMix );
			}
		}

		if( negative )
		{
			retValue *= -1;
		}
		
		return retValue;
	}

	protected long subParse(String pattern, String subPattern, String sourceChars, boolean containsMix)
	{
		if( !containsMix )
		{
			// A value too large for long throws NumberFormatException. Multiplying by the tick
			// size can overflow without any error.
			long parsedValue = Long.parseLong(sourceChars);
			switch( subPattern.charAt(0) )
			{
				case 'y':
					return parsedValue * TICKS_IN_YEAR;
				case 'D':
					return parsedValue * TICKS_IN_DAY;
				case 'H':
					return parsedValue * TICKS_IN_HOUR;
				case 'm':
					return parsedValue * TICKS_IN_MINUTE;
				case 's':
					return parsedValue * TICKS_IN_SECOND;
				case 'S':
					return parsedValue * TICKS_IN_MILLISECOND;
				case 'f':
					return framesToMilliseconds( parsedValue );
			}
			return 0;
		}
			//split into subcounts
			//this is super ghetto.
			
			long retValue = 0;
			// These are the fixed widths, from the smallest unit up. Years take whatever digits
			// are left, so they have no width.
			int[] counts = 
				{
					3,
					2,
					2,
					2,
					3,
					-1 //this is a special case
				};
			
			int[] indicies = 
				{
					Math.max( subPattern.indexOf('f'), subPattern.indexOf('S') ),
					subPattern.indexOf('s'),
					subPattern.indexOf('m'),
					subPattern.indexOf('H'),
					subPattern.indexOf('D'),
					subPattern.indexOf('y')
				};

			int smallestValue = -1;	
			int largestValue = -1;

			for( int i = 0; i < indicies.length; i++ )
			{
				if( indicies[i] >= 0 )
				{
					smallestValue = i;
					break;
				}
			}
			for( int i = indicies.length-1; i >= 0; i-- )
			{
				if( indicies[i] >= 0 )
				{
					largestValue = i;
					break;
				}
			}

			//pull from front or back here?
			boolean leftToRight = indicies[smallestValue] < indicies[largestValue];
			
			for( int i = smallestValue; i < largestValue; i++ )
			{
				if( indicies[i] < 0 )
				{
					continue;
				}
				if( leftToRight )
				{
					char patChar = subPattern.charAt(0);
					retValue += subParse( pattern, String.valueOf( patChar ), sourceChars.substring(0, counts[i]), false );
					subPattern = subPattern.substring( counts[i] );
					sourceChars = sourceChars.substring( counts[i] );
				}
				else
				{
					char patChar = subPattern.charAt( subPattern.length() - 1 );
					retValue += subParse( pattern, String.valueOf(patChar), sourceChars.substring( sourceChars.length() - counts[i] ), false );
					subPattern = subPattern.substring( 0, subPattern.length() - counts[i] );
					sourceChars = sourceChars.substring( 0, sourceChars.length() - counts[i] );
				}
			}
			// What is left belongs to the largest field and may be any width.
			retValue += subParse( pattern, subPattern, sourceChars, false );
		return retValue;
	}

	public String getShortName( String field )
	{
		switch( field.charAt(0) )
		{
			case 'y':
				return "Y";
			case 'D':
				return "D";
			case 'H':
				return "H";
			case 'm':
				return "M";
			case 's':
				return "S";
			case 'S':
				return "Ms";
			case 'f':
				return "F";
		}
		return null;
	}

	public String getLongName( String field )
	{
		switch( field.charAt(0) )
		{
			case 'y':
				return "Years";
			case 'D':
				return "Days";
			case 'H':
				return "Hours";
			case 'm':
				return "Minutes";
			case 's':
				return "Seconds";
			case 'S':
				return "Milliseconds";
			case 'f':
				return "Frames";
		}
		return null;
	}

	public long framesToMilliseconds( long frames )
	{
		if( millisecondsPerFrame == 1 )
		{
			return frames;
		}
		// The result is truncated, not rounded. Example: at 30 fps, 1 frame is 33.33 ms and
		// becomes 33.
		return (long)(frames * millisecondsPerFrame);
	}

	public long millisecondsToFrames( long millis )
	{
		if( millisecondsPerFrame == 1 )
		{
			return millis;
		}
		// The result is rounded. Example: 33 ms at 30 fps gives round(0.99) = 1 frame, so one
		// frame round-trips.
		long frame = Math.round( millis / millisecondsPerFrame );
		return frame;
	}

	@Override
	public Object stringToValue(String text) throws ParseException {
		return parseObject( text );
	}

	/* (non-Javadoc)
	 * @see javax.swing.JFormattedTextField$AbstractFormatter#valueToString(java.lang.Object)
	 */
	@Override
	public String valueToString(Object value) throws ParseException {
		if( value == null )
		{
			return null;
		}
		if( value instanceof Number )
		{
			return format( ((Number)value).longValue() );
		}
		// Any other type is turned into text and parsed, then formatted again, so the output
		// follows this pattern.
		return valueToString(stringToValue(value.toString()));
	}
}
