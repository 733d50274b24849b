/*
 * Switches full-screen mode by replacing the whole set of system UI flags on a window's decor
 * view.
 */
package com.marcasralib.systemUI;

import android.view.View;
import android.view.Window;

/**
 * Hides or shows a window's status and navigation bars.
 */
public class SystemUIVisibility {

    private final Window window;

    public SystemUIVisibility(Window window) {
        this.window = window;
    }

    public void hideStatusBar() {
        // With immersive sticky, a swipe shows the bars briefly and they hide again without any
        // call from the app.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showStatusBar() {
        // VISIBLE is zero, so this clears all three flags that hideStatusBar set in one call.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
