package net.za.pwnconsulting.javaconfig.utils;

/**
 * String helpers
 */
public class StringUtils {

	private StringUtils() {}

	/**
	 Replace every occurrence of pFind in pText by pReplacement; pFind is literal text, not a regular expression
	 */
	public static String replaceAll(String pText, String pFind, String pReplacement) {
		return pText.replace(pFind, pReplacement);
	}
}
