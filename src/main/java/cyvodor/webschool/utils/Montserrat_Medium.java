/*
 * Text view that always starts out in the medium Montserrat face. Each of the three usual view
 * constructors calls its parent and then applies the typeface that Wschool loads when the
 * application starts, so every instance shares that one Typeface object.
 */
package cyvodor.webschool.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cyvodor.webschool.Wschool;

/**
 * A text view in Montserrat Medium.
 */
public class Montserrat_Medium extends AppCompatTextView {

    public Montserrat_Medium(Context context) {
        super(context);
        setTypeface(Wschool.mediumFont);
    }

    public Montserrat_Medium(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Used by layout inflation; the typeface set after super replaces any font the XML gave.
        setTypeface(Wschool.mediumFont);
    }

    public Montserrat_Medium(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Wschool.mediumFont);
    }
}
