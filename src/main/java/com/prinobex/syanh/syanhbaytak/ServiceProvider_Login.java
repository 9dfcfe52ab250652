/*
 * Runs a sign-in screen that accepts an email address or a digits-only phone number together with
 * a password. onStart sends a user who is already signed in straight to ServiceProvider_Main.
 * Otherwise the login button leads through login_fun and check_fields to login_firebase. On the
 * phone path, login_firebase looks up the account's userEmail in the Firestore "users" collection
 * and then signs in with it; on the email path, it signs in directly. After a successful sign-in,
 * update_token gets a messaging token on a background thread, writes it to the user's document,
 * and only then opens the main screen, so the overlay pd stays up through the whole chain until
 * one of its endings dismisses it. Two labels open the forgot-password and registration screens.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class ServiceProvider_Login extends AppCompatActivity {


    /**
     * Progress overlay shared by every step of the sign-in chain. It is shown in login_firebase
     * and dismissed only at a failure or after the token write.
     */
    TransparentProgressDialog pd;
    /**
     * em_til shows errors for the email/phone field and ph_til shows errors for the password
     * field.
     */
    TextInputLayout em_til, ph_til;
    private EditText mEmailView,mPasswordView;
    Button but_login;
    TextView lb_forgot_pass, lb_new_account;
    private View mProgressView;
    private View mLoginFormView;
    CoordinatorLayout coordinatorLayout;
    private FirebaseAuth mAuth;
    /**
     * Written in doInBackground on a worker thread and read in onPostExecute on the main thread.
     * AsyncTask runs onPostExecute after doInBackground has returned, so the read sees the final
     * value.
     */
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__login);

        em_til = findViewById(R.id.em_til);
        ph_til = findViewById(R.id.ph_til);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        lb_forgot_pass = findViewById(R.id.lb_forgot_pass);
        but_login = findViewById(R.id.but_login);
        lb_new_account = findViewById(R.id.lb_new_acount);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        mAuth = FirebaseAuth.getInstance();
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        coordinatorLayout = findViewById( R.id.coordinator );


        lb_forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration config = getResources().getConfiguration();
                Intent intent = new Intent(ServiceProvider_Login.this,ServiceProvider_ForgotPasswoed.class);
                // With SINGLE_TOP, an instance of the target that is already on top is reused
                // instead of a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // When opening a screen, the plain pair is used under right-to-left layouts and
                // the *_back pair otherwise. This is the reverse of the choice made on close in
                // onBackPressed, so opening and closing slide in opposite directions.
                if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else{
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        lb_new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Configuration config = getResources().getConfiguration();
                Intent intent = new Intent(ServiceProvider_Login.this,ServiceProvider_Register.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }else{
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        but_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login_fun();
            }
        });

        Toolbar tool;
        tool = findViewById(R.id.toolbar);
        setSupportActionBar(tool);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // This runs on every onStart, including when the user returns from registration. Calling
        // finish keeps the login screen out of the back stack once a user is signed in.
        if (currentUser != null) {

            startActivity(new Intent(ServiceProvider_Login.this, ServiceProvider_Main.class));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Configuration config = getResources().getConfiguration();

        if(item.getItemId() == android.R.id.home){
            this.finish();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            }else{
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Configuration config = getResources().getConfiguration();
        if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }else{
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }

    }

    /**
     * Clears focus from both input fields before showing the overlay, so neither field is left
     * focused underneath it.
     */
    private void showProgress(final boolean show) {
        if(show){
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
            pd.show();
        }else {
            pd.dismiss();
        }

    }
    /**
     * Accepts exactly 8 characters, or 13 characters that begin with "00974". For example,
     * "12345678" and "0097412345678" pass, while "0012345678901" and any other length fail.
     */
    private boolean isPhoneValid(String phone) {
        if (phone.length() == 8) {
            return true;
        } else if (phone.length() == 13) {
            String p = phone.substring(0,5);
            if (p.equals("00974")){
                return true;
            }else {
                return false;
            }
        }

        return false;
    }
    private boolean isEmailValid(String email) {
        if (email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
            return true;
        }
        return false;
    }
    private boolean isEmailorPoneValid(String em) {
        if (em.matches("[0-9]+")) {
            return isPhoneValid(em);
        } else {
            return isEmailValid(em);
        }
    }

    private boolean isPasswordValid(String password) {
        // Checks length only: "12345" is rejected and "123456" is accepted.
        return password.length() >= 6;
    }


    /**
     * Both fields are checked and both errors can be shown at once. Because the password is
     * checked first and the email second, focus ends on the email field when both are wrong: the
     * later assignment to focusView wins.
     */
    private void check_fields() {
        em_til.setError(null);
        ph_til.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check that a valid password was entered.
        if (TextUtils.isEmpty(password) ) {
            ph_til.setError(getString(R.string.error_field_required_pass));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            ph_til.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Empty input gets the "required" message. Otherwise the all-digits test picks the phone
        // message or the email message.
        if (TextUtils.isEmpty(email)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailorPoneValid(email)) {
            if (email.matches("[0-9]+"))
            {
                em_til.setError(getString(R.string.error_invalid_phone));
                focusView = mEmailView;
                cancel = true;
            }else {
                em_til.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            }
        }

        if (cancel) {
            // Every branch that sets cancel also sets focusView, so this call has a view to focus.
            focusView.requestFocus();
        } else {
            login_firebase();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads both fields again rather than taking them from check_fields. The text is the same
     * because nothing runs between the two calls.
     */
    void login_firebase (){
        if (!isNetworkAvailable(getApplicationContext()))
        {
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else {
            showProgress(true);
            final String email, password;
            email = mEmailView.getText().toString();
            password = mPasswordView.getText().toString();
            if (email.matches("[0-9]+")){//phone
                String ph = "";
                // Eight digits such as "12345678" are queried as "0097412345678", and 13 digits
                // are queried as typed, so both forms reach userPhone in the same 13-character
                // form.
                if (mEmailView.getText().toString().length() == 8) {
                    ph = "00974" + mEmailView.getText().toString();
                }else if (mEmailView.getText().toString().length() == 13){
                    ph = mEmailView.getText().toString();
                }
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .whereEqualTo("userPhone", ph)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    QuerySnapshot dbResult;
                                    dbResult = task.getResult();
                                    // No account has this phone number. The chain ends here, so
                                    // the overlay is dismissed.
                                    if (dbResult.isEmpty()) {
                                        showProgress(false);
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                    }else {
                                        // If several documents share the number, the first one is
                                        // used. Its userEmail is combined with the typed password
                                        // for the sign-in.
                                        DocumentSnapshot doc = dbResult.getDocuments().get(0);
                                        final String userEmail = doc.get("userEmail").toString();

                                        mAuth.signInWithEmailAndPassword(userEmail, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // The overlay is left showing on purpose;
                                                    // update_token dismisses it when the token step
                                                    // ends.
                                                    update_token();

                                                } else{
                                                    showProgress(false);
                                                    try{
                                                        // Rethrowing the exception lets a network failure
                                                        // show the network message, while any other error,
                                                        // such as a wrong password, shows the phone-login
                                                        // message.
                                                        throw task.getException();
                                                    }
                                                    catch (FirebaseNetworkException e)
                                                    {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                                        Log.e("login_Error", e.getMessage());
                                                    }
                                                }
                                            }
                                        });

                                    }
                                }else {
                                    showProgress(false);
                                    try{
                                        throw task.getException();
                                    }
                                    catch (FirebaseNetworkException e)
                                    {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                    }
                                    catch (Exception e)
                                    {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                        Log.e("Login_Error", e.getMessage());
                                    }
                                }
                            }
                        });
            }else{ //email
                // The email path skips the lookup and signs in with the typed address. Its
                // failures show the mail-specific message instead of the phone one.
                mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            update_token();
                        } else{
                            showProgress(false);
                            try{
                                throw task.getException();
                            }
                            catch (FirebaseNetworkException e)
                            {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_login_mail), Snackbar.LENGTH_LONG).show();
                                Log.e("login_Error", e.getMessage());
                            }
                        }
                    }
                });

            }

        }
    }


    void login_fun (){
        check_fields();
    }
    public String getLocal() {
        // Returns the language saved under "My_Lang" in the "settings" preferences, falling back
        // to the device's default language.
        String local = Locale.getDefault().getLanguage();
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getString("My_Lang", local);
    }


    void update_token(){
        // getCurrentUser is expected to be non-null here because this method is called only from
        // the success branch of a sign-in.
        final String user_id = mAuth.getCurrentUser().getUid();
        if (!isNetworkAvailable(this)) {
            // Without a network the overlay is dismissed and the screen stays open. The sign-in
            // that has already succeeded is not undone.
            showProgress(false);
            Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        } else {

            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    token= FirebaseInstanceId.getInstance().getToken();
                    // Keeps requesting every 100 ms until a non-empty token arrives, for up to ten
                    // seconds. It runs in doInBackground so the wait does not block the main thread.
                    int tries = 0;
                    // tries is compared before it is incremented, so the values 0 to 99 continue
                    // the loop and 100 stops it. That allows at most 100 sleeps after the first
                    // request.
                    while((token == null || token.equals("")) && tries++ < 100){
                        SystemClock.sleep(100);
                        token= FirebaseInstanceId.getInstance().getToken();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The token is still missing after the polling, so the network message is
                    // shown and the main screen is not opened.
                    if(token == null || token.equals("")){
                        showProgress(false);
                        Toast.makeText(ServiceProvider_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    }else {
                        final WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        // Targets users/<uid>. A batch update applies only to a document that
                        // already exists, so a missing document makes the commit fail.
                        DocumentReference user_row = FirebaseFirestore.getInstance().collection("users").document(user_id);
                        batch.update(user_row,"token",token);
                        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Dismissed before the branch so that both outcomes remove the
                                // overlay.
                                showProgress(false);
                                if (task.isSuccessful()) {
                                    Configuration config = getResources().getConfiguration();
                                    // The main screen opens only after the token has been stored,
                                    // and finish removes the login screen from the back stack.
                                    Intent i = new Intent(ServiceProvider_Login.this, ServiceProvider_Main.class);
                                    startActivity(i);
                                    finish();
                                    if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                    }else{
                                        overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                    }
                                }else{
                                    showProgress(false);
                                    try {
                                        throw task.getException();
                                    } catch (FirebaseNetworkException ex) {
                                        Toast.makeText(ServiceProvider_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {
                                        // Every failure of the commit, network-related or not,
                                        // shows the same network message.
                                        Toast.makeText(ServiceProvider_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

                    }
                }
            }.execute();
        }
   }

}
