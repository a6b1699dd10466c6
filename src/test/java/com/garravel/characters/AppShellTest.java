/*
 * Drives the app from its launcher under Robolectric and checks what the launcher and About
 * screens show and what they start. Each test begins with StartRunner.launch.
 * shadowOf(...).getNextStartedActivity reads back the intent that a click or touch started,
 * without running the activity it names.
 */
package com.garravel.characters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	@Test
	public void startsOnTheLauncherWhichOpensEachScreenTapped() {
		Activity launcher = StartRunner.launch();
		assertTrue(launcher instanceof AndromoDashboardActivity);
		// Each SCREENS entry holds the screen's activity class at index 0 and its title string
		// resource at index 1, as the casts here read them.
		for (Object[] screen : AndromoDashboardActivity.SCREENS) {
			String title = launcher.getString((Integer) screen[1]);
			// The tile is found by its title text, and the click is sent to the title's parent
			// view.
			View tile = StartRunner.find(launcher.getWindow().getDecorView(), title);
			assertNotNull(title, tile);
			((View) tile.getParent()).performClick();
			// getNextStartedActivity also takes the intent off Robolectric's queue, so each loop
			// turn reads only the intent from its own tap.
			assertEquals(((Class<?>) screen[0]).getName(),
					shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsVersionBuildAndCopyrightWithoutAnalyticsNotice() {
		Activity about = StartRunner.open(StartRunner.launch(), "About");
		assertTrue(about instanceof AndromoAboutActivity);
		assertEquals("Version: 1.0", text(about, R.id.app_version));
		assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
		assertEquals("Copyright © 2019", text(about, R.id.copyright));
		// The analytics notice must be GONE, not merely invisible.
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLinkInAboutsCustomTextOpensItsUrl() {
		Activity about = StartRunner.open(StartRunner.launch(), "About");
		TextView custom = about.findViewById(R.id.custom_text);
		Spanned text = (Spanned) custom.getText();
		URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
		Layout layout = custom.getLayout();
		// One past the span start puts the touch on the link's second character rather than its
		// edge. y sits one pixel below the top of that character's line, so both coordinates fall
		// inside the link.
		int offset = text.getSpanStart(link) + 1;
		// The layout measures from the text area, so the view's total padding is added to get view
		// coordinates.
		float x = layout.getPrimaryHorizontal(offset) + custom.getTotalPaddingLeft();
		float y = layout.getLineTop(layout.getLineForOffset(offset)) + custom.getTotalPaddingTop() + 1;
		long now = SystemClock.uptimeMillis();
		// A DOWN and then an UP at the same point and time make up one tap.
		custom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		custom.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Intent opened = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/characters", opened.getDataString());
	}

	/**
	 * The text of the TextView with that id, as a String.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
