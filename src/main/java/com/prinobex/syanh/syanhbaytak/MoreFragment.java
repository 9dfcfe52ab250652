/*
 * Builds a menu screen of six icon rows whose taps open SP with the user id (behind an
 * interstitial ad when one is ready), switch between Arabic and English, dial or email contact
 * values saved in the "admin" preferences, open the about screen, or sign out. onCreateView
 * inflates the layout, picks icons by layout direction, wires the click switch and preloads the
 * interstitial, while onStart loads a banner with a close label. Language changes go through
 * setLocal, which saves "My_Lang", followed by a restart of MainActivity; getLocal reads the
 * choice back. Sign-out runs alertsignout, then update_token, which checks connectivity, polls for
 * the instance id token off the main thread, writes the user's Firestore token field in a batch
 * and only after that succeeds signs out and opens ChooseAppModeActivity.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class MoreFragment extends Fragment {

    /**
     * Filled by the background poll in update_token and read in onPostExecute on the main thread;
     * it is a field so both halves of the AsyncTask can reach it.
     */
    String token;
    //--------ADDMOB-------
    AdView adView;
    /**
     * Label over the banner that hides it; onStart keeps it invisible until a banner has loaded.
     */
    TextView close_ad;
    /**
     * Created and first loaded in onCreateView; row 0 shows it only when isLoaded() is true, and
     * its onAdClosed listener reloads it after each showing.
     */
    InterstitialAd interstitialAd;

    /**
     * Icon ids for the list rows, in the same order as the strings in R.array.array_more, so index
     * i of both arrays forms row i.
     */
    Integer[] imgid;
    /**
     * Supplies the current user's uid for rows 0 and 5; those paths call getCurrentUser().getUid()
     * without a null check, so they expect a signed-in user.
     */
    private FirebaseAuth mAuth;
    /**
     * Progress overlay shown while sign-out runs; showProgress toggles it.
     */
    TransparentProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view;
        view = inflater.inflate(R.layout.fragment_more, container, false);
        mAuth = FirebaseAuth.getInstance();
        // Created here so it exists before update_token can call showProgress.
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);

        ///////////////////////list//////////////////////////////
        if(ViewCompat.getLayoutDirection(container)
                == ViewCompat.LAYOUT_DIRECTION_RTL)
            imgid=new Integer[]{
                    R.drawable.icon_rating2,
                    R.drawable.icon_lang,
                    R.drawable.icon_contact_ar,
                    R.drawable.icon_emailus,
                    R.drawable.icon_about,
                    R.drawable.icon_logout_ar};
        else
            imgid=new Integer[]{
                    R.drawable.icon_rating2,
                    R.drawable.icon_lang,
                    R.drawable.icon_contact_enn,
                    R.drawable.icon_emailus,
                    R.drawable.icon_about,
                    R.drawable.icon_logout_enn};

        // imgid was chosen above from the container's layout direction: right-to-left swaps in the
        // _ar contact and logout icons, otherwise the _enn ones, and the other four icons are
        // shared.
        CustomListAdapter adapter = new CustomListAdapter(getActivity(), getResources().getStringArray(R.array.array_more), imgid);
        ListView list = (ListView) view.findViewById(R.id.androidlist);

        ////////////////////////////////////////////////////
        adView = (AdView)view. findViewById(R.id.adView);
        close_ad=(TextView)view.findViewById(R.id.close_ad);

        list.setAdapter(adapter);
        // The click position is the row index, so the case numbers must follow the order of
        // R.array.array_more and imgid; positions above 5 fall to default and do nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                switch (position){
                    case 0 :
                        ///ADDMOB
                        if(interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }else {

                            Configuration config = getResources().getConfiguration();
                            String uid =mAuth.getCurrentUser().getUid();
                            Intent intent = new Intent(getActivity(), SP.class);
                            intent.putExtra("spId",uid);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);


                        }

                        break;
                    // Row 1: dialog with two fixed choices, index 0 for Arabic and index 1 for
                    // English; the preselected index matches the language reported by getLocal.
                    case 1:
                        final CharSequence[] items = {"العربية", "English"};
                        // If getLocal returns neither "ar" nor "en", for example "fr" from a
                        // device locale with nothing saved, neither branch runs and no dialog
                        // appears.
                        if(getLocal().equals("ar")) {
                            AlertDialog.Builder lang_choose = new AlertDialog.Builder(getActivity());
                            lang_choose.setTitle(getString(R.string.lb_select_lan))
                                    .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Each choice saves the language, restarts
                                            // MainActivity with CLEAR_TOP and NEW_TASK and
                                            // finishes this activity, so the new configuration is
                                            // applied to a fresh screen stack.
                                            if (which == 0) {
                                                Configuration config = getResources().getConfiguration();
                                                setLocal("ar");
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                getActivity().finish();
                                                // The transition pair is picked from the layout
                                                // direction: right-to-left uses left_to_right and
                                                // right_to_left, otherwise the _back pair.
                                                if(config.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL)
                                                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                else
                                                    getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                                            } else if (which == 1) {
                                                Configuration config = getResources().getConfiguration();
                                                setLocal("en");
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                getActivity().finish();
                                                if(config.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL)
                                                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                else
                                                    getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }
                                        }
                                    });
                            AlertDialog alert = lang_choose.create();
                            alert.show();
                        }

                        else if(getLocal().equals("en")) {
                            AlertDialog.Builder lang_choose = new AlertDialog.Builder(getActivity());
                            lang_choose.setTitle(getString(R.string.lb_select_lan))
                                    .setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                Configuration config = getResources().getConfiguration();
                                                setLocal("ar");
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                getActivity().finish();
                                                if(config.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL)
                                                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                else
                                                    getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);

                                            } else if (which == 1) {
                                                Configuration config = getResources().getConfiguration();
                                                setLocal("en");
                                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                getActivity().finish();
                                                if(config.getLayoutDirection() == ViewCompat.LAYOUT_DIRECTION_RTL)
                                                    getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                else
                                                    getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                                            }
                                        }
                                    });
                            AlertDialog alert = lang_choose.create();
                            alert.show();
                        }
                        break;
                    case 2:
                        // Row 2: opens the dialer with the number saved under "phone_for_sp";
                        // ACTION_DIAL only fills in the number and does not place the call, and a
                        // missing value gives "tel:" with no digits.
                        SharedPreferences settings =
                                getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
                        String phone = settings.getString("phone_for_sp","");
                        Intent call_intent = new Intent(Intent.ACTION_DIAL);
                        call_intent.setData(Uri.parse("tel:"+phone));
                        startActivity(call_intent);
                        break;
                    case 3:
                        // Row 3: mail composer addressed to "email_for_sp" with subject
                        // "Feedback"; ACTION_SENDTO with a mailto: URI limits the handlers to
                        // email apps.
                        SharedPreferences settings2 =
                                getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
                        String email = settings2.getString("email_for_sp","");
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"+ email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        // resolveActivity returns null when no app handles mailto:, in which case
                        // the tap does nothing instead of throwing ActivityNotFoundException.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        break;
                    // Row 4: about screen, with the slide direction taken from the list's layout
                    // direction.
                    case 4 :
                        Intent intent4 = new Intent(getActivity(),ServiceProvider_AboutUS.class);
                        startActivity(intent4);
                        if(ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL)
                            getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        else
                            getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                        break;

                    case 5 :
                        // The confirmation dialog does not block, so the transition override below
                        // runs as soon as the dialog appears.
                        alertsignout();
                        if(ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL)
                            getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        else
                            getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                        break;
                    default: break;

                }
            }
        });

        // Created here, still within onCreateView, before the view is returned and can receive
        // taps.
        interstitialAd=new InterstitialAd(getContext());
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Loading starts at once so an ad may be ready by the time row 0 is tapped; until it
        // finishes, isLoaded() is false and row 0 skips the ad.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After the user dismisses the ad, navigation continues to SP as in the no-ad
                // branch of row 0, and a new ad is requested so a later tap can show one again.
                String uid =mAuth.getCurrentUser().getUid();
                Intent intent = new Intent(getActivity(), SP.class);
                intent.putExtra("spId",uid);
                startActivity(intent);
                interstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });

        return view;
    }//endview

    /**
     * Confirmation dialog for sign-out: "yes" starts update_token, and "no" cancels and leaves the
     * user signed in.
     */
    public  void alertsignout() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.logout_confirm))
                .setPositiveButton(getString(R.string.logout_confirm_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                       update_token();

                    }
                })
                .setNegativeButton(getString(R.string.logout_confirm__no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Sets the default Locale and pushes the same configuration into this fragment's resources and
     * the application's resources. Strings loaded afterwards then use the new language. The layout
     * direction comes from the locale, so "ar" gives right-to-left. The choice is saved under
     * "My_Lang", which MainActivity applies when it restarts the app.
     */
    public void setLocal(String lang) {

        // lang is used as a language code, "ar" or "en" as passed from the language dialog.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config2 = new Configuration();
        config2.locale = myLocale;
        config2.setLayoutDirection(myLocale);
        Resources res = getResources();
        Resources res2 =getActivity().getApplicationContext().getResources();
        res.updateConfiguration(config2, res.getDisplayMetrics());
        res2.updateConfiguration(config2, res.getDisplayMetrics());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so getLocal sees the new value immediately.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("My_Lang", lang);
        editor.apply();
    }

    /**
     * The saved "My_Lang" wins over the default locale: with device default "en" and "ar" saved it
     * returns "ar", and with nothing saved it returns "en".
     */
    public String getLocal(){
        String languageToLoad = Locale.getDefault().getLanguage();
        SharedPreferences prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("My_Lang", languageToLoad);
        return languageToLoad;
    }
    private void showProgress(boolean shouldShow) {

        if (shouldShow) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when one
     * exists but is not connected; it does not test whether Firestore itself is reachable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The uid is captured before any background work, and progress is shown first; each outcome
     * handled below hides it again.
     */
    void update_token() {
        final String m_id = mAuth.getCurrentUser().getUid();

        showProgress(true);

        // The offline check runs before the AsyncTask, so the user gets the error at once instead
        // of after the token poll.
        if(!isNetworkAvailable(getContext())){
            showProgress(false);
            Toast.makeText(getContext(),getString(R.string.error_network),Toast.LENGTH_LONG).show();
        }else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Wait until the instance id token is available
                    token = FirebaseInstanceId.getInstance().getToken();
                    // The loop exits once a non-empty token is returned, or after ten seconds of
                    // polling without one.
                    int tries = 0;
                    // tries++ compares before incrementing, so at most 100 sleeps of 100 ms follow
                    // the first call, which makes up to 101 getToken calls in all.
                    while ((token == null || token.equals("")) && tries++ < 100)
                    {
                        SystemClock.sleep(100);
                        token = FirebaseInstanceId.getInstance().getToken();
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread after the poll; a token that is still null or empty
                    // is reported as a network error, and sign-out stops with the user still
                    // signed in.
                    if (token == null || token.equals("")) {
                        showProgress(false);
                        Toast.makeText(getContext(),getString(R.string.error_network),Toast.LENGTH_LONG).show();
                    } else {
                        ////to save data on more pack i use batch
                        WriteBatch batch = FirebaseFirestore.getInstance().batch();
                        // The document id is the uid read before the task started, so it points at
                        // the signed-in user's document.
                        DocumentReference userRef = FirebaseFirestore.getInstance().collection("users").document(m_id);
                        // The stored field is set to the literal "no", and the fetched token only
                        // decides whether this write happens; a Firestore update fails if the
                        // document does not exist.
                        batch.update(userRef, "token", "no");

                                // The completion listener runs on the main thread, so it can touch
                                // the progress dialog and start activities directly.
                                batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        showProgress(false);
                                        if (task.isSuccessful()) {

                                            // signOut runs only after the write succeeded, so a
                                            // failed write leaves the user signed in and able to
                                            // retry.
                                            FirebaseAuth.getInstance().signOut();
                                            // CLEAR_TOP and NEW_TASK together with finish() drop
                                            // the signed-in screens so back does not return to
                                            // them.
                                            Intent intent = new Intent(getActivity(), ChooseAppModeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            getActivity().finish();
                                        } else {
                                            showProgress(false);
                                            try {
                                                // Rethrowing the task's exception lets the catch
                                                // clauses branch on its type; both clauses show the
                                                // same network error toast.
                                                throw task.getException();
                                            } catch (FirebaseNetworkException e) {
                                                Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }
                                });


                    }


                }

            }.execute();

        }
    }


    @Override
    public void onStart() {
        // Runs on every start, so returning to the fragment requests a new banner and hides
        // close_ad again.
        super.onStart();
        ///ADDMOB
        close_ad.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);

        AdRequest adRequest2=new AdRequest.Builder().build();
        adView.loadAd(adRequest2);
        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the banner and label lasts only until the next onStart makes the banner
                // visible again.
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);
            }
        });
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // close_ad appears only after a banner has loaded, so it is not shown over an
                // empty ad slot.
                close_ad.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdClosed() {
            }
            // A failed load leaves close_ad invisible while the empty AdView stays visible.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }
            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });
    }
}
