/*
 * Runs the app's screens without a device: the reviews and widget methods take their input from
 * system properties and print what a user would see. The static helpers stand in for the Android
 * host and are reused by ReviewsTest and WidgetTest. A widget goes through createWidget, then
 * bind, then item, poster and fillIn, and removeWidgets undoes every bind.
 */
package com.dranoro.mizuu;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.StackView;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the Android host: each method does the host's part and prints
 * what the screen or the widget shows. The default test run skips it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Static, so factories bound in one test stay here until removeWidgets runs; each maps to the
	 * intent it was bound with, which onDestroy needs.
	 */
	private static final Map<IRemoteViewsFactory, Intent> bound = new HashMap<>();

	@Test
	public void reviews() throws Exception {
		Reviews reviews = openReviews(System.getProperty("moviename"));
		// A title with no match or no reviews makes Reviews show a toast and finish, so that toast
		// is the output.
		if (reviews.isFinishing()) {
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		System.out.println(reviews.getTitle());
		ListView list = reviews.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(text(list, i, R.id.txtListTitle) + "\n    " + text(list, i, R.id.txtListPlot));
		}
	}

	@Test
	public void widget() throws Exception {
		// Without the property the split yields one empty string, which is skipped, so the library
		// stays empty.
		for (String path : System.getProperty("movies", "").split(",")) {
			if (!path.isEmpty()) addMovie(path);
		}
		if (System.getProperty("sorting") != null) {
			// Written before the widget exists so that the factory reads this order when it first
			// loads.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("prefsSorting", System.getProperty("sorting")).commit();
		}
		StackView stack = createWidget();
		IRemoteViewsFactory factory = bind(stack);
		for (int i = 0; i < factory.getCount(); i++) {
			View item = item(factory, i, stack);
			Bitmap poster = poster(item);
			System.out.println(fillIn(item).getStringExtra("movieUri") + "  " + poster.getWidth() + " x " + poster.getHeight());
		}
	}

	/** Starts Reviews for the title and waits until it shows its list or closes. */
	static Reviews openReviews(String name) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Reviews.class).putExtra("moviename", name);
		Reviews reviews = Robolectric.buildActivity(Reviews.class, intent).setup().get();
		// Polls for at most 400 × 25 ms = 10 s, idling the main looper each time so work posted to
		// the main thread runs; on timeout the activity is returned as it is.
		for (int i = 0; i < 400 && !reviews.isFinishing() && reviews.getListView().getAdapter() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reviews;
	}

	/** The text of one TextView in a row of the list. */
	static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Writes a movie into the library database as the rest of the program would; its title is the file's base name. */
	static void addMovie(String path) {
		Context context = RuntimeEnvironment.getApplication();
		// Opening through the helper first runs its onCreate, so the movie table exists before the
		// raw insert; otherwise openOrCreateDatabase would make an empty database and the insert
		// would fail.
		new DbAdapter(context).open().close();
		String name = new File(path).getName();
		try (SQLiteDatabase db = context.openOrCreateDatabase("mizuu_data", Context.MODE_PRIVATE, null)) {
			// The title drops only the last extension: "/x/Movie A.mkv" gives "Movie A", "a.b.mkv"
			// gives "a.b", and a name with no dot is kept whole.
			db.execSQL("insert into movie (filepath, title) values (?, ?)",
					new Object[] {path, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name});
		}
	}

	/** The host adds the widget: the provider's onUpdate fills it, applied inside an AppWidgetHostView. */
	static StackView createWidget() {
		ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		manager.setAlwaysRecreateViewsDuringUpdate(true);
		// The cast holds only if the widget layout's root view is the StackView.
		return (StackView) manager.getViewFor(manager.createWidget(StackWidgetProvider.class, R.layout.widget));
	}

	/** The host binds StackWidgetService with the intent that the provider set on the StackView. */
	static IRemoteViewsFactory bind(StackView stack) {
		// This intent carries the widget id and the unique data URI that onUpdate set.
		Intent intent = ((RemoteViewsAdapter) stack.getAdapter()).getRemoteViewsServiceIntent();
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(
				Robolectric.buildService(StackWidgetService.class, intent).create().get().onBind(intent));
		bound.put(factory, intent);
		return factory;
	}

	/** The host removes the widgets: it destroys the factories that it bound, which the service keeps by intent. */
	static void removeWidgets() throws Exception {
		for (Map.Entry<IRemoteViewsFactory, Intent> factory : bound.entrySet()) factory.getKey().onDestroy(factory.getValue());
		bound.clear();
	}

	static View item(IRemoteViewsFactory factory, int position, StackView stack) throws Exception {
		return factory.getViewAt(position).apply(RuntimeEnvironment.getApplication(), stack);
	}

	static Bitmap poster(View item) {
		return ((BitmapDrawable) ((ImageView) item).getDrawable()).getBitmap();
	}

	/** The item's fill-in intent, which the host merges into the StackView's template on a tap. */
	static Intent fillIn(View item) {
		// The item's click response sits in its fillInIntent tag; getLaunchOptions pairs the
		// intent with options, and only the intent is kept.
		return ((RemoteViews.RemoteResponse) item.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(item).first;
	}
}
