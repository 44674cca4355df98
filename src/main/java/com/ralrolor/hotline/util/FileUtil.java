package com.ralrolor.hotline.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtil {

	/** The stream of a URL's content, or null when it cannot be opened. */
	public static InputStream openUrlStream(String url) {
		try {
			// The caller owns the returned stream and closes it, for example through closeStreams.
			return new URL(url).openStream();
		} catch (IOException e) {
			HotlineLog.warning("HOTLINE", "Cannot open " + url + ": " + e);
			return null;
		}
	}

	public static void closeStreams(InputStream... streams) {
		for (InputStream stream : streams) {
			// Null entries are skipped, so results of openUrlStream can be passed in directly; one
			// failed close does not stop the rest.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					HotlineLog.warning("HOTLINE", "Cannot close stream: " + e);
				}
			}
		}
	}
}
