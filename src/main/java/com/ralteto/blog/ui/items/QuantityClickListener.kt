/*
 * Count is a shared IntRef, so every listener holding it sees each change to the quantity.
 */
package com.ralteto.blog.ui.items

import android.widget.TextView
import kotlin.jvm.internal.Ref

// Action 0 increments the count up to 999, any other action decrements it down to 1.
class QuantityClickListener(
    val count: Ref.IntRef,
    val text: android.widget.EditText,
    val view: TextView,
    val item: GameItem,
    val action: Int
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (action) {
            // At a bound the click is ignored, so at 999 neither the field nor the command text
            // changes.
            0 -> if (count.element < 999) { count.element++; text.setText(count.element.toString()); OfflineItemsFragment.updateCommandText(view, item, count) }
            else -> if (count.element > 1) { count.element--; text.setText(count.element.toString()); OfflineItemsFragment.updateCommandText(view, item, count) }
        }
    }
}
