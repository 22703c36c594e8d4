/*
 * Holds only a log tag constant and has no behavior.
 */
package kr.velrovio.billing;

public class BKBillTool2 {

	public static final String TAG                           = "BKBillTool2";



}
