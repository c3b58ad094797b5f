/*
 * Shows critic reviews for the movie title passed in the launching intent's "moviename" extra. The
 * reviews come from a web movie API through two chained background requests. The first AsyncTask
 * looks up the title and hands the first matching movie id to the second. The second fills five
 * parallel lists, with one entry per review at the same index. Only then is the list adapter
 * attached, and both its rows and the click handler read those lists by position. A failure or an
 * empty result shows a toast and finishes the activity.
 */
package com.dranoro.mizuu;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reviews extends ListActivity {

	private final String API_KEY = "YOUR_API_KEY";
	/**
	 * Holds the quote text of each review. This list and the four below stay index-aligned,
	 * because each completed loop pass in GetReviews appends to all five, so position N in any
	 * list belongs to the same review.
	 */
	private ArrayList<String> resultater = new ArrayList<String>();
	private ArrayList<String> resultater_author = new ArrayList<String>();
	private ArrayList<String> resultater_pub = new ArrayList<String>();
	private ArrayList<String> resultater_date = new ArrayList<String>();
	/**
	 * Holds the review's link, or the sentinel "NOREVIEW" when the entry has no links.review
	 * value; visitReview checks for that sentinel.
	 */
	private ArrayList<String> resultater_links = new ArrayList<String>();
	private ProgressDialog dialog;
	private ListView lv;
	/**
	 * Intent extras, kept so the adapter can reuse the movie name for rows whose quote is empty.
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);

		lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position doubles as the index into the parallel result lists.
				visitReview(position);
			}
		});

		// The dialog is dismissed once a non-empty list is shown. Every other outcome finishes
		// the activity instead, and onDestroy dismisses it then.
		dialog = ProgressDialog.show(this, getString(R.string.lookingForReviews), getString(R.string.pleaseWait), true);
		dialog.setCancelable(true);
		bundle = this.getIntent().getExtras();

		GetMovieID getMovieID = new GetMovieID();
		// Starts the chain: GetMovieID resolves the title to an id, and its onPostExecute then
		// launches GetReviews on the UI thread.
		getMovieID.execute(bundle.getString("moviename"));

		setTitle(getString(R.string.reviewsOf) +" "+ bundle.getString("moviename"));

	}

	@Override
	protected void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Opens the tapped row's link in whatever app handles ACTION_VIEW for that URI; if none can,
	 * startActivity throws and an error toast is shown instead.
	 */
	private void visitReview(int location) {
		if (!resultater_links.get(location).equals("NOREVIEW")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(resultater_links.get(location)));
				startActivity(intent);
			} catch(Exception e) {
				Toast.makeText(this, getString(R.string.errorOccured), Toast.LENGTH_SHORT).show();
			}
		} else Toast.makeText(this, "Review not available online!", Toast.LENGTH_SHORT).show();

	}

	/**
	 * Resolves a free-text title to the id of the first movie the search returns, or to null on
	 * any failure.
	 */
	protected class GetMovieID extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... param) {
			try {
				// URL-encodes the title so that spaces and symbols are valid in the query, e.g.
				// "Up & Away" becomes "Up+%26+Away".
				String title = URLEncoder.encode(param[0], "UTF-8");
				URL jsonURL = new URL("http://api.rottentomatoes.com/api/public/v1.0/movies.json?apikey="+ API_KEY +"&q="+ title +"&page_limit=1");
				URLConnection jc = jsonURL.openConnection();
				InputStream is = jc.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				r.close();
				JSONObject ajson = new JSONObject(total.toString());
				JSONArray arr = ajson.getJSONArray("movies");
				// An empty movies array makes getJSONObject(0) throw, and the catch below turns
				// that into a null result.
				return arr.getJSONObject(0).getString("id");
			} catch(Exception e) {
				Log.e("ERROR","Error: "+e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Null means no id was found, so there is nothing to fetch and the screen closes.
			if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.noReviewsFound), Toast.LENGTH_LONG).show();
				finish();
			} else {
				GetReviews reviews = new GetReviews();
				reviews.execute(result);
			}
		}
	}

	/**
	 * Downloads all reviews for one movie id and appends them to the activity's lists. The return
	 * value is only a success marker, and null means the request or the parsing failed.
	 */
	protected class GetReviews extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... id) {
			try {
				String data = id[0];
				URL jsonURL = new URL("http://api.rottentomatoes.com/api/public/v1.0/movies/"+ data +"/reviews.json?apikey="+ API_KEY);
				URLConnection jc = jsonURL.openConnection();
				InputStream is = jc.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				r.close();
				JSONObject ajson = new JSONObject(total.toString());
				JSONArray aitems = ajson.getJSONArray("reviews");
				for (int i = 0; i < aitems.length(); ++i) {
					resultater.add(aitems.getJSONObject(i).getString("quote"));
					resultater_author.add(aitems.getJSONObject(i).getString("critic"));
					resultater_pub.add(aitems.getJSONObject(i).getString("publication"));
					resultater_date.add(aitems.getJSONObject(i).getString("date"));
					// A review without a links object or review URL still gets a row, and the
					// sentinel keeps the links list the same length as the others.
					try {
						resultater_links.add(aitems.getJSONObject(i).getJSONObject("links").getString("review"));
					} catch (Exception e) { resultater_links.add("NOREVIEW"); }
				}

				// Any non-null string works here, because onPostExecute only tests for null.
				return "greatsuccess!";
			} catch(Exception e) {
				Log.e("ERROR","Error: "+e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// There are three outcomes. A failure closes the screen. A non-empty list is shown and
			// the progress dialog dismissed. A successful but empty reply closes the screen just
			// like a failure.
			if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.noReviewsFound), Toast.LENGTH_LONG).show();
				finish();
			} else if (!resultater.isEmpty()) {
				ListAdapter listAdapter = new ListAdapter();
				lv.setAdapter(listAdapter);
				dialog.dismiss();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.noReviewsFound), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}


	/**
	 * Caches a row's two text views in its tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView textReview;
		TextView textAuthor;
	}

	public class ListAdapter extends BaseAdapter {
		/**
		 * Row inflation uses the application context, which is fetched when the adapter is
		 * created.
		 */
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			// The row count follows the quote list, which is filled before the adapter is
			// attached.
			return resultater.size();
		}

		/**
		 * Rows are identified only by position; the click handler never reads the item or the id.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			ViewHolder holder;
			// A null rowView means no recycled row is available, so a new one is inflated and its
			// holder attached; otherwise the holder stored earlier is reused.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.review_list, null);
				holder = new ViewHolder();
				holder.textReview = rowView.findViewById(R.id.txtListTitle);
				holder.textAuthor = rowView.findViewById(R.id.txtListPlot);
				rowView.setTag(holder);
			} else holder = (ViewHolder) rowView.getTag();

			try {
				// An empty quote falls back to a label built from the movie name; otherwise the
				// quote is wrapped in double quotes.
				if (resultater.get(position).isEmpty()) {
					holder.textReview.setText(getString(R.string.reviewOf)+" "+bundle.getString("moviename"));
				} else holder.textReview.setText("\""+ resultater.get(position) +"\"");
				// Builds the attribution line in the form "- critic, publication (date)", e.g. "-
				// Critic, Paper (date)".
				holder.textAuthor.setText("- "+ resultater_author.get(position) +", "+ resultater_pub.get(position) +" ("+ resultater_date.get(position) +")");
			} catch (Exception e) { }

			return rowView;
		}
	}
}
