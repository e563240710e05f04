/*
 * Static helpers that format song lengths, test file extensions, split "label - title" names and
 * swap quote and newline characters for bracketed tokens and back.
 */
package com.myapp.sqview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import java.math.BigDecimal;

public class CMyFunc {
	
	/**
	 * Formats whole seconds as minutes:seconds with two-digit seconds; 125 gives m 2 and seconds
	 * 5, so "2:05", and 59 gives "0:59".
	 */
	static String GetTimeStr(int seconds) {
		
		int m;
		if (seconds >= 60) {
			m = seconds / 60;
			seconds = seconds - (m * 60);
		}	
		else {
			m = 0;
		}
		StringBuilder s = new StringBuilder(5); 
		s.append(Integer.toString(m));
		s.append(":");
		if (seconds < 10) {
			s.append("0");
		}		
		s.append(Integer.toString(seconds));		
		return s.toString();
	}	
	
	static void MyToast(Context context, String msg) {	
		final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();	
	}	

	/**
	 * Compares the upper-cased extension, so "song.mp3" passes as "MP3"; a name with no dot gives
	 * "" and fails.
	 */
	static boolean IsMusicFile(String value) {
		return (GetFileExtension(value).equals("MP3") || GetFileExtension(value).equals("WAV") || GetFileExtension(value).equals("OGG") || GetFileExtension(value).equals("AIFF") || GetFileExtension(value).equals("AIF")
		|| GetFileExtension(value).equals("MP4") || GetFileExtension(value).equals("M4A") || GetFileExtension(value).equals("AAC"));
	}	

	/**
	 * ReverseReplaceChar undoes these substitutions, turning each token back into its character.
	 */
	static String ReplaceChar(String value) {
		value = value.replaceAll("'", "[¤]");  
		value = value.replaceAll("´", "[&]");
		value = value.replaceAll("\"", "[£]");
		value = value.replace("\n", "[$]");
		return value;
	}

	static String ReverseReplaceChar(String value) {
		value = value.replace("[¤]", "'");
		value = value.replace("[&]", "´");
		value = value.replace("[£]", "\"");
		value = value.replace("[$]", "\n");
		return value;
	}	
	
	/**
	 * "Artist - Song" gives "Artist"; a name without " - " gives "".
	 */
	static String GetLabelIfAny(String value) {
		String[] temp = value.split(" - ");
		if (temp.length > 1) {
			return temp[0];
		}
		else {
			return "";
		}
	}

	static String GetTitleIfAny(String value) {
		int n = value.length();
		// Keeps the last dot before the final character, so "Band - Song.mp3" becomes "Band -
		// Song" and then "Song"; a trailing dot, as in "abc.", is not treated as a separator.
		for (int i=0 ; i<value.length()-1 ; i++) {
			if (value.charAt(i) == '.') {
				n = i;
			}
		}
		String mstring = value.substring(0, n); 
		String[] temp = mstring.split(" - ");
		if (temp.length > 1) {
			return temp[1];
		}

		else {
			return mstring;
		}
	}

	static String GetFileName(String mstring) {
		int n = mstring.length();
		for (int i=0 ; i<mstring.length()-1 ; i++) {
			if (mstring.charAt(i) == '.') {
				n = i;
			}
		}
		return mstring.substring(0, n); 
	}	

	static String GetFileExtension(String mstring) {			
		int j = 0;
		// Keeps the last dot; j stays 0 when there is none or the only dot is the first character,
		// as in ".mp3", and the result is then "".
		for (int i=0 ; i<mstring.length() ; i++) {
			if (mstring.charAt(i) == '.') {
				j = i;
			}
		}
		if (j>0) {
			j++;
			mstring = mstring.substring(j, mstring.length());
		}
		else {
			mstring = "";
		}
		mstring = mstring.toUpperCase();
		return mstring;
	}	


	static double round(double unrounded) {
		BigDecimal bd = new BigDecimal(unrounded);
		// The BigDecimal holds the double's exact binary value, so a value stored just below a
		// half, as 1.005 is, rounds down to 1.0.
		BigDecimal rounded = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return rounded.doubleValue();
	}

}
