/*
 * Shows the business cards saved for the current congress in a list, lets the user add one by
 * scanning a QR code, and offers dial, email, share and delete actions on each card.
 * LoadBcardsTask reads the cards from BcardsStorage off the main thread into the shared cards
 * field, and BcardsAdapter draws its rows from that same field. After a scanned card is saved or a
 * card is deleted, the task runs again so the list matches storage. The adapter is built in
 * onCreate before onCreateView hands it the inflater and the ListView, and the task's first step
 * toggles views that onCreateView must already have found. While loading, only the progress bar is
 * visible; afterwards either the list or the empty-list text is shown.
 */
package agenda;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import app.common.AppLog;
import app.common.CongressFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import pl.bramevex.euromit2023.R;
import pl.bramevex.myconf.gson.model.bcards.BCardParseException;
import pl.bramevex.myconf.gson.model.bcards.BusinessCard;
import storage.BcardsStorage;

/**
 * VCard list fragment.
 */
public class BcardsListFragment extends CongressFragment {

	private ListView listView;
	private TextView emptyText;
	private FloatingActionButton addButton;
	private ProgressBar progressBar;
	private BcardsAdapter adapter;
	/**
	 * Filled by LoadBcardsTask; stays null until a load finishes or when the activity was gone
	 * during loading, in which case the adapter reports zero rows.
	 */
	private List<BusinessCard> cards;

	public BcardsListFragment() {
		setHasOptionsMenu(true);
		// Retaining the instance keeps cards and adapter across activity recreation instead of
		// rebuilding them.
		setRetainInstance(true);
	}

	/**
	 * Called when the Fragment is created for the first time. We create an empty adapter which we'll fill
	 * later after the task loads the business cards list.
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built from the activity's context here; onCreateView later swaps in the inflater it is
		// given.
		adapter = new BcardsAdapter(getActivity());
	}

	/**
	 * Sets up the views of the Fragment and returns the whole Fragment layout.
	 *
	 * @param savedInstanceState Supplied saved instance state.
	 * @see androidx.fragment.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rv = inflater.inflate(R.layout.bcards_list, container, false);
		listView = (ListView) rv.findViewById(R.id.bcards_list);
		// Rows are inflated with the inflater passed to this view rather than the one captured in
		// onCreate.
		adapter.inflater = inflater;
		listView.setAdapter(adapter);

		progressBar = (ProgressBar) rv.findViewById(R.id.bcard_particular_progress_large);

		addButton = (FloatingActionButton) rv.findViewById(R.id.fabScanVcard);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startScan();
			}
		});
		emptyText = (TextView) rv.findViewById(R.id.bcards_empty_list);
		return rv;
	}

	/**
	 * When starting, we run the asynchronous task which loads the business cards list.
	 *
	 * @see androidx.fragment.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Loads only while the inherited initialized flag is false; later reloads come from
		// scanning and deleting.
		if(!getInitialized()) {
			new LoadBcardsTask().execute();
		}

	}

	/**
	 * Starts a scan activity.
	 */
	public void startScan() {
		// forSupportFragment routes the scan result back to this fragment's onActivityResult
		// rather than to the activity.
		IntentIntegrator scan = IntentIntegrator.forSupportFragment(this);
		scan.setPrompt(getString(R.string.scan_code_with_business_card));
		scan.setDesiredBarcodeFormats("QR_CODE");
		scan.initiateScan();
	}

	/**
	 * This method is called when the scanner is done.
	 *
	 * @see androidx.fragment.app.Fragment#onActivityResult(int, int, Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returns null when the result does not belong to the scanner; such results go to super
		// below.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			// No contents, for example a cancelled scan, does nothing.
			if (result.getContents() != null) {
				AppLog.verbose("BcardsListFragment", "Scanned: " + result.getContents());
				String contents = result.getContents();
				BusinessCard bc;
				try {
					// Parsing the scanned text can throw BCardParseException; then nothing is
					// saved and only a toast is shown.
					bc = new BusinessCard(contents);
					new BcardsStorage().save(getContext(), congress, bc);
					// Reloads after saving so the new card appears in the list.
					new LoadBcardsTask().execute();
				} catch (BCardParseException e) {
					AppLog.verbose("BcardsListFragment", getString(R.string.bcard_cant_parse));
					Toast.makeText(getContext(), getString(R.string.bcard_cant_parse), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Class which wraps a ListView item.
	 */
	static class BcardViewHolder {
		TextView initials;
		TextView fullName;
		TextView title;
		TextView organization;
		ImageButton callButton;
		ImageButton deleteButton;
		ImageButton shareButton;
		ImageButton emailButton;
	}

