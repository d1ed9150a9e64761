/*
 * Builds a dialog whose wheel picks a video length between 5 and 60 seconds and saves it, in
 * milliseconds, under the video length preference key on OK. Construction inflates the wheel
 * layout, loads 32 labels, wires the buttons and preselects the saved length; update maps the
 * wheel index to milliseconds and refreshes the label, which updateValue then stores. Both buttons
 * report onHide to the listener when one has been set.
 */
package app.obrirel.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.norvibex.common.java.TimeUtil;
import app.norvibex.widget.OnWheelChangedListener;
import app.norvibex.widget.WheelView;
import app.norvibex.widget.adapter.ArrayWheelAdapter;
import app.obrirel.R;
import app.obrirel.interfaces.ITimeWheelPreferences;
import app.obrirel.preferences.PreferenceKey;

public class LengthDialog extends AlertDialog.Builder{

	private WheelView timeWheelView;
	private TextView tv;
	private Context mContext;
	/**
	 * Optional callback for hide events; each use is null-checked.
	 */
	private ITimeWheelPreferences mListener;

	public LengthDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public void setITimeChangeListener(ITimeWheelPreferences listener) {
		mListener = listener;
	}

	private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_timewheel, null);
        setView(view);

		timeWheelView = (WheelView) view.findViewById(R.id.timewheel_wheel);
		tv = (TextView) view.findViewById(R.id.timewheel_value);
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				update();
			}
		};
		// Two ranges: indexes 0 to 24 show 5 to 29 seconds one second apart, and 25 to 31 show 30
		// to 60 seconds five apart, e.g. index 29 is (4*5+30) = 50 seconds.
		String strTime[] = new String[32];
		for (int i = 0; i < 32; i++) {
			if (i < 25)
				strTime[i] = TimeUtil.getZoneTime((i + 5) * 1000);
			else
				strTime[i] = TimeUtil.getZoneTime(((i - 25) * 5 + 30) * 1000);
		}
		timeWheelView.setViewAdapter(new ArrayWheelAdapter<String>(mContext, strTime));
		timeWheelView.addChangingListener(listener);

        this.setTitle(mContext.getResources().getString(R.string.video_length_preference_title));
        this.setCancelable(true);
        this.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateValue(true);
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onHide(true);
                }

            }
        });
        this.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onHide(true);
                }

            }
        });

        setDefaultValue();

	}

	private int update() {
		int value = timeWheelView.getCurrentItem();
		int time = (value + 5) * 1000;
		// Mirrors the label loop; at index 25 both formulas give 30000, and index 24 gives
		// (24+5)*1000 = 29000.
		if (value > 25)
			time = ((value - 25) * 5 + 30) * 1000;
		tv.setText(mContext.getResources().getString(R.string.video_length_preference_title)
				+ ": " + TimeUtil.getZoneTime(time) + " sec");
		return time;
	}
    private void setDefaultValue() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        int value = sharedPref.getInt(PreferenceKey.VIDEOLENGTH_PREFERENCE.toString(),
                PreferenceKey.VIDEOLENGTH_PREFERENCE.getDefaultIntValue());
        // Turns the stored milliseconds back into a wheel index: 5000 gives 0, 20000 gives 15, and
        // 60000 gives 25 + 30/5 = 31; lengths above 30 seconds that are not multiples of 5 round
        // down to the lower step.
        int val = value / 1000;
        if (val <= 30)
            val -= 5;
        else {
            val -= 30;
            val = 25 + (val / 5);
        }

        timeWheelView.setCurrentItem(val);
        tv.setText(mContext.getResources().getString(R.string.video_length_preference_title)
                + ": " + TimeUtil.getZoneTime(value) + " sec");
    }
    private void updateValue(boolean isOkEvent){
        if (isOkEvent) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            int value = update();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PreferenceKey.VIDEOLENGTH_PREFERENCE.toString(), value);
            // commit stores the value synchronously before the positive button's onHide call.
            editor.commit();
        }
    }
    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Fires onHide when a dismiss listener is registered rather than on dismissal, and only if
        // the listener was set beforehand.
        if (mListener != null) {
            mListener.onHide(true);
        }
        return super.setOnDismissListener(onDismissListener);
    }
    @Override
    public AlertDialog create() {
        return super.create();
    }

    @Override
    public AlertDialog show() {
        return super.show();
    }

    @Override
    public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        return super.setOnKeyListener(onKeyListener);
    }
    @Override
    public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // Like setOnDismissListener, this notifies the listener at registration time.
        if (mListener != null) {
            mListener.onHide(true);
        }
        return super.setOnCancelListener(onCancelListener);
    }
}
