/*
 * Runs a client sign-up screen. A button press first waits on a background thread for a Firebase
 * messaging token. It then validates the four form fields and asks Firestore whether the email or
 * the normalized phone already appears in "clients_users". Only when neither is found does it
 * create a Firebase Authentication account and write the user's record under the new uid. Each
 * stage starts the next one from its completion callback, so the order gettoken, signup_fun,
 * check_fields, check_email_phone_exist, registerUser is fixed, and the token, existence flags and
 * gender string are fields shared across those callbacks.
 */
package com.prinobex.syanh.syanhbaytak;

import Database.UserTable;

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
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Locale;

public class Client_Register extends AppCompatActivity {
    FirebaseApp app;
    /**
     * Authentication runs against the named secondary app, while every Firestore call below uses
     * the default instance, so accounts and records go through two different FirebaseApp objects.
     */
    private FirebaseAuth mAuth;


    TextInputLayout  em_til,fn_til,ph_til,pas_til;

    private View mLoginFormView;


    EditText name,phone,mEmailView,mPasswordView;
    Button signup;
    private View mProgressView;
    DocumentReference user_row,user_service_row,user_Region_row;
    CoordinatorLayout coordinatorLayout;
    RadioButton radio_female,radio_mail;
    /**
     * The one dialog behind showProgress; it is shown and dismissed repeatedly over a single
     * sign-up attempt.
     */
    TransparentProgressDialog pd;
    /**
     * Filled by the background polling in gettoken and later stored in the user's record, so
     * registerUser must only run after gettoken has produced a non-empty value.
     */
    String token;
    /**
     * Written by the two nested Firestore query callbacks; the phone callback reads the email
     * flag, so the email query has to finish first, which the nesting guarantees.
     */
    boolean email_exist,phone_exist;
 /**
  * Kept as a field, so if neither radio button is checked the value left by an earlier attempt
  * (initially empty) is saved with the user.
  */
 String s_gender="";
  boolean exist=false;
ArrayList<String> userServices = new ArrayList<>();
 ArrayList<String> userRegions = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client__register);



        // Looking up a FirebaseApp by name requires that an app with that name was initialized
        // earlier in the process; otherwise getInstance throws.
        app = FirebaseApp.getInstance("secondary");
        mAuth = FirebaseAuth.getInstance(app);




         fn_til=findViewById(R.id.fn_til);

        ph_til=findViewById(R.id.ph_til);
        em_til=findViewById(R.id.em_til);
        pas_til=findViewById(R.id.pas_til);

        name=findViewById(R.id.full_name);
        phone=findViewById(R.id.phone);
        mEmailView=findViewById( R.id.email);


        mPasswordView =findViewById( R.id.password);


        signup =findViewById(R.id.but_sign_up);
        radio_mail = findViewById(R.id.radio_male);
        radio_female=findViewById(R.id.radio_female);



        mLoginFormView =  findViewById(R.id.login_form);
        mProgressView =  findViewById(R.id.login_progress);
        pd = new TransparentProgressDialog(this,R.drawable.icon_f1);
        coordinatorLayout=findViewById(R.id.coordinator);

       // The button only starts token retrieval; validation and every network check follow from
       // gettoken's completion.
       signup.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {

             gettoken();
           }
       });



        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Shows the home arrow whose press is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Configuration config = getResources().getConfiguration();
        int id = item.getItemId();

        // The home arrow closes the screen. In right-to-left layouts it plays the "_back"
        // animation pair, and otherwise the plain pair, matching onBackPressed.
        if (id == android.R.id.home) {


            Client_Register.this.finish();
            if(   config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
            }else{
                overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            }



            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // The transition is overridden after the default back handling has finished the activity,
        // so the chosen animations replace the default exit animation.
        super.onBackPressed();

        if(   getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
            overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
        }else{
            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        }
    }


    private void showProgress(final boolean show) {

        if (show) {
            // Focus is cleared from all four inputs before the dialog appears, so no field keeps
            // an active cursor behind it.
            name.clearFocus();
            phone.clearFocus();
            mEmailView.clearFocus();
            mPasswordView.clearFocus();
         pd.show();



        } else {
            pd.dismiss();
        }
    }



    private boolean isNameValid(String n) {
        // The text is lowercased first, so only lowercase Latin letters matter. The first
        // character must be a letter from the listed Arabic-block ranges or Latin, followed by any
        // mix of those letters and the extra characters in the second class. "Ali Hassan" passes;
        // "1ali" and an empty string fail because the first class needs one letter.
        String pattern = "^[\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FFa-zA-Z]+[\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FFa-zA-Z-_ ]*$";




        if (!n.toLowerCase().matches(pattern)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts by length alone: exactly 8 characters, or 13 characters beginning with "00974".
     * "55512345" and "0097455512345" pass; "97455512345" (11 characters) fails. The digits
     * themselves are not checked.
     */
    private boolean isPhoneValid(String n) {

        if (n.length() == 8) {
            return true;

        }else if((n.length() == 13 )&&(n.substring(0,5).equals("00974")))
        {
            return true;
        }
        else
        {
            return false;
        }



    }


    private boolean isEmailValid(String email) {

        String pattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";


        if (email.matches(pattern)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isPasswordValid(String password) {
        // Length is the only rule here: "abc12" (5 characters) fails and "abc123" passes. The auth
        // service can still reject the password later as weak, and registerUser handles that case.
        if(password.length()>= 6){
            return true;
        }else{
            return false;
        }



    }








    /**
     * Validates in the order password, email, phone, name. Each failure sets its layout's error
     * and overwrites focusView, so the last failing check in that order gets focus. With a bad
     * email and a bad name, both show errors but the cursor goes to the name field.
     */
    private void check_fields() {
        // Reset errors.
        fn_til.setError(null);
        // Errors from the previous attempt are cleared first, so only problems found in this pass
        // stay visible.
        ph_til.setError(null);
        em_til.setError(null);
        pas_til.setError(null);

        name.setError(null);
        phone.setError(null);
        mEmailView.setError(null);

        mPasswordView.setError(null);

        // Store values at the time of the registration attempt.
        String m_name=name.getText().toString();
        String m_phone=phone.getText().toString();
        String m_email=mEmailView.getText().toString();
        String m_pass=mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(m_pass)) {
            pas_til.setError(getString(R.string.error_field_required_pass));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(m_pass)) {
            pas_til.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(m_email)) {
            em_til.setError(getString(R.string.error_field_required_email));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(m_email)) {
            em_til.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
//check phone
        if (TextUtils.isEmpty(m_phone)) {
            ph_til.setError(getString(R.string.error_field_required_phone));
            focusView = phone;
            cancel = true;
        } else if (!isPhoneValid(m_phone)) {
            ph_til.setError(getString(R.string.error_invalid_phone));
            focusView = phone;
            cancel = true;
        }

        //check name

        if (TextUtils.isEmpty(m_name)) {
            fn_til.setError(getString(R.string.error_field_required_name));
            focusView = name;
            cancel = true;
        } else if (!isNameValid(m_name)) {
            fn_til.setError(getString(R.string.error_invalid_name));
            focusView = name;
            cancel = true;
        }


        // Any single failure stops the flow here; the duplicate lookup runs only when all four
        // checks pass.
        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            check_email_phone_exist();

        }







    }



    //check Internet Connection
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null test turns
        // into false. A connected network does not prove Firebase is reachable, so the callbacks
        // below still handle network exceptions.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * Step between the token stage and validation; it only delegates to check_fields.
     */
    void signup_fun() {

check_fields();




    }
    /**
     * Reached only from the phone-query callback, with the progress dialog still showing. Every
     * branch below dismisses it.
     */
    void registerUser() {

        if (!isNetworkAvailable(getApplicationContext()))
        {


            showProgress(false);
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
            snackbar.show();


        }
        else
        {

            final String s_name=name.getText().toString();
            final String s_phone;
            // The phone is normalized the same way as in check_email_phone_exist, so the stored
            // value matches the one queried. An 8-character entry "55512345" becomes
            // "0097455512345", a 13-character entry is kept, and anything else becomes empty,
            // which validation has already ruled out.
            if((phone.getText().toString().length()==8))
            {
                s_phone="00974"+phone.getText().toString();
            }

            else if ((phone.getText().toString().length()==13))
            {
                s_phone=phone.getText().toString();
            }else
            {
                s_phone="";
            }



            final String s_mail=mEmailView.getText().toString();
            final String s_pass=mPasswordView.getText().toString();

            if (radio_mail.isChecked()==true)
            {
                s_gender="Male";
            }
            // Female is tested after male, so if both radios report checked, "Female" wins.
            if (radio_female.isChecked()==true)
            {
                s_gender="Female";
            }






                // The completion listener is bound to this activity, so it is dropped if the
                // activity stops before the task finishes.
                mAuth.createUserWithEmailAndPassword(s_mail, s_pass)
                        .addOnCompleteListener(Client_Register.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {

                                if (task.isSuccessful()) {
                                    // Sign up success, store the new user's record

                                    String uid = mAuth.getCurrentUser().getUid();
                                    WriteBatch batch = FirebaseFirestore.getInstance().batch();
                                    UserTable user = new UserTable(uid,s_name,s_phone,s_mail,"",s_gender,token);


                                    // Using the uid as the document id gives one record per auth
                                    // account. The batch holds this single write and commits it
                                    // atomically.
                                    user_row = FirebaseFirestore.getInstance().collection("clients_users").document(uid);
                                    batch.set(user_row, user);

                                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // The dialog is dismissed before either outcome is
                                            // handled, so it does not stay up on a failed write.
                                            showProgress(false);
                                            if (task.isSuccessful()) {
                                                Configuration config = getResources().getConfiguration();
                                                Intent i = new Intent(Client_Register.this,Client_Main.class);

                                                startActivity(i);
                                                finish();
                                                // On success, the animation pairs are the reverse of
                                                // the ones used when leaving by the back or home
                                                // paths.
                                                if(   config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                                                    overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                                                }else{
                                                    overridePendingTransition(R.anim.left_to_right_back,R.anim.right_to_left_back);
                                                }



                                            } else {

                                                try {
                                                    // Rethrowing the stored exception lets the catch
                                                    // clauses sort it by type: a network failure gets
                                                    // its own message, and any other write failure gets
                                                    // the generic registration error.
                                                    throw task.getException();
                                                } catch (FirebaseNetworkException e) {




                                                    Snackbar snackbar = Snackbar
                                                            .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                                    snackbar.show();
                                                } catch (Exception e) {

                                                    Snackbar snackbar = Snackbar
                                                            .make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                                    snackbar.show();

                                                }
                                            }


                                        }
                                    });



                                }else
                                {
                                    showProgress(false);
                                    try {
                                        // Auth failures are mapped to fields: a weak password
                                        // marks the password field, invalid credentials and an
                                        // existing account mark the email field, a network failure
                                        // shows the network snackbar, and anything else shows the
                                        // generic error.
                                        throw task.getException();
                                    }
                                    // if user enters a weak password.
                                    catch (FirebaseAuthWeakPasswordException weakPassword) {

                                        pas_til.setError(getString(R.string.error_invalid_password));
                                        mPasswordView.requestFocus();


                                    }
                                    // if user enters a malformed email.
                                    catch (FirebaseAuthInvalidCredentialsException malformedEmail) {
                                        em_til.setError(getString(R.string.error_invalid_email));
                                        mEmailView.requestFocus();
                                    } catch (FirebaseAuthUserCollisionException existEmail) {
                                        em_til.setError(getString(R.string.error_mail_exist));
                                        mEmailView.requestFocus();
                                    } catch (FirebaseNetworkException e) {


                                        Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } catch (Exception e) {

                                        Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                        snackbar.show();

                                    }



                                }


                            }
                        });


        }





    }

    /**
     * Runs two queries against "clients_users" in sequence, email first and then phone, and calls
     * registerUser only when both come back empty. The dialog shown here stays up into
     * registerUser on that path.
     */
    void check_email_phone_exist()
    {
        // When the network check fails, the dialog is not shown, because it is only opened after
        // this test passes.
        if (!isNetworkAvailable(getApplicationContext()))
        {


            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
            snackbar.show();


        }
        else
        {


            final String s_phone;
            if((phone.getText().toString().length()==8))
            {
                s_phone="00974"+phone.getText().toString();

            }

            else if ((phone.getText().toString().length()==13))
            {
                s_phone=phone.getText().toString();
            }else
            {
                s_phone="";
            }


            final String s_email=mEmailView.getText().toString();


showProgress(true);
            final CollectionReference usersRef = FirebaseFirestore.getInstance().collection("clients_users");
            // Exact equality match on the stored email, so a differently cased address does not
            // count as taken.
            final Query email_query =   usersRef.whereEqualTo("userEmail",s_email);


            // The phone query is started inside the email query's callback, so email_exist is
            // always set before the phone result is evaluated.
            email_query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {

                        if (task.getResult().isEmpty())
                        {

                            email_exist=false;
                        }
                        else
                        {


                            email_exist=true;
                        }


                        // The normalized phone is queried, so "55512345" and "0097455512345" find
                        // the same stored record.
                        Query phone_query =   usersRef.whereEqualTo("userPhone",s_phone);


                        phone_query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {

                                    if (task.getResult().isEmpty())
                                    {

                                        phone_exist=false;
                                    }
                                    else
                                    {


                                        phone_exist=true;
                                    }



                                    // Both checks can fire. When email and phone are both taken,
                                    // both fields show errors and focus ends on the phone field
                                    // because it is requested last.
                                    if (email_exist)
                                    {
                                        showProgress(false);
                                        em_til.setError(getString(R.string.error_mail_exist));
                                        mEmailView.requestFocus();
                                    }
                                    if (phone_exist)
                                    {
                                        showProgress(false);
                                        ph_til.setError(getString(R.string.error_phone_exist));
                                        phone.requestFocus();
                                    }
                                    // Registration starts only when neither value was found, and
                                    // the progress dialog is intentionally left open for it.
                                    if (!email_exist&&!phone_exist)
                                    {
                                        registerUser();
                                    }


                                } else {
                                    // A failed phone query dismisses the dialog and reports by
                                    // exception type, as the email branch does.
                                    showProgress(false);
                                    try {
                                        throw task.getException();
                                    } catch (FirebaseNetworkException e) {
                                        Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                                        snackbar.show();
                                    } catch (Exception e) {
                                        Snackbar snackbar = Snackbar
                                                .make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                                        snackbar.show();

                                        // Logs the failure message under a fixed tag for the
                                        // generic-failure case only; network failures are not
                                        // logged.
                                        Log.e("Register_Error",e.getMessage());
                                    }
                                }

                            }



                        });




                    } else {
                        showProgress(false);
                        try {
                            // A failed email query skips the phone query entirely, so neither flag
                            // is updated on this path.
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                            snackbar.show();
                        } catch (Exception e) {
                            Snackbar snackbar = Snackbar
                                    .make(coordinatorLayout, getString(R.string.register_error), Snackbar.LENGTH_LONG);
                            snackbar.show();

                            Log.e("Register_Error",e.getMessage());
                        }
                    }




                }




            });

        }

    }





    /**
     * Returns the language saved under "My_Lang" in the private "settings" preferences, falling
     * back to the device locale's language when nothing is saved.
     */
    public String getLocal() {

        String sys_lang1 = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getSharedPreferences("settings",
                Context.MODE_PRIVATE);
        sys_lang1 = prefs.getString("My_Lang",sys_lang1);

        return sys_lang1;

    }

    void    gettoken(){


        // The dialog is shown before the network test so the whole token wait is covered; on the
        // offline path it is dismissed at once.
        showProgress(true);



        if (!isNetworkAvailable(getApplicationContext()))
        {

            showProgress(false);
            Snackbar snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
            snackbar.show();

        }
        else
        {



            // Asynctask start
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    // Writes the shared token field from the background thread; onPostExecute
                    // reads it after doInBackground returns.
                    token = FirebaseInstanceId.getInstance().getToken();
                    // The loop keeps asking until the token is non-null and non-empty, for up to
                    // ten seconds.
                    int tries = 0;
                    while ((( token == null ) ||  token.equals("")) && tries++ < 100)
                    {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // The dialog is dismissed after the wait in both outcomes.
                    // check_email_phone_exist shows it again only if validation passes.
                    showProgress(false);
                    // Without a token after the loop's ten seconds, the network error is shown.
                    if (( token == null ) ||  token.equals("")) {
                        Snackbar snackbar = Snackbar
                                .make(coordinatorLayout, getString(R.string.error_network), Snackbar.LENGTH_LONG);
                        snackbar.show();

                    }
                    else {

                        // A usable token moves the flow on to field validation.
                        signup_fun();
                    }

                }
            };
            // Execution starts here and gettoken returns at once; the rest of the flow continues
            // from onPostExecute.
            task.execute();

            // Asynctask end




        }



    }
}
