package app.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import l.e.a.a.d.m_2;
import l.e.a.a.j.j_2;

public class DecimalValueFormatter implements l.e.a.a.e.e {
    
    public DecimalFormat decimalFormat;
    
    public DecimalValueFormatter() {
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("###,###,##0.0");
    }
    
    @Override
    public String a(float value, m_2 item, int index, j_2 handler) {
        return decimalFormat.format(value);
    }
}
