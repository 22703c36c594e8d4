/*
 * Extends RadioButton with two helpers, one turning a normal and a checked colour into a
 * ColorStateList and one assembling the label; each call replaces what was set before.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.RadioButton;

// A price option: badge, price and description on separate lines, coloured by its checked state.
public class BKRadioButton extends RadioButton {

    public BKRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A state list uses the first entry that matches, so the checked entry must come before the
     * empty catch-all set.
     */
    public void setTextColor(int nNormalColor, int nCheckedColor) {
        setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{nCheckedColor, nNormalColor}));
    }

    /**
     * Null or empty parts are dropped together with their line break: e.g. ("", "3000", "month")
     * gives "3000\nmonth".
     */
    public void setString(String strBadge, String strPrice, String strDesc) {
        StringBuilder text = new StringBuilder();
        for (String line : new String[]{strBadge, strPrice, strDesc}) {
            if (line == null || line.length() < 1)
                continue;
            if (text.length() > 0)
                text.append('\n');
            text.append(line);
        }
        setText(text.toString());
    }
}
