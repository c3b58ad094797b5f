/*
 * Checks the poster widget end to end with Launch's host helpers: movies go into the library
 * database as rows, the widget is created and its factory bound, and items are applied and
 * inspected for their poster and fill-in intent. Tests differ only in library rows, poster files
 * and the sorting preference. removeWidgets runs after each test so no bound factory carries over.
 */
package com.dranoro.mizuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.StackView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void removeWidgets() throws Exception {
		Launch.removeWidgets();
	}

	/** Adds a movie file of that name to the library and returns its path. */
	private String movie(String name) {
		// Only the path is stored; no movie file is written.
		String path = new File(folder.getRoot(), name + ".mkv").getPath();
		Launch.addMovie(path);
		return path;
	}

	private static void jpg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a real JPEG of the given pixel size for the poster lookup to decode.
			Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static String movieUri(IRemoteViewsFactory factory, int position, StackView stack) throws Exception {
		return Launch.fillIn(Launch.item(factory, position, stack)).getStringExtra("movieUri");
	}

	@Test
	public void showsAtMostTwentyPostersInTheSortingPreferencesTitleOrder() throws Exception {
		// Inserts 22 titles from V down to A, so row order is the reverse of title order; in
		// ascending order the first 20 run from A to T (A + 19), and U and V are left out.
		for (int i = 21; i >= 0; i--) movie("Movie " + (char) ('A' + i));
		StackView stack = Launch.createWidget();
		IRemoteViewsFactory factory = Launch.bind(stack);
		assertEquals(20, factory.getCount());
		assertEquals(new File(folder.getRoot(), "Movie A.mkv").getPath(), movieUri(factory, 0, stack));
		assertEquals(new File(folder.getRoot(), "Movie T.mkv").getPath(), movieUri(factory, 19, stack));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefsSorting", "DESC").commit();
		// A fresh widget and bind, so the new factory reads the DESC preference; V then comes
		// first.
		stack = Launch.createWidget();
		assertEquals(new File(folder.getRoot(), "Movie V.mkv").getPath(), movieUri(Launch.bind(stack), 0, stack));
	}

	@Test
	public void eachPosterSourceGivesItsSize() throws Exception {
		String beside = movie("Beside");
		// Titles sort as Beside, Cached, None, Unreadable, giving positions 0 to 3; the first
		// poster sits beside the movie file with its extension swapped, the second under the
		// external storage data folder.
		jpg(new File(beside.replace(".mkv", ".jpg")), 500, 750);
		movie("Cached");
		jpg(new File(Environment.getExternalStorageDirectory(), "data/com.dranoro.mizuu/Cached.jpg"), 374, 600);
		movie("None");
		movie("Unreadable");
		Files.write(new File(Environment.getExternalStorageDirectory(), "data/com.dranoro.mizuu/Unreadable.jpg").toPath(), "no image".getBytes());
		// As on a device, a file that holds no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		StackView stack = Launch.createWidget();
		IRemoteViewsFactory factory = Launch.bind(stack);
		// Unreadable, last in title order, holds no image and gets no bitmap.
		assertNull(Launch.poster(Launch.item(factory, 3, stack)));
		// 166 × 250 matches the 500 × 750 file scaled to height 250: 500 × 250 / 750 = 166.7,
		// truncated.
		int[][] sizes = {{166, 250}, {170, 250}, {170, 250}};
		for (int i = 0; i < 3; i++) {
			Bitmap poster = Launch.poster(Launch.item(factory, i, stack));
			assertEquals("width " + i, sizes[i][0], poster.getWidth());
			assertEquals("height " + i, sizes[i][1], poster.getHeight());
		}
	}

	@Test
	public void dataSetChangedPicksUpANewMovie() throws Exception {
		movie("First");
		StackView stack = Launch.createWidget();
		IRemoteViewsFactory factory = Launch.bind(stack);
		assertEquals(1, factory.getCount());
		String second = movie("Second");
		// "Second" sorts after "First", so after the reload the new movie sits at position 1.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		assertEquals(second, movieUri(factory, 1, stack));
	}

	@Test
	public void tappingAPosterOpensItsFileInAVideoPlayer() throws Exception {
		String path = movie("Film");
		StackView stack = Launch.createWidget();
		IRemoteViewsFactory factory = Launch.bind(stack);
		// The host merges the tapped item's fill-in intent into the template that the provider set.
		((PendingIntent) stack.getTag()).send(RuntimeEnvironment.getApplication(), 0, Launch.fillIn(Launch.item(factory, 0, stack)));
		// Delivers the broadcast so the provider's onReceive starts the player.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("file://" + path, opened.getDataString());
		assertEquals("video/*", opened.getType());
	}
}
