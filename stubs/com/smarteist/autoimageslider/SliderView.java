// Stand-in for the image slider library's SliderView, for running the app without the slider
// library: a ViewPager over a SliderViewAdapter with a row of indicator dots at the bottom.
// While auto-cycling it moves one page right every scroll time, back to the first page after
// the last. Clicking a dot tells the ClickListener its position.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.IndicatorView.draw.controller.DrawController;

public class SliderView extends FrameLayout {

    /** Auto-cycling moves to the next page on the right; the only direction here. */
    public static final int AUTO_CYCLE_DIRECTION_RIGHT = 1;

    private static final int DOT_SIZE_DP = 8;
    private static final int DOT_SPACING_DP = 3;

    private final ViewPager pager;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextPage = this::showNextPage;
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildDots();
        }
    };

    private SliderViewAdapter<?> adapter;
    private DrawController.ClickListener indicatorClickListener;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.argb(0x88, 0xFF, 0xFF, 0xFF);
    private int scrollTimeMillis = 2000;
    private boolean autoCycling;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                colourDots();
            }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapter = newAdapter;
        pager.setAdapter(newAdapter);
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(adapterObserver);
        }
        rebuildDots();
    }

    /** Dots and pages change without animation here. */
    public void setIndicatorAnimation(IndicatorAnimationType animation) {
    }

    /**
     * The animation is ignored here, so pages always change with the ViewPager's ordinary slide,
     * unlike the slider library, which applies a matching page transformer to the pager.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
    }

    public void setAutoCycleDirection(int direction) {
        // Only rightward cycling exists here, so any other direction throws, unlike the slider
        // library, which also accepts leftward and back-and-forth cycling.
        if (direction != AUTO_CYCLE_DIRECTION_RIGHT) {
            throw new IllegalArgumentException("Only AUTO_CYCLE_DIRECTION_RIGHT is supported");
        }
    }

    public void setIndicatorSelectedColor(int color) {
        selectedColor = color;
        colourDots();
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
        colourDots();
    }

    /** Margins in pixels around the row of dots. */
    public void setIndicatorMargins(int left, int top, int right, int bottom) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        indicator.setLayoutParams(params);
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeMillis = Math.max(1, seconds) * 1000;
        if (autoCycling) {
            schedule();
        }
    }

    public void startAutoCycle() {
        autoCycling = true;
        schedule();
    }

    public void setOnIndicatorClickListener(DrawController.ClickListener listener) {
        indicatorClickListener = listener;
    }

    public void setCurrentPagePosition(int position) {
        pager.setCurrentItem(position, true);
    }

    private void schedule() {
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, scrollTimeMillis);
    }

    private void showNextPage() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count > 1) {
            int next = pager.getCurrentItem() + 1;
            pager.setCurrentItem(next >= count ? 0 : next, true);
        }
        if (autoCycling) {
            schedule();
        }
    }

    private void rebuildDots() {
        indicator.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(DOT_SIZE_DP * density);
        int spacing = Math.round(DOT_SPACING_DP * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            dot.setBackground(circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(spacing, spacing, spacing, spacing);
            final int position = i;
            dot.setOnClickListener(v -> {
                if (indicatorClickListener != null) {
                    indicatorClickListener.onIndicatorClicked(position);
                }
            });
            indicator.addView(dot, params);
        }
        colourDots();
    }

    private void colourDots() {
        int current = pager.getCurrentItem();
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable circle = (GradientDrawable) indicator.getChildAt(i).getBackground();
            circle.setColor(i == current ? selectedColor : unselectedColor);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoCycling) {
            schedule();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
