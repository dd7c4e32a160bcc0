/*
 * Collects and checks a chat nickname, then hands control to the host activity. onCreate copies
 * the congress, type and room id from the arguments into fields. onCreateView fills in any stored
 * nickname and wires up the buttons. An OK click saves the trimmed name, makes sure the chat
 * settings have a user uuid, dismisses the dialog and calls ChatHost.openChat if the activity
 * implements it.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import account.ui.UserPrefs;
import account.ui.ValidatingTextWatcher;
import app.prefs.PreferencesStore;

import pl.bramevex.euromit2023.R;

/**
 * Asks for a chat nickname before a chat room is opened for the first time. OK stores the trimmed
 * nickname, makes sure a user uuid exists, and hands the chat of the given congress, type and room
 * to the host activity through {@link ChatHost}.
 */
public class NicknameDialog extends DialogFragment {

	/**
	 * Implemented by the activities that can show a chat room.
	 */
	public interface ChatHost {

		/**
		 * Opens the chat room {@code id} of the given type ("session", "presentation") of a congress.
		 */
		void openChat(String nickname, int congressId, String type, int id);
	}

	/**
	 * Copied from the arguments in onCreate; without arguments they stay 0 and null.
	 */
	private int congressId;
	private String type;
	private int id;
	private EditText loginField;

	public static NicknameDialog newInstance(int congressId, String type, int id) {
		NicknameDialog f = new NicknameDialog();
		Bundle args = new Bundle();
		args.putInt("congressid", congressId);
		args.putString("type", type);
		args.putInt("id", id);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			congressId = args.getInt("congressid");
			type = args.getString("type");
			id = args.getInt("id");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Removes the title bar so that only the inflated layout fills the dialog window.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_account_activitydlg, container, false);
		loginField = (EditText) v.findViewById(R.id.chat_user_login);
		Button okButton = (Button) v.findViewById(R.id.chat_ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.chat_cancel_button);

		String nickname = UserPrefs.getNickname(getActivity());
		// A stored nickname is filled in, so a returning user only has to confirm it.
		if (nickname != null) {
			loginField.setText(nickname);
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = getActivity().getApplicationContext();
				String nickname = loginField.getText().toString().trim();
				UserPrefs.setNickname(context, nickname);
				// Called only to store a uuid when none exists; the returned value is not used
				// here.
				PreferencesStore.getOrCreateUserUuid(PreferencesStore.getChatSettings(context));
				// Taken before dismiss, so the host activity is still at hand for the openChat
				// call.
				FragmentActivity activity = getActivity();
				dismiss();
				if (activity instanceof ChatHost) {
					((ChatHost) activity).openChat(nickname, congressId, type, id);
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// OK is enabled only while the nickname matches the pattern
		loginField.addTextChangedListener(new ValidatingTextWatcher(loginField, okButton, UserPrefs.getNicknamePattern()));
		// The watcher reacts only to later edits, so OK's starting state is set here from the
		// prefilled text, which is checked without trimming.
		okButton.setEnabled(UserPrefs.getNicknamePattern().matcher(loginField.getText().toString()).matches());
		return v;
	}
}
