/*
 * Drives a form that creates, shows and edits a property's rate template: prices, optional weekday
 * prices, a long-stay discount, a minimum stay and a per-guest charge. onCreateView reads the
 * arguments, picks NEW or VIEW mode, wires the fields and binds the values. The edit button moves
 * VIEW to EDIT, and save runs saveRateTemplate, which validates, stores locally and starts
 * SyncDataService. onSyncFinished and onSyncError use the shared mode, actioning and creationUuid
 * state to close the screen or return to VIEW and reload. Loaders for the property, its country,
 * the template and its future rates report through four inner callbacks that rebind parts of the
 * screen.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.EditRateActivity;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.SyncablesDaoUtil;
import com.talranex.mobile.hosts.android.representations.AppUser;
import com.talranex.mobile.hosts.android.representations.Country;
import com.talranex.mobile.hosts.android.representations.NewRateTemplate;
import com.talranex.mobile.hosts.android.representations.Property;
import com.talranex.mobile.hosts.android.representations.Rate;
import com.talranex.mobile.hosts.android.representations.RateTemplate;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.HTEditText;
import com.talranex.mobile.hosts.android.util.ApiClient;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.DateFormatter;
import com.talranex.mobile.hosts.android.util.ExtNetworkImageView;
import com.talranex.mobile.hosts.android.util.NumberRangeInputFilter;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.async.AsyncTaskCallbacks;
import com.talranex.mobile.hosts.android.util.async.CountryLoader;
import com.talranex.mobile.hosts.android.util.async.FutureRatesLoader;
import com.talranex.mobile.hosts.android.util.async.PropertyLoader;
import com.talranex.mobile.hosts.android.util.async.RateTemplateLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Moves between the EditMode states NEW, VIEW and EDIT. A save in progress is flagged by
 * actioning, which onSyncFinished and onSyncError check so they only react to a sync that follows
 * a save from this screen.
 */
public class EditRateTemplateFragment extends BaseSyncFragment {
    private static final String TAG = EditRateTemplateFragment.class.getSimpleName();

    private boolean finishAfterSave = false;

    private TextView guestCurrencyLabel;
    private DatabaseHelper databaseHelper;

    private View actionSaveCancelHolder;
    private View actionEditHolder;
    private View actionSaveHolder;
    private View actionCancelHolder;

    private Animation slideUp;
    private Animation slideDown;

    private ScrollView scrollView;
    private View nameLabel;
    private TextView amountLabel;
    private TextView dailyLabel;
    private View discountLabel;
    private View minStayLabel;
    private View guestsLabel;
    private EditText nameField;
    private EditText perNightField;
    private EditText perWeekField;
    private CheckedTextView dailyYesOption;
    private CheckedTextView dailyNoOption;
    private HTEditText dailyPriceField;
    private View dailyHolder;
    private View dailyPriceHolder;
    private View sunHolder;
    private View monHolder;
    private View tueHolder;
    private View wedHolder;
    private View thuHolder;
    private View friHolder;
    private View satHolder;
    private TextView sunPrice;
    private TextView monPrice;
    private TextView tuePrice;
    private TextView wedPrice;
    private TextView thuPrice;
    private TextView friPrice;
    private TextView satPrice;
    private EditText discountNightsField;
    private EditText discountPercentField;
    private CheckedTextView minStayYesOption;
    private CheckedTextView minStayNoOption;
    private EditText minStayNightsField;
    private Spinner guestsSpinner;
    private EditText guestsAmountField;

    /**
     * Set only by bindProperty. It supplies the currency and server id for a new template, the id
     * for reloading after a sync, and the extra passed to EditRateActivity.
     */
    Property property = null;
    /**
     * Each loader field holds the last task started. Before a replacement is started, the previous
     * task is detached and cancelled, and onStop does the same for all four.
     */
    private PropertyLoader propertyTask = null;
    private CountryLoader countryTask = null;
    private RateTemplateLoader rateTemplateTask = null;
    /**
     * Result goes to usageCallback, which fills the list of future date ranges that use this
     * template.
     */
    public FutureRatesLoader usageTask = null;

    /**
     * One callback object per loader kind, reused by every task of that kind, so a replaced task
     * can be detached without affecting the new one.
     */
    private PropertyCallback propertyCallback = new PropertyCallback();
    private CountryCallback countryCallback = new CountryCallback();
    private TemplateCallback templateCallback = new TemplateCallback();
    public UsageCallback usageCallback = new UsageCallback();

    private ImageLoader imageLoader;
    /**
     * True from showFeedback(done = false) until showFeedback(done = true). While true, refresh
     * and the home button do not exit, and the sync handlers treat the next sync result as the
     * outcome of this save.
     */
    private boolean actioning = false;
    private AppUser appUser;
    /**
     * Null in NEW mode until a sync finishes and the stored template is loaded by creationUuid.
     * bindRateTemplate replaces it with each template it binds.
     */
    public RateTemplate rateTemplate;
    /**
     * Holds one of the EditMode constants and decides which exit, save and reload paths are taken.
     */
    private int mode;
    /**
     * Set only when a new template is saved. It is the key for loading that template after the
     * sync and is returned to the caller when finishAfterSave is set.
     */
    private String creationUuid;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The current user supplies the locale for weekday and date text, the fallback currency,
        // and whether properties are managed externally.
        this.appUser = AppUtils.getCurrentUser(this.getActivity());

        View view = inflater.inflate(R.layout.view_edit_rate_template, container, false);
        this.scrollView = (ScrollView) AppUtils.findView(view, R.id.parent);
        // The helper is taken once per fragment instance. onDestroy releases it, keeping getHelper
        // and releaseHelper calls paired.
        if (this.databaseHelper == null) {
            this.databaseHelper = OpenHelperManager.getHelper(this.getActivity(), DatabaseHelper.class);
        }

