/*
 * Drives the sign-in screen and the forgotten-password dialog. Both send requests through
 * ParseUtils and get the answer on this activity's IParseQueryResult callbacks, so the isLogin
 * flag, set just before each request, tells onParseQuerySuccess which one finished. A returned
 * ParseUser decides which feature flags go into AppPreference before the tutorial opens, and may
 * first offer to drop an expired promo. A returned String is read as JSON giving the reason a
 * login was refused. Input is checked locally before any network call, and each request shows a
 * progress dialog that both callbacks dismiss.
 */
package app.obrirel.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.norvibex.common.settings.PreferenceHelper;
import app.obrirel.BaseActivity;
import app.obrirel.R;
import app.obrirel.interfaces.IParseQueryResult;
import app.obrirel.parse.ParseUtils;
import app.obrirel.preferences.AppPreference;
import app.obrirel.preferences.PreferenceKey;
import app.obrirel.utils.FontStyle;
import app.obrirel.utils.NetworkStatus;
import app.obrirel.widget.ProgressDialogUtil2;
import app.obrirel.utils.Toaster;
import app.obrirel.utils.ValidateUtils;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;

/**
 * Login Activity class used to login to the application
 */
public class LoginActivity extends BaseActivity implements IParseQueryResult {
    /**
     * Context reference
     */
    private LoginActivity mContext;
    private EditText etUserName, etPassword, etPromo;
    private Button btnLogin, btnSignup;
    /**
     * Dialog used for password reset
     */
    private AlertDialog passwordResetDialog;
    /**
     * True for a login request and false for a password reset; set by the click handlers and read
     * in onParseQuerySuccess. It stays true after the expired-promo dialog's request, so that
     * answer is also handled as a login result.
     */
    private boolean isLogin;

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Method is called one time when activity loads
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        init();
    }

    /**
     * Method is used to initialize the UI elements and objects
     */
    private void init() {
        etUserName = (EditText) findViewById(R.id.et_user_name);
        etPassword = (EditText) findViewById(R.id.et_password);
        etPromo = (EditText) findViewById(R.id.et_promo_code);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnSignup = (Button) findViewById(R.id.btn_signup);

        // Only the user-name field gets the space-stripping watcher; the password and promo fields
        // keep whatever is typed, and isValid trims them instead.
        etUserName.addTextChangedListener(new EditTextWatcher(etUserName));

        findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogin = false;
                changePassword();
            }
        });


        TextView title1 = (TextView) findViewById(R.id.tv_replay);
        TextView title2 = (TextView) findViewById(R.id.tv_recorder);
        FontStyle.applyFont(title1, title2);
    }

    /**
     * Method is called when activity is visible to User
     */
    @Override
    protected void onStart() {
        super.onStart();


        // Listeners are attached in onStart, so they are set again each time the activity becomes
        // visible, and each new listener replaces the old one.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogin = true;
                isValid();
            }
        });
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * Method is callback event for successful login or password reset request
     *
     * @param obj
     */
    @Override
    public void onParseQuerySuccess(Object obj) {
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        // isLogin separates the two possible requests; the reset branch at the end only closes the
        // email dialog and reports that mail was sent.
        if (isLogin) {
            if (obj instanceof ParseUser) {
                final ParseUser user = (ParseUser) obj;

                try {
                    // Set to true for every ParseUser answer, before any branch, so it holds even
                    // if the user then declines the expired-promo dialog.
                    PreferenceHelper.set(PreferenceKey.PREVIEW_PREFERENCE.toString(), true);
                    // Three cases, checked in order. The expire_exiting_promo flag first asks
                    // whether to log in without the promo. A promo_code of exactly six characters
                    // turns on slow motion and GPS and clears the free-user flag, whatever the
                    // user's own fields say. Anything else copies the stored fields through
                    // setValue. For example, promo_code "AB12CD" takes the second branch, while
                    // "0" falls through to setValue.
                    if (user.has("expire_exiting_promo") && user.getBoolean("expire_exiting_promo")) {
                        loginWithoutPromoDialog(user);
                    } else if (user.has("promo_code") && user.getString("promo_code").length() == 6) {
                        AppPreference.getInstance().setUserName(user.getUsername());
                        AppPreference.getInstance().setSlowMotion(true);
                        AppPreference.getInstance().setGps(true);
                        AppPreference.getInstance().setFreeUser(false);
                        AppPreference.getInstance().setPromoCode(user.getString("promo_code"));
                        if (user.has("promo_exp_date")) {
                            AppPreference.getInstance().setExpDate(user.getString("promo_exp_date"));
                        }
                        startTutorial();
                    } else {
                        setValue(user);
                    }
                } catch (Exception e) {

                }
            } else if (obj instanceof String) {

                try {

                    // A String answer is parsed as JSON. Only a status of 201 produces a message,
                    // and the first matching key among varified, blocked and valid_promo picks it;
                    // any other status, or a string that is not valid JSON, shows nothing beyond
                    // closing the progress dialog.
                    JSONObject json = new JSONObject(obj.toString());
                    int status = json.getInt("status");
                    if (status == 201) {
                        if (json.has("varified") && !json.getBoolean("varified")) {
                            Toaster.show(getApplicationContext(), "Please verify your email address.");
                        } else if (json.has("blocked") && json.getBoolean("blocked")) {
                            Toaster.show(getApplicationContext(), "User has been blocked.");
                        } else if (json.has("valid_promo") && !json.getBoolean("valid_promo")) {
                            Toaster.show(getApplicationContext(), "Promo code is expired.");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The reset dialog is closed only here, after the server accepted the request, so
            // rejected input or a failed request leaves it open for another try.
            if (passwordResetDialog != null) {
                passwordResetDialog.dismiss();
            }
            Toaster.show(getApplicationContext(), "The confirmation email has been sent to your email id to reset your password.");
        }

    }

    /**
     * Copies each optional field from the user record into AppPreference. A missing field leaves
     * the earlier stored value untouched, except first_video, which falls back to false. The user
     * name is always written, and the tutorial starts afterwards.
     */
    private void setValue(ParseUser user) {

        AppPreference.getInstance().setUserName(user.getUsername());
        if (user.has("slow_motion")) {
            AppPreference.getInstance().setSlowMotion(user.getBoolean("slow_motion"));
        }
        if (user.has("gps")) {
            AppPreference.getInstance().setGps(user.getBoolean("gps"));
        }

        if (user.has("free_user")) {
            AppPreference.getInstance().setFreeUser(user.getBoolean("free_user"));
        }
        if (user.has("first_video")) {
            AppPreference.getInstance().setFirstVideo(user.getBoolean("first_video"));
        } else {
            AppPreference.getInstance().setFirstVideo(false);
        }
        if (user.has("promo_code")) {
            AppPreference.getInstance().setPromoCode(user.getString("promo_code"));
        }
        if (user.has("promo_exp_date")) {
            AppPreference.getInstance().setExpDate(user.getString("promo_exp_date"));
        }

        startTutorial();

    }


    /**
     * finish() removes the login screen, so going back from the tutorial does not return here.
     */
    private void startTutorial() {
        Intent intent = new Intent(LoginActivity.this, TutorialActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Method is callback event for login fails
     *
     * @param obj
     */
    @Override
    public void onParseQueryFail(Object obj) {
        // Only ParseException failures get a message: an exact, case-insensitive match on the
        // invalid-parameter text, or a prefix match on the no-user text, both taken from string
        // resources. Any other failure just closes the progress dialog.
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        if (obj instanceof ParseException) {
            if (((ParseException) obj).getMessage().toString().equalsIgnoreCase(getResources().getString(R.string.err_invalid_parameter))) {
                Toast.makeText(this, getResources().getString(R.string.msg_enter_valid_user_name_password), Toast.LENGTH_SHORT).show();
            } else if (((ParseException) obj).getMessage().toString().startsWith(getResources().getString(R.string.err_no_user_found))) {
                Toast.makeText(this, getResources().getString(R.string.err_email_not_registered), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Method is validate all fields for login screen
     */
    private void isValid() {
        // Checks run in a fixed order and stop at the first failure, so only one toast appears:
        // user name, empty password, password rule, then promo-code rule. The login request is
        // sent only when every check passed.
        boolean isValid = true;
        String userName = etUserName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String promo = etPromo.getText().toString().trim();
        if (!ValidateUtils.isValidName(userName)) {
            isValid = false;
            etUserName.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter user name.");
        } else if (password == null || password.length() == 0) {
            isValid = false;
            etPassword.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter password.");
        } else if (!ValidateUtils.isValidPassword(password)) {

            isValid = false;
            etPassword.setFocusable(true);
            Toaster.show(getApplicationContext(), "Wrong password.");

        } else if (!ValidateUtils.isValidPromoCode(promo)) {
            isValid = false;
            etPromo.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter valid promo code.");

        }

        if (isValid) {
            login(promo);
        }
    }

    /**
     * Method is performs login request to Parse server
     */
    private void login(String promo) {

        boolean isConn = NetworkStatus.isInternetOn(this);
        if (isConn) {

            ProgressDialogUtil2.getInstance().showProgressDialog(this);
            // The user name and password are read and trimmed again from the fields, giving the
            // same values isValid checked; the answer comes back on onParseQuerySuccess or
            // onParseQueryFail.
            ParseUtils.getInstance().onLoginPromo(this, etUserName.getText().toString().trim(), etPassword.getText().toString().trim(), false, promo);

        } else
            Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);

    }

    /**
     * Method used to reset the password, asking the email id using dialog
     */
    private void changePassword() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.layout_input_dialog, null);
        // Both buttons are created with null listeners and wired in onShow instead. getButton
        // returns the buttons only once the dialog is shown, and a click listener set on the
        // button itself keeps the dialog open when the email is rejected.
        passwordResetDialog = new AlertDialog.Builder(this)
                .setView(promptView)
                .setTitle(R.string.txt_email_id)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        final EditText editText = (EditText) promptView.findViewById(R.id.et_email_id);

        editText.addTextChangedListener(new EditTextWatcher(editText));
        passwordResetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = passwordResetDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String emailId = editText.getText().toString();
                        if (emailId == null || emailId.length() == 0) {
                            editText.setFocusable(true);
                            Toaster.show(getApplicationContext(), "Please enter email id.");
                        } else if (!ValidateUtils.isValidEmail(emailId)) {
                            editText.setFocusable(true);
                            Toaster.show(getApplicationContext(), "Please enter your valid email id.");

                        } else {

                            boolean isConn = NetworkStatus.isInternetOn(LoginActivity.this);
                            if (isConn) {
                                ProgressDialogUtil2.getInstance().showProgressDialog(LoginActivity.this);
                                ParseUtils.getInstance().onForgotPasswordPQuery(LoginActivity.this, editText.getText().toString());
                            } else
                                Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);

                        }
                    }
                });

                Button negativeButton = passwordResetDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        passwordResetDialog.dismiss();
                    }
                });
            }
        });
        passwordResetDialog.show();

    }

    /**
     * Keeps spaces out of one EditText whenever they appear at either end; used for the user-name
     * field and for the reset dialog's email field.
     */
    class EditTextWatcher implements TextWatcher {

        private EditText etObj;

        public EditTextWatcher(EditText edt) {
            etObj = edt;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String result = editable.toString();
            // Every space is removed, not only the edge ones: " ab c" becomes "abc". setText fires
            // this watcher again, but the new text has no edge spaces, so the second pass changes
            // nothing; the cursor is then moved to the end.
            if (result.startsWith(" ") || result.endsWith(" ")) {
                etObj.setText(result.replace(" ", ""));
                etObj.setSelection(etObj.getText().toString().length());
            }

        }
    }


    /**
     * The dialog cannot be cancelled, so the user must choose. Yes sends the request to turn off
     * the promo for this user's object id; No closes the dialog and leaves the user on the login
     * screen with no AppPreference values written.
     */
    private void loginWithoutPromoDialog(final ParseUser user) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.ttl_expire_promo).setCancelable(false)
                .setMessage(R.string.msg_login_without_promo)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        updatePromo(user);
                        if (dialog != null)
                            dialog.dismiss();

                    }
                }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (dialog != null)
                            dialog.dismiss();

                    }
                }).create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Without a connection only a toast appears, and the expired-promo dialog closes anyway, so
     * the user has to log in again to be asked once more.
     */
    private void updatePromo(final ParseUser user) {

        boolean isConn = NetworkStatus.isInternetOn(this);
        if (isConn) {
            ProgressDialogUtil2.getInstance().showProgressDialog(this);
            ParseUtils.getInstance().disablePromoFeature(this, user.getObjectId());

        } else
            Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);
    }

}
