/*
 * Stand-in for nl.flotsam.xeger.Xeger (random strings matching a regular expression), which no
 * package registry serves. It hands the work on to com.github.mifmif:generex.
 */
package nl.flotsam.xeger;

import com.mifmif.common.regex.Generex;

public class Xeger {

	private final Generex generex;

	/**
	 * Throws IllegalArgumentException for an expression that does not parse.
	 */
	public Xeger(String regex) {
		this.generex = new Generex(regex);
	}

	/**
	 * A random string that the expression matches.
	 */
	public String generate() {
		return generex.random();
	}
}
