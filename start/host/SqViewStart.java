/*
 * The start: runs SqView in its host, Robolectric. It resolves the launcher activity from the
 * manifest, creates it as the system does, lets the main looper run a few seconds and prints what
 * the main screen shows. Run by the README's start command, not by the test suite.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SqViewStart {

	@Test
	public void start() throws Exception {
		Host.install();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		for (int i = 0; i < 6; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		System.out.println("== " + launch.getComponent().getShortClassName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (id.isEmpty() && !(v instanceof ViewGroup)) {
			return;
		}
		if (v instanceof CheckBox) {
			System.out.println("[" + (((CheckBox) v).isChecked() ? "x" : " ") + "] " + ((CheckBox) v).getText());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(id + ": " + ((TextView) v).getText());
		} else if (v instanceof SeekBar) {
			System.out.println(id + ": " + ((SeekBar) v).getProgress() + " of " + ((SeekBar) v).getMax());
		} else if (v instanceof ImageButton) {
			System.out.println("(" + id + ")");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
