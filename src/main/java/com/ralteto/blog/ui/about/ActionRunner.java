/*
 * Adapts a Kotlin Function0 to Runnable so it can be posted wherever a Runnable is expected.
 */
package com.ralteto.blog.ui.about;

import kotlin.jvm.functions.Function0;

public final class ActionRunner implements Runnable {
    public final Function0 callback;

    public ActionRunner(Function0 function0) {
        this.callback = function0;
    }

    @Override
    public final void run() {
        // A null callback makes run do nothing instead of throwing, and the callback's return
        // value is discarded.
        if (callback != null) {
            callback.invoke();
        }
    }
}
