/*
 * Congress fragment that asks for options-menu callbacks on creation and can reach the host's
 * support action bar when the host is an AppCompatActivity.
 */
package app.common;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

/**
 * A {@link CongressFragment} that works with the host's action bar: its options-menu callbacks are
 * called and it can set the bar's title.
 */
public class ActionBarCongressFragment extends CongressFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework does not route options-menu callbacks to this fragment.
		setHasOptionsMenu(true);
	}

	/** The host activity's action bar, or null when the host has none. */
	protected ActionBar getActionBar() {
		FragmentActivity activity = getActivity();
		return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}
}
