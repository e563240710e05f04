/*
 * Stand-in for the native BASS audio engine, which can't be had here. It outputs no sound, but
 * opens the real file with javax.sound.sampled (WAV, AIFF, AU, MP3 through mp3spi and OGG Vorbis
 * through vorbisspi; AAC in MP4 or ADTS through the BASS_AAC stand-in) and keeps each channel's
 * decoded length, play position, clock and attributes, so that everything the app reads back comes
 * from the file. Only the members the app calls.
 */
package com.un4seen.bass;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS {
	public static final int BASS_OK = 0;
	public static final int BASS_ERROR_FILEOPEN = 2;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_ILLPARAM = 20;
	public static final int BASS_ERROR_FILEFORM = 41;

	public static final int BASS_CONFIG_BUFFER = 0;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_ATTRIB_VOL = 2;

	/** One open stream: its decoded format and length, and its play clock. */
	static class Channel {
		final String path;
		final AudioFormat format;
		final long length;
		final Map<Integer, Float> attributes = new HashMap<Integer, Float>();
		double position; // seconds at the last start, pause or seek
		long startedAt; // uptime in ms when play began, -1 while paused

		Channel(String path, AudioFormat format, long length) {
			this.path = path;
			this.format = format;
			this.length = length;
			startedAt = -1;
		}

		double bytesPerSecond() {
			return format.getFrameRate() * format.getFrameSize();
		}

		double lengthSeconds() {
			return length / bytesPerSecond();
		}

		/** Played time moves on at the tempo's rate and stops at the end. */
		double seconds() {
			if (startedAt < 0) {
				return position;
			}
			double played = (SystemClock.uptimeMillis() - startedAt) / 1000.0 * BASS_FX.rateRatio(this);
			return Math.min(position + played, lengthSeconds());
		}

		/** Sets the position; a playing clock goes on from there. */
		void moveTo(double seconds) {
			position = seconds;
			if (startedAt >= 0) {
				startedAt = SystemClock.uptimeMillis();
			}
		}
	}

	static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static int nextHandle = 1;
	private static int error = BASS_OK;

	static int fail(int code) {
		error = code;
		return 0;
	}

	static Channel channel(int handle) {
		Channel c = channels.get(handle);
		error = c == null ? BASS_ERROR_HANDLE : BASS_OK;
		return c;
	}

	static synchronized int add(Channel c) {
		channels.put(nextHandle, c);
		return nextHandle++;
	}

	/** Opens the file decoded to 16-bit signed little-endian PCM. */
	static AudioInputStream decode(String path) throws IOException, UnsupportedAudioFileException {
		// By the extension, as the app picks its call: javax.sound's readers take many AAC files for MPEG audio.
		String extension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
		AudioInputStream in = extension.matches("AAC|M4A|MP4") ? BASS_AAC.decode(path)
				: AudioSystem.getAudioInputStream(new File(path));
		AudioFormat f = in.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16,
				f.getChannels(), 2 * f.getChannels(), f.getSampleRate(), false);
		return f.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
	}

	public static boolean BASS_Init(int device, int freq, int flags) {
		error = BASS_OK;
		return true;
	}

	public static boolean BASS_SetConfig(int option, int value) {
		error = BASS_OK;
		return true;
	}

	public static boolean BASS_Free() {
		channels.clear();
		error = BASS_OK;
		return true;
	}

	public static int BASS_ErrorGetCode() {
		return error;
	}

	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		if (file == null || !new File(file).isFile()) {
			return fail(BASS_ERROR_FILEOPEN);
		}
		try (AudioInputStream in = decode(file)) {
			long bytes = in.getFrameLength() * in.getFormat().getFrameSize();
			if (in.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
				bytes = count(in);
			}
			error = BASS_OK;
			return add(new Channel(file, in.getFormat(), bytes));
		} catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
			return fail(BASS_ERROR_FILEFORM);
		}
	}

	/** Decoded streams may answer 0 before their end; only -1 ends them. */
	private static long count(InputStream in) throws IOException {
		byte[] buffer = new byte[65536];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			total += n;
		}
		return total;
	}

	public static boolean BASS_StreamFree(int handle) {
		if (channels.remove(handle) == null) {
			error = BASS_ERROR_HANDLE;
			return false;
		}
		error = BASS_OK;
		return true;
	}

	public static long BASS_ChannelGetLength(int handle, int mode) {
		Channel c = channel(handle);
		return c == null ? -1 : c.length;
	}

	public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
		Channel c = channel(handle);
		return c == null ? -1 : pos / c.bytesPerSecond();
	}

	public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
		Channel c = channel(handle);
		if (c == null) {
			return -1;
		}
		long frames = (long) (pos * c.format.getFrameRate());
		return frames * c.format.getFrameSize();
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channel(handle);
		if (c == null) {
			return false;
		}
		c.position = restart ? 0 : c.seconds();
		c.startedAt = SystemClock.uptimeMillis();
		return true;
	}

	public static boolean BASS_ChannelPause(int handle) {
		Channel c = channel(handle);
		if (c == null) {
			return false;
		}
		c.position = c.seconds();
		c.startedAt = -1;
		return true;
	}

	public static long BASS_ChannelGetPosition(int handle, int mode) {
		Channel c = channel(handle);
		return c == null ? -1 : BASS_ChannelSeconds2Bytes(handle, c.seconds());
	}

	public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = channel(handle);
		if (c == null) {
			return false;
		}
		if (pos < 0 || pos > c.length) {
			fail(BASS_ERROR_ILLPARAM);
			return false;
		}
		c.moveTo(pos / c.bytesPerSecond());
		return true;
	}

	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		Channel c = channel(handle);
		if (c == null) {
			return false;
		}
		// A tempo change restarts the clock from the position reached at the old rate.
		c.moveTo(c.seconds());
		c.attributes.put(attrib, value);
		return true;
	}

	/** No sound is made, so the slide reaches its target at once. */
	public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
		return BASS_ChannelSetAttribute(handle, attrib, value);
	}
}
