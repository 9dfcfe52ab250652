/*
 * Registration screen for a service provider, which gathers a name, phone, email, password,
 * gender, services and regions, then creates a Firebase Auth account and Firestore records.
 * Pressing sign-up runs a chain of calls: gettoken fetches a messaging token on a background task,
 * signup_fun passes to check_fields for local validation, check_email_phone_exist runs two
 * Firestore lookups, and registerUser creates the account and writes one batch. Services and
 * regions are chosen in separate picker activities, whose returned ids are kept in userServices
 * and userRegions and whose names are joined into the read-only fields. Most steps check
 * connectivity first and show a Snackbar on failure. Left-to-right and right-to-left layouts each
 * get their own icons and transition animations.
 */
package com.prinobex.syanh.syanhbaytak;

import Database.UserTable;
import Database.User_Region_Table;
import Database.User_Service_Table;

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
import android.widget.RadioButton;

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
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that holds the form state between picker results, async callbacks and the final batch
 * write, so the fields below are read and written across several callbacks.
 */
public class ServiceProvider_Register extends AppCompatActivity {
    TextInputLayout fn_til, ph_til, em_til, pas_til, ser_til, reg_til;
    RadioButton radio_mail, radio_female;
    EditText name, phone, mEmailView, mPasswordView, regions, services;
    /**
     * Set by the two Firestore lookups in check_email_phone_exist and read only after the second
     * lookup finishes, so both results are known before deciding whether to register.
     */
    boolean email_exist;
    boolean phone_exist;
    TransparentProgressDialog pd;
    private FirebaseAuth mAuth;
    DocumentReference user_row;
    DocumentReference user_service_row;
    DocumentReference user_Region_row;
    CoordinatorLayout coordinatorLayout;
    Button signup;
    /**
     * Written on the AsyncTask's background thread in gettoken and read in onPostExecute and
     * registerUser; registration only proceeds when it is non-null and non-empty.
     */
    String token;
    /**
     * Keeps its previous value when neither radio button is checked, because registerUser only
     * overwrites it on a checked button; it starts as an empty string.
     */
    String s_gender = "";

