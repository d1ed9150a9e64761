/*
 * Feeds the left drawer list: each row shows the icon for its position and forwards taps on that
 * icon to HomeActivity.leftClick with the row position.
 */
package app.obrirel.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.obrirel.R;
import app.obrirel.ui.activity.HomeActivity;

public class NavLeftDrawerAdapter extends BaseAdapter {

  private Context context;
  private String[] navDrawerItems;
  /**
   * Indexed by row position, so the item array may hold at most four entries.
   */
  private int[] navDrawerIcons = {
      R.drawable.ic_flip_camera,
      R.drawable.ic_mirror,
      R.drawable.ic_archive,
      R.drawable.ic_settings
  };
  private float mSize;

  public NavLeftDrawerAdapter(Context context, String[] navDrawerItems) {
    super();
    this.context = context;
    this.navDrawerItems = navDrawerItems;

    final TypedValue tempVal = new TypedValue();
    context.getResources().getValue(R.dimen.txt_size14, tempVal, true);
    mSize = tempVal.getFloat();
  }

  @Override
  public int getCount() {
    return navDrawerItems.length;
  }

  @Override
  public Object getItem(int position) {
    return navDrawerItems[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // A recycled row is reused as is; the icon and click listener below are reset on every call,
    // so the row never keeps a former position.
    if (convertView == null) {
      LayoutInflater mInflater
          = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = mInflater.inflate(R.layout.adapter_nav_left_drawer_item, null);
    }

    ImageView imgIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
    imgIcon.setImageResource(navDrawerIcons[position]);
    imgIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored unless the context is a HomeActivity.
        if (context != null && context instanceof HomeActivity) {
          ((HomeActivity) context).leftClick(position);
        }

      }
    });
    return convertView;
  }
}
