/*
 * Checks the Reviews screen against ReviewsStub, which serves canned movies and reviews from a
 * local HTTP server that the JVM uses as its HTTP proxy, so the screen's own service URLs stay
 * unchanged.
 */
package com.dranoro.mizuu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ReviewsStub;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

	private static HttpServer server;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the server's
		// address.
		server = ReviewsStub.start(0);
		// These properties are JVM-wide, so they are cleared once all tests in the class have run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopService() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Test
	public void listsTheReviewsOfTheTopMatch() throws Exception {
		// The & in the title must survive URL encoding; the stub decodes q before matching.
		Reviews reviews = Launch.openReviews("Up & Away");
		ListView list = reviews.getListView();
		assertEquals("Reviews of Up & Away", reviews.getTitle().toString());
		assertEquals(3, list.getCount());
		assertEquals("\"A balloon ride that never loses its lift.\"", Launch.text(list, 0, R.id.txtListTitle));
		// A row's second line has the form "- critic, publication (date)".
		assertEquals("- Mara Lindqvist, The Evening Ledger (2009-05-29)", Launch.text(list, 0, R.id.txtListPlot));
		assertEquals("- Tomás Ferreira, Harbour Weekly (2009-05-30)", Launch.text(list, 1, R.id.txtListPlot));
		assertEquals("Review of Up & Away", Launch.text(list, 2, R.id.txtListTitle));
	}

	@Test
	public void tappingAReviewOpensItsLinkOrSaysItIsNotOnline() throws Exception {
		// Lower case still finds the movie, because the stub matches titles case-insensitively.
		Reviews reviews = Launch.openReviews("up & away");
		ListView list = reviews.getListView();
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(reviews).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://reviews.example.com/up-and-away/lindqvist", opened.getDataString());

		// Row 1 has no link, so a toast is shown and no activity starts.
		list.performItemClick(null, 1, 0);
		assertEquals("Review not available online!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(reviews).getNextStartedActivity());
	}

	@Test
	public void noMatchOrNoReviewsSaysSoAndCloses() throws Exception {
		for (String title : new String[] {"No Such Film", "Silent Orbit"}) {
			Reviews reviews = Launch.openReviews(title);
			assertTrue(title, reviews.isFinishing());
			assertEquals(title, "No reviews found", ShadowToast.getTextOfLatestToast());
			// Cleared so the second title cannot pass on the first one's toast.
			ShadowToast.reset();
		}
	}
}
