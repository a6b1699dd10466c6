package com.garravel.characters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout, its toolbar with Up to the parent screen,
 * and the menu items common to the app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private Toolbar toolbar;

	/**
	 * Builds the screen in a fixed order. The subclass layout must be set before the toolbar
	 * lookup, because the toolbar is searched for in that layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// After setSupportActionBar, getSupportActionBar returns the bar that wraps this
				// toolbar, so it needs no null check here.
				getSupportActionBar().a(isParentReachable());
			} else {
				// The screen still works without a toolbar. The field then stays null and
				// onPostCreate reports the colour as -1.
				Log.e("AndromoActivity", "Could not find toolbar in layout.");
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own views exist now: hand it the toolbar's colour, then load its ads
		int toolbarColor = -1;
		// Only a solid ColorDrawable gives a colour. Gradient, image or missing backgrounds leave
		// the -1 marker.
		Drawable background = toolbar == null ? null : toolbar.getBackground();
		if (background instanceof ColorDrawable) {
			toolbarColor = ((ColorDrawable) background).getColor();
		}
		// The text colour is always -1 from here, so each screen derives its own text colour.
		onToolbarSwatchReady(toolbarColor, -1);
		onDelayedAdLoad();
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	/** Called once the screen is created, with the toolbar's background and text colours (-1: unknown). */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Adds the app's common items: About, and Settings when showSettings (no screen hosts it here). */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
		// CATEGORY_SECONDARY places About after the screen's primary items.
		menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY,
				getString(R.string.about_dialog_title, getString(R.string.app_name)));
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// This path never passes showSettings as true.
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (parents.length > 0) {
				// Only the first listed parent is used. FLAG_ACTIVITY_CLEAR_TOP brings an existing
				// instance of it forward and clears the screens above it.
				Intent intent = new Intent().setClassName(this, parents[0]);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// The screen finishes even when it lists no parent, so Up then acts like Back.
			finish();
			return true;
		}
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent screen to go Up to, in the given navigation style. */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// A screen that names itself as its first parent counts as having none, so Up never
			// loops back to the same screen.
			return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}
}
