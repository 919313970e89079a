package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Every started intent is recorded on this application's shadow, so each assertion pops it
     * from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeItemOpensThePlayPage() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of android.R.id.content, so this relies on the
        // activity's content view being the ListView itself.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The store entry is the last row: with five rows the count is 5 and store is 4.
        int store = list.getCount() - 1;
        assertEquals("Rate this app", list.getItemAtPosition(store));

        // A null view is passed, and the position doubles as the item id.
        list.performItemClick(null, store, store);

        // getNextStartedActivity removes and returns the oldest recorded intent, or null when none
        // is left.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.zalmerex.mcmwmixfuleragem", intent.getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStoreOrItsWebPage() {
        // MANUFACTURER is a static final field, so it is overwritten by reflection for runIntent
        // to see an Amazon device.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market239890().runIntent(app);
        assertEquals("amzn://apps/com.zalmerex.mcmwmixfuleragem", shadowOf(app).getNextStartedActivity().getDataString());

        // No app takes the amzn:// link: the http page opens instead.
        shadowOf(app).checkActivities(true);
        // A fake activity with a VIEW, DEFAULT and http filter is registered so that only the http
        // intent finds a handler once checking is on.
        ComponentName browser = new ComponentName("web", "Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT.
        http.addCategory(Intent.CATEGORY_DEFAULT);
        http.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, http);
        new Market239890().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.zalmerex.mcmwmixfuleragem", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sublinkWithoutIdShowsTheToast() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        Resources res = app.getResources();
        // This copy of the app's resources keeps every lookup except the sublink string, which
        // becomes "developer?name=x".
        Resources noId = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return (id == R.string.Market239890_sublink) ? "developer?name=x" : super.getString(id);
            }
        };
        // The stub resources are served only through getApplicationContext().getResources(); this
        // context's own getResources() still returns the app's real ones.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return noId;
                    }
                };
            }
        };
        new Market239890().runIntent(context);
        // A null here means runIntent started nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The toast text is compared with the app's own string, not a copy of it.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
