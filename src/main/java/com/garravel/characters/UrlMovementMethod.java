/*
 * Opens links in a TextView's text: on finger-up over a URLSpan it starts ACTION_VIEW for that
 * span's URL itself, and passes every other touch to LinkMovementMethod. getInstance shares one
 * lazily made instance that has no error message, so a link no app can open fails silently there.
 * withErrorMessage makes a new instance on each call.
 */
package com.garravel.characters;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/** Opens the links of a text with ACTION_VIEW; a link no app opens toasts the error message. */
public class UrlMovementMethod extends LinkMovementMethod {

	private static UrlMovementMethod instance;

	private String errorMessage;

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new UrlMovementMethod();
		}
		return instance;
	}

	/** A movement method that toasts errorMessage, formatted with the URL, when a link can't be opened. */
	public static MovementMethod withErrorMessage(String errorMessage) {
		UrlMovementMethod method = new UrlMovementMethod();
		method.errorMessage = errorMessage;
		return method;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
			// Moves the touch from view to layout coordinates by taking off the padding and adding
			// the scroll; a touch at x 120 with left padding 16 and no scroll gives layout x 104.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length > 0) {
				String url = links[0].getURL();
				try {
					widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					if (errorMessage != null) {
						// errorMessage is a format pattern; the URL fills its first %s.
						Toast.makeText(widget.getContext(), String.format(errorMessage, url), Toast.LENGTH_LONG).show();
					}
				}
				// Consuming the up event keeps the superclass from also opening the link.
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
