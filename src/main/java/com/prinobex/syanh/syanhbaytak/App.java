package com.prinobex.syanh.syanhbaytak;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The application. It sets up the default FirebaseApp (provider accounts) and the one named
 * "secondary" (client accounts), and holds the tab the orders screens open next.
 */
public class App extends Application {

    // 2 = in-progress tab, 3 = finished tab. Read and reset by the screens that host the tabs.
    public static int frag_client, frag_sp;

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseApp keeps its instances in a static map, so an earlier Application in the same
        // process (as under Robolectric) leaves them behind: delete them before initialising again.
        for (FirebaseApp app : FirebaseApp.getApps(this)) {
            app.delete();
        }
        FirebaseApp.initializeApp(this);
        FirebaseApp.initializeApp(this, FirebaseApp.getInstance().getOptions(), "secondary");
    }
}
