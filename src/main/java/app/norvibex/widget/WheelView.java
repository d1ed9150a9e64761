package app.norvibex.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.norvibex.widget.adapter.WheelViewAdapter;

/**
 * Vertical wheel picker: shows the adapter's items around the current one, which sits in the
 * highlighted middle band; dragging it up or down turns to the next or previous item.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/** Drag offset of the current item from the middle, in pixels. */
	private float scrollingOffset = 0;
	private float lastTouchY;
	private View itemView;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Drawable background;
	private final Drawable centerDrawable;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		background = context.getResources().getDrawable(R.drawable.wheel_bg, null);
		centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val, null);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects the item, kept within the adapter's range, and tells the changing listeners. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return;
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, index);
		}
		invalidate();
	}

	/** Height of one item, measured on the first item's view (at least 1 pixel). */
	private int getItemHeight() {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return 1;
		View view = measuredItem(0, getWidth());
		return Math.max(1, view.getMeasuredHeight());
	}

	private View measuredItem(int index, int width) {
		itemView = viewAdapter.getItem(index, itemView, null);
		itemView.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return itemView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		if (viewAdapter != null)
			for (int i = 0; i < viewAdapter.getItemsCount(); i++)
				width = Math.max(width, measuredItem(i, 0).getMeasuredWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		background.setBounds(0, 0, getWidth(), getHeight());
		background.draw(canvas);
		int itemHeight = getItemHeight();
		int top = (getHeight() - itemHeight) / 2;
		if (viewAdapter != null) {
			int half = VISIBLE_ITEMS / 2 + 1;
			for (int i = currentItem - half; i <= currentItem + half; i++) {
				if (i < 0 || i >= viewAdapter.getItemsCount())
					continue;
				View view = measuredItem(i, getWidth());
				view.layout(0, 0, getWidth(), itemHeight);
				canvas.save();
				canvas.translate(0, top + (i - currentItem) * itemHeight + scrollingOffset);
				view.draw(canvas);
				canvas.restore();
			}
		}
		centerDrawable.setBounds(0, top, getWidth(), top + itemHeight);
		centerDrawable.draw(canvas);
	}

	/** Dragging down brings the earlier items to the middle, dragging up the later ones. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0)
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float offset = scrollingOffset + event.getY() - lastTouchY;
			lastTouchY = event.getY();
			int itemHeight = getItemHeight();
			int item = currentItem;
			while (offset > itemHeight / 2f && item > 0) {
				item--;
				offset -= itemHeight;
			}
			while (offset < -itemHeight / 2f && item < viewAdapter.getItemsCount() - 1) {
				item++;
				offset += itemHeight;
			}
			if ((item == 0 && offset > 0) || (item == viewAdapter.getItemsCount() - 1 && offset < 0))
				offset = 0;
			setCurrentItem(item);
			scrollingOffset = offset;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
