/*
 * Stand-in for com.qmdeve.liquidglass.widget.LiquidGlassView of the LiquidGlass library, which no
 * package registry serves. The library renders a refracting, blurred glass pane over the view it is
 * bound to; this stand-in is a plain FrameLayout that keeps the values it is given, paints one
 * translucent rounded shape (corner radius, tint alpha) and shrinks a little while pressed when the
 * touch effect is on. Only the members the app calls are here.
 */
package com.qmdeve.liquidglass.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LiquidGlassView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();
    private float cornerRadius, refractionHeight, refractionOffset, blurRadius, dispersion;
    private float tintAlpha = 0.12f;
    private boolean touchEffectEnabled;
    private ViewGroup source;

    public LiquidGlassView(Context context) {
        this(context, null);
    }

    public LiquidGlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setStroke(1, Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        updateShape();
        setBackground(shape);
    }

    private void updateShape() {
        shape.setCornerRadius(cornerRadius);
        // A dark tint under the glass keeps white text readable on a light page.
        shape.setColor(Color.argb(Math.round(0x40 + 0xBF * Math.min(1f, tintAlpha)), 0x20, 0x20, 0x28));
        invalidate();
    }

    public void setCornerRadius(float radius) { cornerRadius = radius; updateShape(); }

    public void setRefractionHeight(float height) { refractionHeight = height; }

    public void setRefractionOffset(float offset) { refractionOffset = offset; }

    public void setBlurRadius(float radius) { blurRadius = radius; }

    public void setDispersion(float value) { dispersion = value; }

    public void setTintAlpha(float alpha) { tintAlpha = alpha; updateShape(); }

    public void setTouchEffectEnabled(boolean enabled) {
        touchEffectEnabled = enabled;
        if (!enabled) { setScaleX(1f); setScaleY(1f); }
    }

    /** The library samples this view group to draw the glass; the stand-in only redraws with it. */
    public void bind(ViewGroup content) {
        source = content;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        float scale = pressed && touchEffectEnabled ? 0.92f : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }

    /** The library's deferred redraw step; here it redraws the stand-in. */
    public static void a(View view) {
        view.invalidate();
    }

    /** The library's deferred re-layout step; here it lays the stand-in out again. */
    public static void b(View view) {
        view.requestLayout();
    }
}
