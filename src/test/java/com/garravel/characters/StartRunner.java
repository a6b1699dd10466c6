package com.garravel.characters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity. With -Dscreen=NAME it then
 * opens the screen whose title or class is NAME from it (a tile, or an options-menu item).
 * It prints the visible texts of the screen shown and saves its screenshot under target/screens/.
 * Run: mvn -q test -Dtest=StartRunner [-Dscreen=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		String screen = System.getProperty("screen", "");
		if (!screen.isEmpty()) {
			activity = open(activity, screen);
		}
		show(activity);
	}

	/** Starts the activity that the manifest names MAIN/LAUNCHER. */
	static Activity launch() {
		ServiceHost.install();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
		}
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Starts the activity an intent names, as far as resumed and visible. */
	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ServiceHost.settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens, from the screen shown, the screen whose title or class is name: a tile, else a menu item. */
	static Activity open(Activity from, String name) {
		for (Object[] screen : AndromoDashboardActivity.SCREENS) {
			if (((Class<?>) screen[0]).getSimpleName().equals(name)) {
				name = from.getString((Integer) screen[1]);
			}
		}
		View tile = find(from.getWindow().getDecorView(), name);
		if (tile != null) {
			while (!tile.hasOnClickListeners()) {
				tile = (View) tile.getParent();
			}
			tile.performClick();
			return start(shadowOf(from).getNextStartedActivity());
		}
		Menu menu = optionsMenu(from);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			from.onOptionsItemSelected(menu.getItem(i));
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null && (String.valueOf(menu.getItem(i).getTitle()).contains(name)
					|| next.getComponent().getShortClassName().endsWith("." + name))) {
				return start(next);
			}
		}
		throw new AssertionError("no screen " + name + " to open from " + from.getClass().getSimpleName());
	}

	/** The shown text view whose text is name. */
	static View find(View view, String name) {
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).equals(name) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The screen's options menu, as Android makes and prepares it. */
	static Menu optionsMenu(final Activity activity) {
		Menu menu = new RoboMenu(activity) {
			@Override
			public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
				// RoboMenu's submenus have no item of their own, which MenuInflater sets up
				final RoboMenuItem item = (RoboMenuItem) add(groupId, itemId, order, title);
				item.setSubMenu(new RoboSubMenu(activity) {
					@Override
					public MenuItem getItem() {
						return item;
					}
				});
				return item.getSubMenu();
			}
		};
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Prints the screen's visible texts and saves its screenshot. */
	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		printTexts(root);
		Menu menu = optionsMenu(activity);
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("[menu] " + menu.getItem(i).getTitle());
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
