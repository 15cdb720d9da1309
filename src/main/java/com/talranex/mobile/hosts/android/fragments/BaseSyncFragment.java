/*
 * Base for fragments that follow the background sync. Two local broadcast receivers are registered
 * in onCreate and removed in onDestroy. They turn sync progress, error and syncable broadcasts
 * into the onSyncFinished, onSyncStep, onSyncError and onSyncablesReceived hooks. The receivers
 * stay registered while the fragment is paused, so events that arrive then are buffered in
 * reloadPending, pendingErrorCode and pendingSyncables, and onResume replays them. The class also
 * wraps a content view in a click-blocking overlay that switches between loading and message
 * states. It gets pull-to-refresh from the host activity, so that a pull starts SyncDataService.
 */
package com.talranex.mobile.hosts.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.talranex.mobile.hosts.android.R;
import com.talranex.mobile.hosts.android.representations.SyncableEntity;
import com.talranex.mobile.hosts.android.services.SyncDataService;
import com.talranex.mobile.hosts.android.ui.AlwaysTopDelegate;
import com.talranex.mobile.hosts.android.util.TypefaceUtils;
import com.talranex.mobile.hosts.android.util.AppUtils;
import com.talranex.mobile.hosts.android.util.compat.HTActivity;
import com.talranex.mobile.hosts.android.util.compat.HTFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class BaseSyncFragment extends SherlockFragment {
	protected static final class LifecycleState {
		public final static int RESUMED = 1;
		public final static int PAUSED = 2;

		private final static int VALUES[] = { RESUMED, PAUSED };
	}

	protected String fragmentName = getClass().getSimpleName();

	/**
	 * Error code from a sync error that arrived while paused; null means none. Each new error
	 * overwrites it, so only the latest is kept, and a finished sync clears it.
	 */
	private Integer pendingErrorCode;
	private BroadcastReceiver progressReceiver = null;
	protected LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver syncableReceiver = null;
	/**
	 * Set when a sync finished while paused. onResume then calls onSyncFinished once and drops
	 * buffered syncables, because the reload covers them. While it is set, the syncable receiver
	 * ignores incoming syncables.
	 */
	private boolean reloadPending;
	/**
	 * True only between onResume and onPause. The receivers check it to decide whether to call a
	 * hook now or buffer the event.
	 */
	private boolean resumed = false;
	private boolean syncInProgress = false;
	/**
	 * Syncables received while paused, in arrival order; null when nothing is buffered.
	 */
	private List<SyncableEntity> pendingSyncables = null;
	private int lifecycleState;
	private boolean overlayVisible = false;
	/**
	 * True once an attach method found an attacher. Only then does the progress receiver drive the
	 * refresh indicator.
	 */
	private boolean refreshEnabled = false;
	/**
	 * Subclasses can clear this before onStart to skip the screen view hit.
	 */
	protected boolean analyticsEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
		// The receivers are registered here, not in onResume, so broadcasts sent during a pause
		// still reach the fragment and can be buffered.
		progressReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// Any progress broadcast, including an intermediate step, marks the sync as
				// running. A finished value resets all sync state.
				if (intent.hasExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS")) {
					syncInProgress = true;
					// progress value 4 marks a finished synchronization
					if (intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_PROGRESS", 0) == SyncDataService.PROGRESS_FINISHED) {
						// A finished sync clears buffered syncables and any stale error, because
						// the subclass reloads in onSyncFinished.
						pendingSyncables = null;
						syncInProgress = false;
						pendingErrorCode = null;
						if (refreshEnabled) {
							PullToRefreshAttacher attacher = getPullToRefreshAttacher();
							if (attacher != null) {
								attacher.setRefreshComplete();
							}
						}
						// Example: the sync finishes while the user is on another screen, so
						// resumed is false. reloadPending is set, and onResume calls
						// onSyncFinished when the user returns.
						if (resumed) {
							onSyncFinished();
						} else {
							reloadPending = true;
						}
					} else {
						// Intermediate steps are not buffered, so a paused fragment misses them.
						if (resumed) {
							onSyncStep();
						}
						// Each intermediate step turns the indicator on, so a sync started
						// elsewhere also shows as refreshing.
						if (refreshEnabled) {
							PullToRefreshAttacher attacher = getPullToRefreshAttacher();
							if (attacher != null) {
								attacher.setRefreshing(true);
							}
						}
					}
				} else if (intent.hasExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR")) {
					syncInProgress = false;
					// hasExtra was checked above, so the default is read only if the extra is not
					// an int.
					int errorCode = intent.getIntExtra("com.talranex.mobile.hosts.android.EXTRA_SYNC_ERROR", -5);
					if (refreshEnabled) {
						PullToRefreshAttacher attacher = getPullToRefreshAttacher();
						if (attacher != null) {
							attacher.setRefreshComplete();
						}
					}
					if (resumed) {
						onSyncError(errorCode);
					} else {
						// Only the last error is kept for onResume; earlier ones are replaced.
						pendingErrorCode = errorCode;
					}
				}
			}
		};
		syncableReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// A broadcast may carry one syncable or a list, and the single extra is tried
				// first.
				SyncableEntity syncable = intent.getParcelableExtra("com.talranex.mobile.hosts.android.extras.SYNCABLE");
				if (reloadPending || syncable == null) {
					ArrayList<SyncableEntity> syncables = intent.getParcelableArrayListExtra("com.talranex.mobile.hosts.android.extras.SYNCABLES");
					// While a reload is pending, syncables are dropped, because onResume will
					// reload everything. Empty or absent lists are ignored as well.
					if (reloadPending || syncables == null || syncables.size() == 0) {
						return;
					}
					// Syncables queued while paused are kept, and the list is added to them.
					if (pendingSyncables == null) {
						pendingSyncables = new ArrayList<SyncableEntity>(syncables.size() + 1);
					}
					pendingSyncables.addAll(syncables);
					// When resumed, the buffer and the new items go out in one call and the buffer
					// is reset, so each item is delivered once.
					if (resumed) {
						onSyncablesReceived(pendingSyncables);
						pendingSyncables = null;
					}
				} else {
					if (pendingSyncables == null) {
						pendingSyncables = new ArrayList<SyncableEntity>(2);
					}
					pendingSyncables.add(syncable);
					if (resumed) {
						onSyncablesReceived(pendingSyncables);
						pendingSyncables = null;
					}
				}
			}
		};
		// Progress and error reports share one receiver; syncables use their own.
		IntentFilter progressFilter = new IntentFilter();
		progressFilter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_PROGRESS_REPORT");
		progressFilter.addAction("com.talranex.mobile.hosts.android.SYNC_ACTION_ERROR_REPORT");
		broadcastManager.registerReceiver(progressReceiver, progressFilter);
		IntentFilter syncablesFilter = new IntentFilter();
		syncablesFilter.addAction("com.talranex.mobile.hosts.android.action.PENDING_SYNCABLE");
		broadcastManager.registerReceiver(syncableReceiver, syncablesFilter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen name is looked up by the concrete class name. A result of zero or less means
		// there is no screen name, and no view hit is sent.
		if (analyticsEnabled) {
			int stringResId = AppUtils.getScreenNameId(getActivity(), this.getClass().getName());
			if (stringResId > 0) {
				EasyTracker.getTracker().sendView(getString(stringResId));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Buffered events replay before resumed is set. A full reload runs and discards buffered
		// syncables, or else the buffered syncables are delivered. Any stored error follows. A
		// reload and an error can both replay, because an error that comes after a finished sync
		// is stored again.
		if (reloadPending) {
			onSyncFinished();
			reloadPending = false;
			pendingSyncables = null;
		} else if (pendingSyncables != null) {
			onSyncablesReceived(pendingSyncables);
			pendingSyncables = null;
		}
		if (pendingErrorCode != null) {
			onSyncError(pendingErrorCode.intValue());
			pendingErrorCode = null;
		}
		resumed = true;
		lifecycleState = LifecycleState.RESUMED;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		lifecycleState = LifecycleState.PAUSED;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This matches the registration in onCreate. The receivers have to live through pauses for
		// buffering to work.
		broadcastManager.unregisterReceiver(progressReceiver);
		broadcastManager.unregisterReceiver(syncableReceiver);
		progressReceiver = null;
		syncableReceiver = null;
		broadcastManager = null;
	}

	/**
	 * React to the finished synchronization and update the content.
	 */
	protected abstract void onSyncFinished();

	/**
	 * Do nothing by default.
	 */
	protected static void onSyncStep() {
	}

	/**
	 * Do nothing by default.
	 * 
	 * @param errorCode
	 */
	protected void onSyncError(int errorCode) {
	}

	/**
	 * Consume the syncables. Does nothing by default.
	 * 
	 * @param syncables
	 */
	protected void onSyncablesReceived(List<SyncableEntity> syncables) {
	}

	/**
	 * Moves target out of container into a new holder stacked with the overlay. The holder goes in
	 * at index 0 of container with target's layout params, so it takes target's place. target must
	 * be a child of container or have no parent, because addView rejects a view that still has a
	 * parent.
	 */
	protected final View wrapWithOverlay(LayoutInflater inflater, ViewGroup container, View target) {
		FrameLayout overlayHolder = (FrameLayout) inflater.inflate(R.layout.view_overlay_holder, container, false);
		overlayHolder.setLayoutParams(target.getLayoutParams());
		View overlay = inflater.inflate(R.layout.view_overlay, overlayHolder, false);
		// The overlay starts in the last state set by showLoading or hideOverlay, so a rebuilt
		// view keeps showing the loading state.
		if (overlayVisible) {
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.GONE);
		}
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// do nothing to disable clicks on the overlay
			}
		});
		container.removeView(target);
		overlayHolder.addView(target);
		overlayHolder.addView(overlay);
		container.addView(overlayHolder, 0);
		TypefaceUtils.applyFonts(getActivity(), overlayHolder);
		return overlayHolder;
	}

	protected final void showLoading() {
		showLoadingIn(getView());
	}

	/**
	 * Does nothing if view is null or holds no overlay.
	 */
	protected final void showLoadingIn(View view) {
		if (view != null) {
			View overlayContainer = view.findViewById(R.id.overlay);
			if (overlayContainer == null) {
				return;
			}
			ViewGroup overlayHolder = (ViewGroup) view.findViewById(R.id.overlay_holder);
			if (overlayHolder != null) {
				// hide the view with underlying information
				for (int i = 0, count = overlayHolder.getChildCount(); i < count; i++) {
					overlayHolder.getChildAt(i).setVisibility(View.GONE);
				}
			}
			// The loop above hid every holder child, the overlay included, so the overlay is made
			// visible again here.
			overlayVisible = true;
			overlayContainer.setVisibility(View.VISIBLE);
			ViewGroup overlay = (ViewGroup) overlayContainer;
			// reset the overlay and make only the loading indicator visible.
			for (int i = 0, count = overlay.getChildCount(); i < count; i++) {
				overlay.getChildAt(i).setVisibility(View.GONE);
			}
			overlay.findViewById(R.id.overlay_waiting).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses showLoading to hide the content and show the overlay, then swaps the waiting indicator
	 * for the message. Unlike showLoading, it needs a view that holds an overlay, because the
	 * lookup result is cast and used without a null check.
	 */
	protected final void showMessageOverlay(String message) {
		showLoading();
		ViewGroup overlay = (ViewGroup) getView().findViewById(R.id.overlay);
		for (int i = 0, count = overlay.getChildCount(); i < count; i++) {
			overlay.getChildAt(i).setVisibility(View.GONE);
		}
		TextView customMessage = (TextView) overlay.findViewById(R.id.overlay_custom_message);
		customMessage.setText(message);
		customMessage.setVisibility(View.VISIBLE);
	}

	protected final void hideOverlay() {
		// The flag is cleared even when there is no view, so a later wrapWithOverlay builds the
		// overlay hidden.
		overlayVisible = false;
		View view = getView();
		if (view != null) {
			View overlay = view.findViewById(R.id.overlay);
			if (overlay == null) {
				return;
			}
			ViewGroup overlayHolder = (ViewGroup) view.findViewById(R.id.overlay_holder);
			if (overlayHolder != null) {
				// restore the view with underlying information
				for (int i = 0, count = overlayHolder.getChildCount(); i < count; i++) {
					overlayHolder.getChildAt(i).setVisibility(View.VISIBLE);
				}
			}
			// Showing every holder child above also showed the overlay, so the overlay is hidden
			// last.
			overlay.setVisibility(View.GONE);
		}
	}

	public boolean allowsRefresh() {
		return false;
	}

	/**
	 * Remove the refresh capabilities from the view.
	 * 
	 * @param refreshableView
	 */
	protected final void detachRefreshableView(View refreshableView) {
		// refreshEnabled is cleared even without an attacher, which stops the progress receiver
		// from touching the indicator.
		PullToRefreshAttacher attacher = getPullToRefreshAttacher();
		if (attacher != null) {
			attacher.removeRefreshableView(refreshableView);
		}
		refreshEnabled = false;
	}

	/**
	 * Attach the pull to refresh attacher.
	 * 
	 * @param layout
	 * @param refreshable
	 */
	protected final void attachRefreshable(PullToRefreshLayout layout, View... refreshable) {
		// initialise PullToRefresh views
		PullToRefreshAttacher attacher = getPullToRefreshAttacher();
		// When the activity provides no attacher, nothing happens and refreshEnabled stays false.
		if (attacher != null) {
			OnRefreshListener refreshListener = new OnRefreshListener() {
				@Override
				public final void onRefreshStarted(View view) {
					Intent syncIntent = new Intent(getActivity(), SyncDataService.class);
					// A pull asks SyncDataService for a sync with multiple trials turned off.
					syncIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
					getActivity().startService(syncIntent);
				}
			};
			layout.setPullToRefreshAttacher(attacher, refreshListener);
			for (View view : refreshable) {
				if (view != null) {
					// Removing before adding replaces any earlier registration, so calling this
					// again for the same view does not register it twice. Null entries are
					// skipped.
					attacher.removeRefreshableView(view);
					attacher.addRefreshableView(view, AlwaysTopDelegate.getInstance(), refreshListener);
				}
			}
			refreshEnabled = true;
		}
	}

	/**
	 * Attach the pull to refresh attacher.
	 * 
	 * @param target
	 *            The view to attach the refresh to.
	 */
	protected final void attachRefreshableView(View target) {
		// initialise PullToRefresh views
		PullToRefreshAttacher attacher = getPullToRefreshAttacher();
		if (attacher != null) {
			OnRefreshListener listener = new OnRefreshListener() {
				@Override
				public final void onRefreshStarted(View view) {
					Intent syncIntent = new Intent(getActivity(), SyncDataService.class);
					syncIntent.putExtra("com.talranex.mobile.hosts.android.EXTRA_MULTIPLE_TRIALS", false);
					getActivity().startService(syncIntent);
				}
			};
			// Unlike attachRefreshable, this removes no earlier registration and passes no view
			// delegate.
			attacher.addRefreshableView(target, listener);
			refreshEnabled = true;
		}
	}

	protected final PullToRefreshAttacher getPullToRefreshAttacher() {
		PullToRefreshAttacher attacher = null;
		FragmentActivity activity = getActivity();
		// The Object cast lets the instanceof check compile, because Java rejects instanceof
		// between class types that cannot be related. A detached fragment has a null activity,
		// fails both checks and gets null.
		if ((Object) activity instanceof HTActivity) {
			attacher = ((HTActivity) (Object) activity).getPullToRefreshAttacher();
		} else if (activity instanceof HTFragmentActivity) {
			attacher = ((HTFragmentActivity) activity).getPullToRefreshAttacher();
		}
		return attacher;
	}

}
