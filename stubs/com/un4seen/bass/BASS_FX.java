/*
 * Stand-in for the native BASS_FX add-on (tempo, pitch and BPM detection) over the BASS stand-in.
 * The tempo channel plays at 1 + tempo / 100 of the source's rate; the BPM is computed from the
 * decoded samples of the file. Only the members the app calls.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS_FX {
	public static final int BASS_ATTRIB_TEMPO = 0x10000;
	public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
	public static final int BASS_FX_FREESOURCE = 0x10000;

	/** Onset envelope resolution in frames per second, and the tempo range searched. */
	private static final int ENVELOPE_RATE = 100;
	private static final int MIN_BPM = 60;
	private static final int MAX_BPM = 180;

	public interface BPMPROCESSPROC {
		void BPMPROCESSPROC(int chan, float percent, Object user);
	}

	static float rateRatio(BASS.Channel c) {
		Float tempo = c.attributes.get(BASS_ATTRIB_TEMPO);
		return tempo == null ? 1f : 1f + tempo / 100f;
	}

	/** The source's audio moves to the new tempo channel, which frees it with itself. */
	public static int BASS_FX_TempoCreate(int chan, int flags) {
		BASS.Channel c = BASS.channel(chan);
		if (c == null) {
			return 0;
		}
		BASS.channels.remove(chan);
		return BASS.add(c);
	}

	public static float BASS_FX_TempoGetRateRatio(int chan) {
		BASS.Channel c = BASS.channel(chan);
		return c == null ? 0 : rateRatio(c);
	}

	/**
	 * Beats per minute of the decoded audio between startSec and endSec: the autocorrelation of
	 * its onset-energy envelope peaks at the beat period. Negative where the window holds no
	 * samples.
	 */
	public static float BASS_FX_BPM_DecodeGet(int chan, double startSec, double endSec, int minMaxBPM,
			int flags, BPMPROCESSPROC proc, Object user) {
		BASS.Channel c = BASS.channel(chan);
		if (c == null) {
			return -1;
		}
		double[] energy;
		try {
			energy = envelope(c, startSec, Math.min(endSec, c.lengthSeconds()));
		} catch (IOException | UnsupportedAudioFileException e) {
			BASS.fail(BASS.BASS_ERROR_FILEFORM);
			return -1;
		}
		int minLag = 60 * ENVELOPE_RATE / MAX_BPM;
		int maxLag = 60 * ENVELOPE_RATE / MIN_BPM;
		if (energy.length < 2 * maxLag) {
			BASS.fail(BASS.BASS_ERROR_ILLPARAM);
			return -1;
		}
		// Rises of the energy, spread over the neighbouring frames so that a period that falls
		// between two frames still shows as one peak.
		double[] rise = new double[energy.length + 1];
		for (int i = 1; i < energy.length; i++) {
			rise[i] = Math.max(0, energy[i] - energy[i - 1]);
		}
		double[] onset = new double[energy.length];
		for (int i = 1; i < energy.length; i++) {
			onset[i] = rise[i - 1] + 2 * rise[i] + rise[i + 1];
		}
		double[] score = new double[maxLag + 2];
		int best = minLag;
		for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
			for (int i = lag; i < onset.length; i++) {
				score[lag] += onset[i] * onset[i - lag];
			}
			if (lag >= minLag && lag <= maxLag && score[lag] > score[best]) {
				best = lag;
			}
			if (proc != null) {
				proc.BPMPROCESSPROC(chan, 100f * (lag - minLag + 1) / (maxLag - minLag + 3), user);
			}
		}
		if (score[best] == 0) {
			return 0; // no beat
		}
		// Where the beat falls between frames, twice its period can score higher; the beat itself
		// still scores at least half as much.
		int half = score[best / 2] >= score[(best + 1) / 2] ? best / 2 : (best + 1) / 2;
		if (half >= minLag && score[half] >= score[best] / 2) {
			best = half;
		}
		// A parabola through the peak and its neighbours places the period between envelope frames.
		double a = score[best - 1], b = score[best], d = score[best + 1];
		double shift = a - 2 * b + d == 0 ? 0 : 0.5 * (a - d) / (a - 2 * b + d);
		return (float) (60.0 * ENVELOPE_RATE / (best + shift));
	}

	/** Mean square of the samples in each 1 / ENVELOPE_RATE s of the window. */
	private static double[] envelope(BASS.Channel c, double startSec, double endSec)
			throws IOException, UnsupportedAudioFileException {
		int frameSize = c.format.getFrameSize();
		int hop = Math.max(1, (int) (c.format.getFrameRate() / ENVELOPE_RATE));
		int count = (int) Math.max(0, (endSec - startSec) * ENVELOPE_RATE);
		double[] energy = new double[count];
		try (AudioInputStream in = BASS.decode(c.path)) {
			// mp3spi's skip() can pass more than it counts, so the start is reached by reading.
			// Decoded streams may read 0 before their end; only -1 ends them.
			byte[] block = new byte[hop * frameSize];
			long skip = (long) (startSec * c.format.getFrameRate()) * frameSize;
			while (skip > 0) {
				int n = in.read(block, 0, (int) Math.min(block.length, skip));
				if (n < 0) {
					return new double[0];
				}
				skip -= n;
			}
			for (int i = 0; i < count; i++) {
				int got = 0;
				while (got < block.length) {
					int n = in.read(block, got, block.length - got);
					if (n < 0) {
						break;
					}
					got += n;
				}
				if (got < block.length) {
					return Arrays.copyOf(energy, i);
				}
				for (int j = 0; j + 1 < got; j += 2) {
					double s = (short) ((block[j] & 0xff) | (block[j + 1] << 8)) / 32768.0;
					energy[i] += s * s;
				}
				energy[i] /= got / 2;
			}
		}
		return energy;
	}

	public static boolean BASS_FX_BPM_Free(int handle) {
		return BASS.channel(handle) != null;
	}

	public static boolean BASS_FX_BPM_BeatFree(int handle) {
		return BASS.channel(handle) != null;
	}
}
