/*
 * Builds and shows a custom rating dialog for the main fragment and records in AppSettings that
 * the offer was shown. The static rated flag picks the layout. While it is false, a rate button
 * marks the app rated, calls the fragment's openPlayStore and sends an analytics event. Once it is
 * true, a star bar is shown instead and routes the user by score.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.Localizer;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.settings.storage.AppSettings;

public class RateDialog implements DialogInterface.OnClickListener {

	/**
	 * Static, so it is shared by all instances, and show reads it on each call.
	 */
	public static boolean rated = false;

	/**
	 * The bar calls openPlayStore for a star score at or above this; below it, the fragment's
	 * support email is opened. A score of 3.5 goes to email.
	 */
	private int threshold = 4;

	private AlertDialog dialog;

	private final MainFragment fragment;

	private View.OnClickListener rateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppSettings.markRated();
			fragment.openPlayStore();
			sendVote(true);
		}
	};

	public RateDialog (MainFragment fragment) {
		this.fragment = fragment;
	}

	public void release () {
	}

	public void show(boolean firstImpression) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.five_star_dialog_layout, null);
		Button rateButton = view.findViewById(R.id.rate_button);
		if (!rated) {
			rateButton.setText(Localizer.get("Rate YoWindow"));
			rateButton.setOnClickListener(rateClickListener);
		} else {
			rateButton.setVisibility(View.GONE);
		}

		// Setup the rating bar
		RatingBar ratingBar = view.findViewById(R.id.ratingBar);
		if (rated) {
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// The event label is always yes here, whatever the score.
					sendVote(true);
					if (rating >= threshold) {
						AppSettings.markRated();
						fragment.openPlayStore();
					} else {
						fragment.sendSupportEmail();
					}
					AppSettings.setVoteOfferShown(true);
					// hide closes the dialog rather than dismissing it. The dialog field is set in
					// show before the user can touch the bar.
					dialog.hide();
				}
			});
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
		}
		
		String thanks = Localizer.get("Thank you!") + " :-)"; 
		((TextView)view.findViewById(R.id.text_thanks)).setText(thanks);
		
		builder.setView(view);

		dialog = builder.create();
		dialog.show();

		// The offer is marked shown as soon as the dialog appears, whether or not the user acts.
		AppSettings.setVoteOfferShown(true);
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.hide();
	}

	private void sendVote(boolean rate) {
		HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder();
		// Category Action, action voteOffer, and a label of yes or no taken from the flag.
		evt.setCategory("Action").setAction("voteOffer").setLabel(rate ? "yes" : "no");
		Host.getInstance().getTracker().send(evt.build());
	}

	/**
	 * The dialog builder and the inflater use the fragment's activity as their context.
	 */
	private MainActivity getActivity() {
		return fragment.getMainActivity();
	}
}
