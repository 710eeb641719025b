/*
 * Shows either a login form or the signed-in account screen, chosen by whether a user profile
 * exists when the view is created. Login runs either an email and password sign-in through
 * UserSession.login, or an SSO flow: loadSsoConfig fetches the SSO settings and startSsoLogin
 * launches an AppAuth authorization whose success and failure intents return to MainActivity. On
 * the account screen, refreshAccount gets a UserInfo and posts a private AccountUpdateEvent, and
 * onUpdateUIEvent fills the profile views and LinksAdapter. The adapter lists the account links, a
 * location sharing switch, an optional revoke-invites row and a logout row. The switch posts
 * private start and stop events that this fragment handles on the main thread. Between onStart and
 * onStop the fragment is registered as a LocationSharing listener, and its started and stopped
 * callbacks close the progress dialogs and move the switch to match.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearStateEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.AccountInfoRequest;
import com.valrorio.appviewer.requests.LogoutRequest;
import com.valrorio.appviewer.requests.SsoInfoRequest;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.NotificationHelper;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CircleTransform;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.AutofitTextView;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import edu.tamu.engineering.enginearme.R;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountFragment extends BaseFragment  implements LocationSharing.Listener {

    /**
     * Used by both slide-in animations in showUserInfo. DecelerateInterpolator keeps no
     * per-animation state, so one static instance can serve every view.
     */
    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Inflated in onCreateView from one of two layouts. refreshAccount uses its context to build
     * the account request, and loadSsoConfig passes it to startSsoLogin for the redirect URI and
     * intents.
     */
    View rootView;
    /**
     * Holds a picked image Uri while the read storage permission request is pending.
     * onRequestPermissionsResult crops it only if the permission was granted.
     */
    private Uri pendingCropUri;
    /**
     * The first SSO settings entry returned by loadSsoConfig. It is set just before startSsoLogin
     * is called with the same value.
     */
    private AppSettings ssoConfig;

    /**
     * Profile views, looked up in setupProfileViews. They exist only when the account layout was
     * inflated and stay null on the login layout.
     */
    RelativeLayout userInfoLayout;
    ImageView avatarView;
    TextView nameView;
    RelativeLayout badgeShape;
    AutofitTextView badgeText;
    TextInputLayout moreInfoLayout;
    TextInputEditText moreInfoInput;
    RecyclerView linksRecycler;
    LinksAdapter linksAdapter;
    /**
     * Assigned when the adapter creates a revoke row, so it points at the button of the most
     * recently created RevokeInvitesViewHolder.
     */
    Button revokeInvitesButton;
    /**
     * Set only in the SwitchViewHolder constructor. It stays null until the adapter creates the
     * switch row, which is why lifecycle and sharing callbacks check it for null first.
     */
    SwitchCompat shareSwitch;
    /**
     * Kept so onStart can reattach the listener that onStop removes. Without it, a switch created
     * before a stop would no longer post sharing events after a restart.
     */
    CompoundButton.OnCheckedChangeListener shareSwitchListener;
    /**
     * Kept only so onStop can cancel a request that is still running.
     */
    AccountInfoRequest accountInfoRequest;
    /**
     * Progress dialogs. The start and stop sharing event handlers show them, and the posting
     * started and stopped callbacks dismiss them and set them back to null.
     */
    Dialog stopSharingDialog;
    Dialog startSharingDialog;
    /**
     * Built by createErrorDialog when the account info request fails, and dismissed in onStop.
     */
    AlertDialog errorDialog;
    /**
     * Set when onStart registers this fragment with LocationSharing. onStop removes the listener
     * only when this flag is set.
     */
    private boolean listeningToLocation;

    // invites
    boolean hasInvites = false;

    // sso
    AuthorizationService authService;
    /**
     * Created on each login button press. It is dismissed on an SSO config error, after the
     * authorization request is launched, when the login response arrives, and in onStop if it is
     * still showing.
     */
    ProgressDialog progressDialog;

    // login views
    TextInputEditText emailInput;
    /**
     * Login views, bound in setupLoginViews. They exist only on the login layout.
     */
    TextInputEditText passwordInput;
    Button loginButton;
    /**
     * Bound by LogoutViewHolder inside the links list, not by setupLoginViews.
     */
    Button logoutButton;
    Button guestButton;
    TextView loginText;
    Button createAccountButton;
    Button forgotPasswordButton;

    /**
     * Counts delayed re-posts of AccountStartSharingEvent while LocationSharing has no current
     * user. It is capped at 3 and set back to 0 when sharing starts or when the handler gives up.
     */
    private int retryCount = 0;

    private static class AccountStartSharingEvent extends BaseEvent {}
    private static class AccountStopSharingEvent extends BaseEvent {}
    /**
     * Carries the UserInfo from refreshAccount to onUpdateUIEvent, so the views are updated on the
     * main thread.
     */
    private static class AccountUpdateEvent extends BaseEvent {
        UserInfo account;

        private AccountUpdateEvent(UserInfo account) {
            this.account = account;
        }

        public static AccountUpdateEvent create(UserInfo userInfo) {
            return new AccountUpdateEvent(userInfo);
        }

        UserInfo getAccount() {
            return account;
        }
    }

    /**
     * Sends the logout request only when the configured logout URL is valid. The request has no
     * success listener, and its errors are only logged. The local session is cleared at once,
     * without waiting for the server.
     */
    private void logout() {
        if (StringUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLogoutUrl())) {
            LogoutRequest logoutRequest = new LogoutRequest.Builder()
                .setContext(getContext())
                .setUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLogoutUrl())
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable volleyError) {
                        log.error("Error logging out the user", volleyError);
                    }
                })
                .build();

            // Fire and forget: the rest of logout runs without waiting for the response.
            logoutRequest.sendRequest();
        }

        // Cleared before any sharing teardown. Because of this, canRevokeInvites turns false from
        // here on.
        MeridianApplication.setUserSession(null);

        // if location sharing is initialized
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {

            // stop posting data
            if (getContext() != null) {
                // When the fragment is detached there is no context, so posting is not stopped
                // here, but the user is still cleared just below.
                LocationSharing.shared().stopPostingLocationUpdates(getContext());
            }

            // set current user to null
            LocationSharing.shared().setCurrentUser(null);

            // clear current user
            WhitelabelPrefsManager.getInstance().setCurrentUser(null);

            // reset share location flag
            WhitelabelPrefsManager.getInstance().setSharingLocation(true);
        }

        if (getActivity() != null) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the activity's back
            // stack, not just this fragment.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Posting the default link makes whoever handles LinkEvent leave the account screen after
        // logout.
        LinkEvent.create(Link.defaultLink()).post();
    }

    /**
     * All three conditions must hold. The adapter calls this on every count and type query, so any
     * change to hasInvites must be followed by notifyDataSetChanged, or the row count and the row
     * types disagree.
     */
    private boolean canRevokeInvites() {
        return hasInvites && MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getCurrentUser() != null;
    }

    /**
     * Runs only on the first account update. It moves both views above their resting place so
     * showUserInfo can slide them down. For example, with a 200 px info layout and a 600 px list,
     * the info starts at -200 and the list at -1000. Before layout both heights are 0, so the
     * offset is 0 as well.
     */
    private void hideUserInfo() {
        if (!firstLoad) return;

        userInfoLayout.setVisibility(View.INVISIBLE);
        linksRecycler.setVisibility(View.INVISIBLE);

        userInfoLayout.setTranslationY(-userInfoLayout.getHeight());
        linksRecycler.setTranslationY(-userInfoLayout.getHeight() * 2 - linksRecycler.getHeight());

    }

    /**
     * Both views animate back to translation 0. The info starts after 100 ms and runs for 400 ms,
     * and the list starts after 500 ms, as the info finishes. On later updates hideUserInfo leaves
     * the translation alone, so once the first animation has ended the views stay in place.
     */
    private void showUserInfo() {
        userInfoLayout.setVisibility(View.VISIBLE);
        linksRecycler.setVisibility(View.VISIBLE);

        userInfoLayout.animate()
            .translationY(0)
            .setDuration(400)
            .setStartDelay(100)
            .setInterpolator(DECELERATE_INTERPOLATOR);

        linksRecycler.animate()
            .translationY(0)
            .setDuration(400)
            .setStartDelay(500)
            .setInterpolator(DECELERATE_INTERPOLATOR);
    }

    /**
     * Row order: account links first, then the switch, then the revoke row when canRevokeInvites
     * allows it, then logout. For example, 3 links with invites give 6 rows: 0 to 2 are links, 3
     * is the switch, 4 is revoke and 5 is logout.
     */
    private class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Set from onUpdateUIEvent. While it is null, or has no links, only the static rows are
         * listed.
         */
        private UserInfo account;
        private final int TYPE_LINK = 0;
        private final int TYPE_SWITCH = 1;
        private final int TYPE_REVOKE = 2;
        private final int TYPE_LOGOUT = 3;

        void setAccount(UserInfo account) {
            this.account = account;
        }

        /**
         * Without an account this returns 2 (switch and logout), or 3 when the revoke row is
         * allowed. Each account link adds one row.
         */
        @Override
        public int getItemCount() {
            // items are switch, logout and optionally revoke invites
            int count = 1 + (canRevokeInvites() ? 2 : 1);
            if (account == null) {
                return count;
            }
            if (account.getLinks() == null) {
                return count;
            }

            // all items are account links plus the static items
            count += account.getLinks().size();
            return count;
        }

        /**
         * Positions below the link count are links. The rest are shifted down by that count and
         * matched to the static rows. For example, with 2 links and no invites, position 3 becomes
         * 1, canRevokeInvites is false, so it is logout.
         */
        @Override
        public int getItemViewType(int position) {

            // defensive check against null
            int size = 0;
            if (account != null && account.getLinks() != null) {
                size = account.getLinks().size();
            }

            // get size of links
            if (size > 0 && position < size) {
                return TYPE_LINK;
            }
            position -= size;

            // get switch item
            if (position == 0) {
                return TYPE_SWITCH;
            }

            // get revoke invites item
            if (canRevokeInvites() && position == 1) {
                return TYPE_REVOKE;
            }

            // last item is logout
            return TYPE_LOGOUT;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only link rows are bound here. The static rows are wired once in their holder
            // constructors. Links come first, so the adapter position is also the index into the
            // account's link list.
            if (getItemViewType(position) == TYPE_LINK) {
                LinkViewHolder linkViewHolder = (LinkViewHolder)holder;
                final Link link = account.getLinks().get(position);
                linkViewHolder.linkName.setText(link.getTitle());
                linkViewHolder.linkName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkEvent.create(link).post();
                    }
                });
            }
        }

        /**
         * Any type other than the three static ones inflates a link row, which covers TYPE_LINK.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_SWITCH) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_switch_item, parent, false);
                return new SwitchViewHolder(itemView);
            }

            if (viewType == TYPE_REVOKE) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_revoke_invites_item, parent, false);
                return new RevokeInvitesViewHolder(itemView);
            }

            if (viewType == TYPE_LOGOUT) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_logout_item, parent, false);
                return new LogoutViewHolder(itemView);
            }

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_account_links_item, parent, false);
            return new LinkViewHolder(itemView);
        }

        /**
         * Logout goes through logoutAfterStoppingSharing, so an active location upload is stopped
         * before the session is cleared.
         */
        class LogoutViewHolder extends RecyclerView.ViewHolder {
            LogoutViewHolder(View itemView) {
                super(itemView);
                logoutButton = itemView.findViewById(R.id.facc_logout_button);

                logoutButton.setVisibility(View.VISIBLE);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutAfterStoppingSharing();
                    }
                });
            }
        }

        /**
         * canRevokeInvites is checked only when the holder is created. When it is false, the
         * button keeps its visibility from the layout and gets no click handler.
         */
        class RevokeInvitesViewHolder extends RecyclerView.ViewHolder {
            RevokeInvitesViewHolder(View itemView) {
                super(itemView);
                revokeInvitesButton = itemView.findViewById(R.id.facc_revoke_invites);

                if (canRevokeInvites()) {
                    revokeInvitesButton.setVisibility(View.VISIBLE);
                    revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation first. Only the positive button starts the
                            // revoke request.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext(), R.style.AppCompatAlertDialogStyle);

                            dialogBuilder.setTitle(getString(R.string.account_revoke_invitations_dialog_title));
                            dialogBuilder.setMessage(getString(R.string.account_revoke_invitations_dialog_message));

                            dialogBuilder.setPositiveButton(R.string.account_revoke_invitations_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The confirmation closes before the progress dialog opens, so
                                    // only one dialog shows while the request runs.
                                    dialogInterface.dismiss();
                                    final Dialog dialog = DialogUtils.createProgressDialog(revokeInvitesButton.getContext(), getString(R.string.account_location_sharing_revoking));
                                    dialog.show();

                                    // On success hasInvites is cleared and the adapter refreshed,
                                    // and since canRevokeInvites is now false the revoke row drops
                                    // out of the count. On error hasInvites stays unchanged, so
                                    // the row remains.
                                    LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
                                        public void handleRevoked(Void v) {
                                            dialog.dismiss();
                                            // getView is null once the fragment's view is gone, so
                                            // the snackbar is skipped but the state is still
                                            // updated.
                                            if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.account_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
                                            }
                                            hasInvites = false;
                                            linksAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onError(LocationSharingException error) {

                                            dialog.dismiss();
                                            if (getView() != null) {
                                                Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
                                            }
                                            log.error("Error revoking invites", error);
                                        }

                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            handleRevoked(aVoid);
                                        }
                                    });
                                }
                            });

                            // A null listener makes Cancel just close the dialog.
                            dialogBuilder.setNegativeButton(com.valrorio.meridian.R.string.mr_cancel, null);

                            AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.show();
                            // AlertDialog creates its buttons only when shown, so the colors are
                            // set after show.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                ContextCompat.getColor(v.getContext(), R.color.appviewer_warning_color));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                        }
                    });
                }
            }
        }

        /**
         * Builds the switch colors from two parallel arrays: index 0 is the unchecked state and
         * index 1 the checked state. The checked track uses the primary color at alpha 128 of 255,
         * about half opacity, under a thumb in the full primary color.
         */
        class SwitchViewHolder extends RecyclerView.ViewHolder {
            SwitchViewHolder(final View itemView) {
                super(itemView);

                int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked},  // checked
                };

                int[] thumbColors = new int[]{
                    ContextCompat.getColor(itemView.getContext(), R.color.appviewer_text_grey_lighter),
                    MeridianApplication.getCurrentApp().getColors().getPrimaryColor()
                };

                int[] trackColors = new int[]{
                    ContextCompat.getColor(itemView.getContext(), R.color.appviewer_text_grey_light),
                    ColorUtils.setAlphaComponent(MeridianApplication.getCurrentApp().getColors().getPrimaryColor(), 128)
                };

                shareSwitch = itemView.findViewById(R.id.facc_share_switch);

                shareSwitch.setTrackTintList(new ColorStateList(states, trackColors));
                shareSwitch.setThumbTintList(new ColorStateList(states, thumbColors));
                // The listener is saved in the field in the same step, so onStart can put it back
                // after onStop clears it.
                shareSwitch.setOnCheckedChangeListener(shareSwitchListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking with Bluetooth on posts a start event. With Bluetooth off and
                        // no upload running, it shows a Bluetooth prompt and unchecks again. With
                        // Bluetooth off but an upload already running, nothing is posted and the
                        // switch stays checked.
                        if (isChecked) {
                            if (Dev.isBluetoothEnabled(itemView.getContext())) {
                                new AccountStartSharingEvent().post();
                            } else if (!LocationSharing.shared().isUploadingServiceRunning()){
                                DialogUtils.createAlertDialog(itemView.getContext(),
                                    getString(R.string.friends_location_sharing_share_your_location),
                                    getString(R.string.friends_location_sharing_turn_ble_on)).show();

                                // Unchecking runs this listener again with false, which posts a
                                // stop event. That event does nothing while no upload is running.
                                shareSwitch.setChecked(false);
                            }
                        } else {
                            new AccountStopSharingEvent().post();
                        }
                    }
                });

                // set to user share setting
                if (MeridianApplication.getCurrentApp().isSsoEnabled() && MeridianApplication.getUserInfo() != null) {
                    // The listener is attached before this, so setting true here also posts a
                    // start event. Outside SSO, the switch keeps its layout state until
                    // onUpdateUIEvent sets it from the same preference.
                    shareSwitch.setChecked(WhitelabelPrefsManager.getInstance().isSharingLocation());
                }
            }
        }

        /**
         * Only the accent color is set here. The text and click handler depend on the link and are
         * set in onBindViewHolder.
         */
        class LinkViewHolder extends RecyclerView.ViewHolder {
            TextView linkName;
            LinkViewHolder(View itemView) {
                super(itemView);
                linkName = itemView.findViewById(R.id.facc_link_name);

                linkName.setTextColor(MeridianApplication.getCurrentApp().getColors().getAccentColor());
            }
        }
    }

    /**
     * Returns null when detached. The dialog cannot be cancelled by back or by an outside touch,
     * so the user must choose logout, which stops sharing first, or OK, which only dismisses it.
     */
    private AlertDialog createErrorDialog() {
        if (getContext() == null) return null;

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
            .setCancelable(false)
            .setTitle(getResources().getString(R.string.account_error))
            .setMessage(getResources().getString(R.string.account_error_loading))
            .setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logoutAfterStoppingSharing();
                }
            })
            .setNegativeButton(getResources().getString(R.string.wl_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * hasInvites becomes true only for a non-empty list, so a null or empty list means no revoke
     * row. On success the adapter is refreshed so its row count matches. On error the flag is set
     * false and the error is logged.
     */
    private void loadInvites() {
        LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
            public void handleInvites(List<Invite> invites) {
                if (invites == null || invites.size() == 0) {
                    hasInvites = false;
                } else {
                    hasInvites = true;
                }

                if (linksAdapter != null) {
                    linksAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(LocationSharingException error) {
                hasInvites = false;
                log.warn("Error retrieving invites", error);
            }

            @Override
            public void onSuccess(List<Invite> invites) {
                handleInvites(invites);
            }
        });
    }

    /**
     * The Timer runs on its own background thread, first after 500 ms and then every 500 ms. Each
     * tick returns at once until the fragment is added, then cancels the timer and shows the
     * notification once.
     */
    private void showSharingNotification() {
        final Timer timer = new Timer(); // create a timer that will try and show the notification until fragment is added
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isAdded()) return;
                timer.cancel();
                NotificationHelper.showLocationSharingNotification(getResources(), getActivity(),
                    R.drawable.ic_friends_pausesharing,
                    getString(R.string.friends_location_sharing_title),
                    getString(R.string.friends_location_sharing_notification_sharing_location),
                    getString(R.string.friends_location_sharing_notification_sharing_location_explain),
                    getString(R.string.friends_location_sharing_pause_sharing));
            }
        }, 500, 500);
    }

    /**
     * With an active upload, a one-shot listener is registered before stopping, so the stopped
     * callback cannot arrive before anyone is listening. That listener removes itself and then
     * logs out. Otherwise logout runs at once.
     */
    private void logoutAfterStoppingSharing() {
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.Listener listener = new LocationSharing.Listener() {
                @Override
                public void onFriendsUpdated(List<Friend> friends) {

                }

                @Override
                public void onPostingLocationUpdatesStarted() {

                }

                @Override
                public void onPostingLocationUpdatesStopped() {
                    LocationSharing.shared().removeListener(this);
                    logout();
                }
            };
            LocationSharing.shared().addListener(listener);
            LocationSharing.shared().stopPostingLocationUpdates(getContext());
        } else {
            logout();
        }
    }

    /**
     * Pages are gathered into one list and only the first config is used once all pages are in. An
     * empty result dismisses the progress dialog and shows an error that only its OK button
     * closes. A request error dismisses the progress dialog and shows a login error.
     */
    private void loadSsoConfig() {
        SsoInfoRequest ssoInfoRequest = new SsoInfoRequest.Builder()
            .setAppId(MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId(), false)
            .setPageListener(new MeridianRequest.PageListener<List<AppSettings>>() {

                // One list per request, filled by each page. Only onComplete looks at it, after
                // the last page.
                List<AppSettings> ssoConfigs = new ArrayList<>();

                @Override
                public void onResponse(List<AppSettings> objects) {
                    ssoConfigs.addAll(objects);
                }

                @Override
                public void onComplete() {
                    if (ssoConfigs.size() == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (getActivity() != null) {
                            new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(getString(R.string.account_error))
                                .setMessage(getString(R.string.account_no_SSO_config))
                                .setPositiveButton(R.string.wl_ok, null)
                                .create()
                                .show();
                        }
                        return;
                    }

                    // Any configs after the first are ignored.
                    ssoConfig = ssoConfigs.get(0);
                    log.debug("Using sso %s", ssoConfig);

                    if (getActivity() != null) {
                        // rootView supplies the context for the redirect URI and intents. If the
                        // fragment is detached here, login is not started, and onStop dismisses
                        // any progress dialog still showing.
                        startSsoLogin(rootView, ssoConfig);
                    }
                }

            }).setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable volleyError) {
                    log.warn("Error getting SSO information", volleyError);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (getActivity() != null) {
                        DialogUtils.createAlertDialog(getActivity(), getString(R.string.account_error),
                            getString(R.string.account_error_logging_in)).show();
                    }
                }

            }).build();

        ssoInfoRequest.sendRequest();
    }

    /**
     * Stores the link under REDIRECT_TO. onViewCreated posts it on the account screen, login
     * success posts it, and startSsoLogin copies it into the redirect intent. A fresh fragment has
     * no arguments, so a new Bundle is used, and a null link means no redirect.
     */
    public static AccountFragment newInstance(Link redirectTo) {
        AccountFragment frag = new AccountFragment();
        Bundle args = frag.getArguments() != null ? frag.getArguments() : new Bundle();
        args.putSerializable("REDIRECT_TO", redirectTo);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Does nothing when detached, and only dismisses dialogs that are showing. The fields still
     * point at the dialogs afterwards.
     */
    private void dismissDialogs(Dialog startDialog, Dialog stopDialog) {
        if (getActivity() != null) {
            if (startDialog != null && startDialog.isShowing()) {
                startDialog.dismiss();
            }
            if (stopDialog != null && stopDialog.isShowing()) {
                stopDialog.dismiss();
            }
        }
    }

    /**
     * Builds an AppAuth configuration from the authorization and token endpoints, with no
     * registration endpoint. The redirect URI is the package name plus ":/oauth2redirect"; for a
     * package named com.example.app that is "com.example.app:/oauth2redirect". The request asks
     * for a "code" response.
     */
    private void startSsoLogin(final View v, AppSettings appSettings) {
        final AuthorizationServiceConfiguration serviceConfig =
            new AuthorizationServiceConfiguration(
                Uri.parse(appSettings.getAuthorizationEndpoint()),
                Uri.parse(appSettings.getTokenEndpoint()),
                null);

        String clientId = appSettings.getClientId();

        Uri redirectUri = Uri.parse(v.getContext().getPackageName() + ":/oauth2redirect");
        AuthorizationRequest.Builder builder;
        try {
            // If the builder rejects its arguments, an error dialog is shown instead. The progress
            // dialog is closed only when the user presses OK.
            builder = new AuthorizationRequest.Builder(serviceConfig, clientId, "code", redirectUri);
        } catch (Exception e) {
            log.error("Error starting SSO", e);

            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(getString(R.string.account_error))
                    .setMessage(getString(R.string.account_no_SSO_config))
                    .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            }
            return;
        }

        // The single array element already holds three space-separated scopes, so the request's
        // scope value is "openid profile email".
        builder.setScopes(new String[]{"openid profile email"});

        // A stored SSO token, if any, is passed as the login hint. Without one the request carries
        // no hint.
        String token = WhitelabelPrefsManager.getInstance().getSsoToken();
        if (token != null) {
            builder.setLoginHint(token);
        }

        AuthorizationRequest authRequest = builder.build();

        // Created once and reused for later attempts. onDestroy disposes it.
        if (authService == null) {
            authService = new AuthorizationService(v.getContext());
        }

        // The success intent targets MainActivity with its own action and carries the chosen SSO
        // settings as JSON text under SSO_CONFIG.
        Intent intentForRedirect = new Intent(v.getContext(), MainActivity.class);
        intentForRedirect.setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
        intentForRedirect.putExtra("SSO_CONFIG", appSettings.getJson().toString());

        // optionally pass the redirect to link from this
        if (getArguments() != null) {
            // The redirect link is split into plain extras: the page type as its enum ordinal, the
            // id and the title. Whoever reads PAGE_TYPE must map the ordinal back using the same
            // enum order.
            Link link = (Link)getArguments().getSerializable("REDIRECT_TO");
            if (link != null) {
                Bundle extras = new Bundle();

                extras.putBoolean("REDIRECT_TO", true);
                extras.putInt("PAGE_TYPE", link.getPageType().ordinal());
                extras.putString("PAGE_ID", link.getId());
                extras.putString("PAGE_NAME", link.getTitle());
                intentForRedirect.putExtras(extras);
            }
        }

        // The success and failure PendingIntents share the request hash as request code, but their
        // intent actions differ, so the system keeps them as two separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), authRequest.hashCode(),
            intentForRedirect, 0);

        Intent failIntentForRedirect = new Intent(v.getContext(), MainActivity.class);
        failIntentForRedirect.setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE");
        PendingIntent failedPendingIntent = PendingIntent.getActivity(v.getContext(),
            authRequest.hashCode(), failIntentForRedirect, 0);

        // The authorization result is delivered to MainActivity through these intents, not back to
        // this fragment.
        authService.performAuthorizationRequest(authRequest, pendingIntent, failedPendingIntent);

        // The progress dialog closes as soon as the authorization request is launched, without
        // waiting for the result.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Crops to a 1:1 oval and writes a JPEG at quality 40. Started with this fragment, so the
     * result comes back to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCrop(Uri uri) {
        if (getContext() == null) return;

        CropImage.activity(uri)
            .setAspectRatio(1, 1)
            .setCropShape(CropImageView.CropShape.OVAL)
            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
            .setOutputCompressQuality(40)
            .start(getContext(), this);
    }

    private void setupLoginViews(final View v) {
        loginText = v.findViewById(R.id.facc_login_text);
        loginText.setText(MeridianApplication.getCurrentApp().getAccountConfig().getLoginText());

        emailInput = v.findViewById(R.id.facc_email);
        final TextInputLayout emailLayout = v.findViewById(R.id.facc_inputlayout_email);
        if (MeridianApplication.getCurrentApp().getAccountConfig() != null
                && !Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getAccountConfig().getLoginFieldName())) {
            // Turns the configured field name into a string resource name; for example "User Name"
            // becomes "account_user_name_hint". getIdentifier returns 0 when no such resource
            // exists, and then the layout's hint stays.
            String id = "account_" + MeridianApplication.getCurrentApp().getAccountConfig().getLoginFieldName().toLowerCase().trim().replace(" ", "_") + "_hint";
            int hintId = getResources().getIdentifier(id, "string", emailLayout.getContext().getPackageName());
            if (hintId != 0) {
                emailLayout.setHint(getString(hintId));
            }
        }

        passwordInput = v.findViewById(R.id.facc_password);

        // buttons
        loginButton = v.findViewById(R.id.facc_login_button);
        DrawableUtils.tint(loginButton, MeridianApplication.getCurrentApp().getColors().getAccentColor());
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press shows a progress dialog and hides the keyboard before choosing a
                // login path.
                progressDialog = DialogUtils.createProgressDialog(loginButton.getContext(), getString(R.string.loading));
                progressDialog.show();
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                }

                if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
                    // Under SSO the sharing preference is set to true before the config is
                    // fetched, and the typed credentials are not used.
                    WhitelabelPrefsManager.getInstance().setSharingLocation(true);
                    loadSsoConfig();
                    return;
                }

                final String email = emailInput.getText().toString().trim();
                final String pass = passwordInput.getText().toString().trim();

                emailInput.clearFocus();
                passwordInput.clearFocus();

                // A null session counts as failure: the session is cleared and an error is shown
                // only if the fragment is still added. On success the session is stored,
                // LoginEvent gets the credentials, both fields are emptied, and the redirect link
                // is posted, or the default link when there is none.
                UserSession.login(loginText.getContext(), email, pass, new MeridianRequest.Listener<UserSession>() {
                    public void handleLogin(UserSession userSession) {
                        progressDialog.dismiss();
                        if (userSession != null) {
                            MeridianApplication.setUserSession(userSession);

                            LoginEvent.create(email, pass).post();

                            emailInput.setText("");
                            passwordInput.setText("");

                            Link link = (getArguments() == null || getArguments().getSerializable("REDIRECT_TO") == null) ? Link.defaultLink() : (Link)getArguments().getSerializable("REDIRECT_TO");
                            LinkEvent.create(link).post();
                        } else {
                            MeridianApplication.setUserSession(null);

                            if (isAdded()) {
                                DialogUtils.createAlertDialog(loginText.getContext(),
                                    getString(R.string.account_error),
                                    getString(R.string.account_error_logging_in)).show();
                            }
                        }
                    }

                    @Override
                    public void onResponse(UserSession userSession) {
                        handleLogin(userSession);
                    }
                });
            }
        });

        guestButton = v.findViewById(R.id.facc_guest_button);
        // set background
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(2, getResources().getColor(R.color.appviewer_text_grey_light));
            guestButton.setBackground(gd);
        }
        // set color
        guestButton.setTextColor(MeridianApplication.getCurrentApp().getColors().getAccentColor());
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkEvent.create(Link.guestLink()).post();
            }
        });
        // hide guest button if location sharing is disabled
        if (!MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            guestButton.setVisibility(View.GONE);
        }

        createAccountButton = v.findViewById(R.id.facc_create_account);
        // Shown only for a valid URL, which opens as a hosted link titled with the create account
        // string. Otherwise the button is removed from the layout.
        if (StringUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountConfig().getCreateAccountUrl())) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinkEvent.create(Link.create(
                        getString(R.string.account_create_account),
                        MeridianApplication.getCurrentApp().getAccountConfig().getCreateAccountUrl(),
                        Link.Mode.HOSTED)).post();
                }
            });
        }
        else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton = v.findViewById(R.id.facc_forgot_password);
        // Same rule as create account: a valid URL opens as a hosted page, otherwise the button is
        // removed.
        if (StringUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountConfig().getForgotPasswordUrl())) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinkEvent.create(Link.create(
                        getString(R.string.account_forgot_password),
                        MeridianApplication.getCurrentApp().getAccountConfig().getForgotPasswordUrl(),
                        Link.Mode.HOSTED)).post();
                }
            });
        }
        else {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        final TextInputLayout passwordLayout = v.findViewById(R.id.facc_inputlayout_password);

        // hide these if sso is set on
        if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
            emailLayout.setVisibility(View.INVISIBLE);
            passwordLayout.setVisibility(View.INVISIBLE);
            return;
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
        }

        // Tints the fields on focus changes; see focusListener.
        emailInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
    }

    /**
     * The badge background takes the primary color. The adapter starts with no account, so only
     * static rows show, and loadUserPhoto(null) shows the sharing photo or the placeholder until
     * account info arrives.
     */
    private void setupProfileViews(View v) {
        userInfoLayout = v.findViewById(R.id.facc_userinfo);
        avatarView = v.findViewById(R.id.facc_avatar);
        nameView = v.findViewById(R.id.facc_name);
        badgeShape = v.findViewById(R.id.facc_badge_shape);
        badgeShape.setBackgroundColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
        badgeText = v.findViewById(R.id.facc_badge);
        moreInfoLayout = v.findViewById(R.id.facc_inputlayout_more_info);
        moreInfoInput = v.findViewById(R.id.facc_more_info);
        linksRecycler = v.findViewById(R.id.facc_links);
        linksRecycler.setLayoutManager(new LinearLayoutManager(linksRecycler.getContext()));
        linksAdapter = new LinksAdapter();
        linksRecycler.setAdapter(linksAdapter);
        loadUserPhoto(null);
    }

    /**
     * Photo order: the LocationSharing user's photo if its URL is valid, else the given URL
     * through showAvatar, else the placeholder. The remove option is offered only if a photo URL
     * existed when this method ran, because the menu items depend on the captured user.
     */
    private void loadUserPhoto(String defaultPhotoUrl) {
        User user = MeridianApplication.getCurrentUser();
        if (user != null && StringUtils.isValidUrl(user.getPhotoURL())) {
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext())
                    .load(user.getPhotoURL())
                    .bitmapTransform(new CircleTransform(Glide.get(avatarView.getContext()).getBitmapPool()))
                    .into(avatarView);
            }
        } else {
            showAvatar(defaultPhotoUrl);
        }

        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.createItemsDialog(view.getContext(),
                        (user != null && StringUtils.isValidUrl(user.getPhotoURL()))
                            ? new String[]{getString(R.string.friends_location_sharing_select_picture), getString(R.string.friends_location_sharing_remove)}
                            : new String[]{getString(R.string.friends_location_sharing_select_picture)},
                        new DialogUtils.ItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // Item 0 opens the image picker, whose result returns to
                                // onActivityResult. Item 1 removes the photo on the server, saves
                                // the returned user and calls refreshAccount to redraw.
                                if (position == 0) {
                                    if (getContext() != null)
                                        CropImage.startPickImageActivity(getContext(), AccountFragment.this);
                                } else if (position == 1) {
                                    LocationSharing.shared().removeUserPhoto(new LocationSharing.Callback<User>() {
                                        public void handleUserUpdated(User result) {
                                            WhitelabelPrefsManager.getInstance().setCurrentUser(result);
                                            refreshAccount();
                                        }

                                        @Override
                                        public void onError(LocationSharingException error) {
                                            log.error("Error deleting users image", error);
                                        }

                                        @Override
                                        public void onSuccess(User result) {
                                            handleUserUpdated(result);
                                        }
                                    });
                                }
                            }
                        }).show();
                }
            });
        }
    }

    /**
     * With a URL, the image is circle-cropped over an oval background in the primary color. With a
     * null or empty URL, the background is cleared and the bundled placeholder avatar is loaded.
     */
    private void showAvatar(String url) {
        if (!Strings.isNullOrEmpty(url)) {
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setStrokeWidth(Dev.get().dpToPix(4));
            drawable.getPaint().setColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
            avatarView.setBackground(drawable);
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext())
                    .load(url)
                    .bitmapTransform(new CircleTransform(Glide.get(avatarView.getContext()).getBitmapPool()))
                    .into(avatarView);
            }
        } else {
            avatarView.setBackground(null);
            if (getContext() != null) {
                Glide.with(getContext().getApplicationContext())
                    .load(R.drawable.ic_account_avatar)
                    .into(avatarView);
            }
        }
    }

    @Override
    protected ChangeToolbarEvent createToolbarEvent() {
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Does nothing unless the profile views exist, the Uri is non-null and sharing is enabled. The
     * returned user is saved even if the fragment was detached meanwhile, but the dialog and
     * refresh need it to be added.
     */
    public void uploadUserPhoto(Uri imageUri) {
        if (avatarView != null
            && imageUri != null
            && MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {

            final ProgressDialog dialog =
                DialogUtils.createProgressDialog(getContext(), getString(R.string.friends_location_sharing_uploading_photo));
            dialog.show();

            LocationSharing.shared().uploadUserPhoto(avatarView.getContext(), imageUri, new LocationSharing.Callback<User>() {
                public void handleUserUpdated(User result) {
                    WhitelabelPrefsManager.getInstance().setCurrentUser(result);
                    if (isAdded()) {
                        dialog.dismiss();
                        refreshAccount();
                    }
                }

                @Override
                public void onError(LocationSharingException error) {
                    log.error("Error uploading users image", error);
                    if (isAdded()) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(User result) {
                    handleUserUpdated(result);
                }
            });
        }
    }

    /**
     * SSO reuses cached user info without a request, and posts nothing when none is cached. The
     * non-SSO path needs an account info URL. Every outcome that gets a response posts
     * ClearStateEvent.finished, which pairs with the start posted in onStart.
     */
    public void refreshAccount() {
        if (MeridianApplication.getCurrentApp().isSsoEnabled()) {
            if (MeridianApplication.getUserInfo() != null) {
                AccountUpdateEvent.create(MeridianApplication.getUserInfo()).post();
                ClearStateEvent.finished().post();
            }
        } else {
            if (!Strings.isNullOrEmpty(MeridianApplication.getCurrentApp().getAccountConfig().getAccountInfoUrl())) {
                // Stored in the field so onStop can cancel it if it is still running.
                accountInfoRequest = new AccountInfoRequest.Builder()
                    .setUrl(MeridianApplication.getCurrentApp().getAccountConfig().getAccountInfoUrl())
                    .setContext(rootView.getContext())
                    .setListener(new MeridianRequest.Listener<UserInfo>() {
                        public void handleAccountInfo(UserInfo userInfo) {
                            AccountUpdateEvent.create(userInfo).post();
                            ClearStateEvent.finished().post();
                        }

                        @Override
                        public void onResponse(UserInfo userInfo) {
                            handleAccountInfo(userInfo);
                        }

                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable volleyError) {

                            if (getActivity() != null) {
                                // Shown only while attached. The logout button gets the warning
                                // color. ClearStateEvent.finished is posted whether or not the
                                // dialog was shown.
                                errorDialog = createErrorDialog();
                                errorDialog.show();
                                errorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
                            }

                            log.error("Error retrieving info", volleyError);
                            ClearStateEvent.finished().post();
                        }
                    })
                    .build();
                accountInfoRequest.sendRequest();
            }
        }
    }

    /**
     * Returns early if an upload is already running. While the current user is missing, it
     * re-posts itself up to 3 times, 500 ms apart. For example, if the user appears by the second
     * retry, sharing starts then. After the third miss the counter is reset and the switch
     * unchecked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStartSharingEvent(AccountStartSharingEvent event) {
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            return;
        }

        // the current user may not be set yet, so retry a few times before giving up
        if (LocationSharing.shared().getCurrentUser() == null) {
            if (retryCount < 3) {
                // A Handler created without a looper uses the current thread's. The subscriber
                // runs in MAIN mode, so the retry runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new AccountStartSharingEvent().post();
                    }
                }, 500);
                retryCount++;
                return;
            }
            retryCount = 0;
            shareSwitch.setChecked(false);
            return;
        }

        retryCount = 0;
        // The preference is saved before the service starts. The progress dialog stays up until
        // onPostingLocationUpdatesStarted dismisses it.
        WhitelabelPrefsManager.getInstance().setSharingLocation(true);
        startSharingDialog = DialogUtils.createProgressDialog(getActivity(),
            getString(R.string.friends_location_sharing_starting_location_sharing_service));
        startSharingDialog.show();
        // Invites are reloaded so the revoke row reflects the now-active sharing user.
        loadInvites();
        if (getActivity() != null) {
            LocationSharing.shared().startPostingLocationUpdates(getActivity());
        }
    }

    /**
     * Acts only while an upload is running. The preference is cleared before stopping, and the
     * dialog waits for onPostingLocationUpdatesStopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountStopSharingEvent(AccountStopSharingEvent event) {
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            WhitelabelPrefsManager.getInstance().setSharingLocation(false);
            stopSharingDialog = DialogUtils.createProgressDialog(getActivity(),
                getString(R.string.friends_location_sharing_stopping_sharing));
            stopSharingDialog.show();
            LocationSharing.shared().stopPostingLocationUpdates(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results arriving while detached, are ignored. The three request
        // code checks that follow are independent.
        if (resultCode != Activity.RESULT_OK || getContext() == null) return;
        log.debug("And it's ok with code %s", requestCode);

        // handle result of pick image chooser
        if (requestCode == 1234) {
            // For request code 1234, a scaled copy of the picture is saved and cropped with the
            // library's default settings, not the 1:1 oval settings used by startCrop.
            CropImage.activity(ImageUtils.saveScaledPicture(getContext().getContentResolver(), data.getData()))
                .start(getContext(), this);
        }

        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
            // On Android M and later, a Uri that needs read storage permission is held in
            // pendingCropUri until the permission result arrives. Otherwise cropping starts at
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
                pendingCropUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                startCrop(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropped image's Uri goes straight to uploadUserPhoto.
            uploadUserPhoto(CropImage.getActivityResult(data).getUri());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same user profile test is made in onViewCreated and onStart, and they must agree
        // with the layout chosen here.
        if (MeridianApplication.getUserProfile() == null) {
            rootView = inflater.inflate(R.layout.fragment_account_login, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_account, container, false);

            // flip triangle in RTL locales
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
                // A scaleX of -1 mirrors the badge triangle horizontally for right-to-left
                // locales.
                rootView.findViewById(R.id.facc_badge_triangle).setScaleX(-1);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authService != null) {
            // The AppAuth service is created lazily, so it is disposed only if a login was
            // attempted.
            authService.dispose();
        }
    }

    /**
     * Friend updates are not used by this screen.
     */
    @Override
    public void onFriendsUpdated(List<Friend> updatedFriends) {

    }

    /**
     * The dialog is dismissed only while added, but the field is cleared either way. Checking the
     * switch may run its listener, and the resulting start event returns early once the service
     * reports running. The notification is then scheduled.
     */
    @Override
    public void onPostingLocationUpdatesStarted() {
        if (startSharingDialog != null) {
            if (isAdded()) {
                startSharingDialog.dismiss();
            }
            startSharingDialog = null;
        }

        if (shareSwitch != null) {
            shareSwitch.setChecked(true);
        }

        showSharingNotification();
    }

    /**
     * Also covers stops not started from this screen's switch. Unchecking may post a stop event,
     * which does nothing once the service no longer reports running. The preference is cleared
     * here too.
     */
    @Override
    public void onPostingLocationUpdatesStopped() {
        if (stopSharingDialog != null) {
            if (isAdded()) {
                stopSharingDialog.dismiss();
            }
            stopSharingDialog = null;
        }

        if (shareSwitch != null) {
            shareSwitch.setChecked(false);
        }

        WhitelabelPrefsManager.getInstance().setSharingLocation(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Crops only if the first requested permission was granted and a Uri is waiting.
            // Denial or an empty result shows a toast instead.
            if (pendingCropUri != null && grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startCrop(pendingCropUri);  // required permissions granted, start crop image activity
            } else {
                if (getContext() != null) {
                    Toast.makeText(getContext().getApplicationContext(), "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen name "account" on every resume, not only on the first.
        MeridianAnalytics.screen("account");
    }

    /**
     * hasInvites is reset on every start and reloaded only when a sharing user exists.
     * ClearStateEvent.start pairs with the finished event posted by refreshAccount and onStop.
     * The switch listener that onStop removed is put back.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (shareSwitch != null) {
            shareSwitch.setOnCheckedChangeListener(shareSwitchListener);
        }

        // listen for location sharing updates
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
            // The app key is set on the shared instance each time the screen starts.
            LocationSharing.shared().addListener(this);
            listeningToLocation = true;
            LocationSharing.shared().setAppKey(MeridianApplication.getEditorKey());
        }

        hasInvites = false;

        if (MeridianApplication.getUserProfile() != null) {
            if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null) {
                loadInvites();
            }

            // Start is posted before the refresh so the finished event it pairs with comes after
            // it.
            ClearStateEvent.start().post();
            refreshAccount();
        }
    }

    /**
     * Undoes onStart. Removing the switch listener keeps later setChecked calls from posting
     * sharing events while the fragment is stopped; onStart puts it back.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (accountInfoRequest != null) {
            // Cancels a request that is still running, so its listeners are not expected to run
            // after the stop.
            accountInfoRequest.cancel();
        }

        if (shareSwitch != null) {
            shareSwitch.setOnCheckedChangeListener(null);
        }

        if (listeningToLocation) {
            // Unregistered so the started and stopped callbacks stop reaching this fragment while
            // it is stopped.
            LocationSharing.shared().removeListener(this);
        }

        if (errorDialog != null && getActivity() != null) {
            errorDialog.dismiss();
        }

        dismissDialogs(startSharingDialog, stopSharingDialog);
        // Posted on every stop, whether or not a refresh already posted its own finished event.
        ClearStateEvent.finished().post();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The views are filled between hideUserInfo and showUserInfo, and firstLoad is cleared last so
     * later updates skip the hide step. A badge that is empty or the literal text "null" hides the
     * badge shape.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(AccountUpdateEvent event) {
        hideUserInfo();

        nameView.setText(event.getAccount().getName());

        if (!Strings.isNullOrEmpty(event.getAccount().getBadge()) && !"null".equals(event.getAccount().getBadge())) {
            badgeText.setText(event.getAccount().getBadge());
            badgeShape.setVisibility(View.VISIBLE);
        } else {
            badgeShape.setVisibility(View.GONE);
        }

        // The account image URL is only a fallback: a valid location sharing photo is shown first.
        loadUserPhoto(event.getAccount().getImageUrl());

        if (!Strings.isNullOrEmpty(event.getAccount().getInfo())) {
            moreInfoLayout.setVisibility(View.VISIBLE);
            moreInfoInput.setText(event.getAccount().getInfo());
        } else {
            moreInfoLayout.setVisibility(View.GONE);
        }

        // The adapter now counts the account's links before its static rows.
        linksAdapter.setAccount(event.getAccount());
        linksAdapter.notifyDataSetChanged();

        if (shareSwitch != null) {
            boolean shareLocation = WhitelabelPrefsManager.getInstance().isSharingLocation();
            // Setting the saved sharing state runs the switch listener if the state changes, which
            // may post a start or stop event.
            shareSwitch.setChecked(shareLocation);
        }

        showUserInfo();
        firstLoad = false;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The title is set for both layouts.
        setToolbarTitle(getString(R.string.account_account));

        // redirect to login if necessary
        if (MeridianApplication.getUserProfile() == null) {
            setupLoginViews(v);
            return;
        }

        // handle redirect to link from arguments
        if (getArguments() != null && getArguments().getSerializable("REDIRECT_TO") != null) {
            // On the account screen a stored redirect link is posted right away, before the
            // profile views are set up.
            LinkEvent.create((Link)getArguments().getSerializable("REDIRECT_TO")).post();
        }

        setupProfileViews(v);
    }

    /**
     * A focused field is tinted with the primary color and an unfocused one light grey. When
     * detached, an unfocused field is left unchanged because no color resource can be read.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int color;
            if (hasFocus) {
                color = MeridianApplication.getCurrentApp().getColors().getPrimaryColor();
            } else {
                if (getActivity() == null) return;
                color = ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_lighter);
            }

            DrawableUtils.tint(v, color);
        }
    };

}
