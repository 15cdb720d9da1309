/*
 * Lets a host propose an alternative offer for a conversation: a property, check-in and check-out
 * dates and a price, checked locally and priced by the server. onCreateView reads the booking or
 * booking message from the arguments, builds the views and animations, then runs the first
 * estimate. Each change of property, date or price, and each finished sync, goes through
 * validateOffer and fetchOfferEstimate. These switch between three panels: a loading view, a
 * blocker message, or the offer holder with prices. Only the offer holder sets canSubmit, which
 * the done button needs before it saves the message, queues it for sync and returns it to the
 * calling activity.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talranex.mobile.hosts.android.DateChangeListener;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewBookingMessagesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AlternativeOffer;
import com.talranex.mobile.hosts.android.representations.Booking;
import com.talranex.mobile.hosts.android.representations.BookingMessage;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.NewBookingMessage;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.util.AlternativeOfferRequest;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.PublishedPropertiesLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlternativeOfferFragment extends BaseSyncFragment implements DateChangeListener,
    AsyncTaskCallbacks.AsyncTaskListener {
  private static final String logTag = AlternativeOfferFragment.class
      .getSimpleName();
  /**
   * Integer codes for the outcome of offer checks, stored in validationState; validateOffer stores
   * 0 when every check passes and one of these codes for each failure it finds.
   */
  static final class OfferState {
    public static final int valid = 1;
    public static final int missingCheckIn = 2;
    public static final int missingCheckOut = 3;
    public static final int sameDates = 4;
    public static final int notAvailable = 5;
    public static final int propertyTooSmall = 6;
    public static final int priceZero = 7;
    public static final int error = 8;

    protected OfferState() {
    }

    public static final int[] allStates = new int[] {valid,
        missingCheckIn, missingCheckOut, sameDates, notAvailable,
        propertyTooSmall, priceZero, error};
  }
  private PublishedPropertiesLoader loadTask;
  private Conversation conversation;
  private ArrayAdapter<Property> propertyAdapter;
  private Spinner propertySpinner;
  private Property selectedProperty;
  private int guestCount;

  private Date checkInDate;
  private Date checkOutDate;
  private TextView checkInView;
  private TextView checkOutView;
  private TextView receiveAmountView;
  private TextView guestAmountView;
  private View offerHolder;
  private Button blockerButton;
  private View requestView;
  private Animation blockerShowAnim;
  private Animation blockerHideAnim;
  private Animation requestShowAnim;
  private Animation requestHideAnim;
  private DatabaseHelper databaseHelper;
  private String currencyCode;
  /**
   * Gate for the done button: set true only by showOfferHolder, and cleared by showBlocker and at
   * the start of every estimate fetch.
   */
  private boolean canSubmit = false;
  /**
   * Whole-number amount the host would receive, stored by updatePrices and the price dialog; it
   * goes into the submitted message and seeds the price dialog.
   */
  private double offerPrice;
  /**
   * Result of the last check: 0 when the offer passed, otherwise an OfferState code.
   */
  private int validationState;

  @Override
  public void onAsyncTaskCancelled(final Object taskResult) {
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onAsyncTaskCompleted(final Object loadedProperties) {

    // The loader hands back its result as Object; it is treated as the list of published
    // properties.
    final List<Property> properties = (List<Property>) loadedProperties;

    // if properties was null don't bother
    if (null != properties) {

      // remember current spinner selection
      final int oldPosition = propertySpinner.getSelectedItemPosition();
      final Property selProp = propertyAdapter.getItem(oldPosition);
      propertyAdapter.clear();

      for (final Property p : properties) {
        // Only properties that can hold the booking's guests are listed, e.g. with 4 guests a
        // property with maximum capacity 3 is dropped.
        if (p.getMaximumCapacity() >= guestCount) {
          propertyAdapter.add(p);
        }
      }
      // restore previous selection
      if (null != selProp) {
        final int size = propertyAdapter.getCount();
        for (int n = 0; n < size; ++n) {
          // Matched by server id, since the loader returns new Property instances.
          if (propertyAdapter.getItem(n).getServerId() == selProp
              .getServerId()) {
            // selectedProperty keeps the old instance, whose server id matches this item, so the
            // item-selected listener does not fetch a new estimate.
            propertySpinner.setSelection(n);
            return;
          }
        }
      }
      // The old property was filtered out: the first one listed is shown, so it is the one offered.
      if (propertyAdapter.getCount() > 0) {
        propertySpinner.setSelection(0);
        selectedProperty = propertyAdapter.getItem(0);
        fetchOfferEstimate();
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {

    final View layout = inflater.inflate(
        R.layout.view_offer_alternative, container, false);

    if (null == databaseHelper) {
      databaseHelper = OpenHelperManager.getHelper(getActivity(),
          DatabaseHelper.class);
    }
    // The Booking and BookingMessage arguments are alternatives; when no booking is passed, the
    // booking message must be present because its guests, dates and currency are read below.
    conversation = getArguments().getParcelable(
        "com.talranex.mobile.hosts.android.extras.CONVERSATION");
    final Property property = getArguments().getParcelable(
        "com.talranex.mobile.hosts.android.extras.PROPERTY");
    final Booking originalBooking = getArguments().getParcelable(
        "com.talranex.mobile.hosts.android.extras.BOOKING");
    final BookingMessage originalBookingMessage = getArguments()
        .getParcelable("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE");

    // Until the loader finishes, the spinner lists only the property passed in, so the screen
    // works with it at once.
    final List<Property> properties = new ArrayList<Property>();
    properties.add(property);
    // The loader reports back through onAsyncTaskCompleted, which refills the adapter created
    // below; onDestroy detaches and cancels it.
    loadTask = AppUtils.executeAsyncTask(new PublishedPropertiesLoader(
        getActivity(), this), new Void[0]);

    propertySpinner = (Spinner) layout
        .findViewById(R.id.property_selector);
    propertyAdapter = new ArrayAdapter<Property>(getActivity(),
        R.layout.layout_property_in_spinner, properties);
    propertyAdapter
        .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    propertySpinner.setAdapter(propertyAdapter);

    // Finds the passed property's position by server id; with the single-item starting list this
    // is position 0.
    int n = 0;
    for (final Property p : properties) {
      if (p.getServerId() == property.getServerId()) {
        propertySpinner.setSelection(n);
        break;
      }
      ++n;
    }

    propertySpinner
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

          @Override
          public void onItemSelected(final AdapterView<?> parent,
              final View view, final int position, final long id) {
            // A first selection only records the property; a later pick with a different server id
            // fetches a new estimate. Because selectedProperty is set before onCreateView returns,
            // the spinner's first callback does not fetch twice.
            if (null != selectedProperty
                && selectedProperty.getServerId() != propertyAdapter
                    .getItem(position).getServerId()) {
              selectedProperty = propertyAdapter.getItem(position);
              fetchOfferEstimate();
            } else if (null == selectedProperty) {
              selectedProperty = propertyAdapter.getItem(position);
            }
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {
          }
        });

    checkInView = (TextView) layout.findViewById(R.id.checkin_time);
    checkOutView = (TextView) layout.findViewById(R.id.checkout_time);
    receiveAmountView = (TextView) layout
        .findViewById(R.id.money_receive);
    guestAmountView = (TextView) layout.findViewById(R.id.money_guest);
    offerHolder = layout.findViewById(R.id.offer_holder);

    if (null != originalBooking) {
      guestCount = originalBooking.getNumberOfGuests();
      checkInDate = originalBooking.getCheckInDate();
      checkOutDate = originalBooking.getCheckOutDate();
      currencyCode = originalBooking.getCurrencyCode();
    } else {
      guestCount = originalBookingMessage.getNumberOfGuests();
      checkInDate = originalBookingMessage.getCheckInDate();
      checkOutDate = originalBookingMessage.getCheckOutDate();
      currencyCode = originalBookingMessage.getCurrencyCode();
    }

    final String checkInTime = DateFormatter
        .formatSlashDate(checkInDate);
    final String checkOutTime = DateFormatter
        .formatSlashDate(checkOutDate);

    checkInView.setText(checkInTime);
    checkInView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View clicked) {
        final DatePickerFragment dialog = new DatePickerFragment(
            AlternativeOfferFragment.this, true);

        // create calendar for bounds check
        final Calendar today = AppUtils.createUtcCalendar();
        // The picker may not go before the current UTC day and has no upper bound.
        dialog.setLimits(today.getTime(), null);

        // The picker opens on the existing check-in date, else on the check-out date, else on
        // today.
        if (null != checkInDate) {
          today.setTime(checkInDate);
        } else if (null != checkOutDate) {
          today.setTime(checkOutDate);
        }

        final Bundle args = new Bundle(3);
        // Calendar.MONTH is zero-based, so March is passed as 2; the day of month is passed under
        // the third key.
        args.putInt("time_dialog_extra_year",
            today.get(Calendar.YEAR));
        args.putInt("time_dialog_extra_month",
            today.get(Calendar.MONTH));
        args.putInt("time_dialog_extra_minute",
            today.get(Calendar.DAY_OF_MONTH));
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), "offer_checkin");
      }
    });
    checkOutView.setText(checkOutTime);
    checkOutView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View clicked) {
        final DatePickerFragment dialog = new DatePickerFragment(
            AlternativeOfferFragment.this, false);
        // create calendar for bounds check
        final Calendar today = AppUtils.createUtcCalendar();
        dialog.setLimits(today.getTime(), null);

        // set default cal time to checkOut or checkIn
        if (null != checkOutDate) {
          today.setTime(checkOutDate);
        } else if (null != checkInDate) {
          today.setTime(checkInDate);
        }

        // set fragment args
        final Bundle args = new Bundle(3);
        args.putInt("time_dialog_extra_year",
            today.get(Calendar.YEAR));
        args.putInt("time_dialog_extra_month",
            today.get(Calendar.MONTH));
        args.putInt("time_dialog_extra_minute",
            today.get(Calendar.DAY_OF_MONTH));
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), "offer_checkout");
      }
    });

    final View cancelButton = layout.findViewById(R.id.offer_cancel);

    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View clicked) {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
      }
    });

    final EditText messageEditText = (EditText) layout
        .findViewById(R.id.alt_offer_message_to_guest);
    final View doneButton = layout.findViewById(R.id.offer_ok);

    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View clicked) {
        // Taps are ignored while loading or while a blocker is shown, so only an offer whose
        // prices are on screen can be sent.
        if (canSubmit) {

          final String text = messageEditText.getText().toString();
          // An empty message to the guest is sent as null.
          final String message = "".equals(text) ? null : text;

          // Uses the rounded offerPrice and the current dates and property, i.e. the values the
          // last estimate or manual price was shown for.
          final NewBookingMessage newMessage = new NewBookingMessage(
              conversation, selectedProperty
              .getServerId(), offerPrice, message,
              checkInDate, checkOutDate);

          final BookingMessage finalMessage = new BookingMessage(
              newMessage);

          final Intent data = new Intent();
          data.putExtra("com.talranex.mobile.hosts.android.extras.BOOKING_MESSAGE",
              (Parcelable) finalMessage);

          AppUtils.trackEvent(getString(R.string.event_alternative_offer_made));

          // save message created by user in database
          NewBookingMessagesDaoUtil
              .createNewBookingMessageAndSync(
                  databaseHelper
                  .getNewBookingMessagesDao(),
                  newMessage, clicked
                  .getContext());

          getActivity().setResult(Activity.RESULT_OK, data);
          getActivity().finish();
        }
      }
    });

    final View priceButton = layout.findViewById(R.id.money_edit);
    priceButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View clicked) {
        final EditText text = new EditText(getActivity());
        TypefaceUtils.applyFonts(clicked.getContext(), text);
        // Number input accepts digits only, so a manual price is always a whole amount.
        text.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The dialog starts from the current offer price with its fraction cut off, e.g. 120.0
        // shows as 120, with the cursor after the last digit.
        final String priceStr = String.valueOf((int) offerPrice);
        text.setText(priceStr);
        text.setSelection(priceStr.length());

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
            getActivity());
        alertBuilder
        .setTitle(R.string.you_would_receive)
        .setView(text)
        .setPositiveButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {

          @Override
          public void onClick(
              final DialogInterface dialog,
              final int which) {

            // Empty or unparsable input keeps price at 0 and ends in the price-zero blocker below.
            long price = 0;
            try {
              price = Long.valueOf(text
                  .getText().toString());
            } catch (final Exception e) {
              // NFE or other, no biggie
            }

            final double receiveAmount = price;
            final String currencyCode = AlternativeOfferFragment.this.currencyCode;

            // A manual price is applied only when the property and dates pass; validateOffer also
            // clears the shown prices, sets offerPrice to 0 and cancels any pending estimate, so a
            // late server reply cannot overwrite this price.
            if (validateOffer()) {

              // Must follow validateOffer, which has just set offerPrice to 0.
              offerPrice = Math.round(receiveAmount);

              if (receiveAmount > 0.01) {

                // The guest pays the host amount plus the property's commission percentage,
                // rounded; e.g. 100 with a 15 percent commission gives round(100 + 15) = 115.
                final double guestAmount = Math
                    .round(receiveAmount
                        + receiveAmount
                        * (selectedProperty
                            .getBaseBookingCommission() / 100.0));

                // The local currencyCode copies the field, so both branches format with the
                // fragment's own currency code.
                if (null == currencyCode) {
                  receiveAmountView
                  .setText(AppUtils
                      .formatPrice(
                          Math
                          .round(receiveAmount),
                          AlternativeOfferFragment.this.currencyCode));
                  guestAmountView
                  .setText(AppUtils
                      .formatPrice(
                          guestAmount,
                          AlternativeOfferFragment.this.currencyCode));
                } else {
                  receiveAmountView
                  .setText(AppUtils
                      .formatPrice(
                          Math
                          .round(receiveAmount),
                          currencyCode));
                  guestAmountView
                  .setText(AppUtils
                      .formatPrice(
                          guestAmount,
                          currencyCode));
                }
                showOfferHolder();

              } else {
                receiveAmountView.setText("");
                guestAmountView.setText("");
                showBlocker(getString(R.string.alternative_offer_price_zero));
                // The zero price is recorded as this screen's state, although no server request
                // was made.
                validationState = OfferState.priceZero;
              }
            }
          }
        }).setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {

          @Override
          public void onClick(
              final DialogInterface dialog,
              final int which) {
          }
        }).show();
      }
    });

    // Applies the app's fonts to every view in the inflated layout.
    TypefaceUtils.applyFonts(inflater.getContext(), layout);

    requestView = layout.findViewById(R.id.offer_request);
    requestShowAnim = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_up);
    // Each animation gets its listener here, and resetAnimations reattaches the same pairing every
    // time it runs.
    requestShowAnim.setAnimationListener(requestShowListener());
    requestHideAnim = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_down);
    requestHideAnim.setAnimationListener(requestHideListener());

    blockerButton = (Button) layout.findViewById(R.id.offer_blocker);
    blockerShowAnim = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_up);
    // Sliding the blocker up ends by hiding the offer holder and the loading view, so only the
    // blocker stays visible.
    blockerShowAnim.setAnimationListener(offerHideListener());
    blockerHideAnim = AnimationUtils.loadAnimation(getActivity(),
        R.anim.slide_down);
    blockerHideAnim.setAnimationListener(blockerHideListener());

    // Must come after all views and animations are set up, because the first estimate shows panels
    // and fills price labels.
    selectedProperty = property;
    fetchOfferEstimate();

    return layout;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Drops any estimate request still queued under this fragment's tag, so no reply reaches views
    // that are gone.
    ApiClient.getRequestQueue(getActivity()).cancelAll(logTag);

    if (loadTask != null) {
      // The listener is detached before cancelling, so a finishing load cannot call back into a
      // destroyed fragment.
      loadTask.detachListener();
      loadTask.cancel(true);
    }

    // Releases the database helper taken in onCreateView, once per acquisition.
    if (null != databaseHelper) {
      databaseHelper = null;
      OpenHelperManager.releaseHelper();
    }
  }

  @Override
  protected final void onSyncFinished() {
    // Data may have changed after a sync, so the estimate is fetched again.
    fetchOfferEstimate();
  }

  /**
   * Checks the offer in a fixed order and reports only the first failure: capacity, missing
   * check-in, missing check-out, at least one night, then a check-in before the current UTC day,
   * which reuses the missing check-in message. E.g. check-in and check-out both on the 10th give 0
   * nights and sameDates. Returns true only when every check passes; in that case it shows no
   * panel and leaves that to the caller. On every call it also clears the prices and cancels
   * pending estimate requests.
   */
  private boolean validateOffer() {
    boolean validated = false;

    updatePrices(0, 0, null);

    ApiClient.getRequestQueue(getActivity()).cancelAll(logTag);
    int errorState;

    // Capacity is checked first, so an oversized booking is reported even when the dates are
    // missing too.
    if (selectedProperty.getMaximumCapacity() < guestCount) {
      errorState = OfferState.propertyTooSmall;
    } else if (null == checkInDate) {
      errorState = OfferState.missingCheckIn;
    } else if (null == checkOutDate) {
      errorState = OfferState.missingCheckOut;
    } else if (DateFormatter.daysBetween(checkInDate,
        checkOutDate) <= 0) {
      errorState = OfferState.sameDates;
    } else if (DateFormatter.daysBetween(
        AppUtils.createUtcCalendar().getTime(), checkInDate) < 0) {
          errorState = OfferState.missingCheckIn;
    } else {
      errorState = 0;
    }

    validationState = errorState;
    if (errorState == 0) {
      validated = true;
    } else {
      switch (errorState) {
      case OfferState.valid:
        showOfferHolder();
        break;
      case OfferState.missingCheckIn:
        showBlocker(getString(R.string.enter_alternative_checkin));
        break;
      case OfferState.missingCheckOut:
        showBlocker(getString(R.string.enter_alternative_checkout));
        break;
      case OfferState.sameDates:
        showBlocker(getString(R.string.select_different_dates));
        break;
      case OfferState.propertyTooSmall:
        showBlocker(getString(R.string.alternative_offer_property_too_small));
        break;
      case OfferState.priceZero:
        showBlocker(getString(R.string.alternative_offer_price_zero));
        break;
      case OfferState.notAvailable:
        showBlocker(getString(R.string.alternative_offer_property_not_available));
        break;
      case OfferState.error:
        showBlocker("Error!");
        break;
      default:
        break;
      }
    }

    return validated;
  }

  /**
   * Runs only after a passing check. With no network it opens a settings dialog and leaves the
   * blocker or offer panels as they are, with submission off. Otherwise it shows the loading view
   * and sends one uncached request tagged with logTag. The reply shows prices, or a blocker when
   * the price is 0.1 or less or the request fails.
   */
  private void fetchOfferEstimate() {

    canSubmit = false;

    if (validateOffer()) {
      if (!AppUtils.isNetworkAvailable(getActivity())) {
        AppUtils.showSettingsDialog(getActivity(),
            getString(R.string.alternative_offer_requires_network_title),
            getString(R.string.alternative_offer_requires_network_text));
      } else {
        canSubmit = false;
        resetAnimations();

        // The slide-up runs only when the loading view is hidden; its end listener hides the offer
        // holder and the blocker.
        if (requestView.getVisibility() != View.VISIBLE) {
          requestView.startAnimation(requestShowAnim);
          requestView.setVisibility(View.VISIBLE);
        }

        updatePrices(0, 0, null);

        final Map<String, String> apiParams = new HashMap<String, String>();
        apiParams.put("conversation_id", String.valueOf(conversation.getServerId()));
        apiParams.put("booking_offer[property_id]", String.valueOf(selectedProperty.getServerId()));
        apiParams.put("booking_offer[check_in_date]", AppUtils.formatUtcDateTime(checkInDate));
        apiParams.put("booking_offer[check_out_date]", AppUtils.formatUtcDateTime(checkOutDate));
        // The request is authenticated with the signed-in user's session token.
        apiParams.put("session_token", AppUtils.getCurrentUser(getActivity()).getSessionToken());
        apiParams.put("api_secret", ApiClient.apiSecret);

        // The URL is built for the device locale, so the server can localise the reply.
        final String apiUrl = ApiClient.buildApiUrl(
            getResources().getConfiguration().locale,
            "properties/alternative_offer.msgpack", apiParams);

        final Response.Listener<AlternativeOffer> responseListener = new Response.Listener<AlternativeOffer>() {

          @Override
          public void onResponse(final AlternativeOffer response) {

            if (response.getPrice() > 0.1) {
              // Server amounts are shown as sent, formatted with the reply's currency or, when
              // that is null, the booking's currency.
              updatePrices(response.getPrice(), response.getGuestAmount(), response.getCurrencyCode());
              showOfferHolder();
            } else {
              updatePrices(0, 0, null);
              showBlocker(getString(R.string.alternative_offer_property_not_available));
            }
          }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {

          @Override
          public void onErrorResponse(final VolleyError error) {
            updatePrices(0, 0, null);
            showBlocker(getString(R.string.alternative_offer_fetch_failed));
          }
        };

        final AlternativeOfferRequest req = new AlternativeOfferRequest(
            apiUrl, responseListener, errorListener);

        // Caching is turned off so each change of dates or property gets a fresh price.
        req.setShouldCache(false);
        req.setTag(logTag);

        ApiClient.getRequestQueue(getActivity()).add(req);
      }
    }
  }

  /**
   * The offer holder appears at once, while the blocker and loading view slide down and are set to
   * GONE by their end listeners.
   */
  private void showOfferHolder() {
    canSubmit = true;
    resetAnimations();
    // Only views already on screen are animated, so a hidden view is not briefly shown by a slide.
    if (blockerButton.getVisibility() == View.VISIBLE) {
      blockerButton.startAnimation(blockerHideAnim);
    }
    if (requestView.getVisibility() == View.VISIBLE) {
      requestView.startAnimation(requestHideAnim);
    }
    offerHolder.setVisibility(View.VISIBLE);
  }

  /**
   * The blocker's text is set before it appears. It slides up only when hidden, and the slide's
   * end listener then hides the offer holder and the loading view.
   */
  private void showBlocker(final String text) {
    canSubmit = false;
    blockerButton.setText(text);
    resetAnimations();
    if (requestView.getVisibility() == View.VISIBLE) {
      requestView.startAnimation(requestHideAnim);
    }
    if (blockerButton.getVisibility() != View.VISIBLE) {
      blockerButton.startAnimation(blockerShowAnim);
    }
    blockerButton.setVisibility(View.VISIBLE);
  }

  /**
   * Stops every running slide before a new panel change, then puts back each animation's listener,
   * so the next slide can hide views when it ends.
   */
  private void resetAnimations() {
    resetAnimation(blockerHideAnim);
    blockerHideAnim.setAnimationListener(blockerHideListener());
    resetAnimation(blockerShowAnim);
    blockerShowAnim.setAnimationListener(offerHideListener());
    resetAnimation(requestShowAnim);
    requestShowAnim.setAnimationListener(requestShowListener());
    resetAnimation(requestHideAnim);
    requestHideAnim.setAnimationListener(requestHideListener());
  }

  private static void resetAnimation(final Animation anim) {
    // Cancelling an animation calls its listener's end callback, so the listener is removed first;
    // otherwise a stopped slide could hide a view the new state needs.
    anim.setAnimationListener(null);
    anim.cancel();
    anim.reset();
  }

  /**
   * End listener for the blocker slide-up, which leaves only the blocker visible.
   */
  private Animation.AnimationListener offerHideListener() {
    return new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation anim) {
      }

      @Override
      public void onAnimationRepeat(final Animation anim) {
      }

      @Override
      public void onAnimationEnd(final Animation anim) {
        offerHolder.setVisibility(View.GONE);
        requestView.setVisibility(View.GONE);
      }
    };
  }

  private Animation.AnimationListener blockerHideListener() {
    return new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation anim) {
      }

      @Override
      public void onAnimationRepeat(final Animation anim) {
      }

      @Override
      public void onAnimationEnd(final Animation anim) {
        blockerButton.setVisibility(View.GONE);
      }
    };
  }

  /**
   * End listener for the loading view's slide-up, which leaves only the loading view visible.
   */
  private Animation.AnimationListener requestShowListener() {
    return new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation anim) {
      }

      @Override
      public void onAnimationRepeat(final Animation anim) {
      }

      @Override
      public void onAnimationEnd(final Animation anim) {
        offerHolder.setVisibility(View.GONE);
        blockerButton.setVisibility(View.GONE);
      }
    };
  }

  private Animation.AnimationListener requestHideListener() {
    return new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(final Animation anim) {
      }

      @Override
      public void onAnimationRepeat(final Animation anim) {
      }

      @Override
      public void onAnimationEnd(final Animation anim) {
        requestView.setVisibility(View.GONE);
      }
    };
  }

  /**
   * Stores the rounded host amount as the offer price and shows both amounts, or blanks the labels
   * when the amount is 0.01 or less. E.g. 99.6 stores 100 as offerPrice, while the label is
   * formatted from 99.6. A null currency falls back to the booking's currency.
   */
  private void updatePrices(final double priceToHost, final double guestAmount, final String currencyCode) {
    offerPrice = Math.round(priceToHost);

    if (priceToHost > 0.01) {
      final String code = null == currencyCode ? this.currencyCode : currencyCode;

      receiveAmountView.setText(AppUtils
          .formatPrice(priceToHost, code));
      guestAmountView.setText(AppUtils
          .formatPrice(guestAmount, code));
    } else {
      receiveAmountView.setText("");
      guestAmountView.setText("");
    }
  }

  /**
   * When both dates are set but give no nights, the date the user did not just change is cleared,
   * e.g. check-out on the 12th and a new check-in on the 14th clears check-out. The labels are
   * then refreshed and a new estimate runs, which will show the missing-date blocker.
   */
  private void updateDates(final boolean checkIn) {

    if (null != checkInDate && null != checkOutDate
        && DateFormatter.daysBetween(checkInDate, checkOutDate) <= 0) {
      if (checkIn) {
        checkOutDate = null;
      } else {
        checkInDate = null;
      }
    }

    if (null != checkInDate) {
      checkInView.setText(DateFormatter
          .formatSlashDate(checkInDate));
    } else {
      checkInView.setText("");
    }
    if (null != checkOutDate) {
      checkOutView.setText(DateFormatter
          .formatSlashDate(checkOutDate));
    } else {
      checkOutView.setText("");
    }

    fetchOfferEstimate();
  }

  @Override
  public final void onDateChanged(final Date date, final boolean checkIn) {
    if (checkIn) {
      if (null == checkInDate || !checkInDate.equals(date)) {
        checkInDate = date;
        updateDates(checkIn);
      }
    } else if (null == checkOutDate || !checkOutDate.equals(date)) {
      checkOutDate = date;
      updateDates(checkIn);
    }
  }
}
