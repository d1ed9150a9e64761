/*
 * Drives a WheelView of six text items with made-up drags, and checks which item becomes current
 * and which changes the listener hears.
 */
package app.norvibex.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.norvibex.widget.adapter.ArrayWheelAdapter;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Sends a down at the start point, ten evenly spaced moves 1 ms apart, and an up at the end
     * point, all through dispatchTouchEvent so the view's own touch handling runs.
     */
    public static void drag(android.view.View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void draggingUpTurnsToLaterItemsAndTellsOldAndNew() {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(RuntimeEnvironment.getApplication(),
                new String[] { "a", "b", "c", "d", "e", "f" }));
        final List<String> changes = new ArrayList<>();
        wheel.addChangingListener((w, oldValue, newValue) -> changes.add(oldValue + ">" + newValue));
        // No change is reported for this call: the first entry seen later is 0>1.
        wheel.setCurrentItem(-5); // kept in range: stays at 0
        wheel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, wheel.getMeasuredWidth(), wheel.getMeasuredHeight());
        // The wheel is taken as five visible rows, so one item is a fifth of the measured height.
        float item = wheel.getMeasuredHeight() / 5f;

        drag(wheel, 5, 4 * item, 5, 2 * item);
        assertEquals(2, wheel.getCurrentItem());
        // Dragging up two rows moves two items, and each step is reported on its own.
        assertEquals("[0>1, 1>2]", changes.toString());

        drag(wheel, 5, 0, 5, 20 * item); // past the first item it stops there
        assertEquals(0, wheel.getCurrentItem());
        // Dragging down twenty rows stops at item 0 and is reported as a single change from 2.
        assertEquals("[0>1, 1>2, 2>0]", changes.toString());
    }
}
