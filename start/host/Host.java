/*
 * The host's part of a device that Robolectric leaves out, for the start and the tests: the app's
 * data folder, which a device's installer makes and where CDatabase keeps its file, and the media
 * provider stand-in registered under authority "media".
 */
package host;

import org.robolectric.Robolectric;

import java.io.File;

public final class Host {
	public static final File DATA = new File("/data/data/com.myapp.sqview");

	public static MediaProvider install() {
		DATA.mkdirs();
		return Robolectric.setupContentProvider(MediaProvider.class, "media");
	}
}
