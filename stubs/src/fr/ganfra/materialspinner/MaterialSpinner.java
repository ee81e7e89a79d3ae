// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (ganfra material-spinner, not served): a
// plain Spinner; setAdapter, setOnItemSelectedListener and getSelectedItemPosition are Spinner's.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
