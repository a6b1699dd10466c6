package com.garravel.characters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the apps and screens that the website screens' links lead to. */
public final class IntentUtils {

	/**
	 * Opens an app link, andromo://Screen/page: the app's screen of that class, on the page under its
	 * asset folder when the link names one. False when the app has no such screen.
	 */
	public static boolean handleAppUri(Activity activity, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (uri.getPath() != null && !uri.getPath().isEmpty()) {
			intent.putExtra("com.garravel.characters.NAVIGATION_PAGE", uri.getPath());
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the address in a browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** An intent to write a text message to the number of an sms: or smsto: link, with the link's body if any. */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		String part = uri.getEncodedSchemeSpecificPart();
		int query = part.indexOf('?');
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts(scheme, Uri.decode(query < 0 ? part : part.substring(0, query)), null));
		if (query >= 0) {
			String body = Uri.parse("sms://message/" + part.substring(query)).getQueryParameter("body");
			if (body != null) {
				intent.putExtra("sms_body", body);
			}
		}
		return intent;
	}
}
