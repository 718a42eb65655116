/*
 * Hides a LinearLayout as soon as the observed view scrolls.
 */
package com.ralteto.blog.ui.about;

import android.view.View;
import android.widget.LinearLayout;

public final class ScrollHideListener implements View.OnScrollChangeListener {
    public final LinearLayout layout;

    public ScrollHideListener(LinearLayout linearLayout) {
        this.layout = linearLayout;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Any scroll change, in any direction or amount, sets GONE, so the layout also stops
        // taking space; nothing here shows it again.
        this.layout.setVisibility(View.GONE);
    }
}