	/**
	 * Adapter of the BCards ListView.
	 */
	private class BcardsAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public BcardsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (cards != null) {
				return cards.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself, not the card; rows read their card straight from cards.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			BcardViewHolder holder;
			if(view == null) {
				view = inflater.inflate(R.layout.bcard, viewGroup, false);
				holder = new BcardViewHolder();
				holder.initials = (TextView) view.findViewById(R.id.bcard_initials);
				holder.fullName = (TextView) view.findViewById(R.id.bcard_fullname);
				holder.title = (TextView) view.findViewById(R.id.bcard_title);
				holder.organization = (TextView) view.findViewById(R.id.bcard_organization);
				holder.callButton = (ImageButton) view.findViewById(R.id.bcard_call);
				holder.deleteButton = (ImageButton) view.findViewById(R.id.bcard_delete);
				holder.shareButton = (ImageButton) view.findViewById(R.id.bcard_share);
				holder.emailButton = (ImageButton) view.findViewById(R.id.bcard_email);

				view.setTag(holder);
			} else {
				holder = (BcardViewHolder) view.getTag();
			}

			// A recycled row still holds the previous card's text, visibility and listeners, so
			// every branch below sets them again.
			final BusinessCard card = cards.get(position);
			if (card != null) {
				if (card.getFullName() != null) {
					holder.fullName.setText(card.getFullName());
				} else {
					holder.fullName.setText("");
				}

				// Fallback when no full name exists but both name parts do: given name "Ann" and
				// family name "Lee" show as "Ann Lee".
				if (card.getFullName() == null && card.getName() != null && card.getFamilyName() != null) {
					holder.fullName.setText(String.format("%s %s", card.getName(), card.getFamilyName()));
				}

				// Shows only the first title and hides the view when there is none.
				if(card.getTitles() != null && card.getTitles().size() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(card.getTitles().get(0));
				} else {
					holder.title.setVisibility(View.GONE);
					holder.title.setText("");
				}

				if (card.getFamilyName() != null && card.getName() != null) {
					// First letter of each part: "Ann" and "Lee" give "AL".
					holder.initials.setText(String.format("%s%s", card.getName().substring(0, 1), card.getFamilyName().substring(0, 1)));
				} else {
					holder.initials.setText("");
				}

				// Only the first organization is shown; a null or empty entry clears the text.
				if(card.getOrganizations() != null && card.getOrganizations().size() > 0) {
					final String company = card.getOrganizations().get(0);
					if (company != null && !company.isEmpty()) {
						holder.organization.setText(card.getOrganizations().get(0));
					} else {
						holder.organization.setText("");
					}
				} else {
					holder.organization.setText("");
				}


				// The call button appears only when the card has at least one phone number.
				if (card.getPhoneNumbers() != null && !card.isPhonesListEmpty()) {
					holder.callButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// With several numbers the user picks one in a dialog; with exactly
							// one it is dialed at once. ACTION_DIAL opens the dialer with the
							// number filled in and does not place the call.
							if (card.hasPhonesListMoreThan1Element()) {
								// Multiple phones
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(getActivity().getString(R.string.bcard_choose_phone));
								// Copied into an array so the dialog's which index picks the
								// matching number.
								final String[] numbers = card.getPhoneNumbers().toArray(new String[card.getPhoneNumbers().size()]);
								if (numbers.length > 0) {
									builder.setItems(numbers, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", numbers[which], null));
												startActivity(callIntent);
											} catch (ActivityNotFoundException ex) {
												Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
											}
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							} else if (card.hasPhonesListOnly1Element()) {
								final String number = card.getPhoneNumbers().get(0);
								if (number != null && number.length() > 0) {
									try {
										Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
										startActivity(callIntent);
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					});

					holder.callButton.setVisibility(View.VISIBLE);
				} else {
					holder.callButton.setVisibility(View.GONE);
				}

				// Same pattern as phones: one address opens a mail app directly, several open a
				// chooser dialog.
				if(card.getEmails() != null && !card.isEmailsListEmpty()) {
					holder.emailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							if(card.hasEmailsListOnly1Element()) {
								final String email = card.getEmails().get(0);
								if(email != null && !email.isEmpty()) {
									try {
										// ACTION_SENDTO with a mailto URI limits the target to
										// mail apps.
										Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", email)));
										startActivity(intent);
									} catch (ActivityNotFoundException ex) {
										Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
									}
								}
							} else if(card.hasEmailsListMoreThan1Element()) {
								// Multiple emails
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(getActivity().getString(R.string.bcard_choose_email_address));
								final String[] emails = card.getEmails().toArray(new String[card.getEmails().size()]);
								if(emails.length > 0) {
									builder.setItems(emails, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", emails[which])));
												startActivity(intent);
											} catch (ActivityNotFoundException ex) {
												Toast.makeText(getContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
											}
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							}

						}
					});
					holder.emailButton.setVisibility(View.VISIBLE);
				} else {
					holder.emailButton.setVisibility(View.GONE);
				}

				holder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Writes the card's originally scanned vCard text to one fixed file in
							// the app's external files directory, overwritten on every share.
							File file = new File(getActivity().getExternalFilesDir(null), "generated.vcf");
							FileWriter fileWriter;
							fileWriter = new FileWriter(file);
							fileWriter.write(card.getOriginalScannedVcard());
							fileWriter.close();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// The authority is the package name plus ".fileprovider" and has to
							// match the provider declared for the app, or getUriForFile throws.
							Uri pathUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() +
									".fileprovider", file);
							// Lets the receiving app read the content URI without holding storage
							// permission.
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(pathUri, "text/x-vcard");
							startActivity(intent);
						} catch (IOException e) {
							AppLog.verbose("BcardsListFragment", e.getMessage());
						}

					}
				});
			}

			// Set outside the null-card check, so every row gets a delete listener bound to its
			// current card.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Skips the dialog when the activity is gone or finishing, where showing it
					// would fail.
					if(getActivity() != null && ! getActivity().isFinishing()) {
						new AlertDialog.Builder(getActivity())
								.setTitle(getActivity().getString(R.string.bcard_delete_bcard))
								.setMessage(getActivity().getString(R.string.bcard_are_you_sure))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Removes the card from storage, then reloads so its row
										// disappears.
										new BcardsStorage().delete(getContext(), congress, card);
										new LoadBcardsTask().execute();
									}
								})
								.setNegativeButton(android.R.string.no, null).show();
					}
				}
			});

			return view;
		}
	}

	/**
	 * Asynchronous task which loads the business cards list to the ListView adapter.
	 */
	private class LoadBcardsTask extends AsyncTask<Void,Void,List<BusinessCard> > {
		@Override
		protected List<BusinessCard>  doInBackground(Void... params) {
			// Without an activity the task returns null, which onPostExecute shows as the
			// empty-list text.
			FragmentActivity activity = getActivity();
			if(activity == null) {
				return null;
			}
			cards = new BcardsStorage().load(activity, congress);
			return cards;
		}

		/**
		 * Runs on the main thread before loading, hiding the list and empty text behind the
		 * progress bar.
		 */
		protected void onPreExecute() {
			emptyText.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(List<BusinessCard>  result) {
			cards = result;
			// A non-empty result makes the adapter redraw its rows; null or an empty list shows
			// the empty-list text instead.
			if (cards != null && cards.size() != 0) {
				adapter.notifyDataSetChanged();
				emptyText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			}
		}

	}

}
