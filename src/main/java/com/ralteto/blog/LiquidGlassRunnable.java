/*
 * Wraps one of two static LiquidGlassView calls in a Runnable, so it can be posted or run later,
 * with the choice fixed by an integer given at construction.
 */
package com.ralteto.blog;

import com.qmdeve.liquidglass.widget.LiquidGlassView;

public final class LiquidGlassRunnable implements Runnable {
    public final int kind;
    public final LiquidGlassView view;

    public LiquidGlassRunnable(LiquidGlassView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        // Kind 0 calls b; every other value, negative ones included, calls a.
        switch (this.kind) {
            case 0: {
                LiquidGlassView.b(this.view);
                return;
            }
            default: {
                LiquidGlassView.a(this.view);
                return;
            }
        }
    }
}