        // The two slide animations are shared by every animateSwap call, which resets them before
        // each use.
        this.slideUp = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_up);
        this.slideDown = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_down);

        // Used only to load the property's small photo in bindProperty.
        this.imageLoader = new ImageLoader(
            ApiClient.getRequestQueue(this.getActivity()),
            AppUtils.getBitmapCache()
        );

        // Check if the activity has to be finished once saved
        // Read once here. onSyncFinished uses it to finish the activity, with the creation uuid,
        // after a successful save.
        this.finishAfterSave = this.getArguments().getBoolean(
            "EditRateTemplateFragment.EXTRA_FINISH_AFTER_SAVE", false
        );

        // Which mode ?
        this.rateTemplate = this.getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE");

        // No template in the arguments means a new template is being created. Otherwise the screen
        // opens read-only.
        if (this.rateTemplate == null) {
            this.mode = EditMode.NEW;
        }
        else {
            this.mode = EditMode.VIEW;
        }

        // Property
        Property fragmentProperty = this.getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.PROPERTY");
        Country propertyCountry = this.getArguments().getParcelable("com.talranex.mobile.hosts.android.extras.COUNTRY");
        // Sets this.property. If the property or the view is missing, the activity is finished
        // instead.
        this.bindProperty(view, fragmentProperty, propertyCountry);

        // Get the rate template currency when available
        String rateCurrency;
        // Check if the rate template has a currency
        if (this.rateTemplate != null) {
            rateCurrency = this.rateTemplate.getCurrencyCode();
        }
        // Get the property currency
        else {
            rateCurrency = this.property.getCurrencyCode();
        }

        if (rateCurrency == null) {
            rateCurrency = this.appUser.getCurrencyCode();
        }

        String currency = AppUtils.getCurrencySymbol(rateCurrency);

        // Save / Cancel footer
        this.actionSaveCancelHolder = AppUtils.findView(view, R.id.rate_action_save_cancel);
        this.actionEditHolder = AppUtils.findView(view, R.id.rate_action_edit);
        this.actionSaveHolder = AppUtils.findView(view, R.id.rate_action_save);
        this.actionCancelHolder = AppUtils.findView(view, R.id.rate_action_cancel);

        this.nameLabel = view.findViewById(R.id.rate_name_label);
        this.amountLabel = (TextView) AppUtils.findView(view, R.id.rate_amount_label);
        // The amount and daily labels embed the currency symbol through their format strings.
        this.amountLabel.setText(this.getString(R.string.rate_edit_amount_label, currency));
        this.dailyLabel = (TextView) AppUtils.findView(view, R.id.rate_daily_label);
        this.dailyLabel.setText(this.getString(R.string.rate_edit_weekly_label, currency));
        this.discountLabel = view.findViewById(R.id.rate_discount_label);
        this.minStayLabel = view.findViewById(R.id.rate_min_stay_label);
        this.guestsLabel = view.findViewById(R.id.rate_additional_guests_label);
        this.guestCurrencyLabel = (TextView) AppUtils.findView(view, R.id.rate_additional_guests_currency);
        this.guestCurrencyLabel.setText(currency);

        // Final so the name watcher below can update the remaining-characters counter.
        final TextView remainingCounter = (TextView) AppUtils.findView(view, R.id.rate_name_remaining);

        // Day titles
        TextView[] dayViews = new TextView[7];
        dayViews[0] = (TextView) AppUtils.findView(view, R.id.rate_daily_sun_title);
        dayViews[1] = (TextView) AppUtils.findView(view, R.id.rate_daily_mon_title);
        dayViews[2] = (TextView) AppUtils.findView(view, R.id.rate_daily_tue_title);
        dayViews[3] = (TextView) AppUtils.findView(view, R.id.rate_daily_wed_title);
        dayViews[4] = (TextView) AppUtils.findView(view, R.id.rate_daily_thu_title);
        dayViews[5] = (TextView) AppUtils.findView(view, R.id.rate_daily_fri_title);
        dayViews[6] = (TextView) AppUtils.findView(view, R.id.rate_daily_sat_title);

        Locale userLocale = this.appUser.getLocale();
        // Short weekday names in the user locale, indexed from 1 (Sunday)
        String[] days = new DateFormatSymbols(userLocale).getShortWeekdays();
        // Calendar first-day values start at 1 for Sunday, so this is at least 1.
        int dayOfWeek = AppUtils.getUtcCalendar().getFirstDayOfWeek();

        // Together the two loops set each of the seven titles once, and dayViews[i] always gets
        // days[i + 1]. The first day of the week only changes which loop handles which index. For
        // example, with dayOfWeek = 2 the first loop sets indices 2 to 6 and the second sets 0 and
        // 1.
        for (int index = dayOfWeek; index < 7; index++) {
            dayViews[index].setText(days[index + 1].toUpperCase(userLocale));
        }

        if (dayOfWeek > 0) {
            for (int index = 0; index < dayOfWeek; index++) {
                dayViews[index].setText(days[index + 1].toUpperCase(userLocale));
            }
        }

        // Rate name
        this.nameField = (EditText) AppUtils.findView(view, R.id.rate_name);

        // Keeps the name at 50 characters or fewer and shows how many remain.
        this.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // Max Characters Allowed
                final int limit = 50;

                // The length is measured after trimming, so surrounding spaces don't count toward
                // the limit. Text that is longer is cut to its first 50 characters. That setText
                // fires this watcher again, and the second pass sees a length of 50 and sets the
                // counter to 0.
                int length = s.toString().trim().length();

                if (length > limit) {
                    EditRateTemplateFragment.this.nameField.setText(
                        s.subSequence(0, limit)
                    );

                    length = limit;
                }

                remainingCounter.setText(String.valueOf(limit - length));
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                // Empty implementation
            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Empty implementation
            }
        });

        // Per night/week
        this.perNightField = (EditText) AppUtils.findView(view, R.id.rate_per_night);
        // Each numeric field gets a NumberRangeInputFilter. Most use Integer.MAX_VALUE as the
        // bound, and the discount percent uses 100.
        this.perNightField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });
        this.perNightField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                // The text is cut at the first space, so only the leading number is kept. On focus
                // the field is reduced to that number with the cursor at its end. On focus loss a
                // non-empty number is passed to AppUtils.setHintText together with the field's
                // unit label. The other numeric fields below repeat this pattern with their own
                // labels.
                String value = EditRateTemplateFragment.this.perNightField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.perNightField.setText(value);
                    EditRateTemplateFragment.this.perNightField.setSelection(EditRateTemplateFragment.this.perNightField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.perNightField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_per_night)
                        );
                    }
                }
            }
        });

        this.perWeekField = (EditText) AppUtils.findView(view, R.id.rate_per_week);
        this.perWeekField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });
        // The weekly price is optional, and saveRateTemplate accepts it empty because parseAmount
        // returns 0.
        this.perWeekField.setHint(this.getString(R.string.rate_edit_per_week) + " " +
            this.getString(R.string.rate_edit_optional));

        this.perWeekField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.perWeekField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.perWeekField.setText(value);
                    EditRateTemplateFragment.this.perWeekField.setSelection(EditRateTemplateFragment.this.perWeekField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.perWeekField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_per_week)
                        );
                    }
                }
            }
        });

        // Daily prices
        this.dailyNoOption = (CheckedTextView) AppUtils.findView(view, R.id.rate_daily_no);
        this.dailyYesOption = (CheckedTextView) AppUtils.findView(view, R.id.rate_daily_yes);
        this.dailyHolder = AppUtils.findView(view, R.id.rate_daily_holder);

        this.dailyPriceHolder = AppUtils.findView(view, R.id.rate_daily_price_holder);
        this.sunPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_sun);
        this.monPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_mon);
        this.tuePrice = (TextView) AppUtils.findView(view, R.id.rate_daily_tue);
        this.wedPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_wed);
        this.thuPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_thu);
        this.friPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_fri);
        this.satPrice = (TextView) AppUtils.findView(view, R.id.rate_daily_sat);

        // Shared by the seven day holders. Each tap toggles that day's selected state, then
        // updateDailyPrice recomputes the shared price field from the selected days.
        OnClickListener daySwitchClicked = new OnClickListener() {
            @Override
            public void onClick( View v ) {
                v.setSelected(!v.isSelected());
                EditRateTemplateFragment.updateDailyPrice(EditRateTemplateFragment.this);
            }
        };

        this.sunHolder = AppUtils.findView(view, R.id.rate_daily_sun_holder);
        this.sunHolder.setOnClickListener(daySwitchClicked);

        this.monHolder = AppUtils.findView(view, R.id.rate_daily_mon_holder);
        this.monHolder.setOnClickListener(daySwitchClicked);

        this.tueHolder = AppUtils.findView(view, R.id.rate_daily_tue_holder);
        this.tueHolder.setOnClickListener(daySwitchClicked);

        this.wedHolder = AppUtils.findView(view, R.id.rate_daily_wed_holder);
        this.wedHolder.setOnClickListener(daySwitchClicked);

        this.thuHolder = AppUtils.findView(view, R.id.rate_daily_thu_holder);
        this.thuHolder.setOnClickListener(daySwitchClicked);

        this.friHolder = AppUtils.findView(view, R.id.rate_daily_fri_holder);
        this.friHolder.setOnClickListener(daySwitchClicked);

        this.satHolder = AppUtils.findView(view, R.id.rate_daily_sat_holder);
        this.satHolder.setOnClickListener(daySwitchClicked);

        // Holds one price that applyDailyPriceInput copies to every selected day.
        this.dailyPriceField = (HTEditText) AppUtils.findView(view, R.id.rate_daily_price);
        this.dailyPriceField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });
        this.dailyPriceField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.dailyPriceField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.dailyPriceField.setText(value);
                    EditRateTemplateFragment.this.dailyPriceField.setSelection(EditRateTemplateFragment.this.dailyPriceField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.dailyPriceField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_per_night)
                        );
                    }
                }
            }
        });

        // A back-key release applies the typed price to the selected days and returns true for
        // that event. Other keys return false.
        this.dailyPriceField.setOnKeyPreImeListener(new HTEditText.OnKeyPreImeListener() {
            @Override
            public boolean handleKeyPreIme( int keyCode, KeyEvent event ) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    EditRateTemplateFragment.applyDailyPriceInput(EditRateTemplateFragment.this);
                    return true;
                }

                return false;
            }
        });

        // Enter applies the price, but the method returns false so the key event still gets its
        // default handling.
        this.dailyPriceField.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    EditRateTemplateFragment.applyDailyPriceInput(EditRateTemplateFragment.this);
                }

                return false;
            }
        });

        // The IME done action applies the price and hides the keyboard. Both branches return
        // false.
        this.dailyPriceField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    EditRateTemplateFragment.applyDailyPriceInput(EditRateTemplateFragment.this);
                    AppUtils.hideKeyboard(v.getContext(), v);

                    return false;
                }

                return false;
            }
        });

        // Daily option
        this.dailyNoOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (!EditRateTemplateFragment.this.dailyNoOption.isChecked()) {
                    EditRateTemplateFragment.this.dailyNoOption.setChecked(true);
                    EditRateTemplateFragment.this.dailyYesOption.setChecked(false);

                    EditRateTemplateFragment.this.dailyHolder.setVisibility(View.GONE);
                }
            }
        });

        this.dailyYesOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (!EditRateTemplateFragment.this.dailyYesOption.isChecked()) {
                    EditRateTemplateFragment.this.dailyYesOption.setChecked(true);
                    EditRateTemplateFragment.this.dailyNoOption.setChecked(false);

                    EditRateTemplateFragment.this.dailyHolder.setVisibility(View.VISIBLE);
                }
            }
        });

        // Discount nights
        this.discountNightsField = (EditText) AppUtils.findView(view, R.id.rate_discount_nights);
        this.discountNightsField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });
        this.discountNightsField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.discountNightsField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.discountNightsField.setText(value);
                    EditRateTemplateFragment.this.discountNightsField.setSelection(EditRateTemplateFragment.this.discountNightsField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.discountNightsField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_nights_or_more)
                        );
                    }
                }
            }
        });

        // Discount percent
        this.discountPercentField = (EditText) AppUtils.findView(view, R.id.rate_discount_percent);
        // The percent field's hint and its focus-loss label both use "% " plus the discount
        // suffix.
        this.discountPercentField.setHint(
            "% " + this.getString(R.string.rate_edit_discount_suffix)
        );
        this.discountPercentField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(100) });
        this.discountPercentField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.discountPercentField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.discountPercentField.setText(value);
                    EditRateTemplateFragment.this.discountPercentField.setSelection(EditRateTemplateFragment.this.discountPercentField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.discountPercentField,
                            value, "% " + EditRateTemplateFragment.this.getString(R.string.rate_edit_discount_suffix)
                        );
                    }
                }
            }
        });

        this.minStayNightsField = (EditText) AppUtils.findView(view, R.id.rate_min_stay_nights);
        this.minStayNightsField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });
        this.minStayNightsField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.minStayNightsField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.minStayNightsField.setText(value);
                    EditRateTemplateFragment.this.minStayNightsField.setSelection(EditRateTemplateFragment.this.minStayNightsField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.minStayNightsField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_nights_or_more)
                        );
                    }
                }
            }
        });

        // Minimum stay options
        this.minStayNoOption = (CheckedTextView) AppUtils.findView(view, R.id.rate_min_stay_no);
        this.minStayYesOption = (CheckedTextView) AppUtils.findView(view, R.id.rate_min_stay_yes);

        // Works like the daily No and Yes pair, but here the choice hides or shows the
        // minimum-nights field.
        this.minStayNoOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (!EditRateTemplateFragment.this.minStayNoOption.isChecked()) {
                    EditRateTemplateFragment.this.minStayNoOption.setChecked(true);
                    EditRateTemplateFragment.this.minStayYesOption.setChecked(false);

                    EditRateTemplateFragment.this.minStayNightsField.setVisibility(View.GONE);
                }
            }
        });

        this.minStayYesOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (!EditRateTemplateFragment.this.minStayYesOption.isChecked()) {
                    EditRateTemplateFragment.this.minStayYesOption.setChecked(true);
                    EditRateTemplateFragment.this.minStayNoOption.setChecked(false);

                    EditRateTemplateFragment.this.minStayNightsField.setVisibility(View.VISIBLE);
                }
            }
        });

        // Additional guests
        this.guestsSpinner = (Spinner) AppUtils.findView(view, R.id.rate_additional_guests_count);
        this.guestsAmountField = (EditText) AppUtils.findView(view, R.id.rate_additional_guests_amount);
        this.guestsAmountField.setFilters(new InputFilter[]{ new NumberRangeInputFilter(Integer.MAX_VALUE) });

        this.guestsAmountField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                String value = EditRateTemplateFragment.this.guestsAmountField.getText().toString().split(" ")[0].trim();

                if (hasFocus) {
                    EditRateTemplateFragment.this.guestsAmountField.setText(value);
                    EditRateTemplateFragment.this.guestsAmountField.setSelection(EditRateTemplateFragment.this.guestsAmountField.length());
                }
                else {
                    if (!value.equals("")) {
                        AppUtils.setHintText(
                            v.getContext(), EditRateTemplateFragment.this.guestsAmountField,
                            value, EditRateTemplateFragment.this.getString(R.string.rate_edit_per_person)
                        );
                    }
                }
            }
        });

        // Populate the spinner
        String[] options = new String[1000];
        options[0] = this.getString(R.string.rate_edit_no_charge);
        options[1] = this.getString(R.string.rate_edit_more_than_singular, 1);

        for (int index = 2, length = 1000; index < length; index++) {
            options[index] = this.getString(R.string.rate_edit_more_than_plural, index);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this.getActivity(), R.layout.layout_property_in_spinner, options
        );
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        this.guestsSpinner.setAdapter(adapter);

        // Position 0 disables and clears the amount. Any other position enables it only in NEW or
        // EDIT mode, so binding a template in VIEW mode leaves the amount read-only.
        this.guestsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View v, int position, long id ) {
                // No charge
                if (position == 0) {
                    EditRateTemplateFragment.this.guestsAmountField.setEnabled(false);
                    EditRateTemplateFragment.this.guestsAmountField.setSelected(false);
                    EditRateTemplateFragment.this.guestsAmountField.setText(null);
                }
                // Charge for additional guests
                else {
                    if (EditRateTemplateFragment.this.mode == EditMode.NEW ||
                        EditRateTemplateFragment.this.mode == EditMode.EDIT) {

                        EditRateTemplateFragment.this.guestsAmountField.setEnabled(true);
                        EditRateTemplateFragment.this.guestsAmountField.setSelected(true);
                    }
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
                // Empty implementation
            }
        });

        // Starts at no charge. bindRateTemplate changes the selection when the template has a
        // guest charge.
        this.guestsSpinner.setSelection(0);

        // Bind the rate plan
        this.bindRateTemplate(view, this.rateTemplate, true);

        // When properties are managed externally, the whole action area is hidden and the form
        // stays read-only.
        if (!this.appUser.arePropertiesManagedExternally()) {
            // Matching the heights keeps the layout from jumping when animateSwap swaps the two
            // footers.
            AppUtils.matchHeights(this.actionSaveCancelHolder, this.actionEditHolder);

            // An existing template opens read-only with the edit footer. A new one starts editable
            // with the save/cancel footer.
            if (this.rateTemplate != null) {
                this.setFieldsEnabled(false);

                this.actionEditHolder.setVisibility(View.VISIBLE);
                this.actionSaveCancelHolder.setVisibility(View.INVISIBLE);
            }
            else {
                this.actionEditHolder.setVisibility(View.GONE);
                this.actionSaveCancelHolder.setVisibility(View.VISIBLE);
            }

            // Switches to EDIT, enables the fields and slides the edit footer out and the
            // save/cancel footer in.
            this.actionEditHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    EditRateTemplateFragment.this.mode = EditMode.EDIT;
                    EditRateTemplateFragment.this.getActivity().setTitle(
                        EditRateTemplateFragment.this.getString(R.string.edit_rate)
                    );

                    EditRateTemplateFragment.this.setFieldsEnabled(true);
                    EditRateTemplateFragment.this.animateSwap(
                        EditRateTemplateFragment.this.actionEditHolder,
                        EditRateTemplateFragment.this.actionSaveCancelHolder
                    );
                }
            });

            // Cancel never finishes the activity for an existing template. handleExit(false)
            // returns it to VIEW, after a discard prompt if anything changed.
            this.actionCancelHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    EditRateTemplateFragment.this.handleExit(false);
                }
            });

            this.actionSaveHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    EditRateTemplateFragment.saveRateTemplate(EditRateTemplateFragment.this);
                }
            });
        }
        else {
            this.setFieldsEnabled(false);
            AppUtils.findView(view, R.id.rate_actions).setVisibility(View.GONE);
        }

        // Apply font styles
        TypefaceUtils.applyFonts(inflater.getContext(), view);

        return view;
    }

    /**
     * Consumes a refresh request only while editing or creating and not saving. In that case it
     * runs the same exit path as cancel and returns true. In VIEW mode or during a save it returns
     * false.
     */
    @Override
    public final boolean allowsRefresh() {
        // Handled only when not actioning and in 'edit'/'creation' mode
        if (this.actioning || (this.mode != EditMode.NEW && this.mode != EditMode.EDIT)) {
            return false;
        }

        this.handleExit(false);
        return true;
    }

    /**
     * The home button exits with finish = true while editing or creating. Any other case goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if (item.getItemId() == android.R.id.home &&
            !this.actioning &&
            (this.mode == EditMode.NEW || this.mode == EditMode.EDIT)) {

            this.handleExit(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When there is nothing unsaved, exits at once. Otherwise the same exit waits for the user to
     * confirm discarding. The exit finishes the activity when finish is set or the template is
     * new, since NEW has no stored template to go back to. Otherwise it reverts to VIEW through
     * cancelEditing.
     */
    private void handleExit( final boolean finish ) {
        AppUtils.hideKeyboard(this.getActivity(), this.nameField);

        if (!this.hasUnsavedChanges()) {
            if (finish || this.mode == EditMode.NEW) {
                this.getActivity().finish();
            }
            else {
                this.cancelEditing();
            }
        }
        else {
            AppUtils.showConfirmDialog(this.getActivity(), null,
                this.getString(R.string.discard_confirm_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        if (finish || EditRateTemplateFragment.this.mode == EditMode.NEW) {
                            EditRateTemplateFragment.this.getActivity().finish();
                        }
                        else {
                            EditRateTemplateFragment.this.cancelEditing();
                        }
                    }
                }
            );
        }
    }

    /**
     * With done = false it fades in the progress message if the feedback area is hidden. With done
     * = true it shows sent, offline or error text and fades the area out. It also sets actioning
     * to !done, which makes it the switch that other methods check.
     */
    private void showFeedback( View view, boolean done, boolean success, boolean offline ) {
        this.actioning = !done;

        if (view != null) {
            if (done) {
                TextView textView = (TextView) AppUtils.findView(
                    view.findViewById(R.id.feedback), R.id.actioning_feedback_text
                );

                if (success) {
                    textView.setText(this.getString(R.string.actioning_sent));
                }
                else if (offline) {
                    textView.setText(this.getString(R.string.actioning_offline_label));
                }
                else {
                    textView.setText(this.getString(R.string.actioning_error_label));
                }

                view.findViewById(R.id.actioning_feedback_progress).setVisibility(View.GONE);

                // The fade-out starts 2000 ms after the result is shown and lasts 400 ms, or 2000
                // ms when offline. Fill-after keeps the area transparent until the listener hides
                // it.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setFillAfter(true);
                anim.setDuration(offline ? 2000 : 400); // Show offline in some more time ...
                anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 2000);
                anim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart( Animation animation ) {
                        // Empty implementation
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation ) {
                        // Empty implementation
                    }

                    @Override
                    public void onAnimationEnd( Animation animation ) {
                        // The fragment's view is looked up again at the end, because the view may
                        // be gone by the time the animation ends.
                        View parentView = EditRateTemplateFragment.this.getView();

                        if (parentView != null) {
                            parentView.findViewById(R.id.feedback).setVisibility(View.GONE);
                        }
                    }
                });

                view.findViewById(R.id.feedback).setAnimation(anim);
            }
            else {
                // The fade-in is only started when the area is not already visible, so the catch
                // path in saveRateTemplate can show progress and then the error without restarting
                // the animation.
                View feedbackView = view.findViewById(R.id.feedback);

                if (feedbackView.getVisibility() == View.GONE || feedbackView.getVisibility() == View.INVISIBLE) {
                    feedbackView.setVisibility(View.VISIBLE);

                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(400);
                    feedbackView.setAnimation(anim);

                    view.findViewById(R.id.actioning_feedback_progress).setVisibility(View.VISIBLE);
                    ((TextView) AppUtils.findView(feedbackView, R.id.actioning_feedback_text)).setText(this.getString(R.string.sending_action));
                }
            }
        }
    }

    /**
     * Rebinding from the stored rateTemplate restores the values it holds. showUsage is false, so
     * the usage list is not reloaded.
     */
    private void cancelEditing() {
        this.getActivity().setTitle(this.getString(R.string.view_rate));
        this.mode = EditMode.VIEW;

        this.bindRateTemplate(this.getView(), this.rateTemplate, false);
        this.setFieldsEnabled(false);
        this.clearErrorHighlights();

        this.animateSwap(this.actionSaveCancelHolder, this.actionEditHolder);
    }

    /**
     * A label's selected state is its error highlight. saveRateTemplate clears all of them before
     * validating, so at most one label is highlighted after a failed save.
     */
    private void clearErrorHighlights() {
        this.nameLabel.setSelected(false);
        this.amountLabel.setSelected(false);
        this.dailyLabel.setSelected(false);
        this.discountLabel.setSelected(false);
        this.minStayLabel.setSelected(false);
        this.guestsLabel.setSelected(false);
    }

    /**
     * Scrolls the form so the top of the given view, measured inside its parent, is at the top of
     * the scroll area.
     */
    private void scrollToView( View view ) {
        this.scrollView.scrollTo(0, view.getTop());
    }

    /**
     * Validates in form order: name, prices, weekday prices, discount, minimum stay, guest charge.
     * The first failure highlights its label, scrolls to it and returns, with nothing saved and
     * the form still editable. When all checks pass, it saves a new template or updates the bound
     * one, starts the sync and shows progress.
     */
    private static void saveRateTemplate( EditRateTemplateFragment fragment ) {
        AppUtils.hideKeyboard(fragment.getActivity(), fragment.nameField);
        fragment.clearErrorHighlights();

        // Check if no changes were made
        if (fragment.mode != EditMode.NEW && !fragment.hasUnsavedChanges()) {
            fragment.cancelEditing();

            return;
        }

        // Get input errors in order
        String name = fragment.nameField.getText().toString().trim();

        // ----------------------------------------
        // Check name field
        // ----------------------------------------
        // Is empty ?
        if (name.equals("")) {
            fragment.nameLabel.setSelected(true);
            fragment.scrollToView(fragment.nameLabel);

            return;
        }

        // ----------------------------------------
        // Check price fields
        // ----------------------------------------
        // Cares if mode is daily price
        boolean useDailyPrice = !fragment.dailyNoOption.isChecked() || fragment.dailyYesOption.isChecked();

        // Nightly price check
        int nightlyPrice = EditRateTemplateFragment.parseAmount(fragment.perNightField);

        // The nightly price is required only without weekday prices. With weekday prices an empty
        // nightly price is allowed, and a negative value is stored as 0. For example, with daily
        // prices off, an empty field parses to 0 and fails.
        if (!useDailyPrice) {
            // Is zero ?
            if (nightlyPrice <= 0) {
                fragment.amountLabel.setSelected(true);
                fragment.scrollToView(fragment.amountLabel);

                return;
            }
        }
        else if (nightlyPrice < 0) {
            nightlyPrice = 0;
        }

        // Weekly price check
        int weeklyPrice = EditRateTemplateFragment.parseAmount(fragment.perWeekField);

        // Is negative ?
        if (weeklyPrice < 0) {
            fragment.amountLabel.setSelected(true);
            fragment.scrollToView(fragment.amountLabel);

            return;
        }

        // Daily prices check
        int sunPrice = 0;
        int monPrice = 0;
        int tuePrice = 0;
        int wedPrice = 0;
        int thuPrice = 0;
        int friPrice = 0;
        int satPrice = 0;

        // Every day needs a price above 0. Days still showing the "?" placeholder parse to 0, so
        // turning on daily prices without setting all seven days fails here.
        if (useDailyPrice) {
            sunPrice = EditRateTemplateFragment.parseAmount(fragment.sunPrice);
            monPrice = EditRateTemplateFragment.parseAmount(fragment.monPrice);
            tuePrice = EditRateTemplateFragment.parseAmount(fragment.tuePrice);
            wedPrice = EditRateTemplateFragment.parseAmount(fragment.wedPrice);
            thuPrice = EditRateTemplateFragment.parseAmount(fragment.thuPrice);
            friPrice = EditRateTemplateFragment.parseAmount(fragment.friPrice);
            satPrice = EditRateTemplateFragment.parseAmount(fragment.satPrice);

            // Is some price <= zero ?
            if (sunPrice <= 0 || monPrice <= 0 || tuePrice <= 0 ||
                wedPrice <= 0 || thuPrice <= 0 || friPrice <= 0 || satPrice <= 0) {

                fragment.dailyLabel.setSelected(true);
                fragment.scrollToView(fragment.dailyLabel);

                return;
            }
        }

        // ----------------------------------------
        // Check discount fields
        // ----------------------------------------
        int discountNights = EditRateTemplateFragment.parseAmount(fragment.discountNightsField);
        int discountPercent = EditRateTemplateFragment.parseAmount(fragment.discountPercentField);

        // Is one of the discount values <= zero ?
        if ((discountNights > 0 && (discountPercent <= 0 || discountPercent > 100)) || (discountNights < 0)) {
            fragment.discountLabel.setSelected(true);
            fragment.scrollToView(fragment.discountLabel);

            return;
        }

        // Discount nights is zero, so there's no discount
        if (discountNights == 0) {
            discountPercent = 0;
        }

        // ----------------------------------------
        // Check minimum stay fields
        // ----------------------------------------
        boolean useMinStay = !fragment.minStayNoOption.isChecked() || fragment.minStayYesOption.isChecked();
        int minStay = EditRateTemplateFragment.parseAmount(fragment.minStayNightsField);

        if (useMinStay) {
            // Is that minimum days of stay <= zero ?
            if (minStay <= 0) {
                fragment.minStayLabel.setSelected(true);
                fragment.scrollToView(fragment.minStayLabel);

                return;
            }
        }
        else {
            minStay = 1;
        }

        // ----------------------------------------
        // Check fees / additional guests
        // ----------------------------------------
        int rateAppliesTo = fragment.guestsSpinner.getSelectedItemPosition();
        int extraCostPerGuest = EditRateTemplateFragment.parseAmount(fragment.guestsAmountField);

        // Nothing selected ?
        if (rateAppliesTo < 0) {
            rateAppliesTo = 0;
        }

        // Cares if an extra cost applies
        if (rateAppliesTo > 0) {
            // Guest fees is empty or zero
            if (extraCostPerGuest <= 0) {
                fragment.guestsLabel.setSelected(true);
                fragment.scrollToView(fragment.guestsLabel);

                return;
            }
        }
        else {
            extraCostPerGuest = 0;
        }

        // ----------------------------------------
        // Here, all values are ok. Let's save !
        // ----------------------------------------
        if (fragment.mode == EditMode.NEW) {
            // A fresh random UUID is generated for each new template saved.
            NewRateTemplate template = new NewRateTemplate(UUID.randomUUID().toString());
            // The sync uploads this uuid as the template's creation_uuid and stores the template
            // that the server sends back under it, so it is the key to look the template up by.
            fragment.creationUuid = template.getCreationUuid();
            template.setPropertyId(fragment.property.getServerId());

            // The currency uses the same fallback chain as the label but skips the template, since
            // there is none in NEW mode.
            String currencyCode = fragment.property.getCurrencyCode();
            // Fallback to user preferred currency
            if (currencyCode == null) {
                currencyCode = fragment.appUser.getCurrencyCode();
            }

            template.setCurrencyCode(currencyCode);
            template.setName(name);

            template.setPricePerNight(nightlyPrice);
            template.setPricePerWeek(weeklyPrice);

            template.setDailyPrice(useDailyPrice);
            template.setPricePerNightSunday(sunPrice);
            template.setPricePerNightMonday(monPrice);
            template.setPricePerNightTuesday(tuePrice);
            template.setPricePerNightWednesday(wedPrice);
            template.setPricePerNightThursday(thuPrice);
            template.setPricePerNightFriday(friPrice);
            template.setPricePerNightSaturday(satPrice);

            template.setDiscountMinimumNights(discountNights);
            template.setDiscountPercent(discountPercent);

            template.setMinimumDaysOfStay(minStay);

            template.setRateAppliesTo(rateAppliesTo);
            template.setExtraCostPerGuest(extraCostPerGuest);

            try {
                // The footer fades out before the database write. On failure the catch block
                // slides it back in.
                fragment.animateSwap(fragment.actionSaveCancelHolder, null); // Just fade out footer
                fragment.databaseHelper.getNewRateTemplatesDao().createOrUpdate(template);

                // Start service
                Intent rateTemplateService = new Intent(fragment.getActivity(), SyncDataService.class);
                // The sync request is sent with the multiple-trials extra set to false.
                rateTemplateService.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);

                fragment.getActivity().startService(rateTemplateService);
                // done = false sets actioning, so the next onSyncFinished or onSyncError call
                // completes this save.
                fragment.showFeedback(fragment.getView(), false, false, false);
            }
            catch (SQLException exception) {
                // Nothing saved: the error is shown, and the footer and the form come back so the
                // save can be tried again.
                fragment.showFeedback(fragment.getView(), false, false, false);
                fragment.showFeedback(fragment.getView(), true, false, false);
                fragment.animateSwap(null, fragment.actionSaveCancelHolder);
                return;
            }
        }
        else {
            // Edits go into the bound rateTemplate object itself, which updateAndSync then writes
            // through the rate templates DAO.
            fragment.animateSwap(fragment.actionSaveCancelHolder, null); // Just fade out footer
            fragment.rateTemplate.setName(name);

            fragment.rateTemplate.setPricePerNight(nightlyPrice);
            fragment.rateTemplate.setPricePerWeek(weeklyPrice);

            fragment.rateTemplate.setDailyPrice(useDailyPrice);
            fragment.rateTemplate.setPricePerNightSunday(sunPrice);
            fragment.rateTemplate.setPricePerNightMonday(monPrice);
            fragment.rateTemplate.setPricePerNightTuesday(tuePrice);
            fragment.rateTemplate.setPricePerNightWednesday(wedPrice);
            fragment.rateTemplate.setPricePerNightThursday(thuPrice);
            fragment.rateTemplate.setPricePerNightFriday(friPrice);
            fragment.rateTemplate.setPricePerNightSaturday(satPrice);

            fragment.rateTemplate.setDiscountMinimumNights(discountNights);
            fragment.rateTemplate.setDiscountPercent(discountPercent);

            fragment.rateTemplate.setMinimumDaysOfStay(minStay);

            fragment.rateTemplate.setRateAppliesTo(rateAppliesTo);
            fragment.rateTemplate.setExtraCostPerGuest(extraCostPerGuest);

            SyncablesDaoUtil.updateAndSync(
                fragment.databaseHelper.getRateTemplatesDao(), fragment.rateTemplate, fragment.getActivity()
            );
            fragment.showFeedback(fragment.getView(), false, false, false);
        }

        // Runs after either branch once the save is under way. The form stays read-only while the
        // save is in flight.
        fragment.setFieldsEnabled(false);
    }

    /**
     * Clearing focus runs the field's focus listener first. Then the number before the first space
     * is copied to every selected day, and each day is deselected with performClick, which also
     * calls updateDailyPrice. After the last selected day is handled, updateDailyPrice finds none
     * selected and disables and clears the field. Zero, a negative number or non-numeric text
     * changes nothing and leaves the days selected.
     */
    private static void applyDailyPriceInput( EditRateTemplateFragment fragment ) {
        fragment.dailyPriceField.clearFocus();

        String inputValue = fragment.dailyPriceField.getText().toString().split(" ")[0];
        int newInputValue;

        try {
            newInputValue = Integer.valueOf(inputValue);

            if (newInputValue > 0 && newInputValue <= Integer.MAX_VALUE) {
                // Apply the price to each selected day AND unselect the day
                if (fragment.sunHolder.isSelected()) {
                    fragment.sunPrice.setText(String.valueOf(newInputValue));
                    fragment.sunHolder.performClick();
                }

                if (fragment.monHolder.isSelected()) {
                    fragment.monPrice.setText(String.valueOf(newInputValue));
                    fragment.monHolder.performClick();
                }

                if (fragment.tueHolder.isSelected()) {
                    fragment.tuePrice.setText(String.valueOf(newInputValue));
                    fragment.tueHolder.performClick();
                }

                if (fragment.wedHolder.isSelected()) {
                    fragment.wedPrice.setText(String.valueOf(newInputValue));
                    fragment.wedHolder.performClick();
                }

                if (fragment.thuHolder.isSelected()) {
                    fragment.thuPrice.setText(String.valueOf(newInputValue));
                    fragment.thuHolder.performClick();
                }

                if (fragment.friHolder.isSelected()) {
                    fragment.friPrice.setText(String.valueOf(newInputValue));
                    fragment.friHolder.performClick();
                }

                if (fragment.satHolder.isSelected()) {
                    fragment.satPrice.setText(String.valueOf(newInputValue));
                    fragment.satHolder.performClick();
                }
            }
        }
        catch (Exception exception) {
            // Input isn't an integer, nothing to apply
        }
    }

    /**
     * In NEW mode, any non-empty text field, a Yes choice or a non-zero spinner position counts as
     * a change. For an existing template, the stored values are compared with the parsed fields.
     * Stored prices are cast to int before comparing, so a stored 85.9 matches a field showing 85.
     */
    private boolean hasUnsavedChanges() {
        if (this.mode == EditMode.NEW) {
            if (!this.nameField.getText().toString().trim().equals("") ||
                !this.perNightField.getText().toString().trim().equals("") ||
                !this.perWeekField.getText().toString().trim().equals("") ||
                !this.dailyNoOption.isChecked() ||
                !this.discountNightsField.getText().toString().trim().equals("") ||
                !this.discountPercentField.getText().toString().trim().equals("") ||
                !this.minStayNoOption.isChecked() ||
                this.guestsSpinner.getSelectedItemPosition() != 0) {
                return true;
            }

            return false;
        }

        // Name changed ?
        if (!this.rateTemplate.getName().equals(this.nameField.getText().toString()) ||
            // Nightly/weekly prices comparisons
            (((int) this.rateTemplate.getPricePerNight()) != EditRateTemplateFragment.parseAmount(this.perNightField)) ||
            ((int) this.rateTemplate.getPricePerWeek()) != EditRateTemplateFragment.parseAmount(this.perWeekField) ||
            /*
             * This is an easy way to check if prices have been modified:
             * First, condition checks daily price options and if any has been modified, then prices
             * have been modified.
             *
             * If condition above is false, then we check the '<TYPE> price value' equality
             */
            ((this.rateTemplate.getDailyPrice() || !this.dailyNoOption.isChecked()) &&
            (!this.rateTemplate.getDailyPrice() || !this.dailyYesOption.isChecked() ||
                (this.rateTemplate.getPricePerNightSunday() != EditRateTemplateFragment.parseAmount(this.sunPrice)) ||
                (this.rateTemplate.getPricePerNightMonday() != EditRateTemplateFragment.parseAmount(this.monPrice)) ||
                (this.rateTemplate.getPricePerNightTuesday() != EditRateTemplateFragment.parseAmount(this.tuePrice)) ||
                (this.rateTemplate.getPricePerNightWednesday() != EditRateTemplateFragment.parseAmount(this.wedPrice)) ||
                (this.rateTemplate.getPricePerNightThursday() != EditRateTemplateFragment.parseAmount(this.thuPrice)) ||
                (this.rateTemplate.getPricePerNightFriday() != EditRateTemplateFragment.parseAmount(this.friPrice)) ||
                (this.rateTemplate.getPricePerNightSaturday() != EditRateTemplateFragment.parseAmount(this.satPrice)))) ||
            // Discount nights/ percent modified or min stay option / value changed ?
            (this.rateTemplate.getDiscountMinimumNights() != EditRateTemplateFragment.parseAmount(this.discountNightsField)) ||
            ((int) this.rateTemplate.getDiscountPercent() != EditRateTemplateFragment.parseAmount(this.discountPercentField)) ||
            ((this.rateTemplate.getMinimumDaysOfStay() > 1 || !this.minStayNoOption.isChecked()) &&
            (this.rateTemplate.getMinimumDaysOfStay() <= 1 || !this.minStayYesOption.isChecked() ||
                (this.rateTemplate.getMinimumDaysOfStay() != EditRateTemplateFragment.parseAmount(this.minStayNightsField)))) ||
            // Guest fees option / value changed ?
            (this.rateTemplate.getRateAppliesTo() != this.guestsSpinner.getSelectedItemPosition() ||
            ((this.rateTemplate.getRateAppliesTo() <= 0 || ((int) this.rateTemplate.getExtraCostPerGuest()) !=
                EditRateTemplateFragment.parseAmount(this.guestsAmountField)) &&
                this.rateTemplate.getRateAppliesTo() != 0))) {

            return true;
        }

        return false;
    }

    /**
     * Used for both locking and unlocking. Either way it clears every day selection and the shared
     * daily price, so no partial daily input carries over between modes. The guest amount is
     * enabled only when fields are enabled and a charge is selected, matching the spinner
     * listener.
     */
    private void setFieldsEnabled( boolean enabled ) {
        this.nameField.setEnabled(enabled);
        this.perNightField.setEnabled(enabled);
        this.perWeekField.setEnabled(enabled);
        this.dailyYesOption.setEnabled(enabled);
        this.dailyNoOption.setEnabled(enabled);
        this.sunHolder.setEnabled(enabled);
        this.monHolder.setEnabled(enabled);
        this.tueHolder.setEnabled(enabled);
        this.wedHolder.setEnabled(enabled);
        this.thuHolder.setEnabled(enabled);
        this.friHolder.setEnabled(enabled);
        this.satHolder.setEnabled(enabled);

        this.sunHolder.setSelected(false);
        this.monHolder.setSelected(false);
        this.tueHolder.setSelected(false);
        this.wedHolder.setSelected(false);
        this.thuHolder.setSelected(false);
        this.friHolder.setSelected(false);
        this.satHolder.setSelected(false);
        this.dailyPriceHolder.setSelected(false);
        this.dailyPriceField.setText(null);

        this.discountNightsField.setEnabled(enabled);
        this.discountPercentField.setEnabled(enabled);
        this.minStayYesOption.setEnabled(enabled);
        this.minStayNoOption.setEnabled(enabled);
        this.minStayNightsField.setEnabled(enabled);
        this.guestsSpinner.setEnabled(enabled);

        if (enabled && this.guestsSpinner.getSelectedItemPosition() > 0) {
            this.guestsAmountField.setEnabled(true);
        }
        else {
            this.guestsAmountField.setEnabled(false);
        }
    }

    /**
     * Reads the text before the first space, trimmed, as an int. Any failure returns 0. For
     * example, "120 per night" gives 120, while "?" and "" give 0. A leading minus parses, so "-5"
     * gives -5.
     */
    private static int parseAmount( TextView view ) {
        int payAmount = 0;

        try {
            String amount = view.getText().toString().split(" ")[0].trim();
            payAmount = Integer.valueOf(amount);
        }
        catch (Exception exception) {
            // Might be given value isn't an integer ...
        }

        return payAmount;
    }

    /**
     * Three cases. With a source, it slides the source down, hides it when the animation ends,
     * then shows and slides up the destination if one is given. With no source, the destination
     * appears and slides up at once. With neither, nothing happens.
     */
    private void animateSwap( final View source, final View dest ) {
        this.slideDown.reset();
        this.slideUp.reset();

        if (source != null) {
            // Each call replaces the slide-down listener, so a swap started before the previous
            // one ends takes over its completion.
            this.slideDown.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart( Animation animation ) {
                    // Empty implementation
                }

                @Override
                public void onAnimationRepeat( Animation animation ) {
                    // Empty implementation
                }

                @Override
                public void onAnimationEnd( Animation animation ) {
                    source.setVisibility(View.GONE);

                    if (dest != null) {
                        dest.setVisibility(View.VISIBLE);
                        dest.startAnimation(EditRateTemplateFragment.this.slideUp);
                    }
                }
            });

            source.startAnimation(this.slideDown);
        }
        else if (dest != null) {
            dest.setVisibility(View.VISIBLE);
            dest.startAnimation(this.slideUp);
        }
    }

    /**
     * A null view falls back to the fragment's view. With no view or no property the activity is
     * finished, since the form cannot work without a property. When no country is given, a
     * CountryLoader for the property's country id is started, and the address is first shown
     * without it.
     */
    private void bindProperty( View view, Property property, Country country ) {
        if (view == null) {
            view = this.getView();
        }

        if (view == null || property == null) {
            Activity activity = this.getActivity();

            if (activity != null) {
                activity.finish();
            }

            return;
        }

        this.property = property;

        if (country == null) {
            long countryId = this.property.getCountryId();

            if (this.countryTask != null) {
                this.countryTask.detachListener();
                this.countryTask.cancel(true);
            }

            this.countryTask = AppUtils.executeAsyncTask(
                new CountryLoader(this.getActivity(), this.countryCallback), new Long[]{ countryId }
            );
        }

        ExtNetworkImageView propertyImage = (ExtNetworkImageView) view.findViewById(R.id.prop_image);
        // The question-mark image is shown while loading or when the property has no small photo.
        propertyImage.setResourceScaleType(ScaleType.CENTER_INSIDE);
        propertyImage.setDefaultImageResId(R.drawable.question_mark);
        propertyImage.setImageUrl(this.property.getDefaultPhotoSmall(), this.imageLoader);

        ((TextView) view.findViewById(R.id.prop_name)).setText(this.property.getName());
        this.showPropertyAddress(view, this.property, country);
    }

    /**
     * City and country together use the combined format string. A city alone or a country alone is
     * shown as is. With neither, the address line is hidden.
     */
    private void showPropertyAddress( View view, Property property, Country country ) {
        String city = property.getCity();
        TextView addressView = (TextView) AppUtils.findView(view, R.id.prop_address);
        // Shown again here, since a country that arrives later fills a field hidden before.
        addressView.setVisibility(View.VISIBLE);

        if (country != null && city != null) {
            addressView.setText(this.getString(R.string.property_city_country, city.trim(), country.getName()));
        }
        else if (country == null) {
            if (city == null) {
                addressView.setVisibility(View.GONE);
            }
            else {
                addressView.setText(city.trim());
            }
        }
        else {
            addressView.setText(country.getName());
        }
    }

    /**
     * Copies the template into every field. Each option toggle goes through performClick so the
     * click listeners set the checks and visibility. With showUsage it also restarts the
     * future-rates loader. A null template or missing view leaves the form untouched.
     */
    private void bindRateTemplate( View view, RateTemplate template, boolean showUsage ) {
        if (view == null) {
            view = this.getView();
        }

        if (view == null || template == null) {
            return;
        }

        // Keep the given rate plan
        this.rateTemplate = template;
        Context ctx = view.getContext();

        this.nameField.setText(this.rateTemplate.getName());

        // If prices are greater than zero, then the price is applicable
        if (this.rateTemplate.getPricePerNight() > 0.01) {
            this.perNightField.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNight())
            );

            AppUtils.setHintText(
                ctx, this.perNightField, null, this.getString(R.string.rate_edit_per_night)
            );
        }
        else {
            this.perNightField.setText(null);
        }

        if (this.rateTemplate.getPricePerWeek() > 0.01) {
            this.perWeekField.setText(
                String.valueOf((int) this.rateTemplate.getPricePerWeek())
            );

            AppUtils.setHintText(
                ctx, this.perWeekField, null, this.getString(R.string.rate_edit_per_week)
            );
        }
        else {
            this.perWeekField.setText(null);
        }

        if (this.rateTemplate.getDailyPrice()) {
            this.dailyYesOption.performClick();

            this.sunPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightSunday())
            );

            this.monPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightMonday())
            );

            this.tuePrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightTuesday())
            );

            this.wedPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightWednesday())
            );

            this.thuPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightThursday())
            );

            this.friPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightFriday())
            );

            this.satPrice.setText(
                String.valueOf((int) this.rateTemplate.getPricePerNightSaturday())
            );
        }
        else {
            this.dailyNoOption.performClick();

            // With weekday prices off, each day shows "?", which parseAmount reads as 0.
            this.sunPrice.setText("?");
            this.monPrice.setText("?");
            this.tuePrice.setText("?");
            this.wedPrice.setText("?");
            this.thuPrice.setText("?");
            this.friPrice.setText("?");
            this.satPrice.setText("?");
        }

        // The discount is shown only when its night count is above 0. Otherwise both discount
        // fields are cleared.
        if (this.rateTemplate.getDiscountMinimumNights() > 0) {
            this.discountNightsField.setText(
                String.valueOf(this.rateTemplate.getDiscountMinimumNights())
            );

            this.discountPercentField.setText(
                String.valueOf((int) this.rateTemplate.getDiscountPercent())
            );

            AppUtils.setHintText(
                ctx, this.discountNightsField, null, this.getString(R.string.rate_edit_nights_or_more)
            );

            AppUtils.setHintText(
                ctx, this.discountPercentField, null, "% " + this.getString(R.string.rate_edit_discount_suffix)
            );
        }
        else {
            this.discountNightsField.setText(null);
            this.discountPercentField.setText(null);
        }

        // Values above 1 count as a minimum stay. A stored 1, which saveRateTemplate writes when
        // the option is off, shows as No.
        if (this.rateTemplate.getMinimumDaysOfStay() > 1) {
            this.minStayYesOption.performClick();
            this.minStayNightsField.setText(
                String.valueOf(this.rateTemplate.getMinimumDaysOfStay())
            );

            AppUtils.setHintText(
                ctx, this.minStayNightsField, null, this.getString(R.string.rate_edit_nights_or_more)
            );
        }
        else {
            this.minStayNoOption.performClick();
            this.minStayNightsField.setText(null);
        }

        // The stored rateAppliesTo is used directly as the spinner position. The spinner listener
        // then enables or disables the amount based on the current mode.
        if (this.rateTemplate.getRateAppliesTo() > 0) {
            this.guestsSpinner.setSelection(this.rateTemplate.getRateAppliesTo());
            this.guestsAmountField.setText(
                String.valueOf((int) this.rateTemplate.getExtraCostPerGuest())
            );

            AppUtils.setHintText(
                ctx, this.guestsAmountField, null, this.getString(R.string.rate_edit_per_person)
            );
        }
        else {
            this.guestsSpinner.setSelection(0);
            this.guestsAmountField.setText(null);
        }

        // Hide the new rate footer
        view.findViewById(R.id.rate_new_footer).setVisibility(View.GONE);

        // Loads rates for this template's server id. The result reaches showRateUsage through
        // usageCallback.
        if (showUsage) {
            long templateServerId = this.rateTemplate.getServerId();

            if (this.usageTask != null) {
                this.usageTask.detachListener();
                this.usageTask.cancel(true);
            }

            this.usageTask = AppUtils.executeAsyncTask(
                new FutureRatesLoader(this.getActivity(), this.usageCallback, templateServerId, 0L), new Void[0]
            );
        }
    }

    /**
     * Releases the helper taken in onCreateView and clears the field so it is not released twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            this.databaseHelper = null;
        }
    }

    /**
     * Always reloads the property after a sync, and its callback reloads the country too. If a
     * save was pending, it finishes the activity when finishAfterSave is set, or returns to VIEW
     * with a success message. It then reloads the template: by server id in VIEW mode, or by
     * creationUuid for a new template that is not yet loaded. In EDIT mode without a pending save
     * nothing is reloaded, so the user's edits stay in place.
     */
    @Override
    protected final void onSyncFinished() {
        if (this.propertyTask != null) {
            this.propertyTask.detachListener();
            this.propertyTask.cancel(true);
        }

        this.propertyTask = AppUtils.executeAsyncTask(
            new PropertyLoader(this.getActivity(), this.propertyCallback), new Long[]{ this.property.getServerId() }
        );

        // Just finished to update/create a rate template
        if (this.actioning) {
            // Still attached to an activity ?
            if (this.getActivity() != null) {
                // The caller gets RESULT_OK and the creation uuid. The uuid is null when an
                // existing template was edited.
                if (this.finishAfterSave) {
                    Intent intent = new Intent();
                    intent.putExtra("com.talranex.mobile.hosts.android.extras.CREATION_UUID", this.creationUuid);

                    this.getActivity().setResult(Activity.RESULT_OK, intent);
                    this.getActivity().finish();

                    return;
                }

                this.getActivity().setTitle(R.string.view_rate);
            }

            this.mode = EditMode.VIEW;
            this.showFeedback(this.getView(), true, true, false);
            this.animateSwap(null, this.actionEditHolder);
        }

        // A template created here is found by its creation uuid with server id 0. Once
        // TemplateCallback binds it, rateTemplate is set, so later syncs reload it by server id.
        if (this.rateTemplate != null && this.mode == EditMode.VIEW) {
            long templateId = this.rateTemplate.getServerId();

            if (this.rateTemplateTask != null) {
                this.rateTemplateTask.detachListener();
                this.rateTemplateTask.cancel(true);
            }

            this.rateTemplateTask = AppUtils.executeAsyncTask(
                new RateTemplateLoader(this.getActivity(), this.templateCallback, templateId), new String[0]
            );
        }
        else if (this.rateTemplate == null && this.creationUuid != null) {
            String uuid = this.creationUuid;

            if (this.rateTemplateTask != null) {
                this.rateTemplateTask.detachListener();
                this.rateTemplateTask.cancel(true);
            }

            this.rateTemplateTask = AppUtils.executeAsyncTask(
                new RateTemplateLoader(this.getActivity(), this.templateCallback, 0L), new String[]{ uuid }
            );
        }
    }

    /**
     * Only handles errors that follow a save from this screen. Other sync errors are ignored.
     */
    @Override
    protected final void onSyncError( int errorCode ) {
        // Just finished to update/create a rate template
        if (this.actioning) {
            // done=true in showFeedback clears actioning. The form stays read-only as set by
            // saveRateTemplate. The edit button comes back as after a sync that succeeds, once there
            // is a stored template to edit; a new one stays queued for the next sync.
            this.mode = EditMode.VIEW;

            // Error codes -1 and -2 are reported as offline
            this.showFeedback(
                this.getView(), true, false,
                errorCode == SyncDataService.ERROR_NO_NETWORK || errorCode == SyncDataService.ERROR_CONNECTION_FAILED
            );
            if (this.rateTemplate != null) {
                this.animateSwap(null, this.actionEditHolder);
            }
        }
    }

    /**
     * Detaches and cancels all four loaders so no callback reaches a stopped fragment. The loaders
     * are not restarted when the fragment starts again, only by later bind or sync calls.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.propertyTask != null) {
            this.propertyTask.detachListener();
            this.propertyTask.cancel(true);
        }

        if (this.countryTask != null) {
            this.countryTask.detachListener();
            this.countryTask.cancel(true);
        }

        if (this.rateTemplateTask != null) {
            this.rateTemplateTask.detachListener();
            this.rateTemplateTask.cancel(true);
        }

        if (this.usageTask != null) {
            this.usageTask.detachListener();
            this.usageTask.cancel(true);
        }
    }

    /**
     * With no day selected, the shared price field is disabled and cleared. Otherwise it is
     * enabled and shows the selected days' price when they all match. For example, Mon 80 and Tue
     * 80 show 80, while Mon 80 and Fri 95 show nothing. The -1 start value marks that no day has
     * been read yet.
     */
    private static void updateDailyPrice( EditRateTemplateFragment fragment ) {
        // Check if at least one day is selected
        if (!(
            fragment.sunHolder.isSelected() |
                fragment.monHolder.isSelected() | fragment.tueHolder.isSelected() |
                fragment.wedHolder.isSelected() | fragment.thuHolder.isSelected() |
                fragment.friHolder.isSelected() | fragment.satHolder.isSelected())) {

            fragment.dailyPriceHolder.setSelected(false);
            fragment.dailyPriceField.setEnabled(false);
            fragment.dailyPriceField.setText(null);

            return;
        }

        fragment.dailyPriceHolder.setSelected(true);
        fragment.dailyPriceField.setEnabled(true);

        // iterate through all the week and take the price if all selected prices are the same
        int value = -1;

        if (fragment.sunHolder.isSelected()) {
            value = EditRateTemplateFragment.parseAmount(fragment.sunPrice);
        }

        if (fragment.monHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.monPrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.monPrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        if (fragment.tueHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.tuePrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.tuePrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        if (fragment.wedHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.wedPrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.wedPrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        if (fragment.thuHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.thuPrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.thuPrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        if (fragment.friHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.friPrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.friPrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        if (fragment.satHolder.isSelected()) {
            // Not defined ?
            if (value < 0) {
                value = EditRateTemplateFragment.parseAmount(fragment.satPrice);
            }
            else {
                // Not the same ?
                if (value != EditRateTemplateFragment.parseAmount(fragment.satPrice)) {
                    fragment.dailyPriceField.setText(null);

                    return;
                }
            }
        }

        // A shared value of 0, such as from "?" placeholders, shows an empty field instead of 0.
        if (value > 0) {
            fragment.dailyPriceField.setText(String.valueOf(value));

            AppUtils.setHintText(
                fragment.getActivity(), fragment.dailyPriceField,
                null, fragment.getString(R.string.rate_edit_per_night)
            );
        }
        else {
            fragment.dailyPriceField.setText(null);
        }
    }

    /**
     * Shows the usage label and rebuilds the list: one row per rate with its start and end dates
     * in the user's locale. When properties are not managed externally, it also adds a last row
     * for adding a new date range. A null rate list leaves the section as it is.
     */
    private static void showRateUsage( final EditRateTemplateFragment fragment, View view, List<Rate> rates ) {
        if (view == null) {
            view = fragment.getView();
        }

        if (view == null || rates == null) {
            return;
        }

        view.findViewById(R.id.rate_usage_label).setVisibility(View.VISIBLE);
        view.findViewById(R.id.rate_usage_separator).setVisibility(View.VISIBLE);
        LinearLayout usageHolder = (LinearLayout) AppUtils.findView(view, R.id.rate_usage);
        usageHolder.removeAllViews();

        // Using user preferred locale
        Locale userLocale = fragment.appUser.getLocale();
        final LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());

        for (final Rate rate : rates) {
            View rateView = inflater.inflate(R.layout.layout_rate_dates, null);

            TextView text = (TextView) rateView.findViewById(R.id.additional_text);
            text.setText(
                DateFormatter.formatDayMonthYear(userLocale, rate.getStartDate()) + " - " +
                    DateFormatter.formatDayMonthYear(userLocale, rate.getEndDate())
            );

            TypefaceUtils.applyFonts(view.getContext(), rateView);

            // Not-created yet
            if (rate.getServerId() <= 0 || rate.iszSyncModifiedLocally()) {
                TextView additionalText = (TextView) rateView.findViewById(R.id.additional_text);
                additionalText.setText(
                    additionalText.getText() + " (" + fragment.getString(R.string.pending) + ")"
                );
            }
            else {
                if (!fragment.appUser.arePropertiesManagedExternally()) {
                    rateView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            Intent rateIntent = new Intent(v.getContext(), EditRateActivity.class);
                            rateIntent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) fragment.property);
                            rateIntent.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) fragment.rateTemplate);
                            rateIntent.putExtra("com.talranex.mobile.hosts.android.extras.RATE", (Parcelable) rate);

                            // Request code 1 is used both for editing an existing rate and for
                            // adding a new range.
                            fragment.getActivity().startActivityForResult(rateIntent, 1);
                        }
                    });
                }
            }

            usageHolder.addView(rateView);
        }

        // Add the 'new period' control if is not managed externally
        if (!fragment.appUser.arePropertiesManagedExternally()) {
            View newPeriod = inflater.inflate(R.layout.layout_rate_dates, null);

            TextView text = (TextView) newPeriod.findViewById(R.id.additional_text);
            text.setText(fragment.getString(R.string.rate_edit_new_date_range));
            TypefaceUtils.applyFonts(view.getContext(), newPeriod);

            // Opens EditRateActivity without a rate, which adds a new date range for this
            // template.
            newPeriod.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    Intent rateIntent = new Intent(v.getContext(), EditRateActivity.class);
                    rateIntent.putExtra("com.talranex.mobile.hosts.android.extras.PROPERTY", (Parcelable) fragment.property);
                    rateIntent.putExtra("com.talranex.mobile.hosts.android.extras.RATE_TEMPLATE", (Parcelable) fragment.rateTemplate);

                    fragment.getActivity().startActivityForResult(rateIntent, 1);
                }
            });

            usageHolder.addView(newPeriod);
        }
    }

    /**
     * Integer constants for the mode field. Instances are never created in the code shown.
     */
    private static final class EditMode {
        public static final int NEW = 1;
        public static final int VIEW = 2;
        public static final int EDIT = 3;

        protected EditMode() {
            // Does nothing
        }
    }

    /**
     * Rebinds the reloaded property with a null country, so bindProperty starts a fresh country
     * load.
     */
    private final class PropertyCallback implements AsyncTaskCallbacks.AsyncTaskListener {
        @Override
        public void onAsyncTaskCancelled( Object data ) {
            // Empty implementation
        }

        @Override
        public void onAsyncTaskCompleted( Object data ) {
            EditRateTemplateFragment.this.bindProperty(
                EditRateTemplateFragment.this.getView(), (Property) data, null
            );
        }
    }

    /**
     * Updates only the address line, using the property bound when the result arrives.
     */
    private final class CountryCallback implements AsyncTaskCallbacks.AsyncTaskListener {
        @Override
        public void onAsyncTaskCancelled( Object data ) {
            // Empty implementation
        }

        @Override
        public void onAsyncTaskCompleted( Object data ) {
            EditRateTemplateFragment.this.showPropertyAddress(
                EditRateTemplateFragment.this.getView(),
                EditRateTemplateFragment.this.property,
                (Country) data
            );
        }
    }

    /**
     * Binds the loaded template with showUsage true, which also reloads its usage list.
     */
    private final class TemplateCallback implements AsyncTaskCallbacks.AsyncTaskListener {
        @Override
        public void onAsyncTaskCancelled( Object data ) {
            // Empty implementation
        }

        @Override
        public void onAsyncTaskCompleted( Object data ) {
            EditRateTemplateFragment.this.bindRateTemplate(EditRateTemplateFragment.this.getView(), (RateTemplate) data, true);
        }
    }

    /**
     * Casts the loader result to a rate list and hands it to showRateUsage.
     */
    public final class UsageCallback implements AsyncTaskCallbacks.AsyncTaskListener {
        @Override
        public void onAsyncTaskCancelled( Object data ) {
            // Empty implementation
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onAsyncTaskCompleted( Object data ) {
            EditRateTemplateFragment.showRateUsage(
                EditRateTemplateFragment.this,
                EditRateTemplateFragment.this.getView(), (List<Rate>) data
            );
        }
    }
}
