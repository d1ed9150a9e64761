/*
 * Draws a screen-sized overlay tinted with the transparent_white color, with circular holes cut
 * out and a short caption beside each hole. Callers pass groups of Rects through
 * initializeRectangle. onDraw repaints an offscreen bitmap through the temp canvas, clears a
 * circle for every Rect with a CLEAR-mode paint, writes captions with the shared paint p, and then
 * copies the bitmap onto the view's canvas. The bitmap, canvas and paints are built once in init,
 * and onDraw reuses them on every draw.
 */
package app.obrirel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import app.obrirel.R;

import java.util.ArrayList;
import java.util.List;

public class FocusView extends View {

    private ArrayList<Rect> list;
    private List<ArrayList<Rect>> mList = new ArrayList<>();

    private TutorialType mClassName;

    private DisplayMetrics displayMetrics;
    private int width;
    private int height;

    private Paint paint = new Paint();
    private Paint transparentPaint = new Paint();
    private Context mContext;

    private Bitmap mutableBitmap;

    private Bitmap bm;
    private PorterDuffXfermode mode;

    private Bitmap hand;

    private Canvas temp;

    private Paint p;

    private Bitmap bmp;

    /**
     * This constructor leaves list null. mList starts as an empty list from its field initializer,
     * so nothing is cut out until initializeRectangle supplies groups.
     */
    public FocusView(Context context) {
        super(context);
        mContext = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        displayMetrics = context.getResources().getDisplayMetrics();
        init();
    }


    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
        mContext = context;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        bmp = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);

        hand = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);

        mutableBitmap = hand.copy(Bitmap.Config.ARGB_8888, true);


        displayMetrics = context.getResources().getDisplayMetrics();


        // mList stays empty, so no holes are drawn, until initializeRectangle is called.
        list = new ArrayList<Rect>();
        init();
    }


    /**
     * The offscreen bitmap is sized to the full display in pixels, not to the view's measured
     * size, and it is drawn at the view's origin. Rect coordinates are therefore read in that
     * bitmap's space.
     */
    public void init() {

        postInvalidate();

        // CLEAR mode sets every pixel it draws over to fully transparent, whatever the paint's
        // color is. This is how the circles become holes in the overlay.
        mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        p = new Paint();

        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);


        temp = new Canvas(bmp);

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(getResources().getColor(android.R.color.transparent));

        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);

        transparentPaint.setColor(getResources().getColor(
                android.R.color.transparent));
        transparentPaint.setXfermode(mode);

        transparentPaint.setAntiAlias(true);

    }


    /**
     * Initializing the focusView
     */
    public void initializeRect(ArrayList<Rect> list, TutorialType shape) {

        // postInvalidate may be called from any thread, and the redraw it requests runs later on
        // the UI thread.
        this.list = list;

        mClassName = shape;

        postInvalidate();

    }

    /**
     * Initializing the focusView
     */
    public void initializeRectangle(List<ArrayList<Rect>> list, TutorialType shape) {

        // The caller's list is kept by reference, so any later changes to it show up on the next
        // draw.
        mList = list;

        mClassName = shape;

        postInvalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e("in on draw", "----- ");

        // The bitmap is first wiped to fully transparent. DST_ATOP then yields the source color
        // wherever the destination alpha is zero, which leaves a uniform tint over the whole
        // bitmap before the holes are cut.
        bmp.eraseColor(Color.TRANSPARENT);

        temp.drawColor(getResources().getColor(R.color.transparent_white),
                PorterDuff.Mode.DST_ATOP);

        transparentPaint.setColor(Color.parseColor("#00000000"));

        for (int i = 0; i < mList.size(); i++) {
            List<Rect> rectangles = mList.get(i);
            // Caption placement follows the group's position in mList, not where its Rects sit on
            // screen: groups at indexes 0 through 3 get the right-hand layout, and index 4 onward
            // gets the left-hand one.
            if (i <= 3) {
                // caption drawn to the right of the cut-out circle
                for (Rect r : rectangles) {
                    RectF rec = new RectF(r);
                    // The circle's center is the Rect's horizontal middle and sits 5 px below its
                    // top edge, with a radius of half its height. For Rect(100,200,180,260), the
                    // center is (140,205) and the radius is 30.
                    temp.drawCircle(r.left + (r.right - r.left) / 2, r.top + 5, (r.bottom - r.top) / 2, transparentPaint);
                    p.setColor(Color.WHITE);
                    p.setTextSize(25.0f);
                    // The text baseline starts 10 px right of the Rect and 15 px below its top.
                    // For the example Rect, that point is (190,215).
                    temp.drawText("Some Text", r.right + 10, r.top + 15, p);
                }
            } else {
                // caption drawn to the left of the cut-out circle
                for (Rect r : rectangles) {
                    RectF rec = new RectF(r);
                    temp.drawCircle(r.left + (r.right - r.left) / 2, r.top + 5, (r.bottom - r.top) / 2, transparentPaint);

                    Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintText.setColor(Color.BLUE);
                    paintText.setTextSize(50.0f);
                    paintText.setStyle(Paint.Style.FILL);
                    paintText.setShadowLayer(10.0f, 10.0f, 10.0f, Color.BLACK);

                    String captionString = "Some Text";
                    Rect rectText = new Rect();
                    p.setColor(Color.WHITE);
                    p.setTextSize(25.0f);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    // The measured text width lets the caption end 10 px left of the Rect. With a
                    // text width of 80 and r.left of 100, drawing starts at x = 10.
                    p.getTextBounds(captionString, 0, captionString.length(), rectText);
                    temp.drawText(captionString, r.left - rectText.width() - 10, r.top + 15, p);
                }
            }
        }
        // Only the finished offscreen bitmap reaches the view's canvas, so every hole and caption
        // appears in a single blit.
        canvas.drawBitmap(bmp, 0, 0, p);

    }

    private Bitmap getBitmap(int drawableRes) {
        return BitmapFactory.decodeResource(getResources(), drawableRes);
    }

    public enum TutorialType {
        //All focus view types
        RECTANGLE, OVAL, PLACES, FACES, MYPROFILE, POSTUP, FACEGRID, PLACESGRID, PLACEDOUBLEICON, FACEDOUBLEICON, CHAT, WINGS, WHOPAYS
    }

}
