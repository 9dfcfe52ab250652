/*
 * Builds the client's menu list, acts on a tap on each row, and shows a banner ad the user can
 * hide. `onCreateView` picks icons by the container's layout direction and hands them with the
 * client titles to `CustomListAdapter`. The click listener switches on row position to open the
 * language dialog, dial or email the contacts saved in the "admin" preferences, show
 * `AboutUS_Gen`, or start sign-out. Sign-out runs `alertsignout` and then `update_token`, which
 * writes the token through a Firestore batch before signing out of the "secondary" auth session.
 * `onStart` reloads the banner each time the fragment starts.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

/**
 * The client's "More" tab in Client_Main, the client's counterpart of MoreFragment: a five-row
 * menu whose row positions, icons and titles (R.array.array_more_client) are matched by index.
 */
public class Client_Main_More extends Fragment {

    AdView adView;
    TextView close_ad;
    Integer[] imgid;
    private FirebaseAuth mAuth;
    TransparentProgressDialog pd;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Auth comes from the "secondary" app, the client's session. The Firestore calls below use
        // the default app.
        mAuth = FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"));
        pd = new TransparentProgressDialog(getContext(), R.drawable.icon_f1);

        // The same icons as MoreFragment's rows 1 to 5.
        if (ViewCompat.getLayoutDirection(container) == ViewCompat.LAYOUT_DIRECTION_RTL)
            imgid = new Integer[]{
                    R.drawable.icon_lang,
                    R.drawable.icon_contact_ar,
                    R.drawable.icon_emailus,
                    R.drawable.icon_about,
                    R.drawable.icon_logout_ar};
        else
            imgid = new Integer[]{
                    R.drawable.icon_lang,
                    R.drawable.icon_contact_enn,
                    R.drawable.icon_emailus,
                    R.drawable.icon_about,
                    R.drawable.icon_logout_enn};

        // Titles and icons are paired by index, so the string array and `imgid` must keep the same
        // length and order as the switch cases below.
        CustomListAdapter adapter = new CustomListAdapter(getActivity(), getResources().getStringArray(R.array.array_more_client), imgid);
        ListView list = view.findViewById(R.id.androidlist);
        adView = view.findViewById(R.id.adView);
        close_ad = view.findViewById(R.id.close_ad);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The dialog saves the chosen language and restarts MainActivity.
                        new custom_dialog_lang(getActivity()).show();
                        break;
                    case 1:
                        SharedPreferences settings = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
                        // With nothing saved under `phone_for_client`, the default "" leaves the
                        // `tel:` URI without a number.
                        String phone = settings.getString("phone_for_client", "");
                        // `ACTION_DIAL` only fills in the dialer, so no call permission is
                        // involved.
                        Intent call_intent = new Intent(Intent.ACTION_DIAL);
                        call_intent.setData(Uri.parse("tel:" + phone));
                        startActivity(call_intent);
                        break;
                    case 2:
                        SharedPreferences settings2 = getActivity().getSharedPreferences("admin", Context.MODE_PRIVATE);
                        String email = settings2.getString("email_for_client", "");
                        // `ACTION_SENDTO` with a `mailto:` URI targets email apps. When
                        // `resolveActivity` finds no app, the tap does nothing.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), AboutUS_Gen.class));
                        // Here the direction is read from the list view, and RTL gets the
                        // non-`_back` pair, the reverse of what `AboutUS_Gen` uses when it closes.
                        if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL)
                            getActivity().overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                        else
                            getActivity().overridePendingTransition(R.anim.left_to_right_back, R.anim.right_to_left_back);
                        break;
                    case 4:
                        // Sign-out needs a confirmation first.
                        alertsignout();
                        break;
                    default:
                        break;
                }
            }
        });

        return view;
    }

    /**
     * Confirmation before signing out. "Yes" runs update_token and "No" just dismisses the dialog.
     */
    public void alertsignout() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.logout_confirm))
                .setPositiveButton(getString(R.string.logout_confirm_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        update_token();
                    }
                })
                .setNegativeButton(getString(R.string.logout_confirm__no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog without any write.
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void showProgress(boolean shouldShow) {
        if (shouldShow) {
            pd.show();
        } else {
            pd.dismiss();
        }
    }

    /**
     * False when there is no active network, since `getActiveNetworkInfo` returns null then.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sign-out: clients_users/{uid}.token becomes "no" (so no more pushes go to this device), then
     * the client's ("secondary") session is signed out and ChooseAppModeActivity opens on a
     * cleared task. On failure the client stays signed in.
     */
    void update_token() {
        // A signed-in client is required: the uid is read before the network check, so it is
        // dereferenced even when offline.
        final String m_id = mAuth.getCurrentUser().getUid();
        if (!isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
        } else {
            showProgress(true);
            // A batch of one update. `update` fails if `clients_users/{uid}` does not exist, and
            // the client then stays signed in.
            WriteBatch batch = FirebaseFirestore.getInstance().batch();
            DocumentReference userRef = FirebaseFirestore.getInstance().collection("clients_users").document(m_id);
            batch.update(userRef, "token", "no");
            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    showProgress(false);
                    if (task.isSuccessful()) {
                        // Sign-out happens only after the token write has succeeded.
                        mAuth.signOut();
                        Intent intent = new Intent(getActivity(), ChooseAppModeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Finishing the host activity keeps Back from returning to the signed-in
                        // screens.
                        getActivity().finish();
                    } else {
                        try {
                            // Rethrown so the catch clauses sort by type: network failures show
                            // `error_network`, anything else `register_error`.
                            throw task.getException();
                        } catch (FirebaseNetworkException e) {
                            Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getString(R.string.register_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * A fresh banner is requested every time the fragment starts; its close label shows once the
     * banner has loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The close label stays hidden until `onAdLoaded`. The banner is made visible again in
        // case it was closed during an earlier start.
        close_ad.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
        // Closing hides both views for this start only; the next `onStart` shows and reloads the
        // banner.
        close_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.setVisibility(View.INVISIBLE);
                close_ad.setVisibility(View.INVISIBLE);
            }
        });
        // Only `onAdLoaded` is overridden, so a failed load leaves the close label hidden.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                close_ad.setVisibility(View.VISIBLE);
            }
        });
    }
}
