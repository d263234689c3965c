/*
 * Pairs a title and icon with the intent that launches an app.
 */
package ru.ralvavio.iam.models;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
