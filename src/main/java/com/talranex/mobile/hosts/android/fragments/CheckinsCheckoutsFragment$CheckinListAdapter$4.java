package com.talranex.mobile.hosts.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.talranex.mobile.hosts.android.activities.MessageGuestActivity;
import com.talranex.mobile.hosts.android.representations.CheckinCheckout;
import com.talranex.mobile.hosts.android.representations.Conversation;

/**
 * Click handler that opens MessageGuestActivity for the captured row's conversation.
 */
final class CheckinsCheckoutsFragment$CheckinListAdapter$4
    implements View.OnClickListener
{

    final CheckinsCheckoutsFragment.CheckinListAdapter this$1;
    final Context val$context;
    final CheckinCheckout val$checkout;

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent(val$context, MessageGuestActivity.class);
        Conversation conversation = val$checkout.getConversation();
        // Conversation must be Parcelable or this cast throws; a null conversation fails on the
        // next line.
        intent.putExtra("com.talranex.mobile.hosts.android.extras.CONVERSATION", (Parcelable) conversation);
        intent.putExtra("com.talranex.mobile.hosts.android.extras.USER_ID", conversation.getWithUserId());
        val$context.startActivity(intent);
    }

    /**
     * Captures adapter, context and row when created, so a click always acts on that row.
     */
    CheckinsCheckoutsFragment$CheckinListAdapter$4(CheckinsCheckoutsFragment.CheckinListAdapter checkinlistadapter, Context context, CheckinCheckout checkincheckout)
    {
        this$1 = checkinlistadapter;
        val$context = context;
        val$checkout = checkincheckout;
    }
}
