/*
 * Signs a client in with email or phone and a password through the Firebase Auth instance of the
 * FirebaseApp named "secondary", then opens Client_Main. The login button runs check_fields, which
 * validates both inputs locally and, only if they pass, calls login_firebase; numeric input is
 * first resolved to an account email by querying clients_users on userPhone. After sign-in
 * succeeds, update_token polls for the instance ID token on a background thread, writes it to the
 * user's clients_users document, and opens Client_Main only if that write succeeds. The progress
 * dialog is shown once network work starts and is dismissed on every failure branch and after the
 * token write completes.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Bundle;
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
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class Client_Login extends AppCompatActivity {
    Button but_login;
    TextView lb_forgot_pass, lb_new_account;
    /**
     * Progress dialog shared by showProgress; it stays visible across sign-in, token polling and
     * the token write until a failure or the final commit callback.
     */
    TransparentProgressDialog pd;
    CoordinatorLayout coordinatorLayout;
    /**
     * The named "secondary" app; mAuth is bound to it, while every Firestore call here uses the
     * default FirebaseFirestore instance.
     */
    FirebaseApp app;
    private FirebaseAuth mAuth;
    /**
     * Written by the AsyncTask's background thread in update_token and read afterwards in
     * onPostExecute on the main thread.
     */
    String token;
    // UI references.
    private EditText mEmailView, mPasswordView;
    private View mProgressView, mLoginFormView;
    TextInputLayout em_til, ph_til;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__login);
        em_til = findViewById(R.id.em_til);
        ph_til = findViewById(R.id.ph_til);
        // getInstance throws if no app named "secondary" was initialized before this activity is
        // created.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);
        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        lb_forgot_pass = findViewById(R.id.lb_forgot_pass);
        but_login = findViewById(R.id.but_login);
        lb_new_account = findViewById(R.id.lb_new_acount);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        pd = new TransparentProgressDialog(Client_Login.this, R.drawable.icon_f1);
        coordinatorLayout = findViewById(R.id.coordinator);

        lb_forgot_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Configuration config = getResources().getConfiguration();
                Intent x = new Intent(Client_Login.this, Client_forgot_password.class);
                x.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(x);
                // In right-to-left layouts forward navigation uses the plain animation pair and
                // back navigation uses the _back pair; left-to-right layouts swap them, so the
                // slide follows the reading direction.
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }

            }

        });
        lb_new_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Configuration config = getResources().getConfiguration();
                Intent x = new Intent(Client_Login.this, Client_Register.class);
                x.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(x);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }

        });
        // The only way the login flow starts from the form.
        but_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_fun();
            }

        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called; the up
        // arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        if (mAuth.getCurrentUser() != null) {
            startActivity(new Intent(Client_Login.this, Client_Main.class));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        final Configuration config = getResources().getConfiguration();
        // The toolbar up arrow behaves like Back, closing this screen with the back-direction
        // animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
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
        super.onBackPressed();
        final Configuration config = getResources().getConfiguration();
        // The transition is set after super.onBackPressed so it applies to the finish that call
        // triggers.
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Both fields give up focus, so the keyboard does not stay tied to a field while the dialog
     * blocks input.
     */
    private void showProgress(final boolean show) {
        if (show) {
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
            pd.show();
        } else {
            pd.dismiss();
        }

    }

    /**
     * Only reached for all-digit input. Accepts exactly 8 digits, or 13 digits starting with
     * "00974": "55512345" and "0097455512345" pass, "9745551234500" and "5551234" fail.
     */
    private boolean isPhoneValid(String phone) {
        if (phone.length() == 8) {
            return true;
        } else if (phone.length() == 13) {
            if (phone.substring(0, 5).equals("00974")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean isEmailValid(String email) {
        if (email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Input made only of digits follows the phone rule; anything else, including "+97455512345",
     * is judged by the email rule.
     */
    private boolean isEmailorPoneValid(String emailOrphone) {
        if (emailOrphone.matches("[0-9]+")) {
            return isPhoneValid(emailOrphone);
        } else {
            return isEmailValid(emailOrphone);
        }
    }

    /**
     * Only length is checked: a 5-character password is rejected before any network call, any 6
     * characters pass.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    //Check Entered fields
    private void check_fields() {
        // Reset errors.
        em_til.setError(null);
        ph_til.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            ph_til.setError(getString(R.string.error_field_required_pass));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            ph_til.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailorPoneValid(email)) {
            // The digit test is repeated to choose between the phone and email error messages for
            // the same field.
            if (email.matches("[0-9]+")) {
                em_til.setError(getString(R.string.error_invalid_phone));
                focusView = mEmailView;
                cancel = true;
            } else {
                em_til.setError(getString(R.string.error_invalid_email));
                focusView = mEmailView;
                cancel = true;
            }
        }
        // Each branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            login_firebase();
        }
    }

    /**
     * Only reports that an active connected network exists; it cannot tell whether Firebase is
     * reachable, which is why the callbacks still handle FirebaseNetworkException.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void login_fun() {
        check_fields();
    }

    /**
     * Without a network only a Snackbar is shown and the progress dialog is never opened.
     */
    void login_firebase() {
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
        } else {
            showProgress(true);
            final String email = mEmailView.getText().toString();
            final String password = mPasswordView.getText().toString();
            // Numeric input is a phone number: look up the account's email by phone first
            if (email.matches("[0-9]+")) {
                // Normalises to the 13-character stored form: "55512345" becomes "0097455512345",
                // a 13-digit entry is used unchanged. check_fields already limited digit input to
                // these two lengths, so phone is never left empty here.
                String phone = "";
                if (mEmailView.getText().toString().length() == 8) {
                    phone = "00974" + mEmailView.getText().toString();
                } else if (mEmailView.getText().toString().length() == 13) {
                    phone = mEmailView.getText().toString();
                }
                FirebaseFirestore.getInstance().collection("clients_users")
                        .whereEqualTo("userPhone", phone)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    QuerySnapshot documentSnapshots = task.getResult();
                                    // No clients_users document has this phone, so sign-in is not
                                    // attempted.
                                    if (documentSnapshots.isEmpty()) {
                                        showProgress(false);
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        // Only the first matching document is used; its userEmail
                                        // field becomes the sign-in email paired with the typed
                                        // password.
                                        String email = documentSnapshots.getDocuments().get(0).get("userEmail").toString();
                                        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // Sign in success, update UI with the signed-in user's information
                                                    update_token();
                                                } else {
                                                    showProgress(false);
                                                    // If sign in fails, display a message to the user.
                                                    try {
                                                        // Rethrowing the task's exception lets the catch
                                                        // clauses pick a message by type: network failures
                                                        // get the network message, anything else the
                                                        // phone-login message plus a log entry.
                                                        throw task.getException();
                                                    } catch (FirebaseNetworkException e) {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                                        Log.e("login_Error", e.getMessage());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    showProgress(false);
                                    try {
                                        throw task.getException();
                                    } catch (FirebaseNetworkException e) {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        Snackbar.make(coordinatorLayout, getString(R.string.error_login_phone), Snackbar.LENGTH_LONG).show();
                                        Log.e("Login_Error", e.getMessage());
                                    }

                                }
                            }

                        });
            } else {
                // Email input signs in directly; failures other than network errors show the
                // mail-specific message.
                mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            update_token();
                        } else {
                            showProgress(false);
                            // If sign in fails, display a message to the user.
                            try {
                                throw task.getException();
                            } catch (FirebaseNetworkException e) {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_login_mail), Snackbar.LENGTH_LONG).show();
                                Log.e("login_Error", e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device language; Client_Main.loadLocal reads the same key.
     */
    public String getLocal() {
        String local = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String language = prefs.getString("My_Lang", local);
        return language;

    }

    /**
     * Called only from successful sign-in callbacks, so getCurrentUser is non-null and the
     * progress dialog is still showing.
     */
    void update_token() {
        final String clientID = mAuth.getCurrentUser().getUid();
        if (!isNetworkAvailable(Client_Login.this)) {
            showProgress(false);
            Toast.makeText(Client_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // getToken may return null or empty until the token is ready. The loop retries
                    // up to 100 times with 100 ms sleeps, at most about 10 seconds, making up to
                    // 101 getToken calls in all, off the main thread.
                    token = FirebaseInstanceId.getInstance().getToken();
                    int tries = 0;
                    while ((token == null || token.equals("")) && tries++ < 100) {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // A token still missing after polling is reported as a network error and the
                    // user stays on this screen while still signed in.
                    if (token == null || token.equals("")) {
                        showProgress(false);
                        Toast.makeText(Client_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                    } else {
                        // A batch holding one update sets only the token field on the document
                        // keyed by the user's uid; a Firestore update fails if that document does
                        // not exist.
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        batch.update(FirebaseFirestore.getInstance().collection("clients_users").document(clientID
                        ), "token", token);
                        batch.commit()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // The dialog is dismissed before either branch, so it
                                        // closes on success as well as failure.
                                        showProgress(false);
                                        if (task.isSuccessful()) {
                                            final Configuration config = getResources().getConfiguration();
                                            Intent i = new Intent(Client_Login.this, Client_Main.class);
                                            // Client_Main opens only after the token is stored;
                                            // finish removes this screen so Back from Client_Main
                                            // does not return here.
                                            startActivity(i);
                                            finish();
                                            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            } else {
                                                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }
                                        } else {
                                            showProgress(false);
                                            // If the token update fails, display a message to the user.
                                            try {
                                                // Both exception types lead to the same network
                                                // message here.
                                                throw task.getException();
                                            } catch (FirebaseNetworkException e) {
                                                Toast.makeText(Client_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                Toast.makeText(Client_Login.this, getString(R.string.error_network), Toast.LENGTH_LONG).show();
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
