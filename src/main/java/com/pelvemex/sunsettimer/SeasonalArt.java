/*
 * Draws one of three small pictures for a SeasonalTouch on a fixed 12 by 6 unit grid scaled to fit
 * the view. show stores the touch, sets visibility and the spoken description, and asks for a
 * redraw only when the kind or count changed. onDraw then reads the stored touch and the theme's
 * primary, outline-variant and tertiary colours and passes them to the drawing method for that
 * kind. The single Paint is reused, and each drawing method sets its colour before every shape.
 */
package com.pelvemex.sunsettimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.color.MaterialColors;

/**
 * The Today tab's seasonal drawing ({@link SeasonalTouch}) in plain shapes: a menorah with the
 * night's lights, the Omer's 49 days with those counted filled in, or a sukkah.
 */
public class SeasonalArt extends View {
    /**
     * Reused for every shape; its style stays FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until show is given a touch; onDraw draws nothing while it is null.
     */
    private SeasonalTouch touch;

    public SeasonalArt(Context context) {
        super(context);
    }

    public SeasonalArt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows {@code touch}, or hides the view for null. Called on every render, so an unchanged
     *  touch neither redraws nor lays out again. */
    public void show(SeasonalTouch touch) {
        setVisibility(touch == null ? GONE : VISIBLE);
        // A first touch after null is never the same, so its description is always set.
        boolean same = touch == null || (this.touch != null && this.touch.kind == touch.kind
                && this.touch.count == touch.count);
        this.touch = touch;
        if (same) return;
        // Reached only with a non-null touch, because null counts as same and has already
        // returned.
        switch (touch.kind) {
            case MENORAH:
                setContentDescription(getResources().getQuantityString(
                        R.plurals.seasonal_menorah_cd, touch.count, touch.count));
                break;
            case OMER:
                setContentDescription(getContext().getString(R.string.seasonal_omer_cd, touch.count));
                break;
            // SUKKAH, the remaining kind.
            default:
                setContentDescription(getContext().getString(R.string.seasonal_sukkah_cd));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout, 12 by 6 units of 8 dp.
        float unit = 8 * getResources().getDisplayMetrics().density;
        // resolveSize uses the spec's size when the layout fixes one and caps the wanted size at
        // an upper bound. At density 2 a unit is 16 px, so the view asks for 192 by 96 px plus
        // padding.
        setMeasuredDimension(resolveSize((int) (12 * unit) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (6 * unit) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (touch == null) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Everything is drawn on a 12 x 6 grid of square units, centred in the view.
        float u = Math.min(width / 12f, height / 6f);
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - 12 * u) / 2, getPaddingTop() + (height - 6 * u) / 2);
        // After scaling, all drawing coordinates below are in grid units.
        canvas.scale(u, u);
        // Colours are read from the theme on each draw, so a theme change is followed without
        // extra state.
        int main = MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary);
        int muted = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOutlineVariant);
        int flame = MaterialColors.getColor(this, com.google.android.material.R.attr.colorTertiary);
        paint.setStyle(Paint.Style.FILL);
        switch (touch.kind) {
            case MENORAH: drawMenorah(canvas, main, muted, flame); break;
            case OMER: drawOmer(canvas, main, muted); break;
            default: drawSukkah(canvas, main, flame);
        }
        canvas.restore();
    }

    /** Eight lights and the raised shamash in the middle; the night's lights are lit from the right. */
    private void drawMenorah(Canvas canvas, int main, int muted, int flame) {
        paint.setColor(main);
        // Base, stem and the bar the lights stand on.
        canvas.drawRect(3.5f, 5.5f, 8.5f, 6f, paint);
        canvas.drawRect(5.75f, 3f, 6.25f, 5.5f, paint);
        canvas.drawRect(1f, 2.6f, 11f, 3f, paint);
        for (int i = 0; i < 9; i++) {
            // Lights run from x 1.25 to 10.75, with the shamash at i 4 on x 6.
            float x = 1.25f + 1.1875f * i;
            boolean shamash = i == 4;
            // Positions 5-8 are lights 1-4 from the right, 0-3 are lights 5-8.
            int light = i > 4 ? 9 - i : 8 - i;
            // With count 2, positions 8 and 7 are lit as well as the shamash.
            boolean lit = shamash || light <= touch.count;
            float top = shamash ? 1.2f : 1.8f;
            paint.setColor(lit ? main : muted);
            canvas.drawRect(x - 0.2f, top, x + 0.2f, 2.6f, paint);
            if (lit) {
                paint.setColor(flame);
                // The flame sits above the candle top; for the shamash it runs from 0.4 to 1.1.
                canvas.drawOval(x - 0.2f, top - 0.8f, x + 0.2f, top - 0.1f, paint);
            }
        }
    }

    /** Seven weeks of seven days, one dot a day, the days counted so far filled. */
    private void drawOmer(Canvas canvas, int main, int muted) {
        for (int day = 0; day < 49; day++) {
            // With count 10, indices 0 to 9 are filled.
            paint.setColor(day < touch.count ? main : muted);
            // Columns step 5/6 of a unit from x 3.5 to 8.5, and rows from y 0.5 to 5.5; index 7,
            // the eighth day, starts the second row.
            canvas.drawCircle(3.5f + 5f / 6 * (day % 7), 0.5f + 5f / 6 * (day / 7), 0.3f, paint);
        }
    }

    /** Two walls and a back wall under a roof of branches. */
    private void drawSukkah(Canvas canvas, int main, int roof) {
        paint.setColor(main);
        canvas.drawRect(3f, 2f, 3.4f, 6f, paint);
        canvas.drawRect(8.6f, 2f, 9f, 6f, paint);
        canvas.drawRect(3f, 5.6f, 9f, 6f, paint);
        paint.setColor(roof);
        for (int i = 0; i < 6; i++) {
            // Six branches from x 2.5 to 8.9, each 1.4 wide so that neighbours overlap, with the
            // odd ones dropped 0.3 to make a ragged roof.
            canvas.drawRoundRect(2.5f + i, 1f + 0.3f * (i % 2), 3.9f + i, 1.6f + 0.3f * (i % 2),
                    0.3f, 0.3f, paint);
        }
    }
}
