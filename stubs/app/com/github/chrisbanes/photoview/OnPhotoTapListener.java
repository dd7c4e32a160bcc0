/*
 * Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener of PhotoView 2
 * (com.github.chrisbanes:PhotoView), which no reachable Maven registry serves. Only the members
 * the app calls.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told of a tap on the photo, with the tap's position as fractions (0..1) of the drawable's width
 * and height.
 */
public interface OnPhotoTapListener {
	void onPhotoTap(ImageView view, float x, float y);
}
