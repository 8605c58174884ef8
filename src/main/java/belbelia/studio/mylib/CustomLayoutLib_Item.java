/*
 * A LinearLayout that, when built from XML attributes, inflates LayoutIds.itemLayout into itself
 * as its own children.
 */
package belbelia.studio.mylib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class CustomLayoutLib_Item extends LinearLayout {
    public CustomLayoutLib_Item(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(LayoutIds.itemLayout, this);
    }
}
