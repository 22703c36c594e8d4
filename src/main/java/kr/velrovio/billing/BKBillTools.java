/*
 * Declares an empty class with no fields or methods.
 */
package kr.velrovio.billing;

public class BKBillTools {
}
