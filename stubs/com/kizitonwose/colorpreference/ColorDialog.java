// Stand-in for the colorpreference library's ColorDialog (not served here): only its listener interface.
package com.kizitonwose.colorpreference;

public class ColorDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int newColor, String tag);
    }
}
