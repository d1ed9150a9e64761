/*
 * Checks the tutorial overlay. It covers the view with translucent white (0x99FFFFFF), cuts fully
 * transparent round holes over the given rectangles, and draws an opaque caption beside each hole.
 * Which side the caption goes on depends on the rectangle's list index. The view is measured, laid
 * out and drawn into a bitmap so single pixels can be read back.
 */
package app.obrirel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FocusViewTest {

    /** Whether an opaque caption pixel lies in the box. */
    private static boolean caption(Bitmap b, int left, int top, int right, int bottom) {
        // Returns true on the first fully opaque pixel; the veil's alpha is 0x99 and the holes'
        // alpha is 0, so only caption pixels match.
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (b.getPixel(x, y) >>> 24 == 0xFF) return true;
        return false;
    }

    @Test
    public void dimsTheScreenWithCaptionedHolesOverTheRectangles() {
        // the layout constructor, with the attributes of <app.obrirel.widget.FocusView .../>
        FocusView view = new FocusView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "match_parent")
                        .addAttribute(android.R.attr.layout_height, "match_parent").build());
        List<ArrayList<Rect>> rects = new ArrayList<>();
        rects.add(new ArrayList<>(Arrays.asList(new Rect(40, 100, 100, 160))));
        // Three empty lists push the second rectangle to index four, the fifth list.
        for (int i = 0; i < 3; i++) rects.add(new ArrayList<Rect>());
        // lists after the fourth get their caption to the left
        rects.add(new ArrayList<>(Arrays.asList(new Rect(200, 300, 260, 360))));
        view.initializeRectangle(rects, FocusView.TutorialType.RECTANGLE);

        int w = view.getResources().getDisplayMetrics().widthPixels;
        int h = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // Drawing needs a size, so the view is measured and laid out to the screen's dimensions
        // first.
        view.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        // transparent_white everywhere else
        assertEquals(0x99FFFFFF, shot.getPixel(5, h - 5));
        assertEquals(0x99FFFFFF, shot.getPixel(150, 200));
        // holes centred on each rect at top + 5, radius half the height
        assertEquals(0, shot.getPixel(70, 105));
        // For the rect 40,100,100,160 the hole centre is (70, 105) and the radius is 30, so (70,
        // 130), 25 px below the centre, is still cleared.
        assertEquals(0, shot.getPixel(70, 130));
        assertEquals(0, shot.getPixel(230, 305));
        // captions: right of the first rect, left of the last one
        assertTrue(caption(shot, 110, 95, Math.min(w, 230), 120));
        // The last rect starts at x 200, so its caption must fall between x 60 and 190 and not to
        // its right.
        assertTrue(caption(shot, 60, 295, 190, 320));
        assertFalse(caption(shot, 260, 295, w, 320));
        assertFalse(caption(shot, 0, 95, 40, 120));
    }

    @Test
    public void theCodeConstructorDimsTheScreenBeforeAnyRectangleIsGiven() {
        FocusView view = new FocusView(RuntimeEnvironment.getApplication());
        // A layout alone gives the view a size; no measure step is needed for the veil to cover
        // it.
        view.layout(0, 0, 100, 100);
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(0x99FFFFFF, shot.getPixel(50, 50));
    }
}
