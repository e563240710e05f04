/*
 * Stand-in for the native BASSMIDI add-on: opens the file as the BASS stand-in does.
 */
package com.un4seen.bass;

public class BASSMIDI {
	public static int BASS_MIDI_StreamCreateFile(String file, long offset, long length, int flags, int freq) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}
}
