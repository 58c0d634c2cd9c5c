package fr.ganfra.materialspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Stand-in for fr.ganfra MaterialSpinner (not served here): a Spinner in the Material style. The
 * app uses only what every Spinner has (setAdapter, getSelectedItem), so it adds nothing.
 */
public class MaterialSpinner extends AppCompatSpinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
