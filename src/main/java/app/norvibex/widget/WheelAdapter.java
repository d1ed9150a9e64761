/*
 * Deprecated text-only adapter giving a wheel its item count, item strings and maximum length.
 */
package app.norvibex.widget;

@Deprecated
public interface WheelAdapter {
	int getItemsCount();

	String getItem(final int index);

	int getMaximumLength();
}
