/*
 * A manual Robolectric harness driven entirely by system properties. It binds the data service,
 * optionally initialises the SDK, sets the chat port and permissions, then signs in or waits as a
 * guest. It launches the chosen activity with string extras, lets it run, types into one field and
 * taps views by resource id name. Afterwards it prints the visible view tree, any showing dialog,
 * the last toast and the next started activity, and draws the decor view into a PNG. Every wait
 * goes through run(), which advances Robolectric's clock in 100 ms steps and sleeps as long in
 * real time, so network threads can progress.
 */
package tv.tok.juventuschina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.AppConfig;
import tv.tok.TokTv;
import tv.tok.auth.LoginRequest;
import tv.tok.auth.Session;
import tv.tok.juventuschina.lightstreamer.LightstreamerService;

/**
 * Starts one of the program's activities in Robolectric, the host, the way Android would: an
 * Intent with the given extras, the data service bound on demand. It lets the screen run, taps the
 * views named, prints what the screen shows and writes a PNG. Not part of the test suite; run it
 * with -Dtest=StartRunner (see the README):
 *   -Dstart=<activity class> -Dextras="key=value;key2=value2" -Dclicks=<id name>[@n],... -Dseconds=5
 *   -Dshot=target/start.png -Dlogin=username:password -DchatServerPort=5222 -Dinput=<id name>=<text>
 *   -Dgrant=<permission>,...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LightstreamerService service = Robolectric.buildService(LightstreamerService.class).create().get();
        // The same registration as PushServer.startService: any bindService for this component
        // receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightstreamerService.class), service.onBind(null));
        // Only -DnoInit=true skips TokTv.init; any other value, or none, runs it.
        if (!"true".equals(System.getProperty("noInit"))) {
            TokTv.init(app);
        }
        String port = System.getProperty("chatServerPort");
        // Set after init, so this is the port in AppConfig when sign-in runs.
        if (port != null) {
            AppConfig.chatServerPort = Integer.parseInt(port);
        }
        String grant = System.getProperty("grant");
        if (grant != null) {
            // A comma-separated list of permission names, for example
            // -Dgrant=android.permission.CAMERA.
            shadowOf(app).grantPermissions(grant.split(","));
        }
        String login = System.getProperty("login");
        if (login != null) {
            // The value must contain a colon and is split at the first one, so u1:pa:ss signs in
            // u1 with the password pa:ss.
            signIn(app, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        } else {
            // nobody signed in: the SDK lists the chats as a guest
            run(2);
        }

        // Loaded by name, so a mistyped class fails with ClassNotFoundException before the
        // activity starts.
        Class<?> type = Class.forName(System.getProperty("start", "tv.tok.juventuschina.ui.activities.MainActivity"));
        Intent intent = new Intent(app, type);
        String extras = System.getProperty("extras", "");
        // Pairs are split on ';' and each pair at its first '=', so a=b=c gives key a and value
        // b=c. Parts without '=', including the empty default, are skipped, and every value is put
        // as a String extra.
        for (String extra : extras.split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
        long seconds = Long.parseLong(System.getProperty("seconds", "5"));
        run(seconds);
        String input = System.getProperty("input");
        if (input != null) {
            int at = input.indexOf('=');
            // The id name is resolved in the app's package and must name a TextView on screen. An
            // unknown name resolves to 0, findViewById returns null and the cast below throws.
            View field = activity.findViewById(app.getResources().getIdentifier(input.substring(0, at), "id", app.getPackageName()));
            ((TextView) field).setText(input.substring(at + 1));
            System.out.println("== typed into " + input.substring(0, at));
        }
        // Each entry is name or name@n, where n counts matches from 0; item@2 taps the third view
        // with id item.
        for (String click : System.getProperty("clicks", "").split(",")) {
            if (click.isEmpty()) continue;
            String[] name = click.split("@");
            // The index is passed as a one-element array so the recursive find can count it down
            // across branches.
            View view = find(activity.getWindow().getDecorView(),
                    app.getResources().getIdentifier(name[0], "id", app.getPackageName()),
                    new int[] {name.length > 1 ? Integer.parseInt(name[1]) : 0});
            // a tap on a view that takes none goes to the first ancestor that does
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            System.out.println("== tap " + click + (view == null ? ": not on screen" : ""));
            if (view != null) {
                // performClick calls the listener synchronously; run(seconds) then lets posted
                // work and network replies settle before the next tap.
                view.performClick();
                run(seconds);
            }
        }

        // isFinishing shows whether startup or a tap called finish().
        System.out.println("== screen of " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "");
        // Only the most recent dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes the entry from Robolectric's queue, so only the first
        // activity started is reported.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started: " + next.getComponent() + " " + next.getExtras());
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the layout done during setup. With w360dp-h640dp at mdpi, one dp is
        // one pixel, giving 360x640. NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + shot);
    }

    /** Signs in as the host app would after its own sign-in screen. */
    private static void signIn(Application app, String username, String password) throws InterruptedException {
        // Stays null until one of the callbacks fires; the loop below stops on the first outcome.
        final String[] outcome = new String[1];
        // The last argument is true, the value that ChatServer.signIn passes as registered.
        Session.login(app, new LoginRequest(username, password, null, false, true), new Session.LoginCallback() {
            @Override public void onSuccess() { outcome[0] = "signed in"; }
            @Override public void onInvalidCredentials() { outcome[0] = "invalid credentials"; }
            @Override public void onError(Exception e) { outcome[0] = "sign-in failed: " + e; }
        });
        // Up to 100 rounds of about 200 ms each: run(0) does nothing, then there is a 100 ms idle
        // and a 100 ms sleep, roughly 20 s in all. If no callback fires, null is printed as the
        // outcome and the run goes on.
        for (int i = 0; i < 100 && outcome[0] == null; i++) {
            run(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== " + username + ": " + outcome[0]);
        // the SDK lists and joins the chats once signed in
        run(2);
    }

    /** Lets the main thread and the clock run for about that many seconds, in real time too. */
    private static void run(long seconds) throws InterruptedException {
        // seconds * 10 steps of 100 ms: run(5) advances the clock 5 s and sleeps 5 s, while run(0)
        // returns at once.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The index[0]-th view with that id, in drawing order. */
    private static View find(View view, int id, int[] index) {
        // The post-decrement counts every match, including skipped ones. With index 1, the first
        // match turns it to 0 and is skipped, and the second matches 0 and is returned. The walk
        // is pre-order, in child order.
        if (view.getId() == id && index[0]-- == 0) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, index);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree from the printout, as it does on
        // screen.
        if (view.getVisibility() != View.VISIBLE) return;
        // Ids of NO_ID, 0 or below print no name; ids with no resource entry also yield an empty
        // string through name().
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? name(view) : "";
        // A TextView with text always prints; other views print only when named. The walk still
        // descends through unnamed groups, indenting two spaces per level.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View view) {
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
