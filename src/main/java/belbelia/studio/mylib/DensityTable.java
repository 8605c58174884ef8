/*
 * Converts dp and sp values to pixels from the context's display metrics, and at construction
 * precomputes rounded pixel values for every whole dp from 0 to 1000.
 */
package belbelia.studio.mylib;

import android.content.Context;

public class DensityTable {
    Context context;

    public DensityTable(Context context) {
        this.context=context;
        for(int i=0;i<1001;i++) {
            dpPixelsFloat[i]=dpToPixels(i);
            dpPixels[i]=dpToPixels(i);
        }
    }
    public float dpToPixelsFloat(float dps) {
        return dps*context.getResources().getDisplayMetrics().density;
    }
    public int dpToPixels(float dps) {
        // Rounds half up by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5, then 5.
        return (int)(dpToPixelsFloat(dps)+0.5);
    }
    public float spToPixelsFloat(float dps) {
        return dps*context.getResources().getDisplayMetrics().scaledDensity;
    }
    public int spToPixels(float dps) {
        return (int)(spToPixelsFloat(dps)+0.5);
    }

    public int[] dpPixelsFloat=new int[1001];
    public int[] dpPixels=new int[1001];
}
