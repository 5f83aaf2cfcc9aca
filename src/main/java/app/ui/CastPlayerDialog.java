/*
 * Shows a modal that plays a stream URL either on a Cast device or in an in-app ExoPlayer, and can
 * move the in-app video into a landscape fullscreen dialog. The constructor inflates the layout
 * and reads the views and Cast context. showModal then builds both players, picks one as the
 * active player depending on whether a Cast session already exists, and shows the AlertDialog.
 * Playback starts only through the positive button, whose handler is swapped in once the dialog is
 * shown and which disables itself after the first press. Closing or cancelling the dialog releases
 * both players, and the fullscreen flag is shared by the toggle, the back handler and
 * exitFullscreen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;

import app.res.AppDrawables;
import app.res.LayoutIds;
import app.res.SecondaryViewIds;
import app.res.SecondaryStringIds;
import app.res.SecondaryThemeIds;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.briletro.eupathylib.ui.activity.MindfulnessListActivity;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import util.ErrorReporter;

import com.android.volley.RequestQueue;


public class CastPlayerDialog {

    /**
     * Created in showModal and read again once it is shown, to fetch its positive button.
     */
    private AlertDialog dialog;
    /**
     * Null until the dialog is shown; its enabled state doubles as the "playback not started yet"
     * flag that the local play dispatcher checks.
     */
    private Button positiveButton;
    /**
     * The active player: the CastPlayer when a Cast session existed when showModal ran, otherwise
     * the local SimpleExoPlayer.
     */
    private Player player;
    private final CastContext castContext;
    public final MindfulnessListActivity activity;
    protected final View rootView;
    private final RequestQueue requestQueue;

    private final PlayerView playerView;
    private final PlayerControlView controlView;
    /**
     * True while playerView sits inside fullscreenDialog; decides what back and the fullscreen
     * button do.
     */
    private boolean fullscreen = false;
    private final Dialog fullscreenDialog;
    private final ImageView fullscreenIcon;

    public CastPlayerDialog(final MindfulnessListActivity activity, final String streamUrl,
                            final RequestQueue requestQueue) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(LayoutIds.playerDialog, null);

        this.requestQueue = requestQueue;
        this.activity = activity;
        playerView = rootView.findViewById(SecondaryViewIds.playerView);
        controlView = rootView.findViewById(SecondaryViewIds.playerControlView);
        castContext = activity.getCastContext();

        // playerView, controlView and castContext must be assigned before this call because
        // showModal reads them; the fullscreen fields are set only afterwards, so the modal is
        // already on screen when the fullscreen button gets its listener.
        showModal(streamUrl);

        FrameLayout fullscreenButton = playerView.findViewById(SecondaryViewIds.fullscreenButton);
        fullscreenIcon = playerView.findViewById(SecondaryViewIds.fullscreenIcon);
        // Back while fullscreen moves the video back into the modal instead of running the default
        // dismiss; otherwise the default handling applies.
        fullscreenDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if(fullscreen) {
                    handleBack(CastPlayerDialog.this);
                } else {
                    super.onBackPressed();
                }
            }
        };
        fullscreenButton.setOnClickListener(view -> toggleFullscreen(activity, view));
        Integer.parseInt(activity.getString(SecondaryStringIds.integerValue));
    }

    @SuppressLint("SourceLockedOrientationActivity")
    static void handleBack(CastPlayerDialog playerDialog) {
        playerDialog.exitFullscreen();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void exitFullscreen() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getSupportActionBar().show();
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        ((FrameLayout) rootView.findViewById(SecondaryViewIds.playerContainer)).addView(playerView);
        // The view now sits in a FrameLayout, so its params are FrameLayout params; they are
        // filled to MATCH_PARENT both ways, with 10-pixel left, right and bottom margins and no
        // top margin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.setMargins(10, 0, 10, 10);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        fullscreen = false;
        fullscreenDialog.dismiss();
        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(activity, AppDrawables.fullscreenEnter));
    }

    /**
     * Enters fullscreen when the flag is clear by forcing landscape, hiding the action bar if
     * there is one, and moving playerView into the full-screen dialog; when the flag is already
     * set, it returns through exitFullscreen.
     */
    private void toggleFullscreen(MindfulnessListActivity activity, View view) {
        if(!fullscreen) {
            // Go fullscreen
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if(activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            ((ViewGroup) playerView.getParent()).removeView(playerView);
            // playerView was just detached from the modal's container, so it can become the
            // dialog's content at full size.
            fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(activity, AppDrawables.fullscreenExit));
            // Set before show so that a back press in the dialog is routed to exitFullscreen.
            fullscreen = true;
            fullscreenDialog.show();
        } else  {
            // End fullscreen
            exitFullscreen();
        }
    }

    /**
     * Placeholder for the builder's positive button. bindPlayButton replaces the button's click
     * listener directly, so pressing it runs startPlayback and no longer dismisses the dialog.
     */
    private static void doNothing(DialogInterface dialogInterface, int i) {

    }

    /**
     * Releases both the local and the Cast player whichever was active; the dialog arguments only
     * match the listener signature. Shared by the close button and by cancel.
     */
    private static void releasePlayers(SimpleExoPlayer player, CastPlayer castPlayer, DialogInterface dialog, int id) {
        player.release();
        castPlayer.release();
    }

    /**
     * Runs on the positive button press. Only the local player is prepared here, with both reset
     * flags false, because the Cast player was already given its queue in showModal. The active
     * player is then started from the beginning.
     */
    private void startPlayback(SimpleExoPlayer player, MediaSource mediaSource, View view) {
        if(this.player == player) {
            // Local, in-app player
            player.prepare(mediaSource, false, false);
        }
        // Marks playback as started; the local control dispatcher checks isEnabled before pressing
        // this button again, so this method runs at most once per dialog.
        positiveButton.setEnabled(false);
        this.player.setPlayWhenReady(true);
        // Window index 0 at 0 ms, so playback always begins with the single queued item from its
        // start.
        this.player.seekTo(0, 0);
        this.player.setPlayWhenReady(true);
    }

    /**
     * Runs from the dialog's show listener because getButton returns the positive button only
     * after the dialog is shown. Both players' sources are captured here for the later press.
     */
    private void bindPlayButton(SimpleExoPlayer player, MediaSource mediaSource, DialogInterface dialog) {
        positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> startPlayback(player, mediaSource, view));
    }

    /**
     * Builds both players and the dialog for streamUrl, then shows it. Any Throwable raised on the
     * way is caught below and shown as a toast, not propagated to the constructor.
     */
    public void showModal(final String streamUrl) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, SecondaryThemeIds.resourceId);
            builder.setTitle(SecondaryStringIds.playDialogTitle);
            builder.setView(rootView);

            TextView playUrlView = rootView.findViewById(SecondaryViewIds.messageText);
            playUrlView.setText(activity.getString(SecondaryStringIds.playDialogMessage));

            // Create a player instance.
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
            // The listener overrides no callback, so it adds no behaviour.
            player.addListener(new Player.EventListener() {});
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            // Data source factory for local playback
            HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this.activity, "Agate"));

            // Send the first cookie stored in the default CookieHandler for the stream URL with media requests
            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
            // Selects the cookies the store holds for this URL's host and path. A null default
            // handler or one that is not a CookieManager throws here, as does a malformed URL, and
            // ends in the catch below.
            List<HttpCookie> nativeCookies = cookieManager.getCookieStore().get(URI.create(streamUrl));
            if (!nativeCookies.isEmpty()) {
                HttpCookie matchingCookie = nativeCookies.get(0);

                // The cookie's header form, for example name=value.
                String cookieValue = matchingCookie.toString();

                // Set on the factory's default properties, so every request from sources it
                // creates carries it; the Cast MediaInfo below carries only the URL.
                dataSourceFactory.getDefaultRequestProperties().set( "Cookie", cookieValue);
            }

            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            // A progressive source reads the URL as a single media file, not as an adaptive
            // manifest.
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(streamUrl));

            // Set up the MediaRouteButton to enable Cast sessions
            MediaRouteButton mediaRouteButton = rootView.findViewById(SecondaryViewIds.mediaRouteButton);
            CastButtonFactory.setUpMediaRouteButton(activity, mediaRouteButton);

            // Create a CastPlayer instance
            final CastPlayer castPlayer = new CastPlayer(castContext);

            // Cast metadata for the stream
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, "Sample name");

            // The stream URL itself is the content ID the Cast device loads, marked as a buffered
            // stream.
            MediaInfo castMediaInfo = new MediaInfo.Builder(streamUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/x-unknown")
                    .setMetadata(metadata)
                    .build();

            // Build a new media queue item.
            final MediaQueueItem[] playerQueue = { new MediaQueueItem.Builder(castMediaInfo).build() };

            // Load the queue on the Cast player when notified.
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    // Loads the single item from index 0 at 0 ms with repeat off; this.player and
                    // the visible view stay as chosen below.
                    castPlayer.loadItems(playerQueue, 0, 0, Player.REPEAT_MODE_OFF);
                }

                @Override
                public void onCastSessionUnavailable() {
                }
            });

            // Local or remote player, depending on whether session available
            if (castPlayer.isCastSessionAvailable()) {
                this.player = castPlayer;
                // The session is already there, so the availability callback will not come
                castPlayer.loadItems(playerQueue, 0, 0, Player.REPEAT_MODE_OFF);
                // Cast playback shows only the bare control view and hides the video surface.
                controlView.setPlayer(castPlayer);
                playerView.setVisibility(View.GONE);
                controlView.setVisibility(View.VISIBLE);
            } else {
                // Local playback uses the full PlayerView with its own controls, and hides the
                // separate control view.
                this.player = player;
                playerView.setPlayer(player);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.setControlDispatcher(new DefaultControlDispatcher() {
                    @Override
                    public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
                        if (playWhenReady && positiveButton.isEnabled()) {
                            // Pressing play in the local controls routes through the positive
                            // button, so playback first starts via startPlayback; once started,
                            // play only resumes.
                            positiveButton.callOnClick();
                        }
                        // The play request is still forwarded, so once playback has started the
                        // normal play and pause toggle applies.
                        return super.dispatchSetPlayWhenReady(player, playWhenReady);
                    }
                });
                controlView.setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
            }

            // Set up the dialog buttons; the second one releases both players
            builder.setPositiveButton(SecondaryStringIds.playDialogTitle,
                    (dialog, id) -> doNothing(dialog, id));
            // Both release lambdas capture the local player and castPlayer rather than
            // this.player, so the inactive player is freed as well.
            builder.setNegativeButton(SecondaryStringIds.closeLabel,
                    (dialog, id) -> releasePlayers(player, castPlayer, dialog, id));

            // Replace the positive button's click handling once the dialog is shown
            dialog = builder.create();
            // The show listener runs after dialog.show below, which is when the positive button
            // exists.
            dialog.setOnShowListener(dialog -> bindPlayButton(player, mediaSource, dialog));
            // Back or a touch outside closes the dialog without the close button
            dialog.setOnCancelListener(dialog -> releasePlayers(player, castPlayer, dialog, 0));

            // Show the modal to user.
            dialog.show();
        } catch(Throwable throwable) {
            // Catches Throwable, errors included. The user sees a toast, and the full stack trace
            // text goes to ErrorReporter under the tag showModal_Play along with the request
            // queue.
            Activity activity = this.activity;
            Toast.makeText(activity, activity.getString(SecondaryStringIds.playErrorMessage), Toast.LENGTH_LONG).show();
            StringWriter outError = new StringWriter();
            throwable.printStackTrace(new PrintWriter(outError));
            ErrorReporter.report(this.activity, "showModal_Play", outError.toString(), requestQueue);
        }
    }
}
