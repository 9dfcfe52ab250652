package com.prinobex.syanh.syanhbaytak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app's screens in Robolectric as a user would. */
final class Screens {
    // FCM can't be reached here. An HTTPS proxy on a closed local port makes the app's pushes (Volley) fail at
    // once the same way on every machine, without a DNS look-up and without sending anything out.
    static {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Screens() {
    }

    /** Runs the main looper until the app and its background work (stand-in tasks, AsyncTasks) are quiet. */
    static void idle() {
        inline();
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /** AsyncTasks (the token waits) run at once on the main thread, so a busy machine can't outlast idle(). */
    private static void inline() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Starts the app as the launcher does and follows it to the screen it lands on. */
    static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return land(open(intent));
    }

    /** Opens the activity an intent names. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            inline();
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen that an activity started last, opened; null when it started none. */
    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Follows screens that pass straight on (as the launcher does) until one stays. */
    static Activity land(Activity a) {
        while (a.isFinishing()) {
            Activity n = next(a);
            if (n == null) return a;
            a = n;
        }
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar shown last in the activity's window, or null. */
    static String snackbar(Activity a) {
        View v = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** A pull on a list: the SwipeRefreshLayout refreshes and tells its listener, as when the user lets go. */
    static void pull(SwipeRefreshLayout swipe) {
        startPull(swipe);
        idle();
    }

    /** A pull whose queries are still on their way when it returns. */
    static void startPull(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the latest (androidx or framework) alert dialog. */
    static void answer(int which) {
        Dialog d = dialog();
        View b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** A document of the stand-in store, as it is now. */
    static DocumentSnapshot doc(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        idle();
        return task.getResult();
    }

    static Object field(String collection, String id, String name) {
        return doc(collection, id).get(name);
    }

    static List<DocumentSnapshot> docs(Query query) {
        Task<QuerySnapshot> task = query.get();
        idle();
        return task.getResult().getDocuments();
    }

    /** Puts a document into the store as an earlier job would have written it. */
    static void put(String collection, String id, Object data) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.batch().set(db.collection(collection).document(id), data).commit();
        idle();
    }

    /** The error a TextInputLayout shows, or null. */
    static String error(Activity a, int til) {
        CharSequence e = ((TextInputLayout) a.findViewById(til)).getError();
        return e == null ? null : e.toString();
    }
}
