/*
 * Converts density-independent pixels to whole pixels with the display metrics, rounding to
 * nearest; 10 dip at density 1.5 gives 15.
 */
package yo.lib.radar.utils;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {
	public static int convertDipToPixels(Context context, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}
}
