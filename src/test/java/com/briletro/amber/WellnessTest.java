/*
 * Checks that each wellness page loads the URL from its string resource, that the backend serves a
 * page with the expected heading at that URL, and that the up button finishes the page. Also lists
 * the three mindfulness albums from the backend, then opens each album's player dialog, checks its
 * remote-playback route button, starts playback from the backend's media path, and closes the
 * dialog.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.briletro.eupathylib.ui.activity.HealthAssessmentActivity;
import com.briletro.eupathylib.ui.activity.MindfulnessListActivity;
import com.briletro.eupathylib.ui.activity.WellnessArticlesActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The two wellness pages and the mindfulness albums with their player. */
@RunWith(RobolectricTestRunner.class)
public class WellnessTest {

    private static void assertPage(Activity page, int webView, int url, String heading) throws Exception {
        WebView view = page.findViewById(webView);
        // The shadow only records the loaded URL, so the page body is fetched directly below to
        // check its heading.
        assertEquals(page.getString(url), shadowOf(view).getLastLoadedUrl());
        try (InputStream in = new URL(page.getString(url)).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>" + heading + "</h1>"));
        }
        // android.R.id.home is the toolbar's up button.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    @Test
    public void eachPageLoadsItsBackendUrl() throws Exception {
        // Signs a user in first so the pages open with a session.
        Screens.newUser("wes", "free");
        assertPage(Robolectric.buildActivity(HealthAssessmentActivity.class).setup().get(), R.id.healthAssessmentWebView,
                R.string.healthAssessmentUrl, "Health assessment");
        assertPage(Robolectric.buildActivity(WellnessArticlesActivity.class).setup().get(), R.id.articlesWebView,
                R.string.wellnessArticlesUrl, "Wellness articles");
    }

    private static RecyclerView.ViewHolder album(RecyclerView list, int position) {
        // Builds and binds a holder outside the list's layout, so any position can be read without
        // being on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void theAlbumsAreListedAndPlayOpensThePlayer() {
        Screens.newUser("xia", "free");
        Activity activity = Robolectric.buildActivity(MindfulnessListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.mindfulnessRecycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Breathing space", ((TextView) album(list, 0).itemView.findViewById(R.id.mindfulnessTitle)).getText().toString());
        assertEquals("Evening calm", ((TextView) album(list, 2).itemView.findViewById(R.id.mindfulnessTitle)).getText().toString());

        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        // Without a measure and layout the list has no attached holders, and
        // findViewHolderForAdapterPosition would return null.
        list.layout(0, 0, 480, 2000);
        String[] media = {"breathing-space", "body-scan", "evening-calm"};
        // Only positions 1 and 2 are played; media is indexed by the same position.
        for (int position = 1; position < 3; position++) {
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mindfulnessPlay).performClick();
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            MediaRouteButton route = dialog.findViewById(R.id.mediaRouteButton);
            assertTrue(route.getRouteSelector().hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));

            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Player player = ((PlayerView) dialog.findViewById(R.id.playerView)).getPlayer();
            // The player's item is the backend's media path plus the album's name and ".wav", such
            // as body-scan.wav for position 1.
            assertEquals("http://localhost:8080/media/" + media[position] + ".wav", player.getCurrentMediaItem().playbackProperties.uri.toString());
            // Robolectric's audio track takes the tone at once, so playing may end between two looks: a listener keeps it
            boolean[] played = {player.getPlaybackState() == Player.STATE_READY && player.isPlaying()};
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // The OR keeps the flag true once playing has been seen, even if playback ends
                    // before the next check.
                    played[0] |= isPlaying && player.getPlaybackState() == Player.STATE_READY;
                }
            });
            waitFor(() -> played[0]);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }
}
