/*
 * Lets a client request a password-reset email, accepting either an email address or a phone
 * number in one field. A button click runs check_fields, which validates the input and shows any
 * field error; valid input goes to reset_firebase, which checks connectivity, shows the progress
 * overlay and, for a phone number, looks up the matching Firestore client document to find its
 * email. send_reset then asks the Firebase Auth of the app named "secondary" to send the email
 * and, on success, shows a dialog whose button closes the screen. The overlay opened in
 * reset_firebase is closed by whichever callback ends the flow.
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
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Locale;

public class Client_forgot_password extends AppCompatActivity {
    Button but_reset;
    EditText edit_email;
    TextInputLayout em_til;
    TransparentProgressDialog pd;
    CoordinatorLayout coordinatorLayout;
    private FirebaseAuth mAuth;
    FirebaseApp app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_forgot_password);
        // FirebaseApp.getInstance throws if no app named "secondary" was initialized, so that app
        // must exist before this activity is created.
        app=FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);
        em_til = (TextInputLayout) findViewById(R.id.em_til);
        but_reset=(Button)findViewById(R.id.but_forgot_password);
        edit_email = (EditText) findViewById(R.id.email);
        // One overlay instance is reused across attempts; showProgress opens and closes it.
        pd=new TransparentProgressDialog(this, R.drawable.icon_f1);
        coordinatorLayout=(CoordinatorLayout) findViewById(R.id.coordinator);
        but_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_fun();
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The configuration is read so the exit animation can match the layout direction:
        // right-to-left layouts get the _back pair, others the plain pair.
        Configuration config=getResources().getConfiguration();
        if (item.getItemId() == android.R.id.home) {
            finish(); // close the activity
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
            } else {

                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; calling overridePendingTransition after it
        // replaces that exit's animation, chosen the same way as for the up button.
        super.onBackPressed();
        Configuration config=getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {

            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
        return;
    }

    private void showProgress(final boolean show) {
        if (show){
            edit_email.clearFocus();
            pd.show();
        }
        else {
            pd.dismiss();
        }
    }


    /**
     * Only reached with all-digit input. Accepts exactly 8 digits, or exactly 13 digits starting
     * with "00974": "12345678" and "0097412345678" pass, while "0012312345678" and "123456789"
     * fail.
     */
    private boolean isPhoneValid(String phone) {
        if (phone.length() == 8)
            return true;
        if (phone.length() == 13) {
            String code=phone.substring(0,5);
            if (code.equals("00974"))
                return true;
        }
        return false;
    }

    private boolean isEmailValid(String email) {
        String pattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
        if (email.matches(pattern))
            return true;
        return false;
    }
    /**
     * Input made only of digits is judged as a phone number, anything else as an email, so
     * "+97412345678" is checked as an email and fails.
     */
    private boolean isEmailorPoneValid(String value){
        if (value.matches("[0-9]+")) {
            return isPhoneValid(value);
        }
        return isEmailValid(value);
    }
    private void check_fields() {
        // Old errors are cleared first so a corrected field no longer shows the previous message.
        em_til.setError(null);
        edit_email.setError(null);
        boolean cancel = false;
        View focusView = null;
        String email = edit_email.getText().toString();
        if (TextUtils.isEmpty(email)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = edit_email;
            cancel = true;
        } else if (!isEmailorPoneValid(email)) {
            if (email.matches("[0-9]+")) {
                em_til.setError(getString(R.string.error_invalid_phone));
                focusView = edit_email;
                cancel = true;
            }
            else {
                em_til.setError(getString(R.string.error_invalid_email));
                focusView = edit_email;
                cancel = true;
            }
        }
        // focusView is set in every branch that sets cancel, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Reaching this call means the input is a valid email, 8 digits, or 13 digits with the
            // prefix, which reset_firebase relies on when building the phone string.
            reset_firebase();
        }

    }
    /**
     * getActiveNetworkInfo returns null when there is no default network, reported as unavailable;
     * a network that exists but is not connected also gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void reset_firebase(){
        // Offline, only a snackbar is shown and the overlay is never opened.
        if (!Client_forgot_password.isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
            // The overlay stays up through the Firestore lookup and is closed by the lookup's
            // failure paths or by send_reset's callback.
            showProgress(true);
            final String email = edit_email.getText().toString();
            if (email.matches("[0-9]+")) {
                String phone = "";
                // An 8-digit entry gets the "00974" prefix so both accepted forms are queried as a
                // 13-digit string, e.g. "12345678" becomes "0097412345678"; a 13-digit entry is
                // used as is.
                if (edit_email.getText().toString().length() == 8)
                    phone = "00974" + edit_email.getText().toString();
                else if (edit_email.getText().toString().length() == 13)
                    phone = edit_email.getText().toString();
                // Looks in clients_users for documents whose userPhone equals the built number;
                // the listener runs on the main thread once the query ends.
                FirebaseFirestore.getInstance().collection("clients_users").whereEqualTo("userPhone", phone).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            QuerySnapshot snapshot = task.getResult();
                            if (snapshot.isEmpty()) {
                                showProgress(false);
                                Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_SHORT).show();
                            }
                            else{
                                // If several documents share the number, only the first returned
                                // is used, and its userEmail becomes the reset address.
                                DocumentSnapshot s = snapshot.getDocuments().get(0);
                                final String user_email = s.get("userEmail").toString();
                                send_reset(user_email);
                            }
                        } else {
                            showProgress(false);
                            try {
                                // The task's exception is rethrown so the catch clauses can branch
                                // on its type: a network failure shows the connectivity message,
                                // any other error the phone message plus a log entry.
                                throw task.getException();
                            } catch (FirebaseNetworkException e) {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_SHORT).show();
                                Log.e("Login_Error", e.getMessage());
                            }
                        }
                    }
                });
            }
            else {
                // Non-numeric input has already passed the email pattern, so it goes straight to
                // send_reset.
                send_reset(email);
            }
        }
    }

    void send_reset(String email) {
                // Uses the same "secondary" app as mAuth, reached with either the typed email or
                // the one found for a phone number.
                FirebaseAuth.getInstance(app).sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Dismissed before checking the outcome, so the overlay never
                                // stays up after the request ends.
                                showProgress(false);
                                if (task.isSuccessful()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Client_forgot_password.this);
                                    builder.setMessage(getString(R.string.rest_sucess_mail));
                                    builder.setPositiveButton(getString(R.string.forgot_pass_message), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The exit animation pair is chosen by layout
                                            // direction exactly as in onOptionsItemSelected.
                                            Configuration config=getResources().getConfiguration();
                                            Client_forgot_password.this.finish();
                                            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

                                                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            } else {

                                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            }
                                        }
                                    });
                                    // Back presses and outside taps cannot close the dialog, so
                                    // its button, which also finishes the activity, is the only
                                    // way out.
                                    builder.setCancelable(false);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                }
                                else{
                                    try {
                                        // Rethrown to branch by type: network errors get the
                                        // connectivity message, all others the reset-failure
                                        // message and a log entry.
                                        throw task.getException();
                                    } catch(FirebaseNetworkException e) {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network),Snackbar.LENGTH_SHORT).show();

                                    } catch (Exception e) {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_rest_mail),Snackbar.LENGTH_SHORT).show();

                                        Log.e("Reset_Error",e.getMessage());
                                    }
                                }
                            }
                        });
    }

    void reset_fun() {
        // All validation and sending flows through check_fields from this click entry point.
        check_fields();
    }
    /**
     * Reads "My_Lang" from the private "settings" preferences, falling back to the device's
     * current language code when it is absent.
     */
    public String getLocal() {
        String systemLang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String local= prefs.getString("My_Lang", systemLang);
        return local;
    }
}
