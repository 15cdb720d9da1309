package com.talranex.mobile.hosts.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.HtripHandlingActivity;

/**
 * Asks whether to open the notification's uri. Every way of closing the dialog finishes the host
 * activity.
 */
public final class NotificationDialogFragment extends DialogFragment {
		private String uri = null;
        private String title = null;
        private String message = null;
        private long timestamp = 0;

        @Override
        public final Dialog onCreateDialog( Bundle savedInstanceState ) {

                // The four values are read from the arguments, which a recreated fragment gets
                // back. A missing timestamp reads as 0 and missing strings as null.
                final Bundle args = getArguments();
                this.uri = args.getString( "uri" );
                this.title = args.getString( "title" );
                this.message = args.getString( "message" );
                this.timestamp = args.getLong( "timestamp" );

                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() ).setIcon( R.drawable.ic_launcher )
                                .setTitle( this.title ).setMessage( this.message );

                builder.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick( DialogInterface dialog, int which ) {

                                // The timestamp and uri chosen when the dialog was set up are
                                // passed to the handling activity.
                                final Intent intent = HtripHandlingActivity.intent( getActivity(), timestamp, uri );
                                getActivity().getApplicationContext().startActivity( intent );
                                // onDismiss runs after this and also finishes the activity.
                                NotificationDialogFragment.this.dismiss();
                                getActivity().finish();
                        }
                } );

                builder.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick( DialogInterface dialog, int which ) {

                                NotificationDialogFragment.this.dismiss();
                                getActivity().finish();
                        }
                } );

                return builder.create();
        }

        /**
         * Covers back presses and outside touches too, so the host activity never outlives the
         * dialog. A dismiss while the fragment is torn down for a rotation, or after it has left
         * its activity, finishes nothing.
         */
        @Override
        final public void onDismiss( DialogInterface dialog ) {

                super.onDismiss(dialog);
                if ( getActivity() != null && !getActivity().isChangingConfigurations() ) {
                        getActivity().finish();
                }
        }
}
