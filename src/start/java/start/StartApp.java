/*
 * Runs the app under Robolectric with its own activity stack: each ActivityController in stack has
 * its request code at the same index of requestCodes, and open, close, settle and navigateUp keep
 * both lists in step. start installs the device, puts stubs/device-bin ahead of PATH in
 * root.shell.path, opens the launch intent, then runs act, settle and print per action. settle
 * drains the main looper and turns started intents, finishing activities and the up intent
 * recorded by Host into stack changes. find walks visible views and adapter rows, and tap, pick,
 * type and describe build on its results.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric as the host. Launches the manifest's launcher activity on the
 * stand-in device, follows the activities the app starts and prints the screen after launch and
 * after each action of -Dstart="action;action;..." (tap:TEXT, check:ROW, menu:TITLE, search:TEXT,
 * type:TEXT, up: the toolbar's arrow, back, leave, grant: the storage permission). Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Host.class)
public class StartApp {
    /** The host's part of the up arrow, which Robolectric's activity manager leaves undone: settle() carries it out. */
    @Implements(Activity.class)
    public static class Host extends ShadowActivity {
        /**
         * Static so settle can read it without knowing which activity's shadow recorded it; null
         * means no up navigation is pending.
         */
        static Intent up;

        /**
         * Reports success to the app at once, while the stack only changes when settle calls
         * navigateUp.
         */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            return true;
        }
    }

    /**
     * The last element is the top activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * -1 marks an activity opened without startActivityForResult; only codes of 0 or more get a
     * result delivered in settle.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Compared by reference in print, so each toast is printed once, in the step where it
     * appeared.
     */
    private CharSequence lastToast;

    @Test
    public void start() throws Exception {
        // Runs before the launch intent so the app's first package queries already see the
        // installed packages.
        Device.install(app);
        // Whatever reads root.shell.path finds programs in stubs/device-bin before same-named ones
        // on the inherited PATH.
        System.setProperty("root.shell.path", new java.io.File("stubs/device-bin").getAbsolutePath()
                + java.io.File.pathSeparator + System.getenv("PATH"));
        // The launcher activity has no caller waiting for a result, hence -1.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        print("launch");
        // The empty default yields one empty action, which is skipped; -Dstart="tap:OK;back" runs
        // two actions and prints after each.
        for (String action : System.getProperty("start", "").split(";")) {
            // Once the app has closed, remaining actions are skipped without printing.
            if (action.trim().isEmpty() || stack.isEmpty())
                continue;
            act(action.trim());
            settle();
            print(action.trim());
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // Only explicit intents work here: the component's class is loaded and must be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The old top pauses before the new activity is created and resumed, as on a phone.
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        // setup drives the new activity through create, start, postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // With FLAG_ACTIVITY_CLEAR_TASK every older activity is destroyed; otherwise the previous
        // top only stops, after the new one is shown, and stays for back.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty())
                close();
        else if (!stack.isEmpty())
            stack.get(stack.size() - 1).stop();
        stack.add(controller);
        requestCodes.add(requestCode);
    }

    private void close() {
        // Removing from both lists together keeps indexes aligned.
        ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
        requestCodes.remove(requestCodes.size() - 1);
        Activity activity = controller.get();
        // An activity that has already destroyed itself is not driven through its lifecycle again.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void settle() throws Exception {
        // Each round handles one event and continues; the cap of 50 ends a run in which the app
        // keeps starting activities.
        for (int round = 0; round < 50 && !stack.isEmpty(); round++) {
            // Runs all posted main-thread work first, so the checks below see its effects.
            shadowOf(Looper.getMainLooper()).idle();
            // A pending up navigation is handled before any started intent.
            if (Host.up != null) {
                navigateUp(Host.up);
                Host.up = null;
                continue;
            }
            ShadowActivity.IntentForResult next = null;
            // Activities are checked bottom to top and the first pending startActivityForResult is
            // taken; later ones stay queued for the next round.
            for (ActivityController<? extends Activity> c : stack)
                if (next == null)
                    next = shadowOf(c.get()).getNextStartedActivityForResult();
            // An intent recorded by the application's shadow is used only when no activity had
            // one, and gets request code -1.
            Intent plain = shadowOf(app).getNextStartedActivity();
            if (next == null && plain != null)
                next = new ShadowActivity.IntentForResult(plain, -1, null);
            if (next != null) {
                Intent intent = next.intent;
                // Only components of this app's package become activities; any other intent is
                // printed instead.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                    open(intent, next.requestCode);
                else
                    System.out.println("started intent: " + intent + (intent.getExtras() != null ? " extras " + intent.getExtras() : ""));
                // One started intent per round, so the new activity's startup work is idled before
                // the next check.
                continue;
            }
            Activity top = top();
            // Nothing pending and the top not finishing: the screen is stable and settle ends.
            if (!top.isFinishing())
                return;
            // A finishing top is popped: the activity below restarts, receives the result if it
            // asked for one, and resumes before the finished one stops and is destroyed.
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            if (!top.isDestroyed())
                finished.pause();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart();
                if (requestCode >= 0)
                    shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                stack.get(stack.size() - 1).resume();
            }
            if (!top.isDestroyed())
                finished.stop().destroy();
            // Finishing the last activity ends the run; start then skips all remaining actions.
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                return;
            }
        }
    }

    // As on a phone: the activities above the parent close, and the parent (standard launch mode) starts again from the up intent
    private void navigateUp(Intent up) throws Exception {
        // Searches down from the activity below the top for one whose component equals the up
        // intent's.
        int parent = stack.size() - 2;
        while (parent >= 0 && !stack.get(parent).get().getComponentName().equals(up.getComponent()))
            parent--;
        // Without a match the up intent is dropped and the stack stays as it is.
        if (parent < 0)
            return;
        // The relaunched parent keeps its original request code, so a result can still reach the
        // activity below it.
        int requestCode = requestCodes.get(parent);
        // Closes down to and including the parent; a stack of three with parent 0 closes all three
        // before open pushes a new copy.
        while (stack.size() > parent)
            close();
        open(up, requestCode);
    }

    private Dialog dialog() {
        // Newest dialogs are checked first; only one still showing whose owner is the current top
        // counts.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context owner = shown.get(i).getContext();
            // Unwraps ContextWrapper layers until an Activity or a plain context is reached, so a
            // themed dialog context still matches its activity.
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == top())
                return shown.get(i);
        }
        return null;
    }

    private View screen() {
        Dialog dialog = dialog();
        // An open dialog takes the place of the activity for type, tap and pick.
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private void act(String action) throws Exception {
        // The verb is the text before the first colon: "tap:OK" gives verb tap and text OK, while
        // "back" gives an empty text.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String text = action.substring(verb.length()).replaceFirst("^:", "");
        Activity activity = top();
        if (verb.equals("back")) {
            if (dialog() != null) {
                dialog().onBackPressed();
                return;
            }
            // A phone's window is in touch mode, where no view takes the back key to move the focus
            ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                    "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            // A down and an up event with the same key form one full press; the activity's back
            // handling runs on the up event.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        } else if (verb.equals("leave")) {
            // Leaving to the home screen and coming back: the same instance pauses, stops,
            // restarts and resumes.
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            controller.pause().stop();
            controller.restart().resume();
        } else if (verb.equals("menu")) {
            // Titles match case-insensitively and only the first match is selected.
            Menu menu = ((Toolbar) activity.findViewById(com.torvedor.rootuninstaller.R.id.toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(text)) {
                    activity.onOptionsItemSelected(menu.getItem(i));
                    return;
                }
            System.out.println("no menu item " + text);
        } else if (verb.equals("up")) {
            Toolbar toolbar = activity.findViewById(com.torvedor.rootuninstaller.R.id.toolbar);
            // The arrow is the child whose content description equals the toolbar's navigation
            // description; with none set, nothing is clicked.
            CharSequence arrow = toolbar.getNavigationContentDescription();
            for (int i = 0; arrow != null && i < toolbar.getChildCount(); i++)
                if (arrow.equals(toolbar.getChildAt(i).getContentDescription()))
                    toolbar.getChildAt(i).performClick();
        } else if (verb.equals("search")) {
            // Expanding the item first gives its SearchView an active query field; false leaves
            // the query unsubmitted.
            MenuItem item = ((Toolbar) activity.findViewById(com.torvedor.rootuninstaller.R.id.toolbar)).getMenu()
                    .findItem(com.torvedor.rootuninstaller.R.id.action_search);
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(text, false);
        } else if (verb.equals("type")) {
            // Only the first visible EditText on the screen or open dialog gets the text.
            List<View> found = new ArrayList<>();
            find(screen(), null, found);
            for (View v : found)
                if (v instanceof EditText) {
                    ((EditText) v).setText(text);
                    return;
                }
            System.out.println("no text field");
        } else if (verb.equals("grant")) {
            // Granting first means checks made inside the callback see the permission as held;
            // request code 2000 is passed as it stands.
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(2000, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        } else if (tab(activity, text)) {
            // A tab wins over spinner entries and views; every verb not handled above, tap and
            // check included, goes through this chain.
            return;
        } else if (!pick(screen(), text) && !tap(screen(), text, verb.equals("check"))) {
            // Reached when no tab, spinner entry or view matched.
            System.out.println("nothing to " + verb + " named " + text);
        }
    }

    private boolean tab(Activity activity, String text) {
        // Tabs are ignored while a dialog is showing over the activity.
        TabLayout tabs = dialog() == null ? (TabLayout) activity.findViewById(com.torvedor.rootuninstaller.R.id.tabs) : null;
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().equalsIgnoreCase(text)) {
                tabs.getTabAt(i).select();
                return true;
            }
        return false;
    }

    // Clicks the view showing the text (a list row by its name; with check, the row's check box)
    private boolean tap(View root, String text, boolean check) {
        // For a list hit, find returns the list itself, so rows are rebuilt from the adapter to
        // learn the position to click.
        List<View> found = new ArrayList<>();
        find(root, text, found);
        for (View v : found) {
            if (v.getParent() instanceof ListView || v instanceof ListView) {
                ListView list = (ListView) (v instanceof ListView ? v : v.getParent());
                Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // A fresh row built with no convert view, used only to match the text and find
                    // its check box.
                    View row = adapter.getView(i, null, list);
                    List<View> inRow = new ArrayList<>();
                    find(row, text, inRow);
                    if (inRow.isEmpty())
                        continue;
                    // performItemClick goes through the list's item click listener with the row's
                    // position and id.
                    if (!check)
                        return list.performItemClick(row, i, adapter.getItemId(i));
                    // A second pass with null text collects every visible view in the row, so its
                    // first CompoundButton is clicked.
                    find(row, null, inRow);
                    for (View box : inRow)
                        if (box instanceof CompoundButton)
                            return box.performClick();
                }
            } else if (v.isEnabled()) {
                // A CompoundButton counts as handled even when performClick reports no listener,
                // since its checked state still toggled.
                return v.performClick() || v instanceof CompoundButton;
            }
        }
        return false;
    }

    // Chooses the spinner entry that contains the text
    private boolean pick(View v, String text) {
        // Substring match with both sides lower-cased: "name" picks an entry "Sort by Name".
        if (v instanceof android.widget.Spinner) {
            Adapter adapter = ((android.widget.Spinner) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (adapter.getItem(i).toString().toLowerCase().contains(text.toLowerCase())) {
                    ((android.widget.Spinner) v).setSelection(i);
                    return true;
                }
        }
        // Depth-first over children; the first spinner with a match ends the search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (pick(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    // Visible views under root, list rows made from the adapters; with text, only those showing it
    private void find(View v, String text, List<View> found) {
        // GONE and INVISIBLE views are skipped with their whole subtrees.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // The pager's own children are ignored; only fragments with a visible menu are walked,
        // which limits it to the page marked current.
        if (v instanceof ViewPager) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments())
                if (f.isMenuVisible() && f.getView() != null)
                    find(f.getView(), text, found);
            return;
        }
        if (v instanceof android.widget.Spinner) {
            android.widget.Spinner spinner = (android.widget.Spinner) v;
            // Only the selected entry is shown, built from the spinner's adapter.
            if (spinner.getAdapter() != null && spinner.getSelectedItemPosition() >= 0)
                find(spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner), text, found);
            return;
        }
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<View> inRow = new ArrayList<>();
                find(adapter.getView(i, null, (ViewGroup) v), text, inRow);
                // With text the AdapterView itself is added once per matching row, which tap
                // unwraps; with null the row view is added, which describe prints as one line.
                if (!inRow.isEmpty())
                    found.add(text == null ? adapter.getView(i, null, (ViewGroup) v) : v);
            }
            return;
        }
        // The whole text must match ignoring case: "ok" matches "OK" but not "OK button".
        if (v instanceof TextView && (text == null || ((TextView) v).getText().toString().equalsIgnoreCase(text)))
            found.add(v);
        // Children of a SearchView are not walked.
        if (v instanceof ViewGroup && !(v instanceof SearchView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /**
     * One line per view: check boxes as [x] or [ ], buttons in angle brackets marked when
     * disabled, other non-empty text indented, tab labels left out.
     */
    private String describe(View root) {
        StringBuilder out = new StringBuilder();
        List<View> found = new ArrayList<>();
        find(root, null, found);
        for (View v : found) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (v instanceof CompoundButton)
                    out.append(((CompoundButton) v).isChecked() ? "  [x] " : "  [ ] ").append(t).append('\n');
                else if (v instanceof android.widget.Button)
                    out.append("  <").append(t).append(v.isEnabled() ? ">" : " (disabled)>").append('\n');
                else if (t.length() > 0 && !(v.getParent() instanceof TabLayout.TabView))
                    out.append("  ").append(t).append('\n');
            } else {
                // A non-TextView here is an adapter row; its parts are joined into one line such
                // as "  * [x] Name | 12 MB | ".
                List<View> parts = new ArrayList<>();
                find(v, null, parts);
                StringBuilder row = new StringBuilder("  * ");
                for (View p : parts)
                    if (p instanceof CompoundButton)
                        row.append(((CompoundButton) p).isChecked() ? "[x] " : "[ ] ");
                    else if (((TextView) p).getText().length() > 0)
                        row.append(((TextView) p).getText()).append(" | ");
                out.append(row).append('\n');
            }
        }
        return out.toString();
    }

    private void print(String step) {
        System.out.println("\n=== after " + step);
        if (stack.isEmpty())
            return;
        Activity activity = top();
        System.out.println("screen: " + activity.getClass().getSimpleName() + " | title: " + activity.getTitle());
        // The selected tab is bracketed, as in "tabs: [A] B".
        TabLayout tabs = activity.findViewById(com.torvedor.rootuninstaller.R.id.tabs);
        if (tabs != null) {
            StringBuilder names = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++)
                names.append(i == tabs.getSelectedTabPosition() ? " [" + tabs.getTabAt(i).getText() + "]" : " " + tabs.getTabAt(i).getText());
            System.out.println(names);
        }
        // The activity is printed even under a dialog, then the dialog's title, message and views
        // follow.
        System.out.print(describe(activity.getWindow().getDecorView()));
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog:" + (dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getTitle()
                    + " | " + shadowOf((AlertDialog) dialog).getMessage() : ""));
            System.out.print(describe(dialog.getWindow().getDecorView()));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // The latest toast text is printed only when it is a different object from the one seen at
        // the previous step.
        if (toast != null && toast != lastToast)
            System.out.println("toast: " + toast);
        lastToast = toast;
    }
}
