package com.talranex.mobile.hosts.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.database.DatabaseHelper;
import com.talranex.mobile.hosts.android.database.NewMessagesDaoUtil;
import com.talranex.mobile.hosts.android.database.UsersDaoUtil;
import com.talranex.mobile.hosts.android.representations.Conversation;
import com.talranex.mobile.hosts.android.representations.NewMessage;
import com.talranex.mobile.hosts.android.representations.User;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.AppUtils.HtValidationResult;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

import java.sql.SQLException;

/**
 * Lets the host write to the guest of a conversation. The lists pass the guest as USER, the
 * check-ins list only its id as USER_ID. A message that passes the checks is queued as a
 * NewMessage and the sync started; without a network it stays queued until a later sync.
 */
public class MessageGuestActivity extends HTFragmentActivity {

	public static final String EXTRA_CONVERSATION = "com.talranex.mobile.hosts.android.extras.CONVERSATION";
	public static final String EXTRA_USER = "com.talranex.mobile.hosts.android.extras.USER";
	public static final String EXTRA_USER_ID = "com.talranex.mobile.hosts.android.extras.USER_ID";

	private DatabaseHelper mDbHelper;
	private Conversation mConversation;
	private long mGuestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.message_guest_title);
		setContentView(R.layout.activity_message_guest);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		mConversation = getIntent().getParcelableExtra(EXTRA_CONVERSATION);
		User guest = getIntent().getParcelableExtra(EXTRA_USER);
		if (guest != null) {
			mGuestId = guest.getServerId();
		} else {
			mGuestId = getIntent().getLongExtra(EXTRA_USER_ID, mConversation.getWithUserId());
			try {
				guest = UsersDaoUtil.getUser(mDbHelper.getUsersDao(), mGuestId);
			} catch (SQLException e) {
			}
		}
		if (guest != null) {
			((TextView) findViewById(R.id.message_guest_name)).setText(guest.getDisplayedName(true));
		}

		findViewById(R.id.message_guest_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(((EditText) findViewById(R.id.message_guest_text)).getText().toString());
			}
		});
		TypefaceUtils.applyFonts(this, findViewById(android.R.id.content));
	}

	private void send(String body) {
		int validation = AppUtils.classifyEmailType(body, true);
		if (validation != HtValidationResult.VALID) {
			AppUtils.showValidationError(this, validation);
			return;
		}
		NewMessage message = new NewMessage(body, mConversation.getServerId(),
				AppUtils.getCurrentUser(this).getServerId(), mGuestId);
		if (NewMessagesDaoUtil.createNewMessageAndSync(mDbHelper.getNewMessagesDao(), message, getApplicationContext())) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
