/*
 * Supplies a wheel with its item count, a view per index, a view for empty slots, and registration
 * of observers for data-set changes.
 */
package app.norvibex.widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	View getItem(int index, View convertView, ViewGroup parent);

	View getEmptyItem(View convertView, ViewGroup parent);

	void registerDataSetObserver(final DataSetObserver observer);

	void unregisterDataSetObserver(final DataSetObserver observer);
}
