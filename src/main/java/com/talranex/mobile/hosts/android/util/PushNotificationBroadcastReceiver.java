/*
 * Turns push events into either an in-app dialog or a system notification. onReceive uses the
 * pending fields, which are set from outside before the broadcast. If this process is in the
 * foreground it opens a dialog; otherwise it shows a notification, and then it clears the fields.
 * showNotification combines unread counts from the local DAOs with optional counts carried in the
 * push. It then builds one text line per category, picks the title, action text and the screen a
 * tap opens, and passes everything to AppUtils.showNotification.
 */
package com.talranex.mobile.hosts.android.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.talranex.mobile.hosts.android.GCMIntentService;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.activities.HtripHandlingActivity;
import com.talranex.mobile.hosts.android.activities.PushNotificationsDialogActivity;
import com.talranex.mobile.hosts.android.database.ConversationsDaoUtil;
import com.talranex.mobile.hosts.android.database.MessagesDaoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcast receiver to handle push notifications
 * 
 */
public class PushNotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = PushNotificationBroadcastReceiver.class.getSimpleName();
	public String pendingUri = null;
	public String pendingTitle = null;
	/**
	 * -1 means no pending push. onReceive needs both a non-empty URI and an id other than -1
	 * before it acts.
	 */
	public long pendingId = -1;
	
    @Override
    public void onReceive(Context context, Intent intent) {	
    	if (!TextUtils.isEmpty(pendingUri) && pendingId != -1) {
    		// With the app in front a dialog asks first; else the notification waits for a tap.
    		if (isInFront(context)) {
    			PushNotificationsDialogActivity.startActivity(context, pendingId, pendingTitle,
    					AppUtils.getPushNotificationText(context, pendingUri), pendingUri);
    		} else {
    			showNotification(context, pendingUri, pendingId, null, null);
    		}
    		// Clearing the fields after dispatch means a later broadcast with no new data does
    		// nothing.
    		pendingUri = null;
    		pendingTitle = null;
        	pendingId = -1;   
    	}
    }
    
    private static boolean isInFront(Context context) {
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    	if (processes != null) {
    		for (ActivityManager.RunningAppProcessInfo process : processes) {
    			// This process is matched by pid, and only IMPORTANCE_FOREGROUND counts as in
    			// front. A null list or a missing entry returns false, which leads to a
    			// notification.
    			if (process.pid == Process.myPid()) {
    				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    			}
    		}
    	}
    	return false;
    }
    
    public static void showNotification(Context context, String sender, long id, String pushExtra, int[] msgs) {
        String title;
        String action;
    	String desc = AppUtils.getPushNotificationText(context, sender);
        Intent notificationIntent;
    	// By default the intent opens the pushed item. The branches below may replace it with a
    	// list screen.
    	notificationIntent = HtripHandlingActivity.intent(context, id, sender);
    	long unreadEnq = ConversationsDaoUtil.getUnreadNewEnquiriesWithoutMessages();
    	long unreadExpEnq = ConversationsDaoUtil.getUnreadNewExpressEnquiriesWithoutMessages();
    	// The express count is removed from the enquiry count, so the two lines do not count the
    	// same items twice. The result is clamped at zero.
    	unreadEnq -= unreadExpEnq;
    	if (unreadEnq < 0) unreadEnq = 0;
    
    	long unreadComp = ConversationsDaoUtil.getUnreadNewBookingsWithoutMessages();
    	long unreadMess = MessagesDaoUtil.getUnreadMessages();
    	long unreadRev = MessagesDaoUtil.getUnreadReviews();
    	
    	// Counts from the push are added only when the array has exactly five entries, in this
    	// order: enquiries, bookings, messages, reviews, express enquiries. Any other length is
    	// ignored.
    	if(msgs != null && msgs.length == 5){
    		unreadEnq +=msgs[0];
    		unreadComp +=msgs[1];
    		unreadMess +=msgs[2];
    		unreadRev +=msgs[3];
    		unreadExpEnq +=msgs[4];
    	}
    	List<String> list = new ArrayList<String>();
    	// From Jelly Bean on, there is one line per non-zero category. On older versions, only the
    	// pushed category gets a line.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    		if (unreadEnq != 0) {
    			list.add(AppUtils.getEnquiryNotificationText(context, unreadEnq));
    		}
    		if (unreadExpEnq != 0) {
    			list.add(AppUtils.getExpressEnquiryNotificationText(context, unreadExpEnq));
    		}
    		if (unreadComp != 0) {
    			list.add(AppUtils.getBookingNotificationText(context, unreadComp));
    		}
    		if (unreadMess != 0) {
    			list.add(AppUtils.getMessageNotificationText(context, unreadMess));
    		}
    		if (unreadRev != 0) {
    			list.add(AppUtils.getReviewNotificationText(context, unreadRev));
    		}
    		// The intent is replaced only when more than one item or more than one line is unread.
    		// For example, a message push with one booking and no other unread items, except two
    		// enquiries, skips the booking and express tests, fails the enquiry test, and opens
    		// the enquiries list via (true, false).
    		if (unreadEnq + unreadExpEnq + unreadComp + unreadMess + unreadRev > 1 || AppUtils.sizeOf(list) > 1) {
    			if (unreadComp > 1 || (unreadComp == 1 && !AppUtils.isBookingPush(sender))) { 
    				// unread bookings other than the pushed one
        			notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, false, false);
        		} else if (AppUtils.isBookingPush(sender) || (unreadExpEnq <= 1 && (unreadExpEnq != 1 || AppUtils.isExpressEnquiryPush(sender)))) {
    				if (AppUtils.isBookingPush(sender) || (unreadEnq <= 1 && (unreadEnq != 1 || AppUtils.isEnquiryPush(sender)))) {
						// The reviews list is chosen only when the push is neither a booking nor
						// an enquiry and at least one review is unread. Otherwise the
						// item-specific intent stays.
						if (!AppUtils.isBookingPush(sender) && !AppUtils.isEnquiryPush(sender) && unreadRev > 0) {
							notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, false, true);
    					}
    				} else {
    					notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, true, false);
    				}
    			} else {
    				notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, true, false);
    			}
    		}
    		// With one line, the title and action describe the pushed sender. With several, they
    		// fall back to the app name and a generic action. With none, both stay null.
    		if (AppUtils.sizeOf(list) == 1) {
        		title = AppUtils.getPushNotificationText(context, sender);
        		action = AppUtils.getPushActionText(context, sender);
    		} else if (AppUtils.sizeOf(list) > 1) {
    			title = context.getString(R.string.app_name);
        		action = context.getString(R.string.push_notification_action);
    		} else {
    			title = null;
    			action = null;
    		}
		} else {
			title = AppUtils.getPushNotificationText(context, sender);
			action = AppUtils.getPushActionText(context, sender);
    		if (AppUtils.isBookingPush(sender)) {
    			// On older versions, the intent switches to a list only when more than one item of
    			// the pushed kind is unread. A message push never switches.
    			list.add(AppUtils.getBookingNotificationText(context, unreadComp));
        		if(unreadComp > 1) {
            		notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, false, false);      			
            	}
            } else if (AppUtils.isExpressEnquiryPush(sender)) {
            	list.add(AppUtils.getExpressEnquiryNotificationText(context, unreadExpEnq));
            	if(unreadExpEnq > 1) {
            		notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, true, false);
            	}
    		} else if(AppUtils.isEnquiryPush(sender)) {
    			list.add(AppUtils.getEnquiryNotificationText(context, unreadEnq));
    			if(unreadEnq > 1) {
            		notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, true, false);
            	}
            } else if (AppUtils.isMessagePush(sender)) {
            	list.add(AppUtils.getMessageNotificationText(context, unreadMess));
            } else if (AppUtils.isReviewPush(sender)) {
            	list.add(AppUtils.getReviewNotificationText(context, unreadRev));
            	if(unreadRev > 1) {
            		notificationIntent = HtripHandlingActivity.fallBackSpecificIntent(context, false, true);
            	}
            }	
		}
    	// desc always describes the pushed sender, whichever branch chose the title and lines.
    	AppUtils.showNotification(context, GCMIntentService.TYPE_HTRIP, title, desc, action, list, notificationIntent, id, pushExtra);
    }
}
