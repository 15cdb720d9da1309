/*
 * Fetches a host's performance figures over the network on every resume and fills a dashboard with
 * response speed, review stars, a booking confirmation bar, unresponded-message envelopes, a
 * positive-reply panel and cancellations. onResume sends the request with this fragment as both
 * listeners. onResponse wraps the result in OpportunitiesUIData, stores it, updates each section
 * through helper methods, and hides the overlay last. onErrorResponse clears the stored data and
 * shows a no-internet panel. Views are looked up through the activity field, which onDestroy
 * nulls, so callbacks that arrive later return without touching views; onSyncFinished redraws only
 * the positive-reply panel from the last stored data.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.CheckinsCheckoutsActivity;
import com.talranex.mobile.hosts.android.activities.EnquiriesAndBookingsActivity;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.PropertiesDaoUtil;
import com.talranex.mobile.hosts.android.representations.Opportunities;
import com.talranex.mobile.hosts.android.representations.OpportunitiesUIData;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.OpportunitiesRequester;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

public class OpportunitiesFragment extends BaseSyncFragment implements Response.Listener<Opportunities>, Response.ErrorListener {

    private static final String TAG = OpportunitiesFragment.class.getSimpleName();

    private OpportunitiesUIData opportunitiesData = null;
    /**
     * Set in onCreateView and nulled in onDestroy; the network and sync callbacks check it before
     * touching any view.
     */
    Activity activity = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        
        View view = inflater.inflate(R.layout.layout_opportunities, container, false);
        
        //Retrieving the parent layout
        LinearLayout parent = (LinearLayout)view.findViewById(R.id.opportunities_area);
        //Retrieving the view to be overlayed
        
        ScrollView childScroll = (ScrollView)view.findViewById(R.id.opportunities_data);
        //Wrapping the data view with the overlay layout
        wrapWithOverlay(inflater, parent, childScroll);

        return view;
    }
   
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
    	
    	// The buttons are found through the activity rather than the fragment view. Three of them
    	// open EnquiriesAndBookingsActivity on a named tab, and one opens the check-ins screen.
    	Button respondEverythingBtn = (Button)activity.findViewById(R.id.opportunities_respond_everything);
        Button respondInboxBtn = (Button)activity.findViewById(R.id.opportunities_respond_messages_inbox);
        Button confirmBookingsBtn = (Button)activity.findViewById(R.id.opportunities_confirm_bookings_button);
        View replyingPositiveBtn = activity.findViewById(R.id.opportunities_replying_positive_btn);

        respondEverythingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button and the inbox button below both open the "bookings_conf" tab; only
                // the tracked event differs.
                viewConversations("bookings_conf");
                AppUtils.trackEvent(getString(R.string.event_opp_click_resp_all));
            }
        });

        //Respond to messages, goes to Conversations overview
        respondInboxBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewConversations("bookings_conf");
                AppUtils.trackEvent(getString(R.string.event_opp_click_conf_rate));
            }
        });

        //Confirm bookings, goes to Checkins/Checkouts
        confirmBookingsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(activity, CheckinsCheckoutsActivity.class);
                startActivity(i);
                AppUtils.trackEvent(getString(R.string.event_opp_click_resp_rate));
            }
        });

        //Reply positively, goes to conversations overview, inquiries tab
        replyingPositiveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewConversations("enquiries_new");
                AppUtils.trackEvent(getString(R.string.event_opp_click_pos_rep));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A false result means no request went out, so the no-internet panel is shown at once.
        // Otherwise a loading indicator covers the area until onResponse or onErrorResponse
        // replaces it.
        boolean requestSent = OpportunitiesRequester.
                sendOpportunitiesRequest(activity , AppUtils.getCurrentUser(activity), this, this);

		if (requestSent) {
			showLoadingIn(activity.findViewById(R.id.opportunities_area));
		} else {
			showNoInternet();
		}

    }

    private void viewConversations(String tab) {
        Intent intent = new Intent(activity, EnquiriesAndBookingsActivity.class);
        // The tab travels as a string extra under this key; the values passed from this class are
        // "bookings_conf" and "enquiries_new".
        intent.putExtra("com.talranex.mobile.hosts.android.extras.EXTRA_VIEW_TAB", tab);
        startActivity(intent);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity = null;
	}

    @Override
    protected final void onSyncFinished() {
        // Redraws only the positive-reply panel. That panel reads the local property table, which
        // a sync may have changed, and reuses the figures from the last response.
        if (activity != null) {
            try {
                updateReplyingPositive(opportunitiesData);
            } catch (Exception ex) {
                //Failed to update replying positive panel
            }
        }
    }

	@Override
	public void onResponse(Opportunities opportunities) {
		new StringBuilder("Received an opportunities object[").append(opportunities).append("]");

		// Stored before the activity check, so onSyncFinished can reuse the figures even when this
		// response arrives after destroy.
		opportunitiesData = new OpportunitiesUIData(opportunities);
		
		Activity activity = this.activity;
		if (activity == null) {
			return;
		}
		
		// All sections share one try block, so they run in this order, and hideOverlay at the end
		// is reached only when every section has completed.
		try {
			//----------------------------------------------------------------------------------------------------------------------------------------------------------------
			// Response speed
			OpportunitiesUIData data = opportunitiesData;
            // Index 0 holds hours and index 1 minutes, as the labels below use them. For example,
            // {3, 25} shows both parts, {30, 5} is capped to a 24-hour label, and {0, 12} shows
            // minutes only.
            long[] responseTime = data.getResponseTime();
            // A response time of zero seconds is treated as unavailable, and the placeholder panel
            // replaces the speed panel.
            boolean responseTimeObtained = (data != null) && (data.getResponseTimeInSecs() != 0);
			if (responseTimeObtained) {
				activity.findViewById(R.id.opportunities_speed_unavailable).setVisibility(View.GONE);
				activity.findViewById(R.id.opportunities_speed_panel).setVisibility(View.VISIBLE);

				//Setting values
                ImageView image = (ImageView)activity.
                        findViewById(R.id.opportunities_speed_img);
                TextView title = (TextView)activity.
                        findViewById(R.id.opportunities_speed_txt);

				// Any speed other than FAST or MEDIUM falls through to the red clock.
				if (data.getResponseSpeed().equals(OpportunitiesUIData.RESPONSE_SPEED.FAST)) {
					//Fast, green clock
					image.setImageResource(R.drawable.opportunities_clock);
				}
				else if (data.getResponseSpeed().equals(OpportunitiesUIData.RESPONSE_SPEED.MEDIUM)) {
					//Medium, amber clock
					image.setImageResource(R.drawable.opportunities_clock_amber);
				}
				else {
					//Slow, red clock
					image.setImageResource(R.drawable.opportunities_clock_red);
				}

                //Building the speed label based on time elapsed
                if (responseTime[0] != 0) {
                    //Hours, if response time is 24 hours or more show just 24 hours
                    if (responseTime[0] < 24) {
                        title.setText(getString(R.string.hours_suffix, responseTime[0])
                                + " " + getString(R.string.minutes_suffix, responseTime[1]));
                    }
                    else {
                        title.setText(getString(R.string.hours_suffix, 24));
                    }
                }
                else {
                    //Minutes only
                    title.setText(getString(R.string.minutes_suffix, responseTime[1]));
                }

			}
			else {
				activity.findViewById(R.id.opportunities_speed_unavailable).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.opportunities_speed_panel).setVisibility(View.GONE);
			}

			//----------------------------------------------------------------------------------------------------------------------------------------------------------------
			// Overall review score
			updateReviewStars(opportunitiesData);

			//----------------------------------------------------------------------------------------------------------------------------------------------------------------
			// Percentage of bookings rejected
			data = opportunitiesData;
			TextView desc = (TextView)activity.findViewById(R.id.opportunities_confirm_bookings_desc);
            LinearLayout percent = (LinearLayout)activity.findViewById(
                    R.id.opportunities_confirm_bookings_percent);
            Button confirmBtn = (Button)activity.findViewById(
                    R.id.opportunities_confirm_bookings_button);

            // Index 0 and index 1 drive three cases. When index 1 is zero, there is no bar and a
            // "none" label appears. When index 0 is zero, the "all" label is filled with index 1
            // twice and the bar is fully green. Otherwise the partial label gets both values and
            // the bar is split by the rejection percent.
            long[] bookings = data.getBookings();

            if (bookings[1] == 0) {
                percent.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);

                desc.setText(R.string.opportunities_confirming_rate_label_none);
            }
            else if (bookings[0] == 0){
                percent.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                desc.setVisibility(View.VISIBLE);

                desc.setText(getString(R.string.opportunities_confirming_rate_label_all,
                        bookings[1], bookings[1]));

                View redLine = percent.findViewById(R.id.percent_red_line);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)redLine.getLayoutParams();
                // Red weight 0 and green weight 100 make the green segment fill the whole bar.
                layout.weight = 0.0f;
                redLine.setLayoutParams(layout);

                View greenLine = percent.findViewById(R.id.percent_green_line);
                layout = (LinearLayout.LayoutParams)greenLine.getLayoutParams();
                layout.weight = 100.0f;
                greenLine.setLayoutParams(layout);
            }
            else {
                percent.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                desc.setVisibility(View.VISIBLE);

                desc.setText(getString(R.string.opportunities_confirming_rate_label_partial,
                        bookings[0], bookings[1]));

                // The two weights add up to 100, so the bar splits in proportion. A rejection of
                // 25 gives red weight 25 and green weight 75, which makes a quarter of the bar
                // red.
                int bookingsRejection = data.getBookingRejectionPercent();
                View redLine = percent.findViewById(R.id.percent_red_line);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)redLine.getLayoutParams();
                layout.weight = bookingsRejection;
                redLine.setLayoutParams(layout);
                View greenLine = percent.findViewById(R.id.percent_green_line);
                layout = (LinearLayout.LayoutParams)greenLine.getLayoutParams();
                layout.weight = 100 - bookingsRejection;
                greenLine.setLayoutParams(layout);
            }


            //----------------------------------------------------------------------------------------------------------------------------------------------------------------
            // Guests speed for reply
            updateRespondingRate(opportunitiesData);
            // The same panel update that onSyncFinished repeats after a sync.
            updateReplyingPositive(opportunitiesData);

            //----------------------------------------------------------------------------------------------------------------------------------------------------------------
			// Cancellations since last check
			data = opportunitiesData;
            ImageView imgCancel = (ImageView)activity.
                    findViewById(R.id.opportunities_cancellations_img);
            TextView descCancel = (TextView)activity.
                    findViewById(R.id.opportunities_cancellations_description);
            TextView numCancel = (TextView)activity.
                    findViewById(R.id.opportunities_cancellations_number);
            TextView typeCancel = (TextView)activity.
                    findViewById(R.id.opportunities_cancellations_name);

            // The number is shown for every count, including zero.
            numCancel.setText(String.valueOf(data.getCancellations()));

            // Zero gets the green tick and the "clear" text, exactly one gets the singular text,
            // and any larger count gets the plural text. Both non-zero cases use the cancel image.
            if (data.getCancellations() == 0) {
                //green tick, nobody has cancelled
                imgCancel.setImageResource(R.drawable.opportunities_green_tick);
                descCancel.setText(getString(R.string.opportunities_cancellations_text_clear));
            }
            else if (data.getCancellations() == 1){
                //red cross, code for cancellation, singular
                imgCancel.setImageResource(R.drawable.opportunities_cancel);
                descCancel.setText(getString(R.string.opportunities_cancellations_text_cancelled_singular, data.getCancellations()));
            }
            else {
                //red cross, code for cancellation, plural
                imgCancel.setImageResource(R.drawable.opportunities_cancel);
                descCancel.setText(getString(R.string.opportunities_cancellations_text_cancelled_plural, data.getCancellations()));
            }

            // The unit label is singular only at exactly one, so zero reads as plural.
            if (data.getCancellations() == 1) {
                typeCancel.setText(getString(R.string.cancellation));
            }
            else {
                typeCancel.setText(getString(R.string.cancellations));
            }


			// Removes the loading overlay only after every section above has been drawn.
			hideOverlay();
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		// Stays "-" when the error carries no network response, so there is no HTTP status to
		// report.
		String statusCode = "-";
		if (volleyError != null && volleyError.networkResponse != null) {
			statusCode = String.valueOf(volleyError.networkResponse.statusCode);
		}
		new StringBuilder("HTTP request failed with response code[").append(statusCode)
				.append("] and message[").append(volleyError.getMessage()).append("]");

		// Cleared so that onSyncFinished does not redraw the panel from figures of an earlier
		// response.
		opportunitiesData = null;

		if (activity != null) {
			showNoInternet();
		}
	}

	private void updateReviewStars(OpportunitiesUIData data) {
		LinearLayout stars = (LinearLayout)activity.
                findViewById(R.id.opportunities_review_stars);
        //Assignation of elements
        ImageView[] starViews = {(ImageView)stars.findViewById(R.id.review_score_star1),
                (ImageView)stars.findViewById(R.id.review_score_star2),
                (ImageView)stars.findViewById(R.id.review_score_star3),
                (ImageView)stars.findViewById(R.id.review_score_star4),
                (ImageView)stars.findViewById(R.id.review_score_star5)
        };
        TextView desc_review = (TextView)activity.
                findViewById(R.id.opportunities_review_txt);

        // A score of zero means the data object had no score. All five stars are then drawn black
        // at 20% alpha with the "unavailable" label.
        int rating = data.getReviewScores();

        if (rating == 0) {
            //OpportunitiesUIData object could not retrieve the score
            for (int i = 0; i < 5; i++) {
                starViews[i].setImageResource(R.drawable.opportunities_star_black);
                AppUtils.setViewAlpha(starViews[i], 0.2f);
            }

            desc_review.setText(getString(R.string.opportunities_review_score_label_unavailable));
        }
        else {
            // The label reads as the rating out of 5.
            desc_review.setText(getString(R.string.opportunities_review_score_label, rating, 5));

            for (int i = 0; i < 5; i++) {
                AppUtils.setViewAlpha(starViews[i], 1.0f);
                // The first `rating` stars are white and the rest black, so a rating of 3 gives
                // three white stars and two black ones.
                if (i + 1 <= rating) {
                    starViews[i].setImageResource(R.drawable.opportunities_star_white);
                }
                else {
                    starViews[i].setImageResource(R.drawable.opportunities_star_black);
                }
            }
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateRespondingRate(OpportunitiesUIData data) {
		//Envelopes, from 0 to 100 (in increases of 10), unresponded messages ratio
        int ratio = (int)Math.round(data.getUnrespondedMessagesPercent());
        TextView desc = (TextView)activity.
                findViewById(R.id.opportunities_respond_guest_percent);
        LinearLayout envLayout = (LinearLayout)activity.
                findViewById(R.id.opportunities_respond_guest_panel);

        ImageView[] env = {(ImageView)envLayout.
                findViewById(R.id.respond_env1),
                (ImageView)envLayout.findViewById(R.id.respond_env2),
                (ImageView)envLayout.findViewById(R.id.respond_env3),
                (ImageView)envLayout.findViewById(R.id.respond_env4),
                (ImageView)envLayout.findViewById(R.id.respond_env5),
                (ImageView)envLayout.findViewById(R.id.respond_env6),
                (ImageView)envLayout.findViewById(R.id.respond_env7),
                (ImageView)envLayout.findViewById(R.id.respond_env8),
                (ImageView)envLayout.findViewById(R.id.respond_env9),
                (ImageView)envLayout.findViewById(R.id.respond_env10)};

        // With no unresponded messages, the label shows 100 with the "responded" wording;
        // otherwise it shows the unresponded ratio.
        if (ratio == 0) {
            //WIN! All enquiries are responded
            desc.setText("100" + getString(R.string.opportunities_responding_rate_responded));
        }
        else {
            desc.setText(ratio + getString(R.string.opportunities_responding_rate_unresponded));
        }

        // Stays -1 when no envelope is drawn open, which happens at ratio 0 and at ratio 100. The
        // label then keeps a zero left margin.
        int openRed = -1;

        // Envelope i covers the range ((i-1)*10, i*10]. With ratio 35, envelopes 1-3 are closed
        // red, envelope 4 is open red (openRed = 3) and envelopes 5-10 are green. With ratio 30,
        // envelope 3 is open red and envelope 4 is green, because 30 is not above its minimum of
        // 30.
        for (int i = 1; i < 11; i ++) {
            //Depending on the ratio value, filling envelopes
            int minRatio = (i - 1) * 10;
            int maxRatio = i * 10;

            if (ratio == 0 || ratio <= minRatio) {
                //Always green if no unresponded messages are found
                env[i - 1].setImageResource(R.drawable.response_green_envelope);
            }
            else if (ratio == 100 || ratio > maxRatio) {
                //Range fully unresponded, closed red envelope
                env[i - 1].setImageResource(R.drawable.response_red_envelope);
            }
            else if (ratio > minRatio && ratio <= maxRatio) {
                //Just a few unresponded messages, open red for last env
                openRed = i - 1;
                env[i - 1].setImageResource(R.drawable.response_red_envelope_open);
            }

        }

        //Moving the text label to the envelope
        int width = AppUtils.getScreenSize(activity)[0];

        //Forcing a measure pass so the label width is known
        LinearLayout measurement = (LinearLayout)desc.getParent();
        // Forces a measure pass on the label's row, so the text width read below reflects the
        // current text.
        measurement.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY));
        measurement.layout(0, 0, 0, 0);

        int marginWidth = getResources().
                getDimensionPixelSize(R.dimen.opportunities_views_margin);

        // The usable width is the screen width minus the view margin on both sides, and the ten
        // envelopes share it equally.
        width -= 2 * marginWidth;
        int textWidth = AppUtils.getTextWidth(desc) + 4; //Fixing small cut
        float left = 0.0f;
        if (openRed != -1) {
            //Getting initial margin from the open envelope position
            float position = width / 10.0f * openRed + getResources().
                    getDimensionPixelSize(R.dimen.opportunities_envelope_offset);

            if (position > 0.0f) {
                if (textWidth + position > width) {
                    position = width - textWidth;
                }

                left = position;
            }
        }
        LinearLayout.LayoutParams layElem = (LinearLayout.LayoutParams) desc.getLayoutParams();
        // Setting the new left margin
        layElem.leftMargin= (int) Math.floor(left);
        desc.setLayoutParams(layElem);
	}

    private void updateReplyingPositive(OpportunitiesUIData data) {
        // Starts true, so when no published properties exist the panel is hidden. If a
        // SQLException occurs, the flag keeps whatever value it had reached before the failure.
        boolean allAutoBookable = true;

        // Paired with the releaseHelper in finally. OrmLite counts these calls, so each getHelper
        // needs exactly one release, even when the panel below fails.
        DatabaseHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        try {
            for (Property property : PropertiesDaoUtil.getPublishedProperties(databaseHelper.getPropertiesDao())) {
                // Once one published property is not direct-bookable, the flag stays false and the
                // panel is shown.
                allAutoBookable = allAutoBookable && property.isDirectBookable();
            }
        } catch (SQLException ex) {
        } finally {
            OpenHelperManager.releaseHelper();
        }

        if (allAutoBookable) {
            activity.findViewById(R.id.view_reply_positive).setVisibility(View.GONE);
        }
        else {
            //Loading values
            activity.findViewById(R.id.view_reply_positive).setVisibility(View.VISIBLE);
            // The declined percentage is rounded. Zero gives the "accepted" text at 100 and a
            // fully green bar; any other value sets the red weight to that value and the green
            // weight to the rest of 100.
            int declined = (int)Math.round(data.getDeclinedEnquiriesPercent());
            //Linking fields
            TextView desc = (TextView)activity.
                    findViewById(R.id.opportunities_replying_positive_desc);
            LinearLayout percent = (LinearLayout)activity.
                    findViewById(R.id.opportunities_replying_positive_percent_line);

            if (declined == 0) {
                //All enquiries accepted
                desc.setText(getString(R.string.opportunities_replying_positive_accepted, 100));

                View redLine = percent.findViewById(R.id.percent_red_line);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)redLine.getLayoutParams();
                layout.weight = 0.0f;
                redLine.setLayoutParams(layout);
                View greenLine = percent.findViewById(R.id.percent_green_line);
                layout = (LinearLayout.LayoutParams)greenLine.getLayoutParams();
                layout.weight = 100.0f;
                greenLine.setLayoutParams(layout);
            }
            else {
                //Not fully positive replying
                desc.setText(getString(R.string.opportunities_replying_positive_denied, declined));

                View redLine = percent.findViewById(R.id.percent_red_line);
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)redLine.getLayoutParams();
                layout.weight = (float)declined;
                redLine.setLayoutParams(layout);
                View greenLine = percent.findViewById(R.id.percent_green_line);
                layout = (LinearLayout.LayoutParams)greenLine.getLayoutParams();
                layout.weight = 100 - declined;
                greenLine.setLayoutParams(layout);
            }

            // The count of new enquiries comes from the local conversation data and is drawn as a
            // badge on the reply button.
            int newEnquiries = ConversationsDaoUtil.getNewEnquiries();

            //Number of new messages on button
            TextView newEnquiriesLabel = (TextView)activity.findViewById(R.id.opportunities_unreplied_counter);

            AppUtils.setBadgeCount(newEnquiries, newEnquiriesLabel);

            // When setBadgeCount leaves the counter GONE, the button text is centred so it does
            // not sit beside an empty gap.
            if (newEnquiriesLabel.getVisibility() == View.GONE) {
                //Centering the button text
                TextView centeredText = (TextView)activity.findViewById(
                        R.id.opportunities_btn_text);
                centeredText.setGravity(Gravity.CENTER);
            }
        }
    }

	/**
	 * Works through the fragment's own view rather than the activity. The catch absorbs a call
	 * made after that view is gone, when getView returns null.
	 */
	private void showNoInternet() {
        try {
            hideOverlay();
            getView().findViewById(R.id.opportunities_data).setVisibility(View.GONE);
            TextView noData = ((TextView) getView().findViewById(
                    R.id.opportunities_no_data_text));
            noData.setText(R.string.opportunities_no_internet);
            // Hides the data scroll and shows the no-data panel with the no-internet text in its
            // place.
            getView().findViewById(R.id.opportunities_no_data).setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
        }
	}

}
