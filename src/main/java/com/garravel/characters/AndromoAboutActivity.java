/*
 * Shows the app's About screen by inflating its layout, installing the layout's toolbar as the
 * action bar, then filling in or hiding each optional view found by id. Every lookup is
 * null-checked, so a layout that lacks any of these views still opens, and the up button closes
 * the screen.
 */
package com.garravel.characters;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		// If the layout has no toolbar, the error is only logged, and the action bar configuration
		// below runs only if the theme still supplies one.
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a();
			actionBar.c(false);
			actionBar.b();
			actionBar.a(true);
			actionBar.b(true);
			// The title comes from the about-title format string with the app name filled in.
			actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView appVersion = (TextView)findViewById(R.id.app_version);
		if (appVersion != null) {
			// The version comes from AppUtils.getAppVersion and is wrapped in a format string that
			// may carry HTML markup, so it goes through Html.fromHtml before display.
			appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
		}

		TextView appDeveloper = (TextView)findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		TextView buildVersion = (TextView)findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}

		TextView copyrightText = (TextView)findViewById(R.id.copyright);
		if (copyrightText != null) {
			copyrightText.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		View analyticsWarning = findViewById(R.id.analytics_notice);
		if (analyticsWarning != null) {
			// The analytics notice shows only while Analytics.isEnabled() returns true; otherwise
			// GONE removes it from the layout entirely, leaving no blank gap.
			analyticsWarning.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		View aboutAndromo = findViewById(R.id.about_andromo);
		if (aboutAndromo != null) {
			// These branding views are set to GONE so they take no space, while the separator
			// above them stays visible.
			aboutAndromo.setVisibility(View.GONE);
		}

		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}

		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		TextView customSection = (TextView)findViewById(R.id.custom_text);
		if (customSection != null) {
			customSection.setText(Html.fromHtml(getString(R.string.about_dialog_custom_text)));
			String failedToOpenUrl = getString(R.string.failed_to_open_url);
			UrlMovementMethod.getInstance();
			// Links in the custom text are handled by UrlMovementMethod, which receives the
			// failed-to-open message for links that cannot be opened.
			customSection.setMovementMethod(
					UrlMovementMethod.withErrorMessage(failedToOpenUrl));
			customSection.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		// The up button finishes the activity, but the call still falls through to super, whose
		// result is returned for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String aboutAnalyticsName = "About " +
				getString(R.string.app_name);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
