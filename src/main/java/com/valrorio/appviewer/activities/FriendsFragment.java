/*
 * Shows the signed-in user's location-sharing friends in a sectioned list, polls the
 * location-sharing service for friends and invites, and drives starting and stopping of location
 * posting. Lifecycle methods register as a LocationSharing listener, accept any invite key passed
 * in the arguments, and start a 10-second timer that posts RetrieveInvitesEvent. That event
 * refreshes the friends at most once per 10 seconds and then the invites, and the result decides
 * whether the list or a status message is shown. Friends are grouped into friendsByStatus, which
 * FriendsAdapter flattens into header and friend rows. Sharing state is read live from
 * LocationSharing, so rows are re-bound whenever it changes.
 */
package com.valrorio.appviewer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.glide.CircleTransform;
import com.valrorio.appviewer.utils.glide.InactiveCircleTransform;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.Location;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableRequestBuilder;

import edu.tamu.engineering.enginearme.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendsFragment extends BaseFragment implements LocationSharing.Listener
{
    /**
     * Logger tagged with the location-sharing feature; used for the error paths of the friend,
     * invite and removal callbacks.
     */
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("FriendsFragment").withFeature(WhitelabelLogger.Feature.LOCATION_SHARING);

    RecyclerView friendsList;
    FriendsAdapter adapter;
    TextView errorMessage;
    SwipeRefreshLayout refreshLayout;
    /**
     * The timer and its task are replaced together by startRefreshTimer and cleared together by
     * stopRefreshTimer, so at most one polling task runs per fragment.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Time of the last applied friends list; onRetrieveInvitesEvent compares it with now to decide
     * whether friends must be fetched again.
     */
    Date lastFriendsUpdate;
    /**
     * Holds at most the keys "available" and "no_location", each mapped to a name-sorted list; the
     * adapter reads it directly for counts, positions and section titles.
     */
    Map<String, List<Friend>> friendsByStatus = new HashMap<>();
    /**
     * Progress dialogs opened when a sharing change is requested and closed by the matching
     * posting-started or posting-stopped listener callback.
     */
    Dialog startingDialog, stoppingDialog;
    /**
     * Set once the share-to-see tip has been shown, so repeated invite polls on this fragment
     * instance do not show it again.
     */
    boolean invitesSnackShown;


    /**
     * Stops any existing timer first, so calling this again restarts polling rather than stacking
     * a second timer.
     */
    private void startRefreshTimer()
    {
        stopRefreshTimer();
        refreshTimer = new Timer();
        refreshTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // This runs on the timer's background thread; the event is handled by a MAIN-mode
                // subscriber, so the UI work happens on the main thread.
                new RetrieveInvitesEvent().post();
            }
        };
        // First run is immediate (the start date is now), then every 10000 ms.
        refreshTimer.schedule(refreshTask, new Date(), 10000);
    }

    private void stopRefreshTimer()
    {
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null)
        {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Posts the start of the shared loading state; the finished events posted by the fetch
     * callbacks and by onStop end it.
     */
    private void showLoading()
    {
        ClearStateEvent.start().post();
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.friends_loading_message);
    }

    private void fetchInvites()
    {
        // Applies the invites result to the message view, taking friendsByStatus as already up to
        // date.
        LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>()
        {
            @Override
            public void onSuccess(List<Invite> invites)
            {
                // The loading state and the pull-to-refresh spinner are cleared before the isAdded
                // check, so they end even when the fragment has been detached.
                ClearStateEvent.finished().post();
                refreshLayout.setRefreshing(false);

                if (!isAdded())
                    return;

                // Not sharing: the list stays hidden behind the sharing-off message whatever the
                // invites contain.
                if (!LocationSharing.shared().isUploadingServiceRunning())
                {
                    // If the user has friends, but isn't sharing, give them a helpful tip.
                    if (friendsByStatus != null && !friendsByStatus.isEmpty())
                    {
                        if (!invitesSnackShown)
                        {
                            if (getActivity() != null)
                            {
                                Snackbar.make(getActivity().findViewById(android.R.id.content),
                                        getString(R.string.friends_location_sharing_share_to_see),
                                        Snackbar.LENGTH_LONG).show();
                                invitesSnackShown = true;
                            }
                        }
                    }

                    // The snackbar tip is an extra; the sharing-off text is set whether or not
                    // friends exist.
                    errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
                }
                else if (friendsByStatus == null || friendsByStatus.isEmpty())
                {
                    // Sharing but with no friends: with no pending invites there is nothing to
                    // wait for, otherwise the user is told that invites are pending.
                    if (invites == null || invites.size() <= 0)
                    {
                        // Color the "+" with the accent color.
                        String noFriendText = getString(R.string.friends_location_sharing_message_no_friends);
                        int plusPos = noFriendText.indexOf("+");
                        // A "+" at index 0 is left uncolored because the check needs plusPos above
                        // 0. For a text like "Tap + to add", plusPos is 4 and the span covers [4,
                        // 5).
                        if (plusPos > 0 && getContext() != null)
                        {
                            Spannable spannable = new SpannableString(noFriendText);
                            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.wl_color_accent)), plusPos, plusPos+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            errorMessage.setText(spannable);
                        }
                        else
                        {
                            errorMessage.setText(noFriendText);
                        }
                        // Polling stops here because there are neither friends nor invites to
                        // watch; it restarts on resume, on sharing an invite, or on a manual pull.
                        stopRefreshTimer();
                    }
                    else
                    {
                        errorMessage.setText(getString(R.string.friends_location_sharing_message_waiting));
                    }
                }
                else
                {
                    // Sharing with at least one friend is the only case that shows the list; the
                    // early return skips the hide-list lines below.
                    errorMessage.setVisibility(View.GONE);
                    friendsList.setVisibility(View.VISIBLE);
                    return;
                }

                errorMessage.setVisibility(View.VISIBLE);
                friendsList.setVisibility(View.GONE);
            }

            @Override
            public void onError(LocationSharingException error)
            {
                // On failure the current message and list visibility are kept; only the loading
                // indicators are cleared.
                ClearStateEvent.finished().post();
                refreshLayout.setRefreshing(false);
                logger.error("Error retrieving invites", error);
            }
        });
    }

    /**
     * Returns the "now" string for a timestamp less than one minute old or in the future,
     * otherwise a relative phrase at minute resolution. For example, a timestamp 5 minutes in the
     * past gives DateUtils' "5 minutes ago" style text, while one 30 seconds old gives "now".
     */
    private String formatLastSeen(Location location)
    {
        String lastSeen = "";

        long diff = System.currentTimeMillis() - location.getTimestamp().getTime();
        // The second check keeps future timestamps from clock skew out of the relative phrase.
        if (diff > DateUtils.MINUTE_IN_MILLIS && location.getTimestamp().getTime() <= System.currentTimeMillis())
            lastSeen = DateUtils.getRelativeTimeSpanString(location.getTimestamp().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        else
            lastSeen = getString(R.string.friends_location_sharing_now);

        return lastSeen;
    }

    /**
     * Asks for confirmation before removing; removal happens only when the dialog's confirm action
     * fires.
     */
    private void confirmRemoveFriend(Context context, final Friend friend)
    {
        DialogUtils.createDialog(context,
        getString(R.string.friends_location_sharing_remove_friend),
        getString(R.string.friends_location_sharing_remove_sure),
        getString(R.string.friends_location_sharing_remove),
        new DialogUtils.DialogClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                LocationSharing.shared().removeFriend(friend.getKey(), new LocationSharing.Callback<Void>()
                {
                    @Override
                    public void onSuccess(Void data)
                    {
                        // With no view the fragment is gone, so both the snackbar and the
                        // follow-up refresh are skipped.
                        if (getView() != null)
                        {
                            Snackbar.make(getView(), getString(R.string.friends_location_sharing_remove_success), Snackbar.LENGTH_LONG).setAction(getString(R.string.friends_location_sharing_undo).toUpperCase(), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The undo action does nothing.
                                }
                            }).show();

                            // Triggers a fresh fetch so the removed friend leaves the list.
                            new RetrieveInvitesEvent().post();
                        }
                    }

                    @Override
                    public void onError(LocationSharingException error)
                    {
                        logger.error("Error removing friend", error);
                    }
                });
            }
        }).show();
    }

    /**
     * Sends the invite link through a plain-text share intent, then starts polling and sharing so
     * the new friend appears once they accept.
     */
    private void shareInvite(Invite invite)
    {
        if (getActivity() != null)
        {
            // Message is the localized prompt, formatted with the app name, followed by a space
            // and the invite's share URL.
            String message = getString(R.string.friends_location_sharing_want_to_share, getString(R.string.app_name)) + " " + invite.getShareUrl();

            startActivity(
                    ShareCompat.IntentBuilder.from(getActivity())
                            .setText(message)
                            .setType("text/plain")
                            .getIntent());

            startRefreshTimer();
            // The sharing handler does nothing if posting is already running, so posting this on
            // every invite is harmless.
            new StartSharingEvent().post();
        }
    }

    /**
     * Stamps the update time, then replaces the grouped map and refreshes every row; the adapter
     * reads the new map on its next pass.
     */
    private synchronized void updateFriends(List<Friend> friends)
    {
        lastFriendsUpdate = new Date();
        friendsByStatus.clear();
        // The cleared map is replaced by a new one rather than refilled.
        friendsByStatus = groupFriendsByStatus(friends);
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts a friend under "available" only when they are sharing and their location carries a map
     * key; every other friend goes under "no_location". Keys appear only when at least one friend
     * belongs to them, so an empty input returns an empty map.
     */
    private static Map<String, List<Friend>> groupFriendsByStatus(List<Friend> friends)
    {
        Map<String, List<Friend>> statusMap = new HashMap<>();

        // A null list would throw here; callers pass what the service returns.
        for (Friend friend : friends)
        {
            String statusKey;
            if (friend.isSharing() && friend.getLocation() != null && friend.getLocation().getMapKey() != null)
            {
                if (statusMap.get("available") == null)
                    statusMap.put("available", new ArrayList<>());
                statusKey = "available";
            }
            else
            {
                if (statusMap.get("no_location") == null)
                    statusMap.put("no_location", new ArrayList<>());
                statusKey = "no_location";
            }

            statusMap.get(statusKey).add(friend);
        }

        for (String statusKey : statusMap.keySet())
        {
            // Each section is sorted by full name, and friends with a null name sort first.
            Collections.sort(statusMap.get(statusKey), new Comparator<Friend>()
            {
                @Override
                public int compare(Friend a, Friend b)
                {
                    if (a.getFullName() == null)
                        return b.getFullName() == null ? 0 : -1;
                    if (b.getFullName() == null)
                        return 1;
                    // Plain String compareTo, so ordering is case-sensitive: uppercase names sort
                    // before lowercase ones.
                    return a.getFullName().compareTo(b.getFullName());
                }
            });
        }

        return statusMap;
    }

    /**
     * The invite key travels in the arguments bundle and is consumed once in onStart.
     */
    public static FriendsFragment newInstance(String inviteKey)
    {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("INVITE_KEY", inviteKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChangeToolbarEvent createToolbarEvent()
    {
        // Friends screen uses the solid toolbar style.
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.friends, menu);

        // The invite icon is tinted with the app's primary color each time the menu is built.
        DrawableUtils.tint(menu.findItem(R.id.action_invite).getIcon(), MeridianApplication.getCurrentApp().getColors().getPrimaryColor());

        menu.findItem(R.id.action_search).setVisible(false);

        // Creating invites requires a signed-in user, so the invite action is hidden without one.
        if (MeridianApplication.getCurrentUser() == null)
            menu.findItem(R.id.action_invite).setVisible(false);
        else
            menu.findItem(R.id.action_invite).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_friends, container, false);

        setToolbarTitle(getString(R.string.section_friends_title));
        setHasOptionsMenu(true);

        // Pulling down posts the same event as the timer, so manual and periodic refreshes share
        // one path.
        refreshLayout = v.findViewById(R.id.friends_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                new RetrieveInvitesEvent().post();
            }
        });

        friendsList = v.findViewById(R.id.friends_list);
        LinearLayoutManager llm = new LinearLayoutManager(friendsList.getContext());
        friendsList.setLayoutManager(llm);
        // Fixed size and no item animator, together with stable ids below, keep full
        // notifyDataSetChanged calls from animating or re-measuring the list.
        friendsList.setHasFixedSize(true);
        friendsList.setItemAnimator(null);

        adapter = new FriendsAdapter();
        adapter.setHasStableIds(true);
        friendsList.setAdapter(adapter);

        errorMessage = v.findViewById(R.id.friends_error_message);

        return v;
    }

    /**
     * Listener callback from LocationSharing while registered between onStart and onStop; replaces
     * the list with the pushed friends.
     */
    @Override
    public void onFriendsUpdated(List<Friend> friends)
    {
        updateFriends(friends);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_invite)
        {
            // Location sharing is not started without Bluetooth; the user only gets an explanatory
            // alert.
            if (getActivity() != null && !Dev.isBluetoothEnabled(getActivity()))
            {
                DialogUtils.createAlertDialog(
                    getActivity(),
                    getString(R.string.friends_location_sharing_share_your_location),
                    getString(R.string.friends_location_sharing_turn_ble_on)).show();
            }
            else
            {
                final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_creating_invite));
                dialog.show();

                // The progress dialog stays up until the invite call returns either way.
                LocationSharing.shared().createInvite(new LocationSharing.Callback<Invite>()
                {
                    @Override
                    public void onSuccess(Invite invite)
                    {
                        // Shares before dismissing; shareInvite checks getActivity itself, and
                        // dismissal waits for isAdded.
                        shareInvite(invite);

                        if (isAdded())
                            dialog.dismiss();
                    }

                    @Override
                    public void onError(LocationSharingException error)
                    {
                        // Errors are only printed; the user sees no message beyond the dialog
                        // closing.
                        if (error.getThrowable() != null)
                            error.getThrowable().printStackTrace();

                        if (isAdded())
                            dialog.dismiss();
                    }
                });
            }

            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Polling is tied to the visible fragment; onResume starts it again only when sharing is
        // running.
        stopRefreshTimer();
    }

    @Override
    public void onPostingLocationUpdatesStarted()
    {
        // Only a pending start dialog is closed; a start made elsewhere just refreshes the rows.
        if (startingDialog != null)
        {
            if (isAdded())
                startingDialog.dismiss();
            startingDialog = null;
        }

        // Rows render differently while sharing (avatar style, name color, options), so all of
        // them are re-bound.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPostingLocationUpdatesStopped()
    {
        if (stoppingDialog != null)
        {
            stoppingDialog.dismiss();
            stoppingDialog = null;
        }

        // Re-bound so avatars and options switch to the not-sharing style.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Three states: no signed-in user (a message that depends on whether the app has
        // accounts), sharing (loading plus polling), and not sharing (the sharing-off message).
        if (MeridianApplication.getCurrentUser() == null)
        {
            if (MeridianApplication.getCurrentApp().hasAccounts())
                errorMessage.setText(getString(R.string.friends_location_sharing_message_no_friend_user));
            else
                errorMessage.setText(getString(R.string.friends_location_sharing_message_no_friend_user_no_accounts));

            errorMessage.setVisibility(View.VISIBLE);
            friendsList.setVisibility(View.GONE);
            return;
        }
        else if (LocationSharing.shared().isUploadingServiceRunning())
        {
            // Shows the loading text, then starts the timer, whose immediate first tick fetches
            // data; fetchInvites later decides whether the list or a message stays visible.
            showLoading();
            startRefreshTimer();
            friendsList.setVisibility(View.VISIBLE);
            return;
        }

        errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
        errorMessage.setVisibility(View.VISIBLE);
        friendsList.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveInvitesEvent(RetrieveInvitesEvent event)
    {
        // Without a location-sharing user nothing can be fetched, so polling stops until it is
        // started again.
        if (LocationSharing.shared().getCurrentUser() == null)
        {
            stopRefreshTimer();
            return;
        }

        // If the friends are too old, fetch both.
        if (lastFriendsUpdate == null || new Date().getTime() - lastFriendsUpdate.getTime() > 10000)
        {
            LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>()
            {
                @Override
                public void onSuccess(List<Friend> friends)
                {
                    // Friends are applied before fetchInvites runs, because its message choice
                    // reads friendsByStatus.
                    ClearStateEvent.finished().post();

                    updateFriends(friends);
                    fetchInvites();
                }

                @Override
                public void onError(LocationSharingException error)
                {
                    // On a friends error the invites are not fetched, so the message view keeps
                    // its previous state.
                    refreshLayout.setRefreshing(false);
                    ClearStateEvent.finished().post();
                    logger.error("Error retrieving friends", error);
                }
            });
        }
        else
        {
            fetchInvites();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registers for friend and posting callbacks; onStop removes the registration, so
        // callbacks only arrive while started.
        LocationSharing.shared().addListener(this);

        // The app key is set before any invite or fetch call below.
        LocationSharing.shared().setAppKey(MeridianApplication.getEditorKey());
        MeridianAnalytics.screen("Friends");

        // An invite key in the arguments is accepted instead of running the initial fetch.
        if (getArguments() != null && !StringUtils.isNullOrEmpty(getArguments().getString("INVITE_KEY")))
        {
            final String inviteKey = getArguments().getString("INVITE_KEY");
            // Clearing the arguments makes the invite accepted only once, not again on each later
            // onStart.
            getArguments().clear();

            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_accepting_invite));
            dialog.show();

            LocationSharing.shared().acceptInvite(inviteKey, new LocationSharing.Callback<Friend>()
            {
                @Override
                public void onSuccess(final Friend friend)
                {
                    dialog.dismiss();

                    if (friend != null && getView() != null)
                    {
                        // The snackbar's undo removes the new friend again, with no callback to
                        // report the outcome.
                        Snackbar.make(getView(), getString(R.string.friends_location_sharing_is_now_friend, friend.getFullName()), Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                LocationSharing.shared().removeFriend(friend.getKey(), null);
                            }
                        }).show();
                    }

                    // Accepting an invite also starts sharing (if not yet running) and refreshes
                    // the list.
                    new StartSharingEvent().post();
                    new RetrieveInvitesEvent().post();
                }

                @Override
                public void onError(LocationSharingException error)
                {
                    if (isAdded())
                    {
                        dialog.dismiss();
                        String errorString = getString(R.string.wl_error_generic);
                        // Maps the service error code to a string resource named
                        // friends_location_sharing_error_ followed by the lowercased code. For
                        // example, code "NOT_FOUND" looks up
                        // friends_location_sharing_error_not_found; getIdentifier returns 0 when
                        // no such resource exists, leaving the generic error text.
                        if (getActivity() != null && !StringUtils.isNullOrEmpty(error.getErrorCode()))
                        {
                            int errorStringId = getResources().getIdentifier("friends_location_sharing_error_" + error.getErrorCode().toLowerCase(),
                                    "string", refreshLayout.getContext().getPackageName());
                            if (errorStringId != 0)
                                errorString = getString(errorStringId);
                        }

                        DialogUtils.createAlertDialog(getActivity(),
                                getString(R.string.wl_error),
                                errorString
                                ).show();
                    }
                }
            });
        }
        else
        {
            new RetrieveInvitesEvent().post();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocationSharing.shared().removeListener(this);
        ClearStateEvent.finished().post();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartSharingEvent(StartSharingEvent event)
    {
        // Only acts when posting is not already running; the dialog is closed by
        // onPostingLocationUpdatesStarted.
        if (!LocationSharing.shared().isUploadingServiceRunning())
        {
            startingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
            startingDialog.show();

            // The list is shown at once, ahead of the service confirming the start, and re-bound
            // in the sharing style.
            errorMessage.setVisibility(View.GONE);
            friendsList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            if (getActivity() != null)
                LocationSharing.shared().startPostingLocationUpdates(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopSharingEvent(StopSharingEvent event)
    {
        // Mirror of the start handler: the dialog is closed by onPostingLocationUpdatesStopped,
        // and the list is hidden behind the sharing-off message straight away.
        if (LocationSharing.shared().isUploadingServiceRunning())
        {
            stoppingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
            stoppingDialog.show();

            errorMessage.setText(getString(R.string.friends_location_sharing_message_sharing_off));
            errorMessage.setVisibility(View.VISIBLE);
            friendsList.setVisibility(View.GONE);

            if (getActivity() != null)
                LocationSharing.shared().stopPostingLocationUpdates(getActivity());
        }
    }

    /**
     * Flattens friendsByStatus into rows: each present section contributes one header row followed
     * by its friends, in the order given by getSectionKeys. For example, with 2 available and 1
     * no-location friend the rows are header, friend, friend, header, friend (5 in all).
     */
    private class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final int headerViewType = 0;
        private final int friendViewType = 1;

        /**
         * Walks the sections, subtracting one for each present section's header and then its size,
         * until the index falls inside a section. With the example above, position 4 becomes 3
         * after the first header, 3 is not below 2 so it becomes 1, then 0 after the second
         * header, giving the first no-location friend.
         */
        Friend getFriendAt(int i)
        {
            int idx = i;
            for (String section : getSectionKeys())
            {
                // Sections missing from the map add no rows, so they are skipped without taking a
                // header slot.
                if (friendsByStatus.get(section) == null)
                    continue;

                idx--;
                if (idx < friendsByStatus.get(section).size())
                    return friendsByStatus.get(section).get(idx);

                idx -= friendsByStatus.get(section).size();
            }

            // Only reached for a header position or one past the end.
            return null;
        }

        /**
         * Always returns "available" first and "no_location" last, even when absent from the map;
         * any other keys would sit between them in sorted order. The position walks skip absent
         * sections.
         */
        List<String> getSectionKeys()
        {
            Set<String> sections = new HashSet<>(friendsByStatus.keySet());
            sections.remove("available");
            sections.remove("no_location");
            List<String> remaining = new ArrayList<>(sections);
            Collections.sort(remaining);

            remaining.add(0, "available");
            remaining.add("no_location");
            return remaining;
        }

        /**
         * The first row is the available header only when that section exists; every other header,
         * including a first one when nobody is available, gets the offline title.
         */
        String getSectionTitle(int i)
        {
            int resId;
            if (i == 0 && friendsByStatus.get("available") != null)
                resId = R.string.section_friends_title;
            else
                resId = R.string.friends_location_sharing_offline;

            return getString(resId);
        }

        @Override
        public int getItemCount()
        {
            // Counts one header plus the friends for each non-null section, which matches the walk
            // in getFriendAt and getItemViewType.
            int numItems = 0;
            if (friendsByStatus != null)
            {
                for (String sectionKey : friendsByStatus.keySet())
                {
                    if (friendsByStatus.get(sectionKey) != null)
                    {
                        numItems++;
                        numItems += friendsByStatus.get(sectionKey).size();
                    }
                }
            }

            return numItems;
        }

        @Override
        public long getItemId(int index)
        {
            // Header ids are their positions and friend ids are their key hash codes; these keep
            // rows stable across full refreshes with setHasStableIds(true).
            if (getItemViewType(index) == headerViewType)
                return index;

            Friend f = getFriendAt(index);
            return f.getKey().hashCode();
        }

        @Override
        public int getItemViewType(int i)
        {
            int idx = i;
            for (String section : getSectionKeys())
            {
                // Checked before the null test: when "available" is absent, position 0 is treated
                // as a header and then titled offline, which is the no_location header.
                if (idx == 0)
                    return headerViewType;

                if (friendsByStatus.get(section) == null)
                    continue;

                idx--;
                if (idx < friendsByStatus.get(section).size())
                    return friendViewType;

                // Same walk as getFriendAt; positions past the end fall through to the friend
                // type.
                idx -= friendsByStatus.get(section).size();
            }

            return friendViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            switch (viewType)
            {
                case headerViewType:
                    // The header layout's root is cast to RelativeLayout because
                    // SectionViewHolder's constructor takes that type.
                    return new SectionViewHolder((RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_list_section_title, parent, false));

                default:
                    return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friends_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i)
        {
            switch (getItemViewType(i))
            {
                case headerViewType:
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.sectionName.setText(getSectionTitle(i));
                    sectionViewHolder.sectionName.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                    // The separator is hidden only on the very first header, so it never sits at
                    // the top of the list.
                    if (i == 0)
                        sectionViewHolder.separator.setVisibility(View.INVISIBLE);
                    else
                        sectionViewHolder.separator.setVisibility(View.VISIBLE);
                    break;

                case friendViewType:
                    final FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
                    final Friend f = getFriendAt(i);

                    // Only reload the avatar if the friend or the sharing state changed
                    if (friendViewHolder.boundKey == null
                        || !friendViewHolder.boundKey.equals(f.getKey())
                        || friendViewHolder.boundSharing != LocationSharing.shared().isUploadingServiceRunning())
                    {
                        friendViewHolder.boundKey = f.getKey();
                        friendViewHolder.boundSharing = LocationSharing.shared().isUploadingServiceRunning();
                        // Friends with a valid photo URL get that image, circle-cropped, with the
                        // inactive variant of the transform when not sharing.
                        if (StringUtils.isValidUrl(f.getPhotoUrl()))
                        {
                            if (LocationSharing.shared().isUploadingServiceRunning())
                            {
                                Glide.with(friendViewHolder.avatar.getContext().getApplicationContext())
                                        .load(f.getPhotoUrl())
                                        .bitmapTransform(new com.bumptech.glide.load.Transformation[] {new CircleTransform(Glide.get(friendViewHolder.avatar.getContext()).getBitmapPool())})
                                        .into(friendViewHolder.avatar);
                            }
                            else
                            {
                                Glide.with(friendViewHolder.avatar.getContext().getApplicationContext())
                                        .load(f.getPhotoUrl())
                                        .bitmapTransform(new com.bumptech.glide.load.Transformation[] {new InactiveCircleTransform(Glide.get(friendViewHolder.avatar.getContext()).getBitmapPool())})
                                        .into(friendViewHolder.avatar);
                            }
                        }
                        else
                        {
                            // Without a photo, an initials bitmap 48dp square (third size argument
                            // 24dp) in the primary color is built, PNG-encoded, and loaded through
                            // Glide from bytes so it receives the same circle transforms.
                            Bitmap bitmap = f.getInitialsBitmap(Dev.get().dpToPix(48f), Dev.get().dpToPix(48f), Dev.get().dpToPix(24f), MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            // The bytes are only loaded when the fragment still has an activity;
                            // otherwise the avatar keeps whatever it showed before.
                            if (getActivity() != null)
                            {
                                DrawableRequestBuilder glideLoader;
                                com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable> target;

                                if (LocationSharing.shared().isUploadingServiceRunning())
                                {
                                    // While sharing, the circle transform gets an extra 2dp
                                    // argument that the photo path does not pass.
                                    glideLoader = Glide.with(getActivity().getApplicationContext())
                                            .fromBytes()
                                            .load(stream.toByteArray())
                                            .bitmapTransform(new com.bumptech.glide.load.Transformation[] {new CircleTransform(Glide.get(friendViewHolder.avatar.getContext()).getBitmapPool(), Dev.get().dpToPix(2f))})
                                            .dontAnimate();

                                    target = new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>()
                                    {
                                        @Override
                                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition)
                                        {
                                            // The target sets the decoded bitmap straight on the
                                            // view, which requires the loaded resource to be a
                                            // GlideBitmapDrawable.
                                            friendViewHolder.avatar.setImageBitmap(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap());
                                        }
                                    };
                                }
                                else
                                {
                                    glideLoader = Glide.with(getActivity().getApplicationContext())
                                            .fromBytes()
                                            .load(stream.toByteArray())
                                            .bitmapTransform(new com.bumptech.glide.load.Transformation[] {new InactiveCircleTransform(Glide.get(friendViewHolder.avatar.getContext()).getBitmapPool())})
                                            .dontAnimate();

                                    target = new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>()
                                    {
                                        @Override
                                        public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition)
                                        {
                                            friendViewHolder.avatar.setImageBitmap(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap());
                                        }
                                    };
                                }

                                glideLoader.into(target);
                            }
                        }
                    }

                    friendViewHolder.nameText.setText(f.getFullName());

                    View.OnClickListener optionsClick;

                    // While sharing, rows show a black name, a last-seen line and per-friend
                    // options; when not sharing, rows are greyed and offer only removal.
                    if (LocationSharing.shared().isUploadingServiceRunning())
                    {
                        if (getContext() != null)
                            friendViewHolder.nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

                        // The offline text is the default; a last-seen time replaces it only for a
                        // friend who is sharing and has a location.
                        String lastSeen = getString(R.string.friends_location_sharing_offline);
                        if (f.getLocation() != null && f.isSharing())
                            lastSeen = formatLastSeen(f.getLocation());

                        friendViewHolder.locationText.setText(lastSeen);
                        if (StringUtils.isNullOrEmpty(lastSeen))
                            friendViewHolder.locationText.setVisibility(View.GONE);
                        else
                            friendViewHolder.locationText.setVisibility(View.VISIBLE);

                        // Sharing friends get three options whose indexes match the switch below:
                        // show on map, directions, remove.
                        if (f.isSharing())
                        {
                            optionsClick = new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    DialogUtils.createItemsDialog(friendViewHolder.itemView.getContext(),
                                            new String[] {getString(R.string.friends_location_sharing_show_on_map),
                                                    getString(R.string.friends_location_sharing_directions_to, f.getFullName()),
                                                    getString(R.string.friends_location_sharing_remove_friend)},
                                            new DialogUtils.ItemClickListener() {
                                                @Override
                                                public void onItemClick(int which) {
                                                    switch (which)
                                                    {
                                                        case 0:
                                                            // Without a map key the link is built from the
                                                            // friend's name; with one it targets the friend's
                                                            // key on that map.
                                                            if (f.getLocation() == null || f.getLocation().getMapKey() == null)
                                                            {
                                                                LinkEvent.create(
                                                                        Link.forName(f.getFullName())
                                                                ).post();
                                                            }
                                                            else
                                                            {
                                                                logger.debug("Creating link with mapKey %s", f.getLocation().getMapKey());
                                                                LinkEvent.create(
                                                                        Link.forMapKey(f.getKey(), f.getLocation().getMapKey())
                                                                ).post();
                                                            }
                                                            break;

                                                        case 1:
                                                            // Directions open in this app only when the friend's
                                                            // map belongs to the current editor key. A map from
                                                            // another app opens that app instead. Without a map key
                                                            // the link falls back to the friend's name, as above.
                                                            if (f.getLocation() == null || f.getLocation().getMapKey() == null)
                                                            {
                                                                LinkEvent.create(Link.forName(f.getFullName())).post();
                                                            }
                                                            else if (MeridianApplication.getEditorKey().equals(f.getLocation().getMapKey().getParent()))
                                                            {
                                                                LinkEvent.create(Link.forDirections(
                                                                        f.getFullName(),
                                                                        f.getLocation().getMapKey(),
                                                                        DirectionsDestination.forFriend(f)))
                                                                        .post();
                                                            }
                                                            else
                                                            {
                                                                AppOpener.forApp(f.getLocation().getMapKey().getParent()).post();
                                                            }
                                                            break;

                                                        // Index 2 is the remove option, which still asks for
                                                        // confirmation.
                                                        case 2:
                                                            confirmRemoveFriend(friendViewHolder.itemView.getContext(), f);
                                                            break;
                                                    }
                                                }
                                            }).show();
                                }
                            };
                        }
                        else
                        {
                            // A friend who is not sharing has no location to show, so the only
                            // option is removal at index 0.
                            optionsClick = new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    DialogUtils.createItemsDialog(friendViewHolder.itemView.getContext(), new String[] {getString(R.string.friends_location_sharing_remove_friend)}, new DialogUtils.ItemClickListener()
                                    {
                                        @Override
                                        public void onItemClick(int which)
                                        {
                                            switch (which)
                                            {
                                                case 0:
                                                    confirmRemoveFriend(friendViewHolder.itemView.getContext(), f);
                                                    break;
                                            }
                                        }
                                    }).show();
                                }
                            };
                        }
                    }
                    else
                    {
                        // Grey name and no location line mark every friend as inactive while the
                        // user is not sharing.
                        if (getContext() != null)
                            friendViewHolder.nameText.setTextColor(ContextCompat.getColor(getContext(), com.valrorio.meridian.R.color.material_grey_600));

                        friendViewHolder.locationText.setVisibility(View.GONE);

                        optionsClick = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                DialogUtils.createItemsDialog(friendViewHolder.itemView.getContext(), new String[] {getString(R.string.friends_location_sharing_remove_friend)}, new DialogUtils.ItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(int which)
                                    {
                                        switch (which)
                                        {
                                            case 0:
                                                confirmRemoveFriend(friendViewHolder.itemView.getContext(), f);
                                                break;
                                        }
                                    }
                                }).show();
                            }
                        };
                    }

                    // The whole row opens the options dialog; the listener is replaced on every
                    // bind so it captures the current friend and state.
                    friendViewHolder.itemView.setOnClickListener(optionsClick);
                    break;
            }
        }

        class FriendViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Key and sharing state of the last avatar load; compared on each bind to avoid
             * reloading unchanged avatars.
             */
            String boundKey;
            boolean boundSharing;
            View itemView;
            ImageView avatar;
            TextView nameText;
            TextView locationText;

            FriendViewHolder(View v)
            {
                super(v);
                itemView = v;
                avatar = v.findViewById(R.id.friends_list_item_avatar);
                nameText = v.findViewById(R.id.friends_list_item_name);
                locationText = v.findViewById(R.id.friends_list_item_location);
            }
        }

        class SectionViewHolder extends RecyclerView.ViewHolder
        {
            View separator;
            TextView sectionName;

            SectionViewHolder(RelativeLayout v)
            {
                super(v);
                separator = v.findViewById(R.id.fel_section_separator);
                sectionName = v.findViewById(R.id.fel_section_name);
            }
        }
    }

    /**
     * Marker events posted on the bus to reach this fragment's MAIN-thread subscribers; they carry
     * no data.
     */
    private static class RetrieveInvitesEvent extends BaseEvent {}
    private static class StartSharingEvent extends BaseEvent {}
    private static class StopSharingEvent extends BaseEvent {}
}
