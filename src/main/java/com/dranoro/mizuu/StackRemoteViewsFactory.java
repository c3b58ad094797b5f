/*
 * Supplies a stack widget with poster images for up to 20 movies from the local movie database,
 * read in the sort order stored under "prefsSorting". Both onCreate and onDataSetChanged run the
 * same load, pairing each cursor row's file path with a poster bitmap in a WidgetItem. getCount
 * and getViewAt then read the list those WidgetItems fill. Each poster comes from a .jpg beside
 * the movie file, or else a same-named .jpg in the app's external data folder, or else a bundled
 * no-cover image. getViewAt attaches the row's file path as a "movieUri" fill-in extra, so a click
 * can tell which movie was picked.
 */
package com.dranoro.mizuu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Each factory instance has its own, as widgets may reload at the same time.
	 */
	private DbAdapter dbHelper;
	private Cursor cursor;
    /**
     * Upper bound on widget items; rows beyond it are read but skipped.
     */
    private static final int mCount = 20;
    /**
     * Filled by onCreate or onDataSetChanged and read by position in getViewAt, so its order
     * follows the database sort order.
     */
    private List<WidgetItem> mWidgetItems = new ArrayList<WidgetItem>();
    private Context mContext;

    /**
     * Only the context is kept; the intent is not used.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
	public void onCreate() {
    	// Open database
		dbHelper = new DbAdapter(mContext);
		dbHelper.open();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		try {
			 // Get the movies from the database and create a poster for up to mCount of them
			cursor = dbHelper.fetchAllMovies(settings.getString("prefsSorting", "ASC"));
			while (cursor.moveToNext()) {
				// Once 20 items are held, later rows are still iterated but add nothing.
				if (mWidgetItems.size() < mCount) {
					File file = new File(cursor.getString(cursor.getColumnIndex("filepath")));
					// Splits the path at its last dot, e.g. "/movies/Film.mkv" gives fileName
					// "Film" and potentialImageFile "/movies/Film.jpg".
					String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
					String potentialImageFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("."))+".jpg";
					Bitmap bm = null;
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of 4, which halves the memory of
					// each poster the widget holds.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
	
					if (new File(potentialImageFile).exists()) {
						bm = BitmapFactory.decodeFile(potentialImageFile, options);
						try {
							// Scales to 250 px high while keeping the aspect ratio. For example,
							// 500x750 gives 750/250.0 = 3 and a width of 166. A failed decode
							// leaves bm null, and the resulting NullPointerException is logged.
							bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/(bm.getHeight()/250.0)), 250, true);
						} catch (NullPointerException e) {
							Log.d("ERROR", "NullPointerException in Main.createReflection(): "+ e);
						}

					} else {
						// The second place to look is a .jpg named after the movie file's base
						// name, in the app's folder on external storage.
						File bitmapFile = new File(Environment.getExternalStorageDirectory().toString() +"/data/com.dranoro.mizuu/"+ fileName +".jpg");
						if (bitmapFile.exists()) {
							bm = BitmapFactory.decodeFile(bitmapFile.toString(), options);
							
							try {
								// Keeps the top 550 rows. A shorter image makes this throw, and
								// the uncropped bitmap is kept instead.
								bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 550);
							} catch(Exception e) {
								Log.e("ERROR","Error: "+e);
							}
							
							int width = 170;
							try {
								// The width becomes the cropped width divided by 2.2, e.g. 550
								// becomes 250, and the height is fixed at 250.
								width = (int)(bm.getWidth()/2.2);
								bm = Bitmap.createScaledBitmap(bm, width, 250, true);
							} catch(Exception e) {}
						} else {
							// Neither file exists, so the bundled no-cover drawable stands in.
							bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nocover, options);
						}
						try {
							// For a bitmap that is already 250 high, 250/250 is 1 and the width
							// stays as it is.
							bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/(bm.getHeight()/250)), 250, true);
						} catch (NullPointerException e) {
							Log.d("ERROR", "NullPointerException in Main.createReflection(): "+ e);
						}
					}
					
					// The movie file path, not the image path, is stored so that getViewAt can
					// hand it back in the click extra.
					WidgetItem wi = new WidgetItem(cursor.getString(cursor.getColumnIndex("filepath")), bm);
					mWidgetItems.add(wi);
				}
			}
			
			cursor.close();
			// The adapter is opened for each load and closed once the cursor has been read.
			dbHelper.close();
		} catch (SQLiteException e) {
			Log.e("ERROR","Error: "+e);
			dbHelper.close();
		}
        
    }

    @Override
	public void onDestroy() {
        // Drops the references to the held bitmaps when the host discards this factory.
        mWidgetItems.clear();
    }

    @Override
	public int getCount() {
        return mWidgetItems.size();
    }

    @Override
	public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        // Each call builds a fresh RemoteViews holding the poster for that position.
        rv.setImageViewBitmap(R.id.widget_item, mWidgetItems.get(position).bitmap);

        Bundle extras = new Bundle();
        extras.putString("movieUri", mWidgetItems.get(position).uri);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // A fill-in intent carries only extras. The host merges them into the pending intent
        // template registered for the collection, so a click delivers this movie's path under
        // "movieUri".
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        return rv;
    }

    @Override
	public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
	public int getViewTypeCount() {
        return 1;
    }

    @Override
	public long getItemId(int position) {
        // Ids equal positions; because hasStableIds returns true, the host may reuse views by id
        // across reloads.
        return position;
    }

    @Override
	public boolean hasStableIds() {
        return true;
    }

    @Override
	public void onDataSetChanged() {
    	// Clears the previous items first, so a reload rebuilds the list from scratch instead of
    	// appending after the old entries and hitting the 20-item cap.
    	mWidgetItems.clear();
    	// Open database
		dbHelper = new DbAdapter(mContext);
		dbHelper.open();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		try {
			 // Get the movies from the database and create a poster for up to mCount of them
			cursor = dbHelper.fetchAllMovies(settings.getString("prefsSorting", "ASC"));
			while (cursor.moveToNext()) {
				if (mWidgetItems.size() < mCount) {
					File file = new File(cursor.getString(cursor.getColumnIndex("filepath")));
					String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
					String potentialImageFile = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("."))+".jpg";
					Bitmap bm = null;
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
	
					if (new File(potentialImageFile).exists()) {
						bm = BitmapFactory.decodeFile(potentialImageFile, options);
						try {
							bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/(bm.getHeight()/250.0)), 250, true);
						} catch (NullPointerException e) {
							Log.d("ERROR", "NullPointerException in Main.createReflection(): "+ e);
						}

					} else {
						File bitmapFile = new File(Environment.getExternalStorageDirectory().toString() +"/data/com.dranoro.mizuu/"+ fileName +".jpg");
						if (bitmapFile.exists()) {
							bm = BitmapFactory.decodeFile(bitmapFile.toString(), options);
							
							try {
								bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 550);
							} catch(Exception e) {
								Log.e("ERROR","Error: "+e);
							}
							
							int width = 170;
							try {
								width = (int)(bm.getWidth()/2.2);
								bm = Bitmap.createScaledBitmap(bm, width, 250, true);
							} catch(Exception e) {}
						} else {
							bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nocover, options);
						}
						try {
							bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/(bm.getHeight()/250)), 250, true);
						} catch (NullPointerException e) {
							Log.d("ERROR", "NullPointerException in Main.createReflection(): "+ e);
						}
					}
					
					WidgetItem wi = new WidgetItem(cursor.getString(cursor.getColumnIndex("filepath")), bm);
					mWidgetItems.add(wi);
				}
			}
			
			cursor.close();
			dbHelper.close();
		} catch (SQLiteException e) {
			Log.e("ERROR","Error: "+e);
			dbHelper.close();
		}
    }
}
