// Part of the small wheel.widget replacement (no registry serves this package): the items a WheelView
// shows.
package wheel.widget;

import android.view.View;

public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * The library's getItem also takes a reusable view and a parent.
     */
    View getItem(int index);
}
