/*
 * Tests SDK behavior under Robolectric: a screen opened before TokTv.init aborts, and one opened
 * afterwards takes its action bar settings. It also tests location permission callbacks, a
 * ViewSlider's end and email validation. Screens come from open(), which builds the Screen
 * subclass through its whole start-up.
 */
package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.tok.permission.PermissionUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.ViewAnimation;
import tv.tok.view.anim.ViewSlider;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * The smallest concrete BaseActivity. simple_list_item_1 holds a view with id
     * android.R.id.text1, which the first test looks for to show that the layout was set.
     */
    public static class Screen extends BaseActivity {
        public Screen() {
            super(android.R.layout.simple_list_item_1);
        }
    }

    /**
     * Sets a static field, since the receiver is null. Reflection errors become AssertionError, so
     * the calling test fails without declaring checked exceptions.
     */
    static void setField(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Screen open() {
        // setup() runs create, start and resume, so the screen is fully shown when it is returned.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        return controller.get();
    }

    @Test
    public void abortsBeforeInitAndSetsTheToolbarAfterIt() {
        // Clearing the field makes the SDK look uninitialized, so the screen finishes itself.
        setField(TokTv.class, "appContext", null);
        Screen aborted = open();
        assertTrue(aborted.isAborted());
        assertTrue(aborted.isFinishing());

        TokTv.init(RuntimeEnvironment.getApplication());
        Screen screen = open();
        assertFalse(screen.isAborted());
        screen.setToolbarTitle("Group");
        screen.setHeaderSubtitle("3 members");
        screen.setBackEnabled(true);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Group", bar.getTitle());
        assertEquals("3 members", bar.getSubtitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.findViewById(android.R.id.text1) != null);
    }

    /** A screen asks for the location, and the system answers with result. */
    private void answer(PermissionUtils.PermissionCallback callback, int result) {
        Screen screen = open();
        PermissionUtils.requestLocationPermission(screen, callback);
        // The request code comes from the shadow, so the answer matches whatever code
        // PermissionUtils used.
        int request = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(request, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {result});
    }

    @Test
    public void permissionCallbacksFollowTheSystemAnswer() {
        TokTv.init(RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<>();
        PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
            @Override public void onGranted() { answers.add("granted"); }
            @Override public void onDenied() { answers.add("denied"); }
        };

        answer(callback, PackageManager.PERMISSION_DENIED);
        answer(callback, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is now granted, so this request is expected to call onGranted with no
        // system answer delivered.
        PermissionUtils.requestLocationPermission(open(), callback);

        // One entry per request, in order: the denied answer, the granted answer, then the already
        // granted permission.
        assertEquals(Arrays.asList("denied", "granted", "granted"), answers);
    }

    @Test
    public void aSlideOutHidesItsViewOnlyWhenItRunsToTheEnd() {
        View finished = new FrameLayout(RuntimeEnvironment.getApplication());
        View canceled = new FrameLayout(RuntimeEnvironment.getApplication());
        final List<Boolean> ends = new ArrayList<>();
        ViewAnimation.Listener listener = (animation, wasCanceled) -> ends.add(wasCanceled);
        ViewSlider.create(finished, 300L, listener).start();
        ViewAnimation stopped = ViewSlider.create(canceled, 300L, listener);
        stopped.start();
        // Canceling a started animator ends it at once, so this one's end is recorded first, with
        // true.
        stopped.cancel();
        // 400 ms passes the 300 ms duration and lets the other animation reach its natural end,
        // recorded second with false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals(View.GONE, finished.getVisibility());
        assertEquals(View.VISIBLE, canceled.getVisibility());
        assertEquals(Arrays.asList(true, false), ends);
    }

    @Test
    public void validEmailAddresses() {
        assertTrue(StringUtils.isValidEmail("ann.lee+chat@mail.example.com"));
        // The rejected cases are a domain without a dot, a doubled @, a leading space, and null,
        // which must give false rather than throw.
        assertFalse(StringUtils.isValidEmail("ann@localhost"));
        assertFalse(StringUtils.isValidEmail("ann@@mail.com"));
        assertFalse(StringUtils.isValidEmail(" ann@mail.com"));
        assertFalse(StringUtils.isValidEmail(null));
    }
}
