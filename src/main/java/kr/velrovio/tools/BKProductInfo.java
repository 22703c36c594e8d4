/*
 * Cash balance, charge link and product list of a web-service answer, filled from JSON by field
 * name.
 */
package kr.velrovio.tools;

import java.util.ArrayList;

// The web service's cash answer (user_cash_info.php, user_cash_update.php).
public class BKProductInfo {
    /**
     * Stays -1 unless the JSON sets ret.
     */
    public int ret = -1;
    public int cash;
    public String chargecash_url;
    public ArrayList<BKCashProductItem> cashproduct;

    public static class BKCashProductItem {
        public String name;
        public int cash;
    }
}
