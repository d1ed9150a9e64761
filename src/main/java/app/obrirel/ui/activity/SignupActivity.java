/*
 * Runs the account-creation screen. Input is checked locally, then a sign-up request with a map of
 * initial user fields goes through ParseUtils, and the answer arrives on this activity's
 * IParseQueryResult callbacks. A success and the back arrow both go to a fresh LoginActivity in a
 * cleared task, so this screen does not stay on the back stack. A failure clears whichever field
 * the server reported as already taken.
 */
package app.obrirel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.obrirel.BaseActivity;
import app.obrirel.R;
import app.obrirel.interfaces.IParseQueryResult;
import app.obrirel.parse.ParseUtils;
import app.obrirel.utils.FontStyle;
import app.obrirel.utils.NetworkStatus;
import app.obrirel.widget.ProgressDialogUtil2;
import app.obrirel.utils.Toaster;
import app.obrirel.utils.ValidateUtils;

import com.parse.ParseException;

import java.util.HashMap;

public class SignupActivity extends BaseActivity implements  IParseQueryResult,View.OnClickListener {


    private EditText etUserName, etEmailId, etPassword,etCnfPassword;
    private Button btnSignup;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        init();
    }
    private void init() {



        ivBack= (ImageView) findViewById(R.id.iv_back);
        etUserName = (EditText) findViewById(R.id.et_user_name);
        etPassword = (EditText) findViewById(R.id.et_password);
        etCnfPassword = (EditText) findViewById(R.id.et_cnf_password);
        etEmailId = (EditText) findViewById(R.id.et_email);

        btnSignup = (Button) findViewById(R.id.btn_signup);


        // The space-stripping watcher guards the user name and email only; passwords are trimmed
        // at validation time.
        etUserName.addTextChangedListener(new EditTextWatcher(etUserName));
        etEmailId.addTextChangedListener(new EditTextWatcher(etEmailId));
        TextView title1=(TextView) findViewById(R.id.tv_replay);
        TextView title2=(TextView) findViewById(R.id.tv_recorder);
        FontStyle.applyFont(title1,title2);
    }
    @Override
    protected void onStart() {
        super.onStart();
       // The back arrow goes through the activity's own onClick switch, while the sign-up button
       // gets an anonymous listener.
       ivBack.setOnClickListener(this);





        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isValid();
            }
        });

    }





    /**
     * Method is validate all fields for signup screen
     */
    private void isValid() {
        // Checks stop at the first failure, in this order: user name, empty email, email format,
        // empty password, password rule, then the confirmation's emptiness, its rule and its
        // equality with the password. Only a full pass calls signup.
        boolean isValid = true;
        String userName = etUserName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String cnfPassword = etCnfPassword.getText().toString().trim();
        String emailId=etEmailId.getText().toString().trim();
        if (!ValidateUtils.isValidName(userName)) {
            isValid = false;
            etUserName.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter user name.");
        }  else if (emailId == null || emailId.length() == 0) {
            isValid = false;
            etEmailId.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter email id.");
        } else if (!ValidateUtils.isValidEmail(emailId)) {
            isValid = false;
            etEmailId.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter your valid email id.");
        } else if (password == null || password.length() == 0) {
            isValid = false;
            etPassword.setFocusable(true);
            Toaster.show(getApplicationContext(), "Please enter password.");
        } else if (!ValidateUtils.isValidPassword(password)) {
            isValid = false;
            etPassword.setFocusable(true);
            Toaster.show(getApplicationContext(), "Password length must be 6 or longer.");
        } else {
            if (cnfPassword == null || cnfPassword.length() == 0) {
                isValid = false;
                etCnfPassword.setFocusable(true);
                Toaster.show(getApplicationContext(), "Please enter confirm password.");
            } else if (!ValidateUtils.isValidPassword(cnfPassword)) {
                isValid = false;
                etCnfPassword.setFocusable(true);
                Toaster.show(getApplicationContext(), "Confirm Password length must be greater than 6");
            } else if (!password.equals(cnfPassword)) {
                isValid = false;
                resetPassword();
                Toaster.show(getApplicationContext(), "Password do not match. Please try again.");
            }
        }

        if (isValid) {
            signup();
        }
    }


    /**
     * Method gets called when two password do not match.
     */
    private void resetPassword() {
        etPassword.setText("");
        etCnfPassword.setText("");
        etPassword.setFocusable(true);
    }


    /**
     * Method is performs signup request to Parse server
     */
    private void signup() {

        boolean isConn = NetworkStatus.isInternetOn(this);
        if (isConn) {

            ProgressDialogUtil2.getInstance().showProgressDialog(this);

            // Initial values stored with the new account, besides the fixed user_type string: slow
            // motion and GPS off, free user on, promo code "0", user status 0 and first_video
            // false. These feature values match the ones DateEventReceiver restores when a promo
            // expires.
            HashMap<String, Object> mValues = new HashMap<>();
            mValues.put("name",etUserName.getText().toString().trim());
            mValues.put("password",etPassword.getText().toString());
            mValues.put("email",etEmailId.getText().toString());
            mValues.put("user_type","osee");
            mValues.put("slow_motion",false);
            mValues.put("gps",false);
            mValues.put("free_user",true);
            mValues.put("promo_code","0");
            mValues.put("user_status",0);
            mValues.put("first_video",false);

            // The user name, password and email are also passed as separate, trimmed arguments;
            // the answer comes back on onParseQuerySuccess or onParseQueryFail.
            ParseUtils.getInstance().onSignUpPQuery(this, etUserName.getText().toString().trim(), etPassword.getText().toString().trim(), etEmailId.getText().toString().trim(),mValues);

        } else
            Toaster.show(getApplicationContext(), R.string.err_internet_connection_error);

    }


    /**
     * Method is callback event for signup successful
     *
     * @param obj
     */
    @Override
    public void onParseQuerySuccess(Object obj) {
        // Any success is taken as a created account waiting for email verification; the login
        // screen starts in a new, cleared task and this activity finishes.
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        Toaster.show(getApplicationContext(),"The verification email has been sent to your email id.");
        Intent mIntent = new Intent(SignupActivity.this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task before LoginActivity starts, and
        // NO_HISTORY keeps that login instance off the stack once the user leaves it.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(mIntent);
        finish();

    }

    /**
     * Method is callback event for signup fails
     *
     * @param obj
     */
    @Override
    public void onParseQueryFail(Object obj) {
        ProgressDialogUtil2.getInstance().dismissProgressDialog();
        if (obj instanceof ParseException) {
            // Messages are matched by prefix against string resources. A taken user name or a
            // taken email clears that field for new input, and any other ParseException shows the
            // server's message as is. Failures of other types only close the progress dialog.
            if (((ParseException) obj).getMessage().toString().startsWith(getResources().getString(R.string.err_user_already))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_user_already_taken), Toast.LENGTH_SHORT).show();
                etUserName.setText("");
                etUserName.setFocusable(true);
            } else if (((ParseException) obj).getMessage().toString().startsWith(getResources().getString(R.string.err_email_already))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_email_already_taken), Toast.LENGTH_SHORT).show();
                etEmailId.setText("");
                etEmailId.setFocusable(true);
            }else{
                Toast.makeText(getApplicationContext(), ((ParseException) obj).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }


    @Override
    public void onClick(View view) {
        // Only the back arrow is routed here; other ids fall through with no effect.
        switch (view.getId()){
            case R.id.iv_back:
                back();
                break;
        }
    }

    /**
     * Uses the same task-clearing flags as a successful sign-up, so going back never returns to an
     * earlier activity and always opens a new login screen.
     */
    private void back(){
        Intent intent = new Intent(this,LoginActivity.class);// the new activity to start
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
       back();
    }

    /**
     * Works the same way as LoginActivity's watcher: once the text begins or ends with a space,
     * every space is removed and the cursor moves to the end.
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
            if (result.startsWith(" ") || result.endsWith(" ")) {
                etObj.setText(result.replace(" ", ""));
                etObj.setSelection(etObj.getText().toString().length());
            }

        }
    }
}
