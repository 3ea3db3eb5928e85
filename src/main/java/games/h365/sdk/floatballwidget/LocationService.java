/*
 * Contract for tracking a position: started with a context, told of x/y moves, and asked to return
 * a stored pair.
 */
package games.h365.sdk.floatballwidget;

import android.content.Context;

public interface LocationService {

    void start(Context context);

    void onLocationChanged(int x, int y);

    int[] onRestoreLocation();

}
