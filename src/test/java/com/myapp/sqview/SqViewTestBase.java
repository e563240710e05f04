package com.myapp.sqview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import host.Host;
import host.MediaProvider;

/** Drives SqView as a user does, in its host; each test starts on a new device. */
@RunWith(RobolectricTestRunner.class)
public abstract class SqViewTestBase {
	static final int RATE = 8000;
	MediaProvider media;
	File storage;

	@Before
	public void newDevice() {
		File db = new File(Host.DATA, "databases/sqview.db");
		db.delete();
		media = Host.install();
		storage = Environment.getExternalStorageDirectory();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static SqViewActivity start() {
		return Robolectric.buildActivity(SqViewActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms of the clock pass, then the activity's tick thread post and its ticks run. */
	static void play(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(800);
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** A drag of the slider to progress. */
	static void drag(Activity a, int id, int progress) {
		SeekBar bar = a.findViewById(id);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		idle();
	}

	/** Builds the activity that a started last for a result, as the system would. */
	static <T extends Activity> T opened(Activity a, Class<T> cls) {
		Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The tab of the Music browser that main started last, built from its tab spec. */
	static <T extends Activity> T tab(SqViewActivity main, String tag, Class<T> cls) {
		CMusic music = opened(main, CMusic.class);
		Intent intent = shadowOf(shadowOf(music.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the result that done set to the activity a, which started it last. */
	static void back(Activity a, Activity done) {
		IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** Types text into the edit popup that a started last (Marry, Search), presses OK and hands it back. */
	static void type(Activity a, Class<? extends Activity> popup, String text) {
		Activity p = opened(a, popup);
		((EditText) p.findViewById(R.id.edittext)).setText(text);
		click(p, R.id.btnok);
		back(a, p);
	}

	static String row(ListAdapter adapter, int i, int id) {
		return ((TextView) adapter.getView(i, null, null).findViewById(id)).getText().toString();
	}

	/** Picks file from the Directory tab of the Music browser that main started last. */
	static void pick(SqViewActivity main, File file) {
		FileChooser chooser = tab(main, "dir", FileChooser.class);
		int i = 0;
		while (!((Option) chooser.getListAdapter().getItem(i)).getPath().equals(file.getPath())) {
			i++;
		}
		chooser.getListView().performItemClick(null, i, i);
		back(main, chooser);
	}

	/** Loads file through the Music button and the Directory tab. */
	static void load(SqViewActivity main, File file) {
		click(main, R.id.btnmusic);
		pick(main, file);
	}

	/** Sets options in Options as key, value pairs, and comes back. */
	static void options(SqViewActivity main, Object... settings) {
		shadowOf(main).clickMenuItem(R.id.options);
		Prefs prefs = opened(main, Prefs.class);
		for (int i = 0; i < settings.length; i += 2) {
			Preference p = prefs.findPreference((String) settings[i]);
			if (p instanceof CheckBoxPreference) {
				((CheckBoxPreference) p).setChecked((Boolean) settings[i + 1]);
			} else if (p instanceof ListPreference) {
				((ListPreference) p).setValue((String) settings[i + 1]);
			} else {
				((EditTextPreference) p).setText((String) settings[i + 1]);
			}
		}
		prefs.finish();
		back(main, prefs);
	}

	/** A mono WAV click track at RATE Hz: a 20 ms tone at each beat. */
	File wav(String name, int seconds, int bpm) throws Exception {
		short[] pcm = new short[seconds * RATE];
		int beat = RATE * 60 / bpm;
		for (int i = 0; i < pcm.length; i++) {
			if (i % beat < RATE / 50) {
				pcm[i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / RATE));
			}
		}
		byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		File file = new File(storage, name);
		file.getParentFile().mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, pcm.length),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}
}
