// A small working replacement for the wheel.widget WheelView (no registry serves this package): a View
// that shows its adapter's items in a row or a column, follows the finger, snaps to the nearest item
// when the finger lifts and wraps around when cyclic.
package wheel.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_MS = 200;

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final SparseArray<View> itemViews = new SparseArray<>();
    private WheelViewAdapter viewAdapter;
    private boolean cyclic;
    private boolean vertical = true;
    private int currentItem;
    /** How far, in pixels, the items stand from the place where the current one is centred. */
    private float offset;
    private Interpolator interpolator;
    private ValueAnimator animator;
    private boolean scrolling;
    private float lastTouch;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        viewAdapter = adapter;
        // Item views stay cached per index until the next adapter is set, while the library
        // watches its adapter for data changes, which this adapter type cannot report.
        itemViews.clear();
        invalidate();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Any index is stored as given, while the library wraps an out-of-range index on a cyclic
        // wheel and ignores it otherwise.
        currentItem = index;
        offset = 0;
        invalidate();
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Scrolls by itemsToScroll items (back when negative) over time ms, with the interpolator. */
    public void scroll(int itemsToScroll, int time) {
        startScrolling();
        animateBy(-itemsToScroll * itemSize() - offset, time, interpolator);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        float position = vertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                startScrolling();
                break;
            case MotionEvent.ACTION_MOVE:
                moveBy(position - lastTouch);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // There is no fling here: lifting the finger only settles on the nearest item,
                // while the library's wheel keeps turning after a fast swipe.
                animateBy(-offset, SNAP_MS, new DecelerateInterpolator());
                break;
        }
        lastTouch = position;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        float size = itemSize();
        int width = vertical ? getWidth() : (int) size;
        int height = vertical ? (int) size : getHeight();
        float centre = ((vertical ? getHeight() : getWidth()) - size) / 2 + offset;
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            int index = currentItem + k;
            if (cyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            View item = itemView(index);
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, height);
            float position = centre + k * size;
            canvas.save();
            canvas.translate(vertical ? 0 : position, vertical ? position : 0);
            item.draw(canvas);
            canvas.restore();
        }
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private float itemSize() {
        return Math.max(1, (vertical ? getHeight() : getWidth()) / VISIBLE_ITEMS);
    }

    private View itemView(int index) {
        View item = itemViews.get(index);
        if (item == null) {
            item = viewAdapter.getItem(index);
            itemViews.put(index, item);
        }
        return item;
    }

    /** Moves the items by distance pixels; the item nearest the centre becomes the current one. */
    private void moveBy(float distance) {
        int count = itemsCount();
        float size = itemSize();
        offset += distance;
        while (offset > size / 2 && (cyclic || currentItem > 0)) {
            currentItem = (currentItem - 1 + count) % count;
            offset -= size;
        }
        while (offset < -size / 2 && (cyclic || currentItem < count - 1)) {
            currentItem = (currentItem + 1) % count;
            offset += size;
        }
        if (!cyclic && (currentItem == 0 && offset > 0 || currentItem == count - 1 && offset < 0)) {
            offset = 0;
        }
        invalidate();
    }

    private void animateBy(float distance, long time, Interpolator animationInterpolator) {
        stopAnimation();
        float[] done = {0};
        animator = ValueAnimator.ofFloat(0, distance);
        animator.setDuration(time);
        animator.setInterpolator(animationInterpolator);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            moveBy(value - done[0]);
            done[0] = value;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                finishScrolling();
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        offset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
