/*
 * Turns a four-tick Wheel limited to one turn by dragging around its centre, and checks the value,
 * round and direction its listener reports.
 */
package app.norvibex.easing.view;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.norvibex.widget.WheelViewTest;

@RunWith(RobolectricTestRunner.class)
public class WheelTest {

    @Test
    public void turningReportsTicksAndRoundsAcrossTheSeam() {
        // 4 ticks a turn, at most 1 turn either way
        Wheel wheel = new Wheel(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(app.norvibex.R.attr.ticks, "4").addAttribute(app.norvibex.R.attr.numRotations, "1").build());
        // Laid out 200 by 200, so the centre is at 100, 100 and the drag points lie on a circle of
        // radius 90.
        wheel.layout(0, 0, 200, 200);
        final List<String> calls = new ArrayList<>();
        wheel.setOnScrollListener(new Wheel.OnScrollListener() {
            public void onScrollStarted(Wheel view, float value, int round) { calls.add("start " + value); }
            public void onScrollFinished(Wheel view, float value, int round) { calls.add(String.format("end %.1f %d", value, round)); }
            public void onScrollRuning(Wheel view, int status, int round) { calls.add("dir " + status); }
            public void onScroll(Wheel view, float value, int round) { }
        });
        wheel.setValue(-2, false); // half a turn back, heard by no one
        // right of centre to below it: a quarter turn clockwise
        WheelViewTest.drag(wheel, 190, 100, 100, 190);
        // One quarter turn adds one tick: -2 + 1 = -1, and -1 lies in round -1.
        assertEquals("end -1.0 -1", calls.get(calls.size() - 1));
        // Entry 0 is the start call, so the first direction report comes next; clockwise reports
        // 1.
        assertEquals("dir 1", calls.get(1));
        // on round clockwise a quarter at a time, across the seam on the left: stops at one turn
        float[][] p = { { 100, 190 }, { 10, 100 }, { 100, 10 }, { 190, 100 }, { 100, 190 } };
        for (int i = 0; i < 4; i++)
            WheelViewTest.drag(wheel, p[i][0], p[i][1], p[i + 1][0], p[i + 1][1]);
        // Four more ticks bring -1 to 3. The rounds here match value / 4 rounded down, so 3 is in
        // round 0.
        assertEquals("end 3.0 0", calls.get(calls.size() - 1));
        WheelViewTest.drag(wheel, 100, 190, 10, 100);
        WheelViewTest.drag(wheel, 10, 100, 100, 10);
        // The first drag reaches 4, one full turn and round 1. The second drag would pass the
        // one-turn limit, so the value stays at 4.
        assertEquals("end 4.0 1", calls.get(calls.size() - 1));
    }
}
