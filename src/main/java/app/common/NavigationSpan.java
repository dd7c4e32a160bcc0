/*
 * Clickable text span that opens either a session's events or a person's description in the
 * details container. A click does nothing unless the activity is a FragmentHost.
 */
package app.common;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import agenda.PersonDescriptionFragment;
import agenda.SessionEventsFragment;
import navigation.FragmentHost;
import pl.bramevex.euromit2023.R;

/**
 * A tappable name in a text: a person's name opens that person's screen, a session's title opens
 * the session. The screen is shown by the activity when it is a {@link FragmentHost}, in the details
 * pane where the activity has one.
 */
public class NavigationSpan extends ClickableSpan {

	private final MainActivity activity;
	private final int personId;
	/**
	 * Zero marks a person span; onClick picks the target from this field alone.
	 */
	private final int sessionId;

	/**
	 * Span of the person with the contact id {@code personId}, shown as {@code name}.
	 */
	public NavigationSpan(int personId, MainActivity activity, String name) {
		// The name is used only for display in the surrounding text; the span keeps only the id
		// and the activity.
		this.personId = personId;
		this.sessionId = 0;
		this.activity = activity;
	}

	/**
	 * Span of the session {@code sessionId}, shown as {@code title}.
	 */
	public NavigationSpan(String title, int sessionId, MainActivity activity) {
		// personId is set to 0 and is ignored because sessionId decides the target.
		this.personId = 0;
		this.sessionId = sessionId;
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		if (!(activity instanceof FragmentHost)) {
			return;
		}
		int containerId = R.id.agenda_details_fragment;
		// A session id of 0 cannot open a session; such a span opens the person screen with
		// personId instead.
		Fragment fragment = sessionId != 0
				? SessionEventsFragment.newInstance(sessionId, containerId)
				: PersonDescriptionFragment.newInstance(personId, null, null, containerId);
		((FragmentHost) activity).replaceFragment(containerId, fragment, 0, "Child");
	}
}
