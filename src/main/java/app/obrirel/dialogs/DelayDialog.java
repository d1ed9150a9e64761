/*
 * Builds a dialog whose wheel picks a delay between 5 and 60 seconds and stores it, in
 * milliseconds, under the delay preference key when OK is pressed. The constructor inflates the
 * wheel, fills it with 32 labels, wires the buttons and selects the saved value; update turns the
 * wheel index into milliseconds and refreshes the label, and updateValue persists that result.
 * Both buttons tell the optional listener the dialog is hidden, so set it before the dialog is
 * shown.
 */
package app.obrirel.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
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

public class DelayDialog extends AlertDialog.Builder {

	private WheelView timeWheelView;
	private TextView tv;
	private Context mContext;
	/**
	 * Optional; every call to it is null-checked.
	 */
	private ITimeWheelPreferences mListener;

	public DelayDialog(Context context) {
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
		// Indexes 0 to 24 label 5 to 29 seconds in one-second steps, and 25 to 31 label 30 to 60
		// seconds in five-second steps: index 27 gives (2*5+30) = 40 seconds.
		String strTime[] = new String[32];
		for (int i = 0; i < 32; i++) {
			if (i < 25)
				strTime[i] = TimeUtil.getZoneTime((i + 5) * 1000);
			else
				strTime[i] = TimeUtil.getZoneTime(((i - 25) * 5 + 30) * 1000);
		}

		timeWheelView.setViewAdapter(new ArrayWheelAdapter<String>(mContext, strTime));
		timeWheelView.addChangingListener(listener);

        this.setTitle(mContext.getResources().getString(R.string.delay_time_preference_title));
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
		// Index 25 gives 30000 under either formula, so the split at 25 matches the label loop;
		// index 31 gives (6*5+30)*1000 = 60000.
		if (value > 25)
			time = ((value - 25) * 5 + 30) * 1000;
		tv.setText(mContext.getResources().getString(R.string.delay_time_preference_title)
			+ ": " + TimeUtil.getZoneTime(time) + " sec");
		return time;
	}
    private void setDefaultValue() {
        SharedPreferences sharedPrefSecond = PreferenceManager.getDefaultSharedPreferences(mContext);
        int value = sharedPrefSecond.getInt(PreferenceKey.DELAY_PREFERENCE.toString(),
                PreferenceKey.DELAY_PREFERENCE.getDefaultIntValue());
        // Inverts update: a stored 10000 gives index 5, 30000 gives 25, and 45000 gives 25 + 15/5
        // = 28; a value between steps above 30 seconds rounds down, 47000 also giving index 28.
        int val = value / 1000;
        if (val <= 30)
            val -= 5;
        else {
            val -= 30;
            val = 25 + (val / 5);
        }

        timeWheelView.setCurrentItem(val);
        tv.setText(mContext.getResources().getString(R.string.delay_time_preference_title)
                + ": " + TimeUtil.getZoneTime(value) + " sec");
    }
    private void updateValue(boolean isOkEvent){
        if (isOkEvent) {
            SharedPreferences sharedPrefSecond = PreferenceManager.getDefaultSharedPreferences(mContext);
            int value = update();
            SharedPreferences.Editor editor = sharedPrefSecond.edit();
            editor.putInt(PreferenceKey.DELAY_PREFERENCE.toString(), value);
            // commit writes synchronously, so the new delay is stored by the time onHide reaches
            // the listener.
            editor.commit();
        }
    }

    @NonNull
    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Notifies the listener when a dismiss listener is registered, not when the dialog is
        // dismissed, so it fires only if setITimeChangeListener was called first.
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
        // As in setOnDismissListener, onHide runs at registration time.
        if (mListener != null) {
            mListener.onHide(true);
        }
        return super.setOnCancelListener(onCancelListener);
    }
}