    // UI references.
    private View mProgressView;
    private View mLoginFormView;
    boolean exist = false;
    /**
     * Service ids returned by the services picker, sent back to the picker to preselect them, and
     * written one Firestore document per id on registration.
     */
    ArrayList<String> userServices = new ArrayList<>();
    /**
     * Region ids returned by the regions picker, used the same way as userServices but for the
     * user_regions collection.
     */
    ArrayList<String> userRegions = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_provider__register);
        fn_til = findViewById(R.id.fn_til);
        ph_til = findViewById(R.id.ph_til);
        em_til = findViewById(R.id.em_til);
        pas_til = findViewById(R.id.pas_til);
        ser_til = findViewById(R.id.ser_til);
        reg_til = findViewById(R.id.reg_til);
        name = findViewById(R.id.full_name);
        phone = findViewById(R.id.phone);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        regions = findViewById(R.id.regions);
        services = findViewById(R.id.services);
        signup = findViewById(R.id.but_sign_up);
        radio_mail = findViewById(R.id.radio_male);
        radio_female = findViewById(R.id.radio_female);
        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);

        // Picks mirrored drawables for right-to-left layouts; the relative variant puts the phone
        // icon at the start side and the arrow at the end side in either direction.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            services.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow_ar, 0);
            regions.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow_ar, 0);
            phone.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_p_ar, 0, 0, 0);
        } else {
            services.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
            regions.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
            phone.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_phone, 0, 0, 0);
        }

        // One progress dialog instance is reused by showProgress for every async step.
        pd = new TransparentProgressDialog(this, R.drawable.icon_f1);
        mAuth = FirebaseAuth.getInstance();
        coordinatorLayout = findViewById(R.id.coordinator);
        // Opens the regions picker with request code 1, which onActivityResult uses to route the
        // reply; the enter animation pair is swapped by layout direction.
        regions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                Intent i = new Intent(ServiceProvider_Register.this, ServiceProvider_Register_Regions_Choose.class);
                // Passes the ids chosen so far, so reopening the picker starts from the current
                // selection rather than an empty one.
                i.putStringArrayListExtra("fill_region_ids", userRegions);
                startActivityForResult(i, 1);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        // Same pattern as the regions field, with request code 2 and the service id list.
        services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration config = getResources().getConfiguration();
                Intent i = new Intent(ServiceProvider_Register.this, ServiceProvider_Register_Services_Choose.class);
                i.putStringArrayListExtra("fill_service_ids", userServices);
                startActivityForResult(i, 2);
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } else {
                    overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                }
            }
        });
        // Sign-up starts with the token fetch; validation and the uniqueness checks only run after
        // a token has been obtained.
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gettoken();


            }
        });
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the regions picker and 2 the services picker; a cancelled result
        // leaves both the stored ids and the field text unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> regions_name = new ArrayList<>();
                ArrayList<String> regions_id = new ArrayList<>();
                String temp = "";
                // The ids replace the stored list entirely rather than being merged with earlier
                // choices.
                regions_id = data.getStringArrayListExtra("result_ids");
                // Display names come from the Arabic or English extra depending on layout
                // direction, while the ids are the same in both cases.
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    regions_name = data.getStringArrayListExtra("result_names_ar");
                } else {
                    regions_name = data.getStringArrayListExtra("result_names_en");
                }
                userRegions = regions_id;
                // Joins names with a comma and space: for ["A", "B", "C"] the loop builds "A",
                // then "A, B", then "A, B, C"; an empty list leaves the text empty, which
                // check_fields later reports as a missing field.
                for (int i = 0; i < regions_name.size(); i++) {
                    if (i == 0) {
                        temp = regions_name.get(i);
                    } else {
                        temp = temp + ", " + regions_name.get(i);
                    }
                }
                regions.setText(temp);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> services_name = new ArrayList<>();
                ArrayList<String> services_id = new ArrayList<>();
                String temp2 = "";
                // Uses the service-specific extra keys, which differ from the keys the regions
                // picker returns.
                services_id = data.getStringArrayListExtra("result_services_ids");
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    services_name = data.getStringArrayListExtra("result_services_names_ar");
                } else {
                    services_name = data.getStringArrayListExtra("result_services_names_en");
                }
                userServices = services_id;
                for (int i = 0; i < services_name.size(); i++) {
                    if (i == 0) {
                        temp2 = services_name.get(i);
                    } else {
                        temp2 = temp2 + ", " + services_name.get(i);
                    }
                }
                services.setText(temp2);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        // Only the toolbar's up button is handled here; it closes the screen with the backward
        // animation pair, the reverse of the pair used when opening pickers.
        switch (item.getItemId()) {
            case android.R.id.home:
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
        // Applies the same backward transition as the up button so both exits look alike.
        super.onBackPressed();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
        } else {
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Clearing focus on every input before showing the dialog keeps no field focused while work
     * runs; hiding only dismisses the dialog.
     */
    private void showProgress(final boolean show) {
        if (show) {
            name.clearFocus();
            phone.clearFocus();
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
            regions.clearFocus();
            services.clearFocus();
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Accepts a name whose first character is an ASCII letter or falls in the listed Unicode
     * ranges, followed by any mix of those plus the extra symbols at the end of the second class,
     * including a space; an empty string fails because at least one letter is required.
     */
    private boolean isNameValid(String name) {
        // Lowercasing does not change the outcome for ASCII letters, since both cases are in the
        // character classes.
        name = name.toLowerCase();
        Pattern pattern = Pattern.compile("^[\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FFa-zA-Z]+[\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FFa-zA-Z-_ ]*$");
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the length is tested, plus the first five characters for 13-character input: "55123456"
     * passes as 8 characters, "0097455123456" passes as 13 characters with the prefix, and
     * "0097555123456" fails.
     */
    private boolean isPhoneValid(String phone) {
        if (phone.length() == 8) {
            return true;
        } else if (phone.length() == 13 && phone.substring(0, 5).equals("00974")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isEmailValid(String email) {
        //check for @. & .
        String Pattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
        if (email.matches(Pattern))
            return true;
        else
            return false;

    }

    /**
     * Length is the only rule: "abcde" fails and "abcdef" passes.
     */
    private boolean isPasswordValid(String password) {
        //add length of password
        if (password.length() >= 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates every field before any network work; errors are set on the TextInputLayouts after
     * clearing both the layout and EditText errors from the previous attempt.
     */
    private void check_fields() {
        // Reset errors.
        fn_til.setError(null);
        ph_til.setError(null);
        em_til.setError(null);
        ser_til.setError(null);
        reg_til.setError(null);
        pas_til.setError(null);
        name.setError(null);
        phone.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        regions.setError(null);
        services.setError(null);

        // Store values at the time of the login attempt.
        String s_name = name.getText().toString();
        String s_phone = phone.getText().toString();
        String s_mail = mEmailView.getText().toString();
        String s_pass = mPasswordView.getText().toString();
        // Regions and services are checked by their displayed text, not by the id lists, so the
        // check relies on onActivityResult keeping the text and ids in step.
        String s_str_reg_ids = regions.getText().toString();
        String s_str_ser_ids = services.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The checks run regions, services, password, email, phone, then name, and each failure
        // overwrites focusView, so focus ends on the failing field that comes first in the order
        // name, phone, email, password, services, regions.
        if (TextUtils.isEmpty(s_str_reg_ids)) {
            reg_til.setError(getString(R.string.error_field_required_regions));
            focusView = regions;
            cancel = true;
        }
        if (TextUtils.isEmpty(s_str_ser_ids)) {
            ser_til.setError(getString(R.string.error_field_required_services));
            focusView = services;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(s_pass)) {
            pas_til.setError(getString(R.string.error_field_required_pass));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(s_pass)) {
            pas_til.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(s_mail)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(s_mail)) {
            em_til.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        if (TextUtils.isEmpty(s_phone)) {
            ph_til.setError(getString(R.string.error_field_required_phone));
            focusView = phone;
            cancel = true;
        } else if (!isPhoneValid(s_phone)) {
            ph_til.setError(getString(R.string.error_invalid_phone));
            focusView = phone;
            cancel = true;
        }

        if (TextUtils.isEmpty(s_name)) {
            fn_til.setError(getString(R.string.error_field_required_name));
            focusView = name;
            cancel = true;
        } else if (!isNameValid(s_name)) {
            fn_til.setError(getString(R.string.error_invalid_name));
            focusView = name;
            cancel = true;
        }
        // All failures are shown at once, since no check returns early.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Only fully valid input reaches the remote uniqueness checks.
            check_email_phone_exist();
        }
    }

    /**
     * Reports true only when an active network exists and is connected; with no active network it
     * returns false instead of failing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Final step of the chain, reached only when neither the email nor the phone is already
     * stored; the progress dialog is still showing from check_email_phone_exist and is dismissed
     * in each outcome.
     */
    void registerUser() {
        if (!isNetworkAvailable(getApplicationContext())) {
            showProgress(false);
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
            // Store values at the time of the login attempt.
            final String s_name = name.getText().toString();
            String s_phone = "";

            // Normalises the phone the same way as check_email_phone_exist so the stored value
            // matches the one that was checked: "55123456" becomes "0097455123456", and
            // 13-character input is kept as typed.
            if (phone.getText().toString().length() == 8) {
                s_phone = "00974" + phone.getText().toString();
            } else if (phone.getText().toString().length() == 13) {
                s_phone = phone.getText().toString();
            }
            final String finalS_phone = s_phone;
            final String s_mail = mEmailView.getText().toString();
            final String s_pass = mPasswordView.getText().toString();
            // Female is checked last, so if both were somehow checked the value would be "Female".
            if (radio_mail.isChecked()) {
                s_gender = "Male";
            }
            if (radio_female.isChecked()) {
                s_gender = "Female";
            }

            // Creates the Auth account first; Firestore records are written only after it
            // succeeds, using the new account's uid.
            mAuth.createUserWithEmailAndPassword(s_mail, s_pass)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                FirebaseUser user = mAuth.getCurrentUser();
                                String user_id = user.getUid();
                                // A batch makes the user row and every service and region row
                                // commit together or not at all.
                                WriteBatch writeBatch = FirebaseFirestore.getInstance().batch();
                                UserTable userTable = new UserTable(user_id, s_name, finalS_phone, s_mail, s_pass, s_gender, token);
                                // The user document id is the Auth uid, which ties the profile to
                                // the account.
                                user_row = FirebaseFirestore.getInstance().collection("users").document(user_id);
                                writeBatch.set(user_row, userTable);
                                for (String key : userServices) {
                                    User_Service_Table user_service_table = new User_Service_Table(user_id, key);
                                    user_service_row = FirebaseFirestore.getInstance()
                                            .collection("user_services").document();
                                    writeBatch.set(user_service_row, user_service_table);
                                }
                                for (String key : userRegions) {
                                    User_Region_Table user_region_table = new User_Region_Table(user_id, key);
                                    user_Region_row = FirebaseFirestore.getInstance()
                                            .collection("user_regions").document();
                                    writeBatch.set(user_Region_row, user_region_table);
                                }
                                // On commit success the main provider screen replaces this one; on
                                // failure the Auth account already exists but no profile rows are
                                // written.
                                writeBatch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Dismissed before branching so neither the success path
                                        // nor the error path leaves the dialog showing.
                                        showProgress(false);
                                        if (task.isSuccessful()) {
                                            Configuration config = getResources().getConfiguration();
                                            Intent i = new Intent(ServiceProvider_Register.this, ServiceProvider_Main.class);
                                            startActivity(i);
                                            finish();
                                            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                            } else {
                                                overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }
                                        } else {
                                            // Rethrowing the task's exception lets the catch
                                            // clauses pick a message by exception type.
                                            try {
                                                throw task.getException();
                                            } catch (FirebaseNetworkException e) {
                                                Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                Snackbar.make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();
                                                Log.e("Register_Error", e.getMessage());
                                            }
                                        }
                                    }
                                });
                            } else {
                                // If sign in fails, display a message to the user.
                                showProgress(false);
                                // Maps Auth failures to fields: a weak password marks the password
                                // field, bad credentials or an existing account mark the email
                                // field, network errors show a Snackbar, and anything else shows a
                                // general error and is logged.
                                try {
                                    throw task.getException();
                                } catch (FirebaseAuthWeakPasswordException e) {
                                    pas_til.setError(getString(R.string.error_invalid_password));
                                    mPasswordView.requestFocus();
                                } catch (FirebaseAuthInvalidCredentialsException e) {
                                    em_til.setError(getString(R.string.error_invalid_email));
                                    mEmailView.requestFocus();
                                } catch (FirebaseAuthUserCollisionException e) {
                                    em_til.setError(getString(R.string.error_mail_exist));
                                    mEmailView.requestFocus();
                                } catch (FirebaseNetworkException e) {
                                    Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Snackbar.make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();
                                    Log.e("Register_Error", e.getMessage());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Checks for an existing user with the same email, then with the same normalised phone, and
     * calls registerUser only when neither query finds a match; the two queries run one after the
     * other because the second starts inside the first one's callback.
     */
    void check_email_phone_exist() {
        if (!isNetworkAvailable(getApplicationContext())) {
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
            String s_phone = "";
            // Normalisation must match registerUser, because the query compares against the stored
            // userPhone value exactly.
            if (phone.getText().toString().length() == 8) {
                s_phone = "00974" + phone.getText().toString();
            } else if (phone.getText().toString().length() == 13) {
                s_phone = phone.getText().toString();
            }
            final String s_mail = mEmailView.getText().toString();
            // Shown after the network check, so the no-network branch has nothing to dismiss.
            showProgress(true);
            final String finalS_phone = s_phone;
            // Looks up users by the userEmail field; an empty result means the email is free.
            FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo("userEmail", s_mail)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().isEmpty()) {
                                    email_exist = false;
                                } else {
                                    email_exist = true;
                                }
                                // The phone lookup runs even when the email already exists, so
                                // both errors can be reported in one attempt.
                                FirebaseFirestore.getInstance().collection("users")
                                        .whereEqualTo("userPhone", finalS_phone)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    if (task.getResult().isEmpty()) {
                                                        phone_exist = false;
                                                    } else {
                                                        phone_exist = true;
                                                    }
                                                    // Both blocks can run; when both values are taken,
                                                    // the phone field requests focus last and ends up
                                                    // focused.
                                                    if (email_exist) {
                                                        showProgress(false);
                                                        em_til.setError(getString(R.string.error_mail_exist));
                                                        mEmailView.requestFocus();
                                                    }
                                                    if (phone_exist) {
                                                        showProgress(false);
                                                        ph_til.setError(getString(R.string.error_phone_exist));
                                                        phone.requestFocus();
                                                    }
                                                    if ((!email_exist) && (!phone_exist)) {
                                                        // Neither the email nor the phone is taken yet
                                                        registerUser();
                                                    }
                                                } else {
                                                    showProgress(false);
                                                    try {
                                                        throw task.getException();
                                                    } catch (FirebaseNetworkException e) {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                                                    } catch (Exception e) {
                                                        Snackbar.make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();
                                                        Log.e("Register_Error", e.getMessage());
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                showProgress(false);
                                try {
                                    throw task.getException();
                                } catch (FirebaseNetworkException e) {
                                    Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Snackbar.make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_SHORT).show();
                                    Log.e("Register_Error", e.getMessage());
                                }
                            }
                        }
                    });
        }
    }


    /**
     * Wrapper that gettoken calls once a token is available.
     */
    void signup_fun() {
        check_fields();
    }

    /**
     * Returns the language saved under "My_Lang" in the "settings" preferences, falling back to
     * the device's default language when nothing is saved.
     */
    public String getLocal() {
        String Locale_Lang = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        Locale_Lang = prefs.getString("My_Lang", Locale_Lang);
        return Locale_Lang;
    }
    /**
     * First step of sign-up: the blocking token poll runs off the main thread, and the rest of the
     * chain starts from onPostExecute back on the main thread.
     */
    void gettoken() {
        // The dialog covers the token wait; onPostExecute dismisses it, and
        // check_email_phone_exist shows it again for the lookups.
        showProgress(true);
        if (!isNetworkAvailable(getApplicationContext())) {
            showProgress(false);
            Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The first call can return null while the instance id is still being set up,
                    // which is why the loop below keeps asking.
                    token = FirebaseInstanceId.getInstance().getToken();
                    // Keep asking, for up to ten seconds, until a token is available
                    int tries = 0;
                    // tries++ < 100 allows at most 100 more attempts 100 ms apart; an empty string
                    // is treated the same as null.
                    while ((token == null||token.equals("")) && tries++ < 100) {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    showProgress(false);
                    // Repeats the loop's condition, so a token still missing after the last
                    // attempt ends the attempt with a network message and nothing is validated.
                    if (token != null && !token.equals("")) {
                        signup_fun();
                    } else {
                        Snackbar.make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }
}
