/*
 * Feeds the right drawer list: each row shows its item text beside a position-indexed icon, and
 * tapping the icon calls HomeActivity.rightClick with the row position. Rows 2 and 3 act as
 * toggles whose icon switches to an on variant when their text reads on.
 */
package app.obrirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.obrirel.R;
import app.obrirel.ui.activity.HomeActivity;

public class NavRightDrawerAdapter extends BaseAdapter {

    private Context context;
    private String[] navDrawerItems;
    private String[] mRightMenuItems;

    /**
     * One icon per row position, used as the off or default state; the item array may hold at most
     * four entries.
     */
    private int[] navDrawerIcons = {
            R.drawable.ic_time_delay,
            R.drawable.ic_save_delay,
            R.drawable.ic_preview_off,
            R.drawable.ic_location_off
    };
    /**
     * On-state icons: index 0 serves row 2 and index 1 serves row 3.
     */
    private int[] navDrawerIconsOnOff = {
            R.drawable.ic_preview_on,
            R.drawable.ic_location_on
    };

    public NavRightDrawerAdapter(Context context, String[] navDrawerItems) {
        super();
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        mRightMenuItems = context.getResources().getStringArray(R.array.right_menu_array);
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
        if (convertView == null) {
            LayoutInflater mInflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.adapter_nav_right_drawer_item, null);
        }
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
        TextView txtOnOff = (TextView) convertView.findViewById(R.id.tv_on_off);
        // The text is set and the default icon applied before the toggle checks, so rows other
        // than 2 and 3 keep the default icon.
        txtOnOff.setText(navDrawerItems[position]);
        imgIcon.setImageResource(navDrawerIcons[position]);
        if (position == 2) { //for preview
            // Compared ignoring case, so On or ON also selects the on icon; any other text,
            // including off, keeps the default icon.
            if (navDrawerItems[position].equalsIgnoreCase("on")) {
                imgIcon.setImageResource(navDrawerIconsOnOff[0]);
            } else {
                imgIcon.setImageResource(navDrawerIcons[position]);
            }

        } else if (position == 3) { //for gps
            if (navDrawerItems[position].equalsIgnoreCase("on")) {
                imgIcon.setImageResource(navDrawerIconsOnOff[1]);
            } else {
                imgIcon.setImageResource(navDrawerIcons[position]);
            }
        }

        // The context must be a HomeActivity, since the tap casts it without a check.
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).rightClick(position);
            }
        });
        return convertView;
    }
}
