/*
 * Dialog preference that lets the user pick a delay on a 32-step wheel and stores it in
 * milliseconds under the preference key. Indices 0 to 24 mean 5 to 29 s in one-second steps and
 * indices 25 to 31 mean 30 to 60 s in five-second steps; update turns an index into milliseconds
 * and onBindDialogView turns the stored value back. The dialog opens only through showDia, which
 * sets a one-shot isPaid flag that closing or dismissing clears.
 */
package app.obrirel.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.norvibex.common.Globals;
import app.norvibex.common.java.TimeUtil;
import app.norvibex.common.share.LLog;
import app.norvibex.widget.OnWheelChangedListener;
import app.norvibex.widget.WheelView;
import app.norvibex.widget.adapter.ArrayWheelAdapter;
import app.obrirel.R;
import app.obrirel.interfaces.ITimeWheelPreferences;

public class TimeWheelPreference extends DialogPreference {

	public interface OnCloseListener {

		public void onPositiveResult(int delay);
	}

	private static final String CLASSTAG =  TimeWheelPreference.class.getSimpleName();

	private WheelView timeWheelView;
	private TextView tv;

	private ITimeWheelPreferences mListener;
	private boolean isPaid;
	/**
	 * Last bundle passed to showDialog, reused when showDia opens the dialog.
	 */
	private Bundle mBundle;

	private OnCloseListener listener = null;

	public void setOnCloseListener(OnCloseListener l) {
		listener =l;
	}

	public void setITimeChangeListener(ITimeWheelPreferences l){
		mListener = l;
	}
	
	public TimeWheelPreference(Context context){
		this(context, null);
	}

	public TimeWheelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With no persisted value, the XML default (0 when absent) is stored at once as an int.
		if (!restorePersistedValue) {
			persistInt((Integer) defaultValue);
		}
	}

	@Override
	protected View onCreateDialogView(){
		View view=LayoutInflater.from(getContext()).inflate(R.layout.dialog_timewheel, null);
		timeWheelView = (WheelView) view.findViewById(R.id.timewheel_wheel);
		tv = (TextView)view.findViewById(R.id.timewheel_value);
		OnWheelChangedListener newListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				update();
			}
		};
		// 5..29 s in 1 s steps, then 30..65 s in 5 s steps
		String[] times = new String[32]; 
		for (int i=0; i< times.length; i++){
			if (i<25) times[i] = TimeUtil.formatTime((i+5)*1000,"m:ss");
			else times[i] = TimeUtil.formatTime((30+(i-25)*5)*1000,"m:ss");
		}
		timeWheelView.setViewAdapter(new ArrayWheelAdapter<String>(getContext(), times));
		timeWheelView.addChangingListener(newListener);
		return view;
	}
	
	/**
	 * Index 25 gives 30000 ms by either formula, and index 27 gives (30 + 2*5) * 1000 = 40000 ms,
	 * matching the wheel label; it also refreshes the text line.
	 */
	private int update(){
		int i = timeWheelView.getCurrentItem();
		int value = (i+5)*1000;
		if (i > 25) {
			value = (30+(i-25)*5)*1000;
		}
		tv.setText(getDialogMessage()+": "+ TimeUtil.formatTime(value,"m:ss")+" sec");
		return value;
	}

	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		SharedPreferences settings = getSharedPreferences();
		int value = settings.getInt(getKey(),0);

		LLog.d(Globals.TAG,CLASSTAG+".onBindDialogView: Offset = "+value);
		// Inverse of update: 12000 ms gives index 7 and 45000 ms gives (45 - 30) / 5 + 25 = 28;
		// above 30 s, values between steps round down, so 37000 ms lands on 35 s.
		int i = value/1000; // milliseconds to seconds
		if (i<=30){
			i-=5;
		} else {
			i = (i-30)/5;
			i+=25;
		}
		timeWheelView.setCurrentItem(i);
	}


	@Override
	public void onDialogClosed(boolean positiveResult){
		super.onDialogClosed(positiveResult);
		if (positiveResult){
			// Reads the wheel's current index at close time, then commits the value and passes it
			// to the close listener.
			int value = this.update();
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(this.getKey(), value);
			LLog.d(Globals.TAG,CLASSTAG+".onDialogClosed: Offset = "+value);
			editor.commit();
			if (listener!=null){
				listener.onPositiveResult(value);
			}
		}
		if (mListener != null) {
			mListener.onHide(true);
		}
		isPaid = false;
	}
	
	@Override
	public void showDialog(Bundle state){
		this.mBundle = state;
		// Calls made while isPaid is false only record the bundle and show nothing.
		if(isPaid){
			super.showDialog(state);
			if (mListener != null) {
				mListener.onShow(true);
			}
		}
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		isPaid = false;
	}

	/**
	 * Sets isPaid and reuses the last recorded bundle, which is null if showDialog was never
	 * called.
	 */
	public void showDia(){
		isPaid=true;
		showDialog(mBundle);
	}
}
