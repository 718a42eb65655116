/*
 * Saves a switch's checked state to SharedPreferences under the double_tap_refresh key each time
 * it changes.
 */
package com.ralteto.blog.ui.about;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class DoubleTapRefreshToggle implements CompoundButton.OnCheckedChangeListener {
    public final SharedPreferences prefs;

    public DoubleTapRefreshToggle(SharedPreferences sharedPreferences) {
        this.prefs = sharedPreferences;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the UI thread does not block.
        this.prefs.edit().putBoolean("double_tap_refresh", isChecked).apply();
    }
}
