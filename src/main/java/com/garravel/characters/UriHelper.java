package com.garravel.characters;

import android.net.Uri;

/** Puts a link into the form the app that opens it expects. */
public final class UriHelper {

	/**
	 * The link with its scheme in lower case, as intent filters match it. The callers pass flags for
	 * the kind of link (5432 tel/sms/market, 5418 mailto/geo, 5383 vnd.youtube); what they chose in the
	 * original is not known, so every kind is treated alike.
	 */
	public static Uri normalize(Uri uri, int flags) {
		return uri.normalizeScheme();
	}

	/** The link as a web address for a browser; a link without a scheme is taken as http. */
	public static Uri toBrowserUri(Uri uri) {
		Uri normalized = uri.normalizeScheme();
		String scheme = normalized.getScheme();
		if (scheme == null) {
			return Uri.parse("http://" + uri);
		}
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			throw new IllegalArgumentException("Not a web address: " + uri);
		}
		return normalized;
	}
}
