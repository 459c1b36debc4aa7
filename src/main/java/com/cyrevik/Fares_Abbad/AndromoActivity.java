/*
 * Gives every screen one creation sequence. First onCreate has the subclass set its layout. Then,
 * if the subclass enables a toolbar, it installs the toolbar as the support action bar, with an Up
 * arrow when a parent is reachable. After that, onPostCreate passes the theme's colorPrimary to
 * the onToolbarSwatchReady hook. Subclasses answer the abstract questions and may override the
 * empty hooks. setToolbarTitle and the options-menu helper cope with a missing action bar or an
 * empty menu.
 */
package com.cyrevik.Fares_Abbad;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: an AppCompatActivity that sets the screen's layout through the
 * setContentView() hook, puts up its toolbar, and hands the toolbar's color on to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether a screen has a parent to navigate up to. */
	public static class ThemeHelper
	{
		/** Returns true if the manifest names a parent for the activity; the style is that of its Up arrow. */
		public boolean isParentReachable(Activity activity, String style)
		{
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	/** Returns true if the toolbar shows an Up arrow. */
	protected abstract boolean isParentReachable();

	/** Returns true if the screen has a toolbar. */
	protected abstract boolean isToolbarEnabled();

	/** Returns true if the screen shows the details of one item. */
	protected abstract boolean isDetailActivity();

	/** Returns true if the screen colors its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Returns the title of the screen, for analytics. */
	protected abstract String getActivityTitleForAnalytics();

	/** Returns the type of the screen, for analytics. */
	protected abstract String getActivityTypeForAnalytics();

	/** Returns the class names of the app's screens. */
	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findViewById below, because the toolbar lives in the layout that this
		// call sets; without it the lookup finds nothing.
		setContentView();
		if (isToolbarEnabled())
		{
			// The cast needs the layout to hold a Toolbar under R.id.toolbar whenever
			// isToolbarEnabled returns true.
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screen's views are all there now, so it can take on the toolbar's color.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
	}

	/** Shows the title in the toolbar. */
	protected void setToolbarTitle(int resId)
	{
		// With the toolbar disabled there is no support action bar, so the activity's own title is
		// set instead.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/**
	 * Finishes the options menu a screen has inflated with the inflater; a screen whose menu is
	 * empty passes true, and no menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean empty)
	{
		// When empty is true, super is never called and false is returned, so no menu is
		// displayed.
		return !empty && super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once the toolbar's colors are known: the selected color (-1 for none) and the color of
	 * the text on it (-1 for the theme's).
	 */
	protected void onToolbarSwatchReady(int selectedColor, int primaryColor)
	{
	}

	/** Called when the ads may be loaded. */
	public void onDelayedAdLoad()
	{
	}
}
