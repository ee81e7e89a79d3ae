package app.main.core.views.spacenav;

import android.content.Context;

public class DensityUtils {
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
