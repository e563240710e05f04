/*
 * Plays one audio file at a time through the BASS library with adjustable tempo, pitch, A–B
 * looping and a fade-out, and finds a lyrics page to go with it. Listeners set up in onCreate call
 * shared helpers such as InitMusic, PlayMusic, SetMusicPos and SetLoopStartStop, which all act on
 * the single stream handle m_chan and the position and loop fields. A background thread posts a
 * message every 500 ms to threadHandler, which runs on the main thread, reads the play position,
 * applies the loop and fade checks and refreshes the display. Per-song settings are read and
 * written through CDatabase by song path, app settings live in the "mySharedPreferences" store,
 * and other screens report choices back through request codes in onActivityResult.
 */
package com.myapp.sqview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSFLAC;
import com.un4seen.bass.BASSMIDI;
import com.un4seen.bass.BASS_AAC;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASS_FX.BPMPROCESSPROC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

/**
 * Implements Runnable so that m_thread, built with this activity as its target, runs run() as the
 * 500 ms tick loop that drives threadHandler.
 */
public class SqViewActivity extends Activity implements Runnable {
	/**
	 * Request codes for requestPermissions; onRequestPermissionsResult acts only on the
	 * read-storage code.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
	private static final int MY_PERMISSIONS_REQUEST_INTERNET = 3;

	private SeekBar m_SeekBarPlay;
	private SeekBar m_SeekBarBpm;
	private SeekBar m_SeekBarPitch;

	private TextView m_txtLength; // Length of music
	private TextView m_txtPlaytime; // Play time of music
	private TextView m_txtLoopStart; // Label for loop start
	private TextView m_txtCurrent; // Current selected music
	private TextView m_txtBpm; // Shows the BPm
	private TextView m_txtPitch; // Shows the Pitch
	private TextView m_txtLoopStop; // Label for loop stop
	private TextView m_txtQueue; // Shows the queue name
	private TextView m_txtTimer; // Shows the timer

	private ImageButton m_buttonFf; // Fast forward
	private ImageButton m_buttonFr; // Fast rewind
	private ImageButton m_buttonPlay; // Click to play or pause
	private ImageButton m_buttonStop; // Click to stop
	private ImageButton m_buttonSave; // Save to database
	private ImageButton m_buttonMusic; // Goto music
	private ImageButton m_buttonLoopAuto; // Loop auto
	private ImageButton m_buttonLoopStart; // Set loop start
	private ImageButton m_buttonLoopStop; // Set loop stop
	private ImageButton m_buttonText; // Show lyrics
	private ImageButton m_buttonReset; // Click to reset all
	private ImageButton m_buttonMarry; // Marry to another file
	private ImageButton m_buttonFade; // Fade out
	private ImageButton m_buttonQueue;
	private ImageButton m_buttonQueuePlay;
	private ImageButton m_buttonTimerHide;

	private CheckBox m_checkboxLoop;

	String m_songname; // Name of song
	String m_songpath; // Path to song
	/**
	 * Boxed Boolean, so it must be assigned before anything reads it: SetMusicPos unboxes it, and
	 * onCreate sets it to false before calling ReleaseAll. It becomes true only after InitMusic
	 * has built a tempo stream.
	 */
	private Boolean m_musicinit; // TRUE if music is loaded
	private Boolean m_musicplaying; // TRUE if playing music
	int m_music_column_index;

	/**
	 * Position in seconds, written both by the tick handler (read back from BASS) and by
	 * SetMusicPos.
	 */
	double m_count; // Current counter
	private double m_loopstart; // Loop start in seconds
	private double m_loopstop; // Loop stop in seconds
	/**
	 * Song position at which a running fade pauses playback; 0 means no fade is pending.
	 */
	double m_countfade; // Fade in seconds
	/**
	 * Lyrics file matching mode from the "lyricsnaming" setting: 0 compares labels, 1 compares
	 * titles.
	 */
	int m_nametype;
	/**
	 * Song length in whole seconds, truncated in InitMusic; also the play seek bar maximum and the
	 * base for the automatic loop.
	 */
	double m_countmax;

	private boolean m_loop;
	boolean m_maxvolumeonstart;
	boolean m_lyricsshort;
	boolean m_noorientation;
	boolean m_timeronplay;
	/**
	 * Milliseconds of playing, raised by 500 on each tick while m_musicplaying is true and cleared
	 * by stop and ReleaseAll.
	 */
	int m_timer;

	String m_lyricsurl; // URL to lyrics text
	String m_lyricspath; // Path to locally saved lyrics files
	String m_queuepath; // Path to queued music file
	String m_queuename; // Long name of queued file
	/**
	 * Seek bar position 0..40 rather than a tempo; 20 is the neutral middle, and GetBpm turns it
	 * into the value passed to BASS.
	 */
	int m_bpm; // Tempo to change
	int m_pitch; // Pitch to change
	int m_chan; // The music channel
	/**
	 * 0 searches by label and title, 1 swaps them, 2 uses the file name; the starting value 3 is
	 * replaced by LoadPreferences, which maps anything unknown to 0.
	 */
	int m_filenameformat; // Naming format used for the lyrics search
	CDatabase m_db; // db database
	CDatabase m_database;

	Cursor m_cursor;
	int m_allowed_to_write;

	/**
	 * Path, URL or search text tied to the current song for lyrics; stored with the song in the
	 * database, and "" means none.
	 */
	String m_marrypath;

	/**
	 * Started at the end of onCreate and interrupted in onDestroy.
	 */
	Thread m_thread = new Thread(this); // Thread.

	/**
	 * Beats per minute detected for the loaded file, or 127 when detection fails; scaled for the
	 * BPM label.
	 */
	float m_orgBPM;

	//---------------------------------------------------------------------------
	BPMPROCESSPROC BPMSync = new BPMPROCESSPROC() {
		// Passed to BASS_FX_BPM_DecodeGet in InitMusic as its progress callback.
		@Override
		public void BPMPROCESSPROC(int chan, float percent, Object user) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};

	// -------PLAY POSITION UPDATE
	// -------------------------------------------------------------------------
	private Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Called on the main thread about every 500 ms from run(). The position is read back
			// from BASS in bytes and turned into seconds, so the display follows the real stream,
			// including after seeks.
			m_count = BASS.BASS_ChannelBytes2Seconds(m_chan,
					BASS.BASS_ChannelGetPosition(m_chan, BASS.BASS_POS_BYTE));

