/*
 * Holds one script function's name, source text, argument names and whether its source contains a
 * return. The two-argument constructor derives the arguments and the return flag once from the
 * content. The setters change fields without recomputing anything, and the name-only constructor
 * leaves all other fields null.
 */
package com.tallarix.common.oglml.ogscript.editing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionInformation {

	private String name;

	private String[] arguments;

	private String content;

	private Boolean hasReturn;

	public FunctionInformation(String name) {
		this.name = name;
	}

	public FunctionInformation(String name, String content) {
		this.name = name;
		// Source wrapped in parentheses has them stripped, from the first "(" to the last ")", so
		// "(function f(a) {})" becomes "function f(a) {}".
		if (content.trim().indexOf("(")==0) {
			content = content.substring(content.indexOf("(")+1, content.lastIndexOf(")"));
		}
		this.content = content;
		arguments = getArgumentsFromContent();
		hasReturn = getHasReturnFromContent();
	}

	private Boolean getHasReturnFromContent() {
		// Matches "return " after any character that is not a letter, underscore or dot, so "
		// return x" counts but "obj.return x" does not.
		Pattern argPatt = Pattern.compile("[^a-zA-Z_\\.]+return .*");
		Matcher m = argPatt.matcher(content);
		if (m.find()) {
			return true;
		}
		return false;
	}

	private String[] getArgumentsFromContent() {
		// Argument text runs from the first "(" after index 0 to the first ")", so "function f(a ,
		// b)" yields ["a", "b"]; content without both brackets cannot be parsed here.
		String[] args = content.substring(content.indexOf('(',1)+1, content.indexOf(')')).split("\\s*,\\s*");
		// if there are no arguments, .split(',') returns a list of a single element an empty string, which is not what we expect
		if (args.length == 1 && args[0].isEmpty()) {
			return new String[0];
		}
		else {
			return args;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getArguments() {
		return arguments;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


	public Boolean getHasReturn() {
		return hasReturn;
	}

	public void setHasReturn(Boolean hasReturn) {
		this.hasReturn = hasReturn;
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}


}
