/*
 * Serves as a base activity: onCreate plays a slide-in animation, starts crash reporting and
 * caches the support fragment manager that the fragment helpers and Back handling use. Fragments
 * are tagged with their simple class name, which is also their back stack entry name, and finish
 * plays the matching slide-out animation.
 */
package app.obrirel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends FragmentActivity {

	protected FragmentActivity mContext;
	/**
	 * Allocated empty in onCreate and filled only when getScreenWidth asks the display for its
	 * metrics, so read it through that method.
	 */
	protected DisplayMetrics mDisplayMetrics;
	/**
	 * Cached in onCreate; every fragment helper below depends on it, so none may run before
	 * onCreate.
	 */
	protected FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		mContext = this;
		mFragmentManager = getSupportFragmentManager();

		mDisplayMetrics = new DisplayMetrics();

		Fabric.with(this, new Crashlytics());



	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {

		// With entries on the fragment back stack, Back pops one instead of closing the activity;
		// only an empty stack falls through to the default behaviour.
		if (mFragmentManager.getBackStackEntryCount() > 0)
			mFragmentManager.popBackStack();
		else
			super.onBackPressed();

	}


	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void setContentView(int contentView) {
		super.setContentView(contentView);

	}

	protected int getScreenWidth() {
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		return mDisplayMetrics.widthPixels;
	}

	/**
	 * Multiplies the value by the display density and rounds half up by adding 0.5 before
	 * truncation: 10 at density 2.0 gives 20, and 3 at density 1.5 gives 4.5 + 0.5 = 5.
	 */
	public int getDipsFromPixel(float pixels) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (pixels * scale + 0.5f);
	}

	/* Now Fragment Transactions Codes Start */

	protected void popAllBackStack(){
		for(int i=0;i<mFragmentManager.getBackStackEntryCount();i++){
			mFragmentManager.popBackStack();
		}
	}

	/**
	 * Adds on top of whatever the container holds, tagged with the fragment's simple class name;
	 * the open transition plays only when the back stack already has entries, so the first
	 * fragment appears without animation.
	 */
	protected void addFragment(int container, Fragment fragment, boolean addToBackStack) {

		FragmentTransaction fragTransactAdd = mFragmentManager
				.beginTransaction();
		fragTransactAdd.add(container, fragment, fragment.getClass()
				.getSimpleName());

		int count = mFragmentManager.getBackStackEntryCount();

		if (count > 0)
			fragTransactAdd.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		else
			fragTransactAdd.setTransition(FragmentTransaction.TRANSIT_NONE);

		if (addToBackStack)
			fragTransactAdd.addToBackStack(fragment.getClass().getSimpleName());

		fragTransactAdd.commit();

	}

	protected void replaceFragment(int container, Fragment fragment, boolean addToBackStack) {
		FragmentTransaction fragTransaReplace = mFragmentManager
				.beginTransaction();
		fragTransaReplace.replace(container, fragment,
				fragment.getClass().getSimpleName());

		int count = mFragmentManager.getBackStackEntryCount();

		if (count > 0)
			fragTransaReplace.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		else
			fragTransaReplace.setTransition(FragmentTransaction.TRANSIT_NONE);

		if (addToBackStack)
			fragTransaReplace.addToBackStack(fragment.getClass().getSimpleName());

		// Unlike addFragment, this commits even after the activity state has been saved, at the
		// cost that the change may be lost if the activity is restored.
		fragTransaReplace.commitAllowingStateLoss();
	}

	protected void removeFragment(Fragment fragment) {
		FragmentTransaction fragTransactRemove = mFragmentManager
				.beginTransaction();
		fragTransactRemove.remove(fragment);
		mFragmentManager.popBackStack();
		fragTransactRemove.commit();

	}

	/**
	 * Returns the name of the newest back stack entry, which for entries made by addFragment or
	 * replaceFragment is the fragment's simple class name, or null when the stack is empty.
	 */
	protected String getCurrentFragmentName() {
		String fragmentName = null;

		int count = mFragmentManager.getBackStackEntryCount();

		if (count > 0) {
			FragmentManager.BackStackEntry fragment = mFragmentManager
					.getBackStackEntryAt(count - 1);
			fragmentName = fragment.getName();
		}
		return fragmentName;
	}

	/* Now Fragment Transactions Codes End */


	
}
