/*
 * Shows the settings screen from an XML header list and handles activity results for request codes
 * 101, 102 and 103. A result with response code 50006 sends a user update to Parse with a flag
 * chosen by the request code, while other codes only show an alert. The Parse callback then
 * mirrors the same flag into AppPreference and shows the purchase message, so the local flag
 * changes only after the server reports success.
 */
package app.obrirel.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import app.obrirel.R;
import app.obrirel.interfaces.IParseQueryResult;
import app.obrirel.parse.ParseUtils;
import app.obrirel.utils.NetworkStatus;
import app.obrirel.widget.ProgressDialogUtil2;
import app.obrirel.utils.Toaster;

import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PreferencesActivity extends PreferenceActivity implements IParseQueryResult {

	/**
	 * Set only for response code 50006 and shown by onParseQuerySuccess once the user update
	 * returns.
	 */
	private String mPurchaseMessage;
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return true;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preferenceheaders, target);
		super.onBuildHeaders(target);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 101 || requestCode == 102 || requestCode == 103) {
				data.getExtras().getString("SKU_TYPE");
				data.getExtras().getString("SKU_ID");
				data.getExtras().getInt("PRODUCT_TYPE");

				String mInapSkuId="";
				
				// 50006 is the only code that updates the user; 50004 is ignored silently, and any
				// unlisted code shows its number in a generic alert.
				switch(data.getExtras().getInt("response_code")){
				case 50006:
					mPurchaseMessage="You have successfully purchase "+mInapSkuId+" product.";
					updateUser(requestCode);
					break;
				case 50001:
					responseAlertDialog(getString(R.string.error_msg_base64key));
					break;
				case 50002:
					responseAlertDialog(getString(R.string.error_msg_package_name));
					break;
				case 50010:
					responseAlertDialog("Your subsription is continue for id "+mInapSkuId+" product.");
					break;
				case 50003:
					responseAlertDialog(getString(R.string.error_msg_not_support_inapp));
					break;
				case 50009:
					responseAlertDialog(getString(R.string.error_msg_not_support_subs));
					break;
				case 50007:
					responseAlertDialog("You have successfully consume "+mInapSkuId+" product.");
					break;
				case 50008:
					responseAlertDialog("You have failed to consume "+mInapSkuId+" product.");
					break;

				case 50004:
					break;
				default:
					responseAlertDialog("Error is occured "+data.getExtras().getInt("response_code"));
					break;

				}
			}
		}
	}
	/**
	 * Non-cancelable alert whose OK button only closes it.
	 */
	protected void responseAlertDialog(String message) {

		final AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setCancelable(false);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		bld.create().show();
	}
	

	/**
	 * Offline, only a toast appears and no progress dialog opens, so nothing waits to be
	 * dismissed. Online, the request code picks the flag sent: 101 sets free_user to false, 102
	 * slow_motion to true, 103 gps to true, and every update also sets user_type; the code is
	 * passed on so the callback can tell them apart.
	 */
	private void updateUser(int requestCode) {

		if (NetworkStatus.isInternetOn(PreferencesActivity.this)) {
			ProgressDialogUtil2.getInstance().showProgressDialog(PreferencesActivity.this);
			HashMap<String, Object> mValues = new HashMap<String, Object>();
			mValues.put("user_type", "osee");
			if (requestCode == 101) {
				mValues.put("free_user", false);
			} else if (requestCode == 102) {
				mValues.put("slow_motion", true);
			} else if (requestCode == 103) {
				mValues.put("gps", true);
			}

			ParseUtils.getInstance().onUpdateParseUser(this, mValues, requestCode);
		} else {
			Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);
		}
	}

	@Override
	public void onParseQuerySuccess(Object obj) {
		ProgressDialogUtil2.getInstance().dismissProgressDialog();
		// Expects a JSON string carrying status and requestCode; a non-String result, a false
		// status or a parse error leaves the local flags unchanged, yet the purchase message below
		// is still shown.
		if (obj instanceof String) {
			try {
				JSONObject b = new JSONObject(obj.toString());
				boolean status = b.getBoolean("status");
				if (status) {
					int requestCode=b.getInt("requestCode");
					if (requestCode == 101) {
						AppPreference.getInstance().setFreeUser(false);
					} else if (requestCode == 102) {
						AppPreference.getInstance().setSlowMotion(true);
					} else if (requestCode == 103) {
						AppPreference.getInstance().setGps(true);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		responseAlertDialog(mPurchaseMessage);
	}

	@Override
	public void onParseQueryFail(Object obj) {
		// Only a ParseException result produces a toast; any other failure object just closes the
		// progress dialog.
		ProgressDialogUtil2.getInstance().dismissProgressDialog();
		if (obj instanceof ParseException) {
			Toast.makeText(this, ((ParseException) obj).getMessage().toString(), Toast.LENGTH_SHORT).show();
		}
	}	

}
