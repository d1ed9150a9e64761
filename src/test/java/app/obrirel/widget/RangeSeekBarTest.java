/*
 * Drags the thumbs of a three-thumb range bar (min, mid, max) and checks the values passed to its
 * listener. It covers notifying only on release and notifying while dragging, the max thumb being
 * stopped at the min thumb, and a touch that hits no thumb.
 */
package app.obrirel.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.norvibex.widget.WheelViewTest;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    @Test
    public void draggedThumbsReportMinMaxAndMid() {
        RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 100, 1, RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        bar.setOnRangeSeekBarChangeListener((b, min, max, mid) -> calls.add(min + " " + max + " " + mid));
        bar.setNormalizedMinValue(0);
        bar.setNormalizedMaxValue(100);
        bar.setSelectedMidValue(50);
        // r is a 12 dp inset at each end of the track, converted to pixels.
        float r = 12 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // A track of 100 * 10 pixels between the insets makes each unit of the 0..100 range 10 px,
        // so x = r + 300 is the value 30.
        bar.layout(0, 0, (int) (100 * 10 + 2 * r), 50); // 10 px a step
        float y = 25;

        WheelViewTest.drag(bar, r, y, r + 300, y); // min thumb, silent while dragging
        // While notifyWhileDragging is off, only the release reports a value: min 30, with max and
        // mid unchanged.
        assertEquals("[30 100 50]", calls.toString());
        calls.clear();
        bar.setNotifyWhileDragging(true);
        WheelViewTest.drag(bar, r + 500, y, r + 800, y); // mid thumb
        // The mid thumb moves from 50 to 80 and the last report carries 80.
        assertEquals("30 100 80", calls.get(calls.size() - 1));
        assertEquals(11, calls.size());
        calls.clear();
        WheelViewTest.drag(bar, r + 1000, y, r + 100, y); // max thumb, stopped by the min one
        // The max thumb is dragged toward 10 but stops at the min thumb's value of 30.
        assertEquals("30 30 80", calls.get(calls.size() - 1));
        calls.clear();
        WheelViewTest.drag(bar, r + 650, y, r + 700, y); // on no thumb
        // Values 65..70 are far from every thumb (30, 30, 80), so no callback fires.
        assertEquals(0, calls.size());
    }
}
