/*
 * Runs a password-reset screen where the user types either an email address or a digits-only phone
 * number. The button leads through reset_fun to check_fields, which validates the text and only
 * then calls reset_firebase. For an email, reset_firebase asks FirebaseAuth to send a reset mail
 * and, on success, shows a dialog whose button closes the screen. For a phone number, it first
 * finds the matching document in the Firestore "users" collection and then calls itself again with
 * that document's userEmail, so the second call takes the email path. The progress overlay pd is
 * shown before network work and dismissed at each outcome that ends a path.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

public class ServiceProvider_ForgotPasswoed extends AppCompatActivity {


    /**
     * Full-screen progress overlay created in onCreate and toggled only through showProgress.
     */
    TransparentProgressDialog pd;
    /**
     * Wraps the single input field; validation errors are shown here, and check_fields clears them
     * at the start of each pass.
     */
    TextInputLayout em_til;
    Button but_reset;
    /**
     * Holds either an email address or a phone number; which one it is depends on whether the text
     * is all digits.
     */
    EditText edit_email;
    /**
     * Anchor for every Snackbar this screen shows.
     */
    CoordinatorLayout coordinatorLayout;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__forgot_passwoed);

        em_til = findViewById(R.id.em_til);
        but_reset = findViewById(R.id.but_forgot_password);
        edit_email = findViewById(R.id.email);
        mAuth = FirebaseAuth.getInstance();
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        coordinatorLayout = findViewById( R.id.coordinator );
        // Clicks go through reset_fun to check_fields, so no network call starts until the input
        // passes validation.
        but_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_fun();
            }
        });


        Toolbar tool;
        tool = findViewById(R.id.toolbar);
        setSupportActionBar(tool);
        // After setSupportActionBar the action bar exists, and its up arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        Configuration config = getResources().getConfiguration();

        if(item.getItemId() == android.R.id.home){
            this.finish();
            // Under a right-to-left layout the *_back animation pair is used, otherwise the plain
            // pair; onBackPressed and the success dialog make the same choice, so every way out of
            // the screen animates alike.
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
        // super.onBackPressed finishes the activity, and the overridePendingTransition that
        // follows then sets the animation for that close.
        super.onBackPressed();

        Configuration config = getResources().getConfiguration();
        if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        }else{
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }

    }
    private void showProgress(final boolean show) {
        if(show){
            // Focus is cleared from the field before the overlay appears, so the field is not left
            // focused underneath it.
            edit_email.clearFocus();
            pd.show();
        }else {
            pd.dismiss();
        }
    }
    /**
     * Accepts exactly 8 characters, or 13 characters that begin with "00974". For example,
     * "12345678" passes, "0097412345678" passes, "0012345678901" fails because of its prefix, and
     * a 10-digit string fails on length. Callers pass only digit-only strings.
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
        // Only all-digit text goes to the phone rule, so input such as "+974..." falls through to
        // the email rule and fails there.
        if (em.matches("[0-9]+")) {
            return isPhoneValid(em);
        } else {
            return isEmailValid(em);
        }
    }
    private void check_fields() {
        em_til.setError(null);
        edit_email.setError(null);

        String email = edit_email.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Empty input gets the "required" message. Otherwise invalid input gets the phone or the
        // email message, chosen by the same all-digits test that isEmailorPoneValid uses.
        if (TextUtils.isEmpty(email)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = edit_email;
            cancel = true;
        } else if (!isEmailorPoneValid(email)) {
            if (email.matches("[0-9]+"))
            {
                em_til.setError(getString(R.string.error_invalid_phone));
                focusView = edit_email;
                cancel = true;
            }else {
                em_til.setError(getString(R.string.error_invalid_email));
                focusView = edit_email;
                cancel = true;
            }
        }

        if (cancel) {
            // Every branch that sets cancel also sets focusView, so focusView is not null at this
            // point.
            focusView.requestFocus();
        } else {
            reset_firebase(email);
        }
    }
    /**
     * Reports only whether the system has a connected active network, and getActiveNetworkInfo
     * returns null when there is none. Firebase network failures are still caught separately in
     * each callback.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Takes either the validated input text or, on the recursive call, a userEmail read from
     * Firestore, and branches on whether that value is all digits.
     */
    void reset_firebase (final String email){

        if (!isNetworkAvailable(getApplicationContext()))
        {
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        }
        else {
            showProgress(true);
            if (email.matches("[0-9]+")){//phone
                String ph = "";
                 // The phone number is rebuilt from the field text, which matches the email
                 // argument on the first call. Eight digits such as "12345678" become
                 // "0097412345678", while 13 digits are queried as they are, so both forms are
                 // compared in the same 13-character form against userPhone.
                 if (edit_email.getText().toString().length() == 8) {
                    ph = "00974" + edit_email.getText().toString();
                }else if (edit_email.getText().toString().length() == 13){
                    ph = edit_email.getText().toString();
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
                                    // No document has this phone number, and no further call
                                    // follows, so the overlay is dismissed here.
                                    if (dbResult.isEmpty()) {
                                        showProgress(false);
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                    }else {
                                        // If several documents share the number, the first one is
                                        // used. Its userEmail is passed back into reset_firebase,
                                        // which shows progress again and sends the reset mail
                                        // through the email branch.
                                        DocumentSnapshot doc = dbResult.getDocuments().get(0);
                                        final String userEmail = doc.get("userEmail").toString();
                                        reset_firebase(userEmail);
                                    }
                                }else {
                                    showProgress(false);
                                    try{
                                        // Rethrowing the task's exception lets the catch clauses
                                        // tell a FirebaseNetworkException apart from every other
                                        // failure.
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
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Dismissed before the branch so that success and failure both
                                // remove the overlay.
                                showProgress(false);
                                if (task.isSuccessful()) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(ServiceProvider_ForgotPasswoed.this);
                                    alert.setMessage(getString(R.string.rest_sucess_mail));
                                    alert.setPositiveButton(getString(R.string.forgot_pass_message), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The configuration is read before finish so the
                                            // closing animation still matches the layout
                                            // direction.
                                            Configuration config = getResources().getConfiguration();
                                            finish();
                                            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }else{
                                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            }
                                        }
                                    });
                                    // Because the dialog cannot be cancelled, the positive button
                                    // is the only way to close it, and that button also closes the
                                    // screen.
                                    alert.setCancelable(false);
                                    alert.create().show();

                                } else {
                                    try{
                                        throw task.getException();
                                    }
                                    catch (FirebaseNetworkException e)
                                    {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                    }
                                    catch (Exception e)
                                    {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_rest_mail), Snackbar.LENGTH_LONG).show();
                                        Log.e("Reset_Error", e.getMessage());
                                    }
                                }
                            }
                        });
            }
        }
    }
    void reset_fun (){
        check_fields();
    }
    public String getLocal() {
        // Returns the language saved under "My_Lang" in the "settings" preferences, falling back
        // to the device's default language when none is stored.
        String local = Locale.getDefault().getLanguage();
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getString("My_Lang", local);
    }
}
