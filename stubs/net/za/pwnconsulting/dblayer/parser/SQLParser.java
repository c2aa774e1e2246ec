/*
 * STAND-IN for the outside DBLayer library (see DBLayer): SQL text helpers.
 */
package net.za.pwnconsulting.dblayer.parser;

public class SQLParser {

	private SQLParser() {}

	/**
	 * Fills the first "in ()" of pSQL with the values as quoted literals (a quote in a value doubled);
	 * with no values it becomes "in (null)", which matches nothing.
	 */
	public static String expandIn(String pSQL, Object[] pValues) {
		StringBuffer vList = new StringBuffer();
		for (int i = 0; i < pValues.length; i++) {
			vList.append(i > 0 ? "," : "").append("'").append(pValues[i].toString().replace("'", "''")).append("'");
		}
		int vIndex = pSQL.indexOf("in ()");
		return pSQL.substring(0, vIndex) + "in (" + (pValues.length > 0 ? vList.toString() : "null") + ")" + pSQL.substring(vIndex + 5);
	}
}