			// Fade sets this mark three seconds past the position where the fade began; the first
			// tick past it pauses. Example: Fade at 61.7 s sets 64, and the tick reading 64.3 s
			// calls StopAfterFade.
			if (m_countfade < m_count && m_countfade > 0) {
				StopAfterFade();
			}

			// A loop stop of 0 means no stop is set, so looping stays off even with the checkbox
			// ticked. Example: with a loop of 20..200, a tick reading 200.4 s jumps back to 20
			// through SetMusicPos, which also moves the seek bar.
			if (m_loop && m_count > m_loopstop && m_loopstop > 0) {
				SetMusicPos(m_loopstart);
			} else if (m_songpath.length() > 0) {
				m_SeekBarPlay.setProgress((int) m_count);
				m_txtPlaytime.setText(CMyFunc.GetTimeStr((int) m_count));

				if (m_musicplaying) {
					// Adds the tick period of run(); changing the sleep there needs the same
					// change here or the timer drifts.
					m_timer = m_timer + 500;
					// m_timer / 1000 is integer division, so 1500 ms of playing shows as 1 second
					// and the display moves in whole seconds.
					m_txtTimer.setText("Timer: " + CMyFunc.GetTimeStr(m_timer / 1000));
				}
			}
		}
	};

	/**
	 * Finds every view, prepares the database and settings, brings up BASS and wires every
	 * listener, then starts the tick thread last so the handler finds all fields set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.main);
		// Keeps the display awake while this activity is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Load resources

		m_SeekBarPlay = (SeekBar) findViewById(R.id.seekBar1);
		m_SeekBarBpm = (SeekBar) findViewById(R.id.seekBarBpm);
		m_SeekBarPitch = (SeekBar) findViewById(R.id.seekBarPitch);

		m_txtLength = (TextView) findViewById(R.id.length);
		m_txtPlaytime = (TextView) findViewById(R.id.playtime);
		m_txtLoopStart = (TextView) findViewById(R.id.textloopstart);
		m_txtLoopStop = (TextView) findViewById(R.id.textloopstop);
		m_txtCurrent = (TextView) findViewById(R.id.current);
		m_txtBpm = (TextView) findViewById(R.id.textbpm);
		m_txtQueue = (TextView) findViewById(R.id.textqueue);
		m_txtTimer = (TextView) findViewById(R.id.texttimer);
		m_txtPitch = (TextView) findViewById(R.id.textpitch);

		m_buttonPlay = (ImageButton) findViewById(R.id.btnplay);
		m_buttonStop = (ImageButton) findViewById(R.id.btnstop);
		m_buttonSave = (ImageButton) findViewById(R.id.btnsave);
		m_buttonFf = (ImageButton) findViewById(R.id.btnff);
		m_buttonFr = (ImageButton) findViewById(R.id.btnfr);
		m_buttonMusic = (ImageButton) findViewById(R.id.btnmusic);
		m_buttonLoopStart = (ImageButton) findViewById(R.id.btnloopstart);
		m_buttonLoopStop = (ImageButton) findViewById(R.id.btnloopstop);
		m_buttonLoopAuto = (ImageButton) findViewById(R.id.btnloopauto);
		m_buttonText = (ImageButton) findViewById(R.id.btntext);
		m_buttonReset = (ImageButton) findViewById(R.id.btnreset);
		m_buttonMarry = (ImageButton) findViewById(R.id.btnmarry);
		m_buttonQueue = (ImageButton) findViewById(R.id.btnqueue);
		m_buttonQueuePlay = (ImageButton) findViewById(R.id.btnqueueplay);
		m_buttonTimerHide = (ImageButton) findViewById(R.id.btntimerhide);
		m_buttonFade = (ImageButton) findViewById(R.id.btnfade);

		m_checkboxLoop = (CheckBox) findViewById(R.id.checkBoxLoop);

		// CreateDatabase writes default settings on first start, so it must run before
		// LoadPreferences reads them.
		m_db = new CDatabase(this);

		CreateDatabase();
		
		// m_musicinit has to be false rather than null before ReleaseAll, whose SetMusicPos call
		// unboxes it.
		m_maxvolumeonstart = false;
		m_musicinit = false;
		m_nametype = 0;
		m_timer = 0;

		// Both bars run 0..40 with 20 in the middle; GetBpm maps each step to half a unit.
		m_SeekBarBpm.setMax(40);
		m_SeekBarPitch.setMax(40);
		m_txtCurrent.setText("Welcome To SqView");
		m_lyricspath = "";
		m_queuepath = "";
		m_queuename = "";
		m_music_column_index = 0;
		m_lyricsshort = false;
		m_loop = false;
		m_filenameformat = 3;
		m_timeronplay = false;
		m_noorientation = false;

		m_allowed_to_write = 0;

		// Clears song fields and the display to the no-song state and sets m_chan to 0.
		ReleaseAll();

		LoadPreferences();
		InitBass();
		
		// Requests are asynchronous; the answer arrives in onRequestPermissionsResult, where
		// refusing read access closes the activity.
		if (ContextCompat.checkSelfPermission(SqViewActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SqViewActivity.this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(SqViewActivity.this,
				Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SqViewActivity.this,
				new String[]{Manifest.permission.INTERNET},
				MY_PERMISSIONS_REQUEST_INTERNET);
		}		

		// Raises the system music stream volume, which also affects other apps using that stream.
		if (m_maxvolumeonstart) {
			MaxVolume();
		}

		if (m_loop) {
			m_checkboxLoop.setChecked(true);
		} else {
			m_checkboxLoop.setChecked(false);
		}

		m_SeekBarPlay.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress calls from the tick handler also reach this listener with fromUser
				// false; without the check every tick would seek to its own truncated position and
				// playback would stutter.
				if (fromUser) {
					SetMusicPos(progress);
				}
			}
		});

		m_SeekBarBpm.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// SetSeekbarBpm calls setProgress itself, so only user moves are applied here.
				if (fromUser) {
					SetSeekbarBpm(progress);
				}
			}
		});

		m_SeekBarPitch.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					SetSeekbarPitch(progress);
				}
			}
		});

		// Listener for the Play button.

		m_buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlayMusic();
			}
		});

		// Listener for the FF button.

		m_buttonFf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Works from the truncated position: at 61.8 s it seeks to 66.
				SetMusicPos((int) m_count + 5);
			}
		});

		// Listener for the FR button.

		m_buttonFr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// At 61.8 s it seeks to 56; near the start the target can drop below 0, for
				// example 3 s gives -2.
				SetMusicPos((int) m_count - 5);
			}
		});

		// Listener for the stop button.

		m_buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stop pauses and rewinds rather than freeing the stream, so Play starts the same
				// song again from 0.
				if (m_musicinit) {
					BASS.BASS_ChannelPause(m_chan);
					m_musicplaying = false;
					m_buttonPlay.setImageResource(R.drawable.player_play);
					SetMusicPos(0);
					m_timer = 0;
					m_txtTimer.setText("Timer: 0:00");
				}
			}
		});

		// Listener for the save button.

		m_buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// m_songpath is non-empty only after InitMusic, so nothing is saved before a song
				// is loaded.
				if (m_songpath.length() > 0) {
					ToastMsg("Saving to database");
					InsertMusicDb();
				}
			}
		});

		// Listener for the music button.

		m_buttonMusic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent CMusicIntent = new Intent(getApplicationContext(),CMusic.class);
				// Request code 1 makes onActivityResult load the chosen song.
				startActivityForResult(CMusicIntent, 1);
			}
		});

		// Listener for the fade button.

		m_buttonFade.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fade();
			}
		});

		// Listener for the loop button

		m_checkboxLoop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					m_loop = true;
				} else {
					m_loop = false;
				}
				// Only the loop flag is written; other settings in the store stay as they are.
				SavePreferences();
			}
		});

		// Listener for the loop start button

		m_buttonLoopStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// -1 leaves the loop stop unchanged; the loop start takes the current position.
				SetLoopStartStop(m_count, -1);
			}
		});

		// Listener for the loop stop button

		m_buttonLoopStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SetLoopStartStop(-1, m_count);
			}
		});

		// Listener for the loop auto button

		m_buttonLoopAuto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (m_musicinit) {
					int start = 0;
					int stop = 0;
					// Trims 20 s from each end of songs longer than 40 s, otherwise 1 s. Example:
					// a 215 s song loops 20..195, a 30 s song 1..29.
					if (m_countmax > 40) {
						start = 20;
						stop = (int) m_countmax - 20;
					} else {
						start = 1;
						stop = (int) m_countmax - 1;
					}
					SetLoopStartStop(start, stop);
					// Ticks the checkbox as well but, unlike a checkbox click, does not save the
					// loop setting.
					SetLoop(true);
				}
			}
		});

		// Listener for the text button

		m_buttonText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle bb = new Bundle();
				// m_lyricsurl comes from SearchForLyrics; the lyrics screen's result (code 2) is
				// ignored.
				bb.putString("para1", m_lyricsurl);

				Intent CLyricsIntent = new Intent(getApplicationContext(),CLyrics.class);
				CLyricsIntent.putExtras(bb);

				startActivityForResult(CLyricsIntent, 2);
			}
		});

		// Listener for the reset button

		m_buttonReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A loop stop of 0 disables the jump in the tick handler, and 20 is neutral on
				// both bars; nothing is written to the database until Save is pressed.
				SetLoopStartStop(0, 0);
				SetSeekbarBpm(20);
				SetSeekbarPitch(20);
				SetLoop(false);
				m_marrypath = "";
			}
		});

		// Listener for the marry button

		m_buttonMarry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the current link so the dialog can show it; code 73 stores the new link
				// and runs the lyrics search again.
				if (m_songpath.length() > 0) {
					Bundle bb = new Bundle();
					bb.putString("para1", m_marrypath);

					Intent CMarryIntent = new Intent(getApplicationContext(),CPopupMarry.class);
					CMarryIntent.putExtras(bb);

					startActivityForResult(CMarryIntent, 73);
				}
			}
		});

		// Listener for the Queue button

		m_buttonQueue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent CQueueIntent = new Intent(getApplicationContext(), CMusic.class);
				// Same picker as the music button, but code 77 makes onActivityResult queue the
				// choice instead of loading it.
				startActivityForResult(CQueueIntent, 77);
			}
		});

		// Listener for the Queue play button

		m_buttonQueuePlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pauses the current song, loads and starts the queued one, then empties the queue
				// so it plays only once.
				if (m_queuepath.length() > 0 && m_queuename.length() > 0) {
					if (m_musicinit && m_musicplaying) {
						BASS.BASS_ChannelPause(m_chan);
						m_musicplaying = false;
					}
					InitMusic(m_queuename, m_queuepath);
					PlayMusic();
					m_queuename = "";
					m_queuepath = "";
					m_txtQueue.setText("No queued music");
				}
			}
		});

		// Listener for the timer hide button

		m_buttonTimerHide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the queue controls in place of the timer; PlayMusic makes the opposite
				// swap when the timer-on-play setting is on.
				m_buttonTimerHide.setVisibility(View.GONE);
				m_txtTimer.setVisibility(View.GONE);
				m_buttonQueue.setVisibility(View.VISIBLE);
				m_buttonQueuePlay.setVisibility(View.VISIBLE);
				m_txtQueue.setVisibility(View.VISIBLE);
			}
		});

		// The timer stays hidden until playback starts with the timer-on-play setting on.
		m_buttonTimerHide.setVisibility(View.GONE);
		m_txtTimer.setVisibility(View.GONE);

		m_thread.start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Other request codes are ignored; an empty result (request cancelled) leaves the activity
		// open.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
				if (grantResults.length > 0
						&& grantResults[0] != PackageManager.PERMISSION_GRANTED
						) {
					ToastMsg("Access denied to media files. SqView will be closed");
					finish();
				}
				break;

		}
	}


	public void ToastMsg(String m) {
		Toast.makeText(getApplicationContext(), m, Toast.LENGTH_SHORT).show();
	}

	// Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Options returns with code 69 so the settings are reloaded; the database screen returns with
	 * code 81 and a result code choosing the action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.help:
			Intent CHelpIntent = new Intent(Intent.ACTION_VIEW);
			// Opens the help page in whatever app handles web links.
			CHelpIntent.setData(Uri.parse("http://www.cuesheets.example/androidhelp.htm"));
			startActivity(CHelpIntent);
			return true;

		case R.id.about:
			Intent CAboutIntent = new Intent(this, CPopup.class);
			startActivity(CAboutIntent);
			return true;

		case R.id.options:
			Intent i2 = new Intent(this, Prefs.class);
			startActivityForResult(i2, 69);
			return true;

		case R.id.database:
			Intent CPopupDBIntent = new Intent(this, CPopupDB.class);
			startActivityForResult(CPopupDBIntent, 81);
			return true;

		case R.id.extpath:
			Intent CPopupExtPathIntent = new Intent(this, CPopupExtPath.class);
			startActivity(CPopupExtPathIntent);
			return true;

		case R.id.exit:
			finish();
			return true;
			
		default:
			return false;
		}
	}

	// ---------------------- Check SDcard
	// -----------------------------------

	public static Boolean comprobarSDCard(Context mContext) {
		// Returns true when the card is mounted or read-only; each listed failure state shows a
		// long toast and returns false, and any state not listed returns true without a message.
		Boolean Available = true;
		String estado = Environment.getExternalStorageState();

		if (estado.equals(Environment.MEDIA_MOUNTED)) {
			return Available;

		} else if (estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Available = true;
			Toast.makeText(
					mContext,
					"Warning, the SDCard it's only in read mode.\n"
							+ "this does not result in malfunction of the read aplication",
					Toast.LENGTH_LONG).show();

		} else if (estado.equals(Environment.MEDIA_NOFS)) {
			Available = false;
			Toast.makeText(
					mContext,
					"Error, the SDCard can be used, it has not a corret format or is not formated.",
					Toast.LENGTH_LONG).show();

		} else if (estado.equals(Environment.MEDIA_REMOVED)) {
			Available = false;
			Toast.makeText(
					mContext,
					"Error, the SDCard is not found, to use the reader you need insert a SDCard on the device.",
					Toast.LENGTH_LONG).show();

		} else if (estado.equals(Environment.MEDIA_SHARED)) {
			Available = false;
			Toast.makeText(
					mContext,
					"Error, the SDCard is not mounted beacuse is using connected by USB. Plug out and try again.",
					Toast.LENGTH_LONG).show();

		} else if (estado.equals(Environment.MEDIA_UNMOUNTABLE)) {
			Available = false;
			Toast.makeText(
					mContext,
					"Error, the SDCard cant be mounted.\n"
							+ "The may be happend when the SDCard is corrupted or crashed.",
					Toast.LENGTH_LONG).show();

		} else if (estado.equals(Environment.MEDIA_UNMOUNTED)) {
			Available = false;
			Toast.makeText(
					mContext,
					"Error, the SDCArd is on the device but is not mounted."
							+ "Mount it before use the app.", Toast.LENGTH_LONG)
					.show();
		}

		return Available;
	}

	// -------EXPORT FILE
	// -------------------------------------------------------------

	String ExportFile(String filename, String body) {

		// Returns "" on success, otherwise the exception message. createNewFile leaves an existing
		// file in place and FileOutputStream then truncates it, so each export replaces the last
		// one; text uses the platform's default charset.
		String s = "";
		try {
			File file = new File(filename);

			file.createNewFile();
			FileOutputStream fOut;
			fOut = new FileOutputStream(file);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(body);

			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			s = e.getMessage();
		}
		return s;
	}

	// -------IMPORT FILE
	// -------------------------------------------------------------

	String ImportFile(String filename) {

		// Returns every line each followed by "\n". If the file cannot be opened the result is "",
		// which callers take as failure; a read error keeps the lines read so far.
		String s = "";
		String ss = "";
		try {
			File file = new File(filename);

			FileInputStream fIn;
			fIn = new FileInputStream(file);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(
					fIn));

			while ((ss = myReader.readLine()) != null) {
				s = s + ss + "\n";
			}
			myReader.close();
			fIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	// ---Database

	void CreateDatabase() { // Create Database
		// Creates the database if needed, then uses the "musicdirpath" setting as a first-start
		// marker.
		m_db.createDataBase();
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE);
		// "test" comes back only when musicdirpath was never stored in mySharedPreferences, where
		// DefaultPreferences writes it, which is taken as a first start.
		String s = prefs.getString("musicdirpath", "test");
		if (s.equals("test")) {
			DefaultPreferences();
		}
	}

	void InsertMusicDb() {
		// Stores current tempo and pitch bar positions, loop ends and lyrics link under the song
		// path.
		if (m_songpath.length() > 0) {
			m_db.InsertMusicDb(m_songpath, 0, m_pitch, m_bpm, m_loopstart,
					m_loopstop, m_marrypath);
		}
	}

	void RestoreDatabase() {
		// Tables are rebuilt and the settings are put back to their defaults as well.
		m_db.ReCreateTables();
		DefaultPreferences();
		ToastMsg("The database is restored");
	}

	void CleanDatabase() {
		m_db.CleanDb();
		ToastMsg("The database is cleaned");
	}

	/**
	 * Writes the database text dump to sqviewdb.txt at the root of external storage and toasts the
	 * path or the error message.
	 */
	void ExportDatabase() {
		
		// The permission answer comes later, so the export below runs at once, before the user has
		// replied.
		if (ContextCompat.checkSelfPermission(SqViewActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SqViewActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		}

		// The result is not used; only its toast reaches the user.
		comprobarSDCard(this);
		String sExport = m_db.ExportDb();
		String s = ExportFile(
				Environment.getExternalStorageDirectory().getPath()
						+ "/sqviewdb.txt", sExport);
		if (s.length() == 0) {
			ToastMsg("The database is exported to " + Environment.getExternalStorageDirectory().getPath() + "/sqviewdb.txt");
		} else {
			ToastMsg(s);
		}
	}

	/**
	 * Reads sqviewdb.txt from the root of external storage and hands its whole text to
	 * CDatabase.ImportDb; an empty read is reported as failure.
	 */
	void ImportDatabase() {
		
		if (ContextCompat.checkSelfPermission(SqViewActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(SqViewActivity.this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
				MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
		}		

		String s = ImportFile(Environment.getExternalStorageDirectory().getPath()
				+ "/sqviewdb.txt");
		if (s.length() > 0) {
			m_db.ImportDb(s);
			ToastMsg("The database is imported from" + Environment.getExternalStorageDirectory().getPath() + "/sqviewdb.txt");
		} else {
			ToastMsg("Can not import from " + Environment.getExternalStorageDirectory().getPath() + "/sqviewdb.txt");
		}

	}

	/**
	 * Array slots are 1 pitch, 2 tempo, 3 loop start, 4 loop stop, 5 lyrics link. A parse failure
	 * stops the rest of the parsing, so earlier slots keep their new values and later ones keep
	 * the zeros from ReleaseAll.
	 */
	void GetMusicDb() {
		String s[] = m_db.GetMusicDbValues(m_songpath);
		try {
			m_pitch = Integer.parseInt(s[1]);
			m_bpm = Integer.parseInt(s[2]);
			SetLoopStartStop(Double.parseDouble(s[3]), Double.parseDouble(s[4]));
		} catch (NumberFormatException e) {
			// Do nothing.
		}

		m_marrypath = s[5];
		m_marrypath = CMyFunc.ReverseReplaceChar(m_marrypath);

		// A stored 0 is read as no setting and becomes the neutral 20, so the lowest bar position
		// does not survive a reload.
		if (m_bpm == 0) {
			m_bpm = 20;
		}
		if (m_pitch == 0) {
			m_pitch = 20;
		}
	}

	/**
	 * Writes the full default settings set; its "musicdirpath" entry is the marker CreateDatabase
	 * checks, and commit writes synchronously.
	 */
	private void DefaultPreferences() { // Set default settings
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("mySharedPreferences",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Cuesheetonlylyrics", false);
		editor.putBoolean("musicloop", false);
		editor.putBoolean("timeronplay", false);
		editor.putBoolean("maxvolume", false);
		editor.putBoolean("noorientation", false);
		editor.putString("filenameformat", "0");
		editor.putString("lyricsnaming", "0");
		editor.putString("musicdirpath", Environment.getExternalStorageDirectory().getPath());
		editor.putString("playlistpath", "");
		editor.putString("lyricpath", "");
		editor.commit();
	}

	// Custom methods

	protected void SavePreferences(){ // Save settings
		// Saves only the loop flag; the other keys are written by DefaultPreferences.
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("mySharedPreferences",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("musicloop", m_loop);
		editor.commit();
	}
	
	/**
	 * Reads the settings into fields and applies the orientation. "filenameformat" maps "0", "1"
	 * and "2" to themselves and anything else to 0; "lyricsnaming" gives 1 only for "1", otherwise
	 * 0.
	 */
	public void LoadPreferences() { // Load settings
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("mySharedPreferences",
						Context.MODE_PRIVATE);
		m_lyricsshort = settings.getBoolean("Cuesheetonlylyrics", false);
		m_loop = settings.getBoolean("musicloop", false);
		m_timeronplay = settings.getBoolean("timeronplay", false);
		m_maxvolumeonstart = settings.getBoolean("maxvolume", false);
		m_noorientation = settings.getBoolean("noorientation", false);

		String sNameFormat = settings.getString("filenameformat", "0");
		if (sNameFormat.equals("0")) {
			m_filenameformat = 0;
		} else if (sNameFormat.equals("1")) {
			m_filenameformat = 1;
		} else if (sNameFormat.equals("2")) {
			m_filenameformat = 2;
		} else {
			m_filenameformat = 0;
		}

		String sLyricsNaming = settings.getString("lyricsnaming", "0");
		if (sLyricsNaming.equals("1")) {
			m_nametype = 1;
		} else {
			m_nametype = 0;
		}

		m_lyricspath = settings.getString("lyricpath", "");

		if (m_noorientation) {
			ChangeOrientation(1);
		} else {
			ChangeOrientation(0);
		}

	}

	// ########## BASS METHODS
	// ########################################### 

	void Error(String es)
	{
		// Appends the code of the last failed BASS call to the message.
		String s = String.format("%s\n(error code: %d)", es,
				BASS.BASS_ErrorGetCode());
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// The tick thread stops before BASS_Free releases the output device and all its streams,
		// including m_chan.
		m_thread.interrupt();
		threadHandler.removeMessages(0);
		BASS.BASS_Free();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Values other than 0 and 1 leave the requested orientation unchanged.
	 */
	void ChangeOrientation(int o) // 0 = autorotate, 1 = portrait
	{
		if (o == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		if (o == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Opens the default output device (-1) at 44100 Hz; on failure it shows the error and skips
	 * setting the playback buffer to 1000 ms.
	 */
	void InitBass() {
		// Initialize default output device.

		if (!BASS.BASS_Init(-1, 44100, 0)) {
			Error("Can't initialize device");
			return;
		}

		BASS.BASS_SetConfig(BASS.BASS_CONFIG_BUFFER, 1000);
	}

	/**
	 * Returns everything to the no-song state. SetMusicPos and the bar setters act on the old
	 * m_chan, so they run before the stream is freed; freeing the tempo stream also frees its
	 * source decoder because it was created with BASS_FX_FREESOURCE.
	 */
	void ReleaseAll() {
		// Release all resources.

		m_songname = "";
		m_songpath = "";
		m_marrypath = "";
		m_orgBPM = 0;
		m_bpm = 0;
		m_pitch = 0;
		m_timer = 0;
		m_txtTimer.setText("Timer: 0:00");
		m_countfade = 0;
		m_countmax = 0;

		m_buttonPlay.setImageResource(R.drawable.player_play);
		SetMusicPos(0);
		SetLoopStartStop(0, 0);

		SetSeekbarBpm(20);
		SetSeekbarPitch(20);

		m_SeekBarPlay.setMax(0);

		m_lyricsurl = "";

		m_musicplaying = false;
		m_txtLength.setText("0:00");
		m_buttonMarry.setImageResource(R.drawable.marry);

		BASS.BASS_StreamFree(m_chan);
		BASS_FX.BASS_FX_BPM_Free(m_chan);
		BASS_FX.BASS_FX_BPM_BeatFree(m_chan);
		m_chan = 0;

	}

	/**
	 * Sets the music stream to its maximum; flags 0 shows no volume panel.
	 */
	void MaxVolume() {
		// Set Max volume

		AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

	}

	/**
	 * Builds a decoding stream chosen by file extension, wraps it in a tempo stream held in
	 * m_chan, detects the BPM, then loads the song's stored settings and searches for lyrics.
	 */
	void InitMusic(String _songname, String _songpath) {
		ReleaseAll();
		m_songname = _songname;
		m_songpath = _songpath;

		String ExtString = CMyFunc.GetFileExtension(_songname);

		// Extensions are compared against upper-case names; an extension not listed leaves m_chan
		// at 0 from ReleaseAll. Every source is opened as a decoding stream because the tempo
		// stream pulls its data from it.
		if (ExtString.equals("MP3") || ExtString.equals("WAV") || ExtString.equals("OGG") || ExtString.equals("AIFF") || ExtString.equals("AIF")) // WAV, AIFF, MP1-3
			m_chan = BASS.BASS_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE);
		else if (ExtString.equals("MID") || ExtString.equals("MIDI")) // MIDI
			m_chan = BASSMIDI.BASS_MIDI_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE, 44100);
		else if (ExtString.equals("FLAC")) // FLAC
			m_chan = BASSFLAC.BASS_FLAC_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE);
		else if (ExtString.equals("MP4") || ExtString.equals("M4A")) // MP4
			m_chan = BASS_AAC.BASS_MP4_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE); 
		else if (ExtString.equals("AAC")) // AAC
			m_chan = BASS_AAC.BASS_AAC_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE); 		
		
		
		// The decoder is then handed to the tempo stream, which takes ownership of it through
		// BASS_FX_FREESOURCE, so only the tempo handle is kept.
		if (m_chan == 0) {
			Error("Can't play the file");
		}

		// create a new stream, using the BASSfx flag
		m_chan = BASS_FX.BASS_FX_TempoCreate(m_chan, BASS_FX.BASS_FX_FREESOURCE);
		if (m_chan == 0) {
			// we got an error
			Error("Can't play the file");
		} else {

			
			// Create a decoding stream for BPM detection
	
			int chan = BASS.BASS_StreamCreateFile(_songpath, 0, 0, BASS.BASS_STREAM_DECODE);
      
		    // Detect the BPM between 60 and 90 seconds of the decoding channel
		    m_orgBPM = BASS_FX.BASS_FX_BPM_DecodeGet(chan,60,90,0,2,BPMSync,0);
		    // A second decoder over the same file is used only for BPM detection and freed right
		    // after.
		    BASS.BASS_StreamFree(chan);
		    
		    // Detection reports failure with a negative value; 127 is used then so the BPM label
		    // still shows a number.
		    if(m_orgBPM<0) m_orgBPM=127;
		
			// Length is truncated to whole seconds: 215.7 s becomes 215 for the bar maximum and
			// length label.
			m_countmax = (int) BASS.BASS_ChannelBytes2Seconds(m_chan, BASS.BASS_ChannelGetLength(m_chan, BASS.BASS_POS_BYTE));
			m_SeekBarPlay.setMax((int) m_countmax);
			m_musicinit = true;
			m_txtLength.setText(CMyFunc.GetTimeStr((int) m_countmax));

			// Show current music

			m_txtCurrent.setText(m_songname);

			// Must follow the assignment of m_songpath, which is its database key, and come before
			// the bar setters so the stored tempo and pitch apply to the new stream.
			GetMusicDb();

			SetSeekbarBpm(m_bpm);
			SetSeekbarPitch(m_pitch);
			SearchForLyrics();

		}
	}

	// Custom methods

	void PlayMusic() { // Select on play button
		// Toggles between pause and play; does nothing until a song is loaded.
		if (m_musicinit) {
			if (m_musicplaying) {
				BASS.BASS_ChannelPause(m_chan);
				m_musicplaying = false;
				m_buttonPlay.setImageResource(R.drawable.player_play);
			} else {
				// Fade slides the volume to 0, so it is put back to full before every play,
				// otherwise a song resumed after a fade would stay silent.
				BASS.BASS_ChannelSetAttribute(m_chan, BASS.BASS_ATTRIB_VOL, 1);
				BASS.BASS_ChannelPlay(m_chan, false);
				m_musicplaying = true;
				m_buttonPlay.setImageResource(R.drawable.player_pause);
				if (m_timeronplay) {
					m_buttonTimerHide.setVisibility(View.VISIBLE);
					m_txtTimer.setVisibility(View.VISIBLE);
					m_buttonQueue.setVisibility(View.GONE);
					m_buttonQueuePlay.setVisibility(View.GONE);
					m_txtQueue.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sets the checkbox and the flag together without saving the setting.
	 */
	void SetLoop(Boolean Loop) {
		if (Loop) {
			m_checkboxLoop.setChecked(true);
			m_loop = true;
		} else {
			m_checkboxLoop.setChecked(false);
			m_loop = false;
		}

	}

	void SetLoopStartStop(double _loopstart, double _loopstop) { // A value of -1 leaves that end unchanged

		// Example: the loop start button passes (m_count, -1), so only the start and its label
		// change.
		if (_loopstart > -1) {
			m_loopstart = _loopstart;
			m_txtLoopStart.setText(CMyFunc.GetTimeStr((int) _loopstart));
		}
		if (_loopstop > -1) {
			m_loopstop = _loopstop;
			m_txtLoopStop.setText(CMyFunc.GetTimeStr((int) _loopstop));
		}
	}

	void SetMusicPos(double _pos) { // Set position in seconds
		// Updates m_count at once, so a second FF or FR press before the next tick starts from the
		// new position.
		if (m_musicinit) {
			m_count = _pos;
			m_SeekBarPlay.setProgress((int) _pos);
			m_txtPlaytime.setText(CMyFunc.GetTimeStr((int) m_count));
			BASS.BASS_ChannelSetPosition(m_chan,
					BASS.BASS_ChannelSeconds2Bytes(m_chan, m_count), BASS.BASS_POS_BYTE);
		}
	}

	void Fade() {
		// Slides the volume to 0 over 3000 ms and marks the point three song seconds ahead where
		// the tick handler pauses.
		BASS.BASS_ChannelSlideAttribute(m_chan, BASS.BASS_ATTRIB_VOL, 0f, 3000);
		m_countfade = (int) m_count + 3;
	}

	void StopAfterFade() {
		// Cleared first so the following ticks do not stop again; PlayMusic then pauses because
		// playback is still marked as playing.
		m_countfade = 0;
		if (m_musicplaying) {
			PlayMusic();
		}
	}

	/**
	 * GetBpm gives a tempo change of -10..10 in BASS_FX percent. The label shows m_orgBPM times
	 * the stream's rate ratio with at most one decimal, e.g. 120 with a ratio of 1.05 shows 126.
	 */
	void SetSeekbarBpm(int _progress) { // Set BPM
		m_bpm = _progress;
		m_SeekBarBpm.setProgress(_progress);
		
		
		BASS.BASS_ChannelSetAttribute(m_chan, BASS_FX.BASS_ATTRIB_TEMPO, GetBpm(m_bpm));
		
		float bpm = m_orgBPM*BASS_FX.BASS_FX_TempoGetRateRatio(m_chan);
		DecimalFormat df = new DecimalFormat("###.#");
		m_txtBpm.setText(df.format(bpm));
			

	}

	void SetSeekbarPitch(int _progress) { // Set Pitch
		m_pitch = _progress;
		m_SeekBarPitch.setProgress(_progress);
		// The same -10..10 scale is set as pitch in semitones; the label shows that value, e.g.
		// bar 23 shows 1.5.
		BASS.BASS_ChannelSetAttribute(m_chan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, GetBpm(m_pitch));
		DecimalFormat df = new DecimalFormat("###.##");
		m_txtPitch.setText(df.format(GetBpm(m_pitch)));
	}

	/**
	 * Tries in order the lyrics link, an HTML file next to the song, the lyrics folder, and
	 * finally a web search URL, so m_lyricsurl is never empty afterwards. Only a link or local
	 * match switches the marry icon.
	 */
	void SearchForLyrics() {

		if (m_marrypath.length() > 0) {
			SearchLyricsMarry();
		}

		if (m_lyricsurl.length() == 0) {
			SearchSameLyricsDir();
		}

		if (m_lyricsurl.length() == 0) {
			m_lyricsurl = SearchLyricsDir();
		}

		if (m_lyricsurl.length() > 0) {
			m_buttonMarry.setImageResource(R.drawable.marrym);
		}
		if (m_lyricsurl.length() == 0) {
			SearchLyricsURL();
		}
	}

	void SearchLyricsMarry() {

		String m = "";
		String f = "";
		if (m_marrypath.length() > 7) {
			m = m_marrypath.substring(0, 4);
			f = m_marrypath.substring(0, 7);
		}
		if (m.equals("http") || f.equals("file://")) {
			m_lyricsurl = m_marrypath;
		} else {
			if (m_lyricsshort) {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(m_marrypath) + "&searchtype=5";
			} else {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(m_marrypath) + "&searchtype=3";
			}
		}
	}

	void SearchSameLyricsDir() {

		String sPath = "";
		String sBase = "";
		String sExt = "";
		// Directory of the song and the song path without extension
		sPath = m_songpath.substring(0, m_songpath.length() - m_songname.length());
		sBase = m_songpath.substring(0, m_songpath.length() - CMyFunc.GetFileExtension(m_songpath).length());

		File f = new File(sPath);

		if (sPath.length() > 0) {
			File file[] = f.listFiles();
			// listFiles can return null for an unreadable directory; the loop then throws and the
			// catch ends the search with no match.
			try {
				for (File filename : file) {
					if (!filename.isDirectory()) {
						sExt = CMyFunc.GetFileExtension(filename.getPath());
						String sMatchFile = filename.getPath().substring(0, filename.getPath().length() - CMyFunc.GetFileExtension(filename.getPath()).length());
						// When several files match, the last one listed wins.
						if ((sExt.equals("HTML") || sExt.equals("HTM") || sExt.equals("MHT")) && sMatchFile.equals(sBase)) {
							m_lyricsurl = "file://" + filename.getPath();
						}
					}
				}
			} catch (Exception CE) {
				// Do nothing
			}
		}
	}

	/**
	 * Scans the lyrics folder setting for an HTML file whose label or title, chosen by m_nametype,
	 * equals the song's; returns a file URL, or "" when the folder is unset or nothing matches.
	 */
	String SearchLyricsDir() {

		String sPath = "";
		String sExt = "";
		String sLabel = CMyFunc.GetLabelIfAny(m_songname);
		String sTitle = CMyFunc.GetTitleIfAny(m_songname);

		File f = new File(m_lyricspath);

		if (m_lyricspath.length() > 0) {
			File file[] = f.listFiles();
			try {
				for (File filename : file) {
					if (!filename.isDirectory()) {
						sExt = CMyFunc.GetFileExtension(filename.getPath());
						String sMatchTitle = CMyFunc.GetTitleIfAny(filename.getName());
						String sMatchLabel = CMyFunc.GetLabelIfAny(filename.getName());
						// The last matching file listed wins, as in SearchSameLyricsDir.
						if (m_nametype == 0 && sLabel.equals(sMatchLabel) && (sExt.equals("HTML") || sExt.equals("HTM") || sExt.equals("MHT"))) {
							sPath = "file://" + filename.getPath();
						} else if (m_nametype == 1 && sTitle.equals(sMatchTitle) && (sExt.equals("HTML") || sExt.equals("HTM") || sExt.equals("MHT"))) {
							sPath = "file://" + filename.getPath();
						}
					}
				}
			} catch (Exception CE) {
				// Do nothing
			}
		}
		return sPath;
	}

	

	/**
	 * Builds a web search URL from the song name, choosing the search text by m_filenameformat and
	 * the search type by m_nametype and the short-lyrics setting.
	 */
	void SearchLyricsURL() {

		String s = CMyFunc.GetLabelIfAny(m_songname);
		String t = CMyFunc.GetTitleIfAny(m_songname);

		if (m_filenameformat == 1) {
			// Label and title are swapped in this format
			s = CMyFunc.GetTitleIfAny(m_songname);
			t = CMyFunc.GetLabelIfAny(m_songname);
		} else if (m_filenameformat == 2) {
			s = CMyFunc.GetFileName(m_songname);
			t = CMyFunc.GetFileName(m_songname);
		}

		// Each branch differs only in the encoded text and the searchtype parameter.
		if (m_lyricsshort) {
			if (m_nametype == 0) {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(s) + "&searchtype=5";
			} else if (m_nametype == 1) {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(t) + "&searchtype=6";
			} else {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(CMyFunc.GetFileName(m_songname)) + "&searchtype=7";
			}
		} else {
			if (m_nametype == 0) {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(s) + "&searchtype=3";
			} else if (m_nametype == 1) {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(t) + "&searchtype=1";
			} else {
				m_lyricsurl = "http://www.cuesheets.example/getcuesheet.php?search="
						+ Uri.encode(CMyFunc.GetFileName(m_songname)) + "&searchtype=2";
			}
		}
	}

	/**
	 * Returns the raw resource text with its lines joined and the line breaks dropped.
	 */
	String GetSqViewFile() {
		String s = "File missing!";
		
		InputStream inputStream = null;
		try {
			inputStream = getResources().openRawResource(R.raw.sqview);
			if (inputStream != null) {

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                s = "";
                String line;
                while ((line = br.readLine()) != null) {
                    s = s + line;
                }
                inputStream.close();
                return s;

            }
			} catch (FileNotFoundException e) {
				// Do nothing
			} catch (IOException e) {
				e.printStackTrace();
			}
		return s;
	}

	// ---Dialogs

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		
		// The same listener serves both buttons and switches on which; the negative button does
		// nothing.
		DialogInterface.OnClickListener dialogClickListenerRestore = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					RestoreDatabase();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		DialogInterface.OnClickListener dialogClickListenerClean = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					CleanDatabase();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		DialogInterface.OnClickListener dialogClickListenerExport = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ExportDatabase();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		DialogInterface.OnClickListener dialogClickListenerImport = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ImportDatabase();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		super.onActivityResult(requestCode, resultCode, data);

		// 1 loads a picked song, 69 reloads settings, 73 sets the lyrics link, 77 queues a song,
		// 81 asks to confirm a database action.
		switch (requestCode) {

		case 1:
			if (data != null) {
				// Checked by song name; the current song is paused before InitMusic frees its
				// stream.
				if (CMyFunc.IsMusicFile(data.getStringExtra("songname"))) {
					if (m_musicinit && m_musicplaying) {
						BASS.BASS_ChannelPause(m_chan);
					}
					InitMusic(data.getStringExtra("songname"),
							data.getStringExtra("songpath"));
				} else {
					ToastMsg("Invalid fileextension");
				}
			}
			break;
		case 2:
			break;
		case 69:
			LoadPreferences();
			break;
			
		case 73:
			// The returned data is read only when the dialog was confirmed with RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				m_marrypath = data.getStringExtra("marrypath");
				SearchForLyrics();
			}
			break;

		case 77:
			if (data != null) {
				// Unlike code 1, the check here is made on the song path.
				if (CMyFunc.IsMusicFile(data.getStringExtra("songpath"))) {
					m_queuepath = data.getStringExtra("songpath");
					m_queuename = data.getStringExtra("songname");
					m_txtQueue.setText(m_queuename);
				}
			}
			break;

		case 81:

			// The database screen picks the action through its result code: 81 restore, 82 clean,
			// 83 export, 84 import, each behind a yes/no dialog.
			if (resultCode == 81) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure?")
						.setPositiveButton("Yes",
								dialogClickListenerRestore)
						.setNegativeButton("No",
								dialogClickListenerRestore).show();

			} else if (resultCode == 82) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure?")
						.setPositiveButton("Yes",
								dialogClickListenerClean)
						.setNegativeButton("No",
								dialogClickListenerClean).show();

			} else if (resultCode == 83) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure?")
						.setPositiveButton("Yes",
								dialogClickListenerExport)
						.setNegativeButton("No",
								dialogClickListenerExport).show();

			} else if (resultCode == 84) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure?")
						.setPositiveButton("Yes",
								dialogClickListenerImport)
						.setNegativeButton("No",
								dialogClickListenerImport).show();

			}

			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void run() {
		// Sends one tick every 500 ms until onDestroy interrupts the thread; an interrupt during
		// sleep ends the loop through the catch.
		try {
			while (true) {
				Message msg = new Message();
				msg.what = 0;
				threadHandler.sendMessage(msg);
				Thread.sleep(500);

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Maps a SeekBar value 0-40 to -10..10 in steps of 0.5
	// -------------------------------------------------------------------------
	float GetBpm(int bpm)
	{

		// Equals (bpm - 20) / 2, e.g. 23 gives 1.5 and 4 gives -8; 20, and any value outside
		// 0..40, give 0.
		float ff = 0;
		switch (bpm) {
		case 0:
			ff = -10f;
			break;

		case 1:
			ff = -9.5f;
			break;

		case 2:
			ff = -9f;
			break;

		case 3:
			ff = -8.5f;
			break;

		case 4:
			ff = -8f;
			break;

		case 5:
			ff = -7.5f;
			break;

		case 6:
			ff = -7f;
			break;

		case 7:
			ff = -6.5f;
			break;

		case 8:
			ff = -6f;
			break;

		case 9:
			ff = -5.5f;
			break;

		case 10:
			ff = -5f;
			break;

		case 11:
			ff = -4.5f;
			break;

		case 12:
			ff = -4f;
			break;

		case 13:
			ff = -3.5f;
			break;

		case 14:
			ff = -3f;
			break;

		case 15:
			ff = -2.5f;
			break;

		case 16:
			ff = -2f;
			break;

		case 17:
			ff = -1.5f;
			break;

		case 18:
			ff = -1f;
			break;

		case 19:
			ff = -0.5f;
			break;

		case 20:
			break;
		case 21:
			ff = 0.5f;
			break;

		case 22:
			ff = 1f;
			break;

		case 23:
			ff = 1.5f;
			break;

		case 24:
			ff = 2f;
			break;

		case 25:
			ff = 2.5f;
			break;

		case 26:
			ff = 3f;
			break;

		case 27:
			ff = 3.5f;
			break;

		case 28:
			ff = 4f;
			break;

		case 29:
			ff = 4.5f;
			break;

		case 30:
			ff = 5f;
			break;

		case 31:
			ff = 5.5f;
			break;

		case 32:
			ff = 6f;
			break;

		case 33:
			ff = 6.5f;
			break;

		case 34:
			ff = 7f;
			break;

		case 35:
			ff = 7.5f;
			break;

		case 36:
			ff = 8f;
			break;

		case 37:
			ff = 8.5f;
			break;

		case 38:
			ff = 9f;
			break;

		case 39:
			ff = 9.5f;
			break;

		case 40:
			ff = 10f;
			break;
		}

		return ff;
	}
}
