package flipboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.app.CoreInitializer;
import flipboard.flip.FlipView;
import flipboard.service.FlipboardManager;
import flipboard.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): does the host's part of starting the app under Robolectric and no more.
 * It starts the Flap server stand-in, launches the manifest's launcher activity (or the intent/link given as
 * -Dopen=...), follows each activity that one starts, prints the activity it ends on with its visible texts,
 * and writes a PNG of it. A later launch finds what a completed first launch leaves: the first-launch flag
 * cleared and a seed user (-Duser, default alice) signed in through AccountLogin, as the login screen does.
 * Options (system properties): launch=first|later, device=phone|tablet, user=&lt;seed user&gt;, open=&lt;url&gt;,
 * flip=&lt;pages&gt; (the user flips that many pages forward, one at a time, in the screen's flip view), screenshot=&lt;file&gt;.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    static final String PHONE = "w411dp-h891dp-port";
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    public void start() throws Exception {
        boolean tablet = "tablet".equals(System.getProperty("device"));
        boolean later = !"first".equals(System.getProperty("launch"));
        Activity last = launch(tablet, later, later ? System.getProperty("user", "alice") : null, System.getProperty("open"));
        for (int i = 0; i < 100; i++) { // what the screen loads from the server (the stand-in on loopback) comes in meanwhile
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        flip(last, Integer.getInteger("flip", 0));
        System.out.println("Started: " + last.getClass().getName());
        for (String text : visibleTexts(last.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Ad server (Flint stand-in) impressions: " + StandIn.INSTANCE.getFlint().getEvents("impression"));
        FlipboardManager.getInstance().getUsageManager().flush();
        Thread.sleep(500); // the batch's upload
        System.out.println("Usage events the Flap stand-in got (category/action uid): " + StandIn.INSTANCE.getServer().getState().usageEvents().stream()
                .map(e -> e.get("event_category").getAsString() + "/" + e.get("event_action").getAsString() + " " + e.getAsJsonObject("properties").get("uid"))
                .collect(Collectors.toList()));
        String png = System.getProperty("screenshot", "target/start.png");
        screenshot(last, png);
        System.out.println("Screenshot: " + png);
    }

    /** Starts the app as Android would and returns the activity the start ends on. */
    public static Activity launch(boolean tablet, boolean laterLaunch, String user, String open) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(tablet ? TABLET : PHONE);
        Context context = RuntimeEnvironment.getApplication();
        StandIn.newProcess();
        if (laterLaunch) {
            // what a completed first launch leaves behind
            context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("show_first_launch", false).commit();
            if (user != null) {
                CoreInitializer.init(context);
                String error = StandIn.INSTANCE.signIn(user, user + "-secret");
                if (error != null) {
                    throw new IllegalStateException("signing in " + user + ": " + error);
                }
            }
        }
        Intent intent;
        if (open != null && !open.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(open)).setPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        Activity activity = start(context, intent);
        for (int i = 0; i < 10; i++) {
            Intent next = null;
            // a finishing activity may start the next one when the server answers (a flip.it link): wait for it a while
            for (int wait = 0; next == null && wait < (activity.isFinishing() ? 250 : 1); wait++) {
                Thread.sleep(wait == 0 ? 0 : 20);
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            if (next == null) {
                break;
            }
            activity = start(context, next);
        }
        return activity;
    }

    /**
     * Flips [pages] pages forward in the activity's flip view, as the user's swipes do, letting each page settle;
     * in a scrolling feed (SectionFeedController) the user scrolls that many screens down instead.
     */
    static void flip(Activity activity, int pages) throws InterruptedException {
        FlipView flipView = find(activity.getWindow().getDecorView(), FlipView.class);
        RecyclerView feed = activity.findViewById(flipboard.app.R.id.activepage_wrapper_recyclerview_id);
        for (int i = 0; i < pages && flipView == null && feed != null; i++) {
            feed.scrollBy(0, feed.getHeight());
            for (int settle = 0; settle < 10; settle++) {
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
        }
        for (int i = 0; i < pages && flipView != null; i++) {
            for (int wait = 0; wait < 100 && flipView.getCurrentPageIndex() + 1 >= flipView.getAdapter().getCount(); wait++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            flipView.setCurrentPage(flipView.getCurrentPageIndex() + 1, true);
            for (int settle = 0; settle < 10; settle++) {
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("No activity handles " + intent);
            }
            component = new ComponentName(context, found.get(0).activityInfo.name);
            intent.setComponent(component);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
