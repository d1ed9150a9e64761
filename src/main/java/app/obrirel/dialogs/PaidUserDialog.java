/*
 * Builds a purchase prompt whose title and message depend on an optional type string, and on OK
 * launches the in-app purchase activity for that type. The type selects the SKU extra in
 * setPurchaseType, the request code in getUserType and the texts in changeTitleMsg, all from the
 * same PAID_USER, SLOW_MOTION and GPS constants; a null or unrecognised type gets the generic pay
 * texts, no SKU extra and request code 100. The context must be an Activity, because the purchase
 * is started with startActivityForResult on it.
 */
package app.obrirel.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.TextView;

import app.dalrivex.rcinapp.v3.ASInAppPurchaseActivity;
import app.obrirel.R;
import app.obrirel.interfaces.ITimeWheelPreferences;

public class PaidUserDialog extends AlertDialog.Builder {

    private TextView tv;
    private Context mContext;
    private ITimeWheelPreferences mListener;
    /**
     * Type strings for the two-argument constructor; PROMO_CODE has no case in the switches, so it
     * behaves like an unrecognised type.
     */
    public static final String PAID_USER = "paidUser";
    public static final String SLOW_MOTION = "slowMotion";
    public static final String GPS = "gps";
    public static final String PROMO_CODE = "promoCode";
    /**
     * Null when the one-argument constructor is used; read by all three type switches.
     */
    private String mType;

    public PaidUserDialog(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PaidUserDialog(Context context, String type) {
        super(context);
        mContext = context;
        mType = type;
        init();
    }


    public void setITimeChangeListener(ITimeWheelPreferences listener) {
        mListener = listener;
    }

    private void init() {
        this.setCancelable(true);
        this.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                updateValue(true);
                dialog.dismiss();
                inAppPurchase();
            }
        });
        this.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        changeTitleMsg();

    }

    /**
     * The request code comes from getUserType, so the activity receiving the result can tell which
     * purchase finished: 101 for paid user, 102 for slow motion, 103 for GPS and 100 otherwise.
     */
    private void inAppPurchase() {
        Intent mIntent = new Intent(mContext, ASInAppPurchaseActivity.class);
        setPurchaseType(mIntent);
        // Every purchase is sent as a one-time in-app product with PRODUCT_TYPE 0, whatever the
        // type.
        mIntent.putExtra("SKU_TYPE", "inapp");
        mIntent.putExtra("PRODUCT_TYPE", 0);

        ((Activity) mContext).startActivityForResult(mIntent, getUserType());
    }

    private void setPurchaseType(Intent intent) {
        // no type was given: no SKU to set
        if (mType == null) {
            return;
        }
        // The early return is needed because a switch on a null String throws
        // NullPointerException; a type matching no case leaves the intent without SKU_ID.
        switch (mType){
            case PAID_USER:
                intent.putExtra("SKU_ID", "replay.recorder.pro");
                break;
            case SLOW_MOTION:
                intent.putExtra("SKU_ID", "replay.recorder.pre");
                break;
            case GPS:
                intent.putExtra("SKU_ID", "replay.recorder.gps");
                break;
        }
    }

    private int getUserType() {
        int value = 100;
        // Same null guard as setPurchaseType; a null or unmatched type keeps the default 100.
        if (mType != null) {
            switch (mType) {
                case PAID_USER:
                    value = 101;
                    break;
                case SLOW_MOTION:
                    value = 102;
                    break;
                case GPS:
                    value = 103;
                    break;
            }
        }
        return value;
    }

    /**
     * Runs from the constructor, so the type must be passed there; the one-argument constructor
     * and the default branch both fall back to the generic pay texts.
     */
    private void changeTitleMsg() {
        if (mType == null) {
            this.setTitle(mContext.getResources().getString(R.string.ttl_pay));
            this.setMessage(mContext.getResources().getString(R.string.msg_you_have_to_paid));
        } else {
            switch (mType) {
                case PAID_USER:
                    this.setTitle(mContext.getResources().getString(R.string.ttl_paid_user));
                    this.setMessage(mContext.getResources().getString(R.string.msg_paid_user));
                    break;
                case SLOW_MOTION:
                    this.setTitle(mContext.getResources().getString(R.string.ttl_slow_motion));
                    this.setMessage(mContext.getResources().getString(R.string.msg_slow_motion));
                    break;
                case GPS:
                    this.setTitle(mContext.getResources().getString(R.string.ttl_gps));
                    this.setMessage(mContext.getResources().getString(R.string.msg_gps));
                    break;
                default:
                    this.setTitle(mContext.getResources().getString(R.string.ttl_pay));
                    this.setMessage(mContext.getResources().getString(R.string.msg_you_have_to_paid));
                    break;
            }
        }
    }

    private void update() {

    }

    private void updateValue(boolean isOkEvent) {

    }

    @NonNull
    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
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
        return super.setOnCancelListener(onCancelListener);
    }

    /**
     * Lists the same four kinds as the string constants.
     */
    public enum Option {
        PAID_USER,
        SLOW_MOTION,
        GPS,
        PROMO_CODE
    }
}
