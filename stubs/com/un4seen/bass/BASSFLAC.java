/*
 * Stand-in for the native BASSFLAC add-on: opens the file as the BASS stand-in does.
 */
package com.un4seen.bass;

public class BASSFLAC {
	public static int BASS_FLAC_StreamCreateFile(String file, long offset, long length, int flags) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}
}
