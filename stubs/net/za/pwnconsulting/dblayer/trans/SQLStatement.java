/*
 * STAND-IN for the outside DBLayer library (see DBLayer): one SQL statement and its parameters.
 */
package net.za.pwnconsulting.dblayer.trans;

public class SQLStatement {

	private String mSQL;
	private Object[] mParams;

	/**
	 * @param pSQL the statement, with ? for each parameter
	 * @param pParams the parameters (may be null)
	 * @param pFlag an option of the real layer that this stand-in does not need
	 */
	public SQLStatement(String pSQL, Object[] pParams, boolean pFlag) {
		mSQL = pSQL;
		mParams = pParams;
	}

	/**
	 * The form JavaConfig uses to store a serialized object; the further options tell the real layer how
	 * to stream a BLOB, which this stand-in binds as bytes like any other parameter.
	 */
	public SQLStatement(String pSQL, Object[] pParams, boolean pFlag, String pOption1, boolean pOption2, Object pOption3, boolean pOption4) {
		this(pSQL, pParams, pFlag);
	}

	public String getSQL() {
		return mSQL;
	}

	public Object[] getParams() {
		return mParams;
	}
}
