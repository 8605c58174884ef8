/*
 * A LinearLayout that, when built from XML attributes, inflates LayoutIds.separatorLayout into
 * itself as its own children.
 */
package belbelia.studio.mylib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class CustomLayoutLib_Separator extends LinearLayout {
    public CustomLayoutLib_Separator(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(LayoutIds.separatorLayout, this);
    }
}
