package com.zalmerex.mcmwmixfuleragem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, launches the launcher activity and prints what it
 * shows. With -Dopen="title" it taps that item and prints what opens; with -Dpress="a,b" it then
 * presses those controls (by text or id name, an options menu item by id name, or "Row:Item" for an
 * item of a track row's context menu) one after another and prints the screen, and a dialog that
 * opens, after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        String open = System.getProperty("open", "");
        if (open.isEmpty()) {
            return;
        }
        System.out.println("> open " + open);
        if (!press(activity.getWindow().getDecorView(), open)) {
            System.out.println("no item " + open);
            return;
        }
        Activity screen = follow(activity);
        // Splitting an empty property gives one empty string, which the isEmpty check below skips.
        for (String control : System.getProperty("press", "").split(",")) {
            if (screen != null && !control.isEmpty()) {
                System.out.println("> press " + control);
                // Tries views first, then the options menu, then a row's context menu. A success
                // prints an empty line.
                System.out.println(press(screen.getWindow().getDecorView(), control) || pressMenu(screen, control) || pressContextMenu(screen, control) ? "" : "no control " + control);
                idle();
                printDialog();
                // Follows before printing, so the screen is shown after it reacted. It stays
                // current when nothing new opened.
                Activity next = follow(screen);
                print(screen);
                screen = (next != null) ? next : screen;
            }
        }
    }

    /** Prints the next activity started, or the intent that left the app, and the latest toast. */
    private static Activity follow(Activity from) {
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // A start may be recorded on the application or on the activity, so both are checked.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        Activity opened = null;
        // An intent naming a component is built as an in-app screen. An implicit one, such as a
        // share, is only printed with its data or EXTRA_TEXT.
        if (intent != null && intent.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                opened = Robolectric.buildActivity(type, intent).setup().get();
                idle();
                print(opened);
            } catch (ClassNotFoundException e) {
                System.out.println("started " + intent);
            }
        } else if (intent != null) {
            System.out.println("started " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getStringExtra(Intent.EXTRA_TEXT)));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again after the next press.
            ShadowToast.reset();
        }
        return opened;
    }

    private static void idle() {
        Host.run();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Items come from the adapter, so every item is printed, not only the laid-out rows.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** Clicks the first view whose text or id name is the given name, or the list item that shows it. */
    private static boolean press(View view, String name) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (name.equals(idName(view)) || (view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            // A label inside a row is often not clickable, so the click goes to its nearest
            // clickable ancestor. Without one, it goes to the topmost view.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (contains(list.getAdapter().getView(i, null, list), name)) {
                    // The item view is made again for the click. performItemClick needs a view,
                    // but the listener mostly uses the position.
                    return list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Chooses the options menu item with that id name (share, shuffle_mode_on, stop, ...) when the screen's menu holds and shows it. */
    private static boolean pressMenu(Activity activity, String name) {
        // getIdentifier gives 0 for an unknown name, so no menu item is looked up.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = (id != 0 && menu != null) ? menu.findItem(id) : null;
        if (item == null || !item.isVisible()) {
            return false;
        }
        // the screen may answer false to let its base handle the item too: it is chosen all the same
        shadowOf(activity).clickMenuItem(id);
        return true;
    }

    /** "Row:Item": chooses the item with that title in the context menu of the track row that shows the row's text. */
    private static boolean pressContextMenu(Activity screen, String name) {
        // The limit 2 keeps later colons in the item title: "A:B:C" is row "A", item "B:C".
        String[] parts = name.split(":", 2);
        ViewGroup rows = (parts.length == 2) ? Host.trackList(screen) : null;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (contains(rows.getChildAt(i), parts[0])) {
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                rows.getChildAt(i).createContextMenu(menu);
                for (int item = 0; item < menu.size(); item++) {
                    if (parts[1].contentEquals(menu.getItem(item).getTitle())) {
                        // The choice counts as pressed even when the screen answers false.
                        return screen.onContextItemSelected(menu.getItem(item)) || true;
                    }
                }
            }
        }
        return false;
    }

    /** Prints the texts of a dialog that a press opened. */
    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays latest after later presses. Remembering it keeps it from being
        // printed after each one.
        if (dialog != null && dialog != printedDialog && dialog.isShowing()) {
            printedDialog = dialog;
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static Dialog printedDialog;

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String idName(View view) {
        try {
            // Ids made at runtime have no entry name and throw Resources.NotFoundException. ""
            // never matches, because empty names are skipped above.
            return (view.getId() != View.NO_ID) ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
