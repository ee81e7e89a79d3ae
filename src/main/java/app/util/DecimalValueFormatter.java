/*
 * Formats chart values with US separators and exactly one decimal digit.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DecimalValueFormatter implements com.github.mikephil.charting.formatter.IValueFormatter {
    
    public DecimalFormat decimalFormat;
    
    public DecimalValueFormatter() {
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        // The pattern gives grouping commas and one decimal place, so 1234.56f prints as "1,234.6"
        // and 0.04f as "0.0".
        decimalFormat.applyPattern("###,###,##0.0");
    }
    
    @Override
    public String getFormattedValue(float value, Entry item, int index, ViewPortHandler handler) {
        return decimalFormat.format(value);
    }
}
