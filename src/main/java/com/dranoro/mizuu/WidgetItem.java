/*
 * A mutable pair of a movie's file path and its poster bitmap; the constructor checks neither.
 */
package com.dranoro.mizuu;

import android.graphics.Bitmap;

/**
 * One poster of the stack widget: the movie's file path and its poster bitmap.
 */
public class WidgetItem {
	public String uri;
	public Bitmap bitmap;

	public WidgetItem(String uri, Bitmap bitmap) {
		this.uri = uri;
		this.bitmap = bitmap;
	}
}
