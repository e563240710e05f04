/*
 * Stand-in for the native BASS_AAC add-on: opens the file as the BASS stand-in does.
 */
package com.un4seen.bass;

public class BASS_AAC {
	public static int BASS_AAC_StreamCreateFile(String file, long offset, long length, int flags) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}

	public static int BASS_MP4_StreamCreateFile(String file, long offset, long length, int flags) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}
}
