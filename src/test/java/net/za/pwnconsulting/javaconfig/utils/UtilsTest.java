/*
 * Checks the static Utils helpers: validation of number and boolean text, parsing with defaults
 * and sentinels, blank and null handling, date and array conversions. Further tests cover a
 * serialization round trip through byte form, conversion between a long and its list of set bit
 * values, and capitalising each word. Expectations are pinned down case by case, including which
 * call throws which exception.
 */
package net.za.pwnconsulting.javaconfig.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.za.pwnconsulting.javaconfig.exceptions.InternalConsistencyException;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void validatesAndConverts() {
        assertTrue(Utils.isValidInteger("12"));
        assertFalse(Utils.isValidInteger("1.5"));
        // A blank string is not a valid integer; whitespace is not treated as zero.
        assertFalse(Utils.isValidInteger(" "));
        // The second argument is the radix, so "ff" is valid in base 16.
        assertTrue(Utils.isValidInteger("ff", 16));
        assertFalse(Utils.isValidLong("12L"));
        assertTrue(Utils.isValidDouble("1e3"));
        assertTrue(Utils.isValidBigDecimal("1.50"));
        assertFalse(Utils.isValidBigInteger("1.5"));
        assertTrue(Utils.isValidBoolean("TRUE"));
        assertFalse(Utils.isValidBoolean("yes"));

        assertFalse(Utils.getBool("false"));
        try {
            // getBool throws NumberFormatException for words other than true and false rather than
            // returning false.
            Utils.getBool("yes");
            fail();
        } catch (NumberFormatException e) {
            // expected
        }
        // Blank text yields null; a null Integer yields -1.
        assertNull(Utils.getIntNullAsOption(" "));
        assertEquals(-1, Utils.getInt((Integer)null));
        // getPositiveDouble passes -1 through unchanged, while getPositiveInt throws
        // NumberFormatException for -5.
        assertEquals(-1.0, Utils.getPositiveDouble(new Double(-1)), 0.0);
        try {
            Utils.getPositiveInt(new Integer(-5));
            fail();
        } catch (NumberFormatException e) {
            // expected
        }
        // "y" gives TRUE even with a null default; an unrecognised "x" returns the given default.
        assertEquals(Boolean.TRUE, Utils.getBoolFromChar("y", null));
        assertEquals(Boolean.FALSE, Utils.getBoolFromChar("x", Boolean.FALSE));
        // TRUE maps to "T"; a null Boolean returns the given default.
        assertEquals("T", Utils.getCharFromBool(Boolean.TRUE, "?"));
        assertEquals("?", Utils.getCharFromBool(null, "?"));

        // Blank strings count as empty and equality ignores surrounding spaces, but null never
        // equals a string.
        assertTrue(Utils.isEmptyString("  "));
        assertTrue(Utils.isEquals(" a ", "a"));
        assertFalse(Utils.isEquals(null, "a"));
        assertNull(Utils.emptyAsNull(" "));
        assertEquals("", Utils.makeProperString((Object)null));
        java.util.Date vDate = new java.util.Date(1000000000000L);
        // The round trip through the SQL date must give back an equal Date, so the conversion
        // keeps the full millisecond value.
        assertEquals(vDate, Utils.makeDateFromSQLDate(Utils.makeSQLDate(vDate)));
        assertArrayEquals(new Integer[] { new Integer(1), new Integer(2) }, Utils.toIntegerArray(new int[] { 1, 2 }));
        assertEquals(Arrays.asList(new Object[] { "a", "b" }), Utils.arrayToArrayList(Utils.toStringArray(new Object[] { "a", "b" })));
    }

    @Test
    public void serializesAndDeserializes() throws Exception {
        Map vMap = new HashMap();
        // A Pair inside a HashMap is serialized, so Pair must be serializable for the copy to
        // succeed.
        vMap.put("pair", new Pair("a", new Integer(1)));
        Map vCopy = (Map)Utils.deserializeObject(Utils.serializeObject(vMap));
        assertEquals(new Integer(1), ((Pair)vCopy.get("pair")).getValue2());
        // Serializing null yields null rather than throwing.
        assertNull(Utils.serializeObject(null));
    }

    @Test
    public void convertsBitLists() {
        // Bit values are summed and null entries skipped: 1 + 4 + 16 = 21; the reverse returns the
        // set bit values in ascending order.
        assertEquals(21L, Utils.convertListOfBitValuesToInteger(Arrays.asList(new Integer[] { new Integer(1), new Integer(4), null, new Integer(16) })));
        assertEquals(Arrays.asList(new Integer[] { new Integer(1), new Integer(4), new Integer(16) }), Utils.convertIntegerToListOfBitValues(21));
        // Bits 40 and 31 lie above the int range or on its sign bit, so both directions must work
        // in long arithmetic.
        long vHighBits = (1L << 40) | (1L << 31) | 1L;
        assertEquals(vHighBits, Utils.convertListOfBitValuesToInteger(Utils.convertIntegerToListOfBitValues(vHighBits)));
        // Long.MIN_VALUE is the sign bit alone, so this checks the round trip keeps a negative
        // value.
        assertEquals(Long.MIN_VALUE | 2L, Utils.convertListOfBitValuesToInteger(Utils.convertIntegerToListOfBitValues(Long.MIN_VALUE | 2L)));
        try {
            // A null list throws InternalConsistencyException, and a non-Integer element throws
            // ClassCastException.
            Utils.convertListOfBitValuesToInteger(null);
            fail();
        } catch (InternalConsistencyException e) {
            // expected
        }
        try {
            Utils.convertListOfBitValuesToInteger(Arrays.asList(new Object[] { "1" }));
            fail();
        } catch (ClassCastException e) {
            // expected
        }
    }

    @Test
    public void makesInitialCaps() {
        // Each word gets a capital first letter and lower-case rest, the double space is kept, and
        // an empty string stays empty.
        assertEquals("Hello  World", Utils.makeInitialCaps("hello  wORLD"));
        assertEquals("", Utils.makeInitialCaps(""));
    }
}
