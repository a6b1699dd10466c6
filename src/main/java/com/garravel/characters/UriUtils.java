package com.garravel.characters;

import android.net.Uri;

/** What the website screens ask of a link: its kind, and how to show it in a message. */
public final class UriUtils {

	private static final int DISPLAY_LENGTH = 40;

	/** Whether the link is an app link, andromo://Screen/page. */
	public static boolean isAppUri(Uri uri) {
		return "andromo".equalsIgnoreCase(uri.getScheme());
	}

	/** Whether the link is one of the app's own pages, which stay in the WebView. */
	public static boolean isLocalUri(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/** The link as a reader would write it. */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The text cut to a length that fits a message, "..." marking the cut. */
	public static String shortenForDisplay(String text) {
		return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 3) + "...";
	}

	/** The number of a tel: link (tel:NUMBER or tel://NUMBER) as the dialer takes it. */
	public static Uri toPhoneUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		return Uri.fromParts("tel", number.startsWith("//") ? number.substring(2) : number, null);
	}
}
