/*
 * A LinearLayout of tab views that paints a thin full-width bottom border, a thicker indicator
 * under the selected tab and short vertical dividers between tabs. Scroll progress arrives through
 * onPageScrolled, which only stores the position and fraction and invalidates; onDraw then slides
 * the indicator and blends its color between the current and next tab. Colors come from a
 * caller-supplied TabColorizer when one is set, otherwise from the built-in DefaultTabColorizer,
 * and setting plain color arrays drops the custom one. Every setter invalidates except
 * setDistributeEvenly, whose flag only affects children added afterwards.
 */
package ar.com.raltarex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
  private final int bottomBorderThickness;
  private final Paint bottomBorderPaint;

  private final int selectedIndicatorThickness;
  private final Paint selectedIndicatorPaint;

  private final Paint dividerPaint;
  /**
   * Share of the view height the dividers span; onDraw clamps it to 0..1 and centers the dividers
   * vertically.
   */
  private final float dividerHeightFraction;

  private final DefaultTabColorizer defaultColorizer;
  /**
   * Optional override from setCustomTabColorizer; while it is null, onDraw uses defaultColorizer.
   */
  private SlidingTabLayout.TabColorizer tabColorizer;

  /**
   * Index of the tab the indicator starts from, together with selectionOffset as its fractional
   * progress toward the next tab, both as last given to onPageScrolled.
   */
  private int selectedPosition;
  private float selectionOffset;

  /**
   * Read only in addView, so it must be set before tabs are added to have any effect.
   */
  private boolean distributeEvenly = false;

  SlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A ViewGroup skips onDraw by default when it has no background; clearing this flag makes the
    // indicator, border and dividers get painted.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;

    TypedValue outValue = new TypedValue();
    // Resolves the theme's foreground color, following references, so the border and default
    // dividers derive from it with a reduced alpha.
    context.getTheme().resolveAttribute(android.R.attr.colorForeground,
        outValue, true);
    final int themeForegroundColor = outValue.data;

    final int bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

    defaultColorizer = new DefaultTabColorizer();
    // A single-entry array gives every tab the same indicator color, since lookups wrap by modulo.
    defaultColorizer.setIndicatorColors(new int[] {
      0xff33b5e5
    });
    defaultColorizer.setDividerColors(new int[] {
      withAlpha(themeForegroundColor, (byte) 0x20)
    });

    // Sizes are dp scaled by display density and truncated: at density 1.5 the border is 3px, the
    // indicator 7px and the divider stroke 1px.
    bottomBorderThickness = (int) (2 * density);
    bottomBorderPaint = new Paint();
    bottomBorderPaint.setColor(bottomBorderColor);

    selectedIndicatorThickness = (int) (5 * density);
    selectedIndicatorPaint = new Paint();

    dividerHeightFraction = 0.5f;
    dividerPaint = new Paint();
    dividerPaint.setStrokeWidth((int) (1 * density));
  }
    SlidingTabStrip(Context context) {

        this(context,null);
    }
  /**
   * Installs a caller-defined colorizer that takes precedence over the default one until a
   * color-array setter clears it.
   */
  void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
    tabColorizer = customTabColorizer;
    invalidate();
  }

  void setSelectedIndicatorColors(int... colors) {
    // Make sure that the custom colorizer is removed
    tabColorizer = null;
    defaultColorizer.setIndicatorColors(colors);
    invalidate();
  }

  void setDividerColors(int... colors) {
    // Make sure that the custom colorizer is removed
    tabColorizer = null;
    defaultColorizer.setDividerColors(colors);
    invalidate();
  }

  /**
   * Takes the current tab index and the fractional offset toward the next one; it only stores them
   * and requests a redraw, leaving the drawing to onDraw.
   */
  void onPageScrolled(int position, float positionOffset) {
    selectedPosition = position;
    selectionOffset = positionOffset;
    invalidate();
  }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    @Override
    public void addView(View child) {
        super.addView(child);

        //Distribute views evenly
        if (distributeEvenly) {
            // After each addition every child is given equal weight 1/n with wrap-content size, so
            // adding a fourth tab sets all four to 0.25; with the flag off, children keep their
            // own params.
            int weightSum = getChildCount();
            float weight = 1f / weightSum;

            for (int i = 0; i < weightSum; i++) {
                System.out.println(weight);
                View view = getChildAt(i);

                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT , weight));
            }
        }
    }

    @Override
  protected void onDraw(Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    // For example, fraction 0.5 and height 48px give 24px dividers, placed from 12px to 36px.
    final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightFraction), 1f) * height);
    // The chosen colorizer drives both the indicator and the dividers for this frame.
    final SlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer != null
        ? this.tabColorizer
        : defaultColorizer;

    // Thick colored underline below the current selection
    if (childCount > 0) {
      // Expects selectedPosition to be a valid child index, as set by onPageScrolled.
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = tabColorizer.getIndicatorColor(selectedPosition);

      // Interpolation happens only mid-scroll and when a next tab exists; on the last tab the
      // indicator stays where it is.
      if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
        int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
        if (color != nextColor) {
          // nextColor gets weight selectionOffset, so the color moves fully to the next tab's as
          // the offset nears 1.
          color = blendColors(nextColor, color, selectionOffset);
        }

        // Draw the selection partway between the tabs
        View nextTitle = getChildAt(selectedPosition + 1);
        // Both edges are interpolated linearly: offset 0.25 with a current left of 0 and a next
        // left of 200 gives a left of 50.
        left = (int) (selectionOffset * nextTitle.getLeft() +
            (1.0f - selectionOffset) * left);
        right = (int) (selectionOffset * nextTitle.getRight() +
            (1.0f - selectionOffset) * right);
      }

      selectedIndicatorPaint.setColor(color);

      // The indicator is drawn before the bottom border, which then paints over its lowest rows.
      canvas.drawRect(left, height - selectedIndicatorThickness, right,
          height, selectedIndicatorPaint);
    }

    // Thin underline along the entire bottom edge
    canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

    // Vertical separators between the titles
    int separatorTop = (height - dividerHeightPx) / 2;
    // Runs childCount-1 times, putting one line at the right edge of every tab except the last;
    // divider color index i belongs to the tab on the left.
    for (int i = 0; i < childCount - 1; i++) {
      View child = getChildAt(i);
      dividerPaint.setColor(tabColorizer.getDividerColor(i));
      canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
          separatorTop + dividerHeightPx, dividerPaint);
    }
  }

  /**
   * Set the alpha value of the {@code color} to be the given {@code alpha} value.
   */
  private static int withAlpha(int color, byte alpha) {
    return Color.argb(alpha , Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Blend {@code color1} and {@code color2} using the given ratio.
   *
   * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
   * 0.0 will return {@code color2}.
   */
  private static int blendColors(int color1, int color2, float ratio) {
    // Per-channel weighted average with truncation; alpha is dropped, so the result is opaque. For
    // example, red values 200 and 100 at ratio 0.25 give 125.
    final float inverseRatio = 1f - ratio;
    float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    return Color.rgb((int) r, (int) g, (int) b);
  }

  /**
   * Default colorizer whose arrays cycle by position modulo length: with three colors, tab 4 uses
   * index 1. The arrays must be non-empty, as modulo by zero throws, and they are stored by
   * reference without copying.
   */
  private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
    private int[] colors;
    private int[] dividerColors;

    @Override
    public final int getIndicatorColor(int position) {
      return colors[position % colors.length];
    }

    @Override
    public final int getDividerColor(int position) {
      return dividerColors[position % dividerColors.length];
    }

    void setIndicatorColors(int... colors) {
      this.colors = colors;
    }

    void setDividerColors(int... colors) {
      this.dividerColors = colors;
    }
  }
}
