/*
 * Holds two values fixed at construction; a Pair serializes when both values do.
 */
package net.za.pwnconsulting.javaconfig.utils;

import java.io.Serializable;

/**
 * Two values held together
 */
public class Pair implements Serializable {

	/**
	 * A fixed ID keeps stored Pairs readable.
	 */
	private static final long serialVersionUID = 1L;

	private Object mValue1;
	private Object mValue2;

	public Pair(Object pValue1, Object pValue2) {
		mValue1 = pValue1;
		mValue2 = pValue2;
	}

	public Object getValue1() {
		return mValue1;
	}

	public Object getValue2() {
		return mValue2;
	}
}
