package com.garravel.characters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does: the manifest's MAIN/LAUNCHER activity. With -Dscreen=NAME it then
 * opens the screen whose title or class is NAME from it (a tile, or an options-menu item). With -Dtap=A,B,... it taps
 * in turn the views showing those texts or with those ids (a row, play, pause, next...) or else those menu items,
 * letting -Dwait=MS of time pass after each. With -Drow=TITLE
 * -Dchoose=ITEM it then long-presses the list row TITLE and picks ITEM from its menu, waiting for the work it starts;
 * with -Dallow=true the user then allows the permissions the app asks for. It prints the visible texts of the screen shown (and of a dialog, toast, permission request or started activity
 * that follows) and saves its screenshot under target/screens/.
 * Run: mvn -q test -Dtest=StartRunner [-Dscreen=NAME [-Dtap=A,B [-Dwait=MS]] [-Drow=TITLE -Dchoose=ITEM [-Dallow=true]]]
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
		// Blank entries, including the empty default, are skipped.
		for (String name : System.getProperty("tap", "").split(",")) {
			if (!name.trim().isEmpty()) {
				tap(activity, name.trim());
				// Services the tap started run before time passes. The wait defaults to 0 ms.
				ServiceHost.settle();
				ShadowLooper.idleMainLooper(Long.getLong("wait", 0), TimeUnit.MILLISECONDS);
			}
		}
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			// the app's background tasks are waited for: they run as they start
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			choose(activity, row, System.getProperty("choose", ""));
			ServiceHost.settle();
			ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			if (asked != null && Boolean.getBoolean("allow")) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
				// Drops the activity start the permission request recorded, so show reports only
				// later ones.
				shadowOf(activity).getNextStartedActivity();
				// A zeroed array makes every result PERMISSION_GRANTED, which is 0.
				activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
				ServiceHost.settle();
			}
		}
		show(activity);
	}

	/** Taps the view showing name (a list row) or with that id (play, pause, next...), else the menu item so called. */
	static void tap(Activity activity, String name) {
		// Text is tried before id, and the list before the rest of the screen, so a row beats a
		// like-named view.
		View view = findRow(activity, name);
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		if (view == null && id != 0) {
			view = activity.findViewById(id);
		}
		if (view != null) {
			// The text view itself may have no listener, so the click goes to the nearest ancestor
			// that has one.
			while (!view.hasOnClickListeners()) {
				view = (View) view.getParent();
			}
			view.performClick();
			return;
		}
		// Reached only when no view matched. Submenus are searched too.
		MenuItem item = menuItem(optionsMenu(activity), name, id);
		if (item == null) {
			throw new AssertionError("nothing called " + name + " to tap on " + activity.getClass().getSimpleName());
		}
		activity.onOptionsItemSelected(item);
	}

	private static MenuItem menuItem(Menu menu, String title, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Depth first: an item matches by title or id before its submenu is searched.
			MenuItem found = title.equals(String.valueOf(item.getTitle())) || item.getItemId() == id ? item
					: item.hasSubMenu() ? menuItem(item.getSubMenu(), title, id) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Long-presses the list row whose text is row, and picks item from the menu it opens. */
	static void choose(Activity activity, String row, String item) {
		View view = findRow(activity, row);
		// The nearest long-clickable ancestor takes the press, as a row does.
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		// The long-press menu is the latest dialog, and its options are matched by their text.
		ListView menu = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < menu.getCount(); i++) {
			if (item.equals(String.valueOf(menu.getItemAtPosition(i)))) {
				menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no " + item + " in the menu of " + row);
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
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
			// setup runs create, start and resume, and makes the activity visible.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Services started while the screen starts run before it is returned.
			ServiceHost.settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens, from the screen shown, the screen whose title or class is name: a tile, else a menu item. */
	static Activity open(Activity from, String name) {
		// A class name is turned into that screen's title, taken from the title resource beside it
		// in SCREENS.
		for (Object[] screen : AndromoDashboardActivity.SCREENS) {
			if (((Class<?>) screen[0]).getSimpleName().equals(name)) {
				name = from.getString((Integer) screen[1]);
			}
		}
		// A tile must match the text exactly, while a menu item's title need only contain it or
		// its class end in it.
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
			// Each item is selected in turn until one starts the wanted screen. The items before
			// it have already run.
			from.onOptionsItemSelected(menu.getItem(i));
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null && (String.valueOf(menu.getItem(i).getTitle()).contains(name)
					|| next.getComponent().getShortClassName().endsWith("." + name))) {
				return start(next);
			}
		}
		throw new AssertionError("no screen " + name + " to open from " + from.getClass().getSimpleName());
	}

	/** The shown text view whose text is name, in the screen's list first (a row), else anywhere on it. */
	static View findRow(Activity activity, String name) {
		// The list is searched first, so a row wins over the same text elsewhere, such as a title.
		View list = activity.findViewById(R.id.recycler);
		View found = list == null ? null : find(list, name);
		return found != null ? found : find(activity.getWindow().getDecorView(), name);
	}

	/** The shown text view whose text is name. */
	static View find(View view, String name) {
		// Only shown views count, so a hidden view or one under a hidden parent is passed over.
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
		// Created and then prepared, as Android does before showing the menu, so items hidden in
		// prepare read as hidden.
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
		// At least 1x1, since createBitmap rejects a zero width or height, as an unlaid-out view
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named by the activity's class, so a later run of the same screen overwrites it.
		File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			printTexts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Reported only while the first permission asked for is not granted.
		if (asked != null && activity.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
			System.out.println("[asks for] " + String.join(", ", asked.requestedPermissions));
		}
		String[] sounds = {"ringtone", "notification sound", "alarm sound"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			if (RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]) != null) {
				System.out.println("[" + sounds[i] + "] " + RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
			}
		}
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null) {
			System.out.println("[starts] " + started.getAction() + " " + (started.hasExtra(Intent.EXTRA_TEXT) ? started.getStringExtra(Intent.EXTRA_TEXT) : ""));
		}
	}

	static void printTexts(View view) {
		// A hidden view's whole subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof WebView) {
			System.out.println("[page] " + ((WebView) view).getUrl());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
