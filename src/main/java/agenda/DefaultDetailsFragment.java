/*
 * Shows a single message text and an optional icon in the empty_fragment layout, animated when the
 * view is created. Both values travel in the arguments bundle and are read in onCreate. Lifecycle
 * steps are logged at warning level.
 */
package agenda;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.AnimationHelper;
import app.common.AppLog;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.common.ui.RobotoTextView;

public class DefaultDetailsFragment extends Fragment {

 private String displayedText;
 private int iconId;
 private static final String TAG = "DefaultDetailsFragment";

 public DefaultDetailsFragment() {
  // Required empty public constructor
 }

 /**
  * A null text or an icon id of 0 or less is left out of the bundle, so the matching field keeps
  * its default and the layout's own content stays.
  */
 public static DefaultDetailsFragment newInstance(String text, int iconId) {
  DefaultDetailsFragment fragment = new DefaultDetailsFragment();
  Bundle args = new Bundle();
  if(text != null) args.putString("displayedText", text);
  if(iconId > 0) args.putInt("iconId", iconId);
  fragment.setArguments(args);
  return fragment;
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  AppLog.warn(TAG, "onCreate");
  Bundle args = getArguments();
  // Each value is read only if its key is present, so a fragment made with neither keeps a null
  // text and icon id 0.
  if(args != null && !args.isEmpty()) {
   if(args.containsKey("displayedText"))
   displayedText = args.getString("displayedText");
  if(args.containsKey("iconId"))
   iconId = args.getInt("iconId");
  }
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  AppLog.warn(TAG, "onCreateView");
  View v = inflater.inflate(R.layout.empty_fragment, container, false);
  AnimationHelper.startAnimation(v, 2,
          50);
  // The message view must be a RobotoTextView, or the cast throws.
  TextView message = (RobotoTextView) v.findViewById(R.id.empty_fragment_textview);
  ImageView icon = (ImageView) v.findViewById(R.id.empty_fragment_image);
  if(displayedText != null) message.setText(displayedText);
  // The icon view is made visible only when an icon id was given.
  if(iconId > 0) {
   icon.setImageDrawable(getResources().getDrawable(iconId));
   icon.setVisibility(View.VISIBLE);
  }
  return v;
 }

 @Override
 public void onDetach() {
  AppLog.warn(TAG, "onDetach");
  super.onDetach();
 }

 @Override
 public void onAttach(Activity activity) {
  super.onAttach(activity);
  AppLog.warn(TAG, "onAttach");
 }
}
