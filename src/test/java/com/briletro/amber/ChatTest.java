/*
 * Drives the chat screens under Robolectric against the backend reached through Screens. The tests
 * cover sent text and attachments, unread counts, logout and the empty-message check. Each test
 * creates users with Screens.newUser and opens a SupportActivity conversation through
 * conversation. It then acts on views and polls with waitFor until the backend or a list adapter
 * shows the change. Screens.signIn switches the account between steps, so the order of sign-in and
 * activity creation decides whose view each screen is built for.
 */
package com.briletro.amber;

import static com.briletro.amber.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briletro.amber.ui.activity.ChatTherapistActivity;
import com.briletro.eupathylib.ui.activity.ChatListActivity;
import com.briletro.eupathylib.ui.support.SupportActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Messages and attachments between a client and a counsellor, and their chat lists. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Opens the conversation as me, with other filled into every counterpart extra. setup runs the
     * activity through create, start and resume, so its views and first load are in place before
     * it returns.
     */
    private static Activity conversation(String me, String other) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
                .putExtra("username", me).putExtra("therapist_username", other).putExtra("therapist_name", other)
                .putExtra("participant", other).putExtra("online", "true").putExtra("from", "therapist");
        return Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
    }

    /**
     * Counts backend messages whose sender matches the given name exactly. Tests wait on this
     * count for a send to land.
     */
    private static long messagesFrom(String sender) {
        return Screens.backend().messages.stream().filter(m -> m.sender.equals(sender)).count();
    }

    /**
     * Builds a fresh row by calling the adapter with a null convert view. The row is bound even
     * though the list was never laid out.
     */
    private static View chatRow(Activity list, int index) {
        ListView rows = list.findViewById(R.id.chatListView);
        return rows.getAdapter().getView(index, null, rows);
    }

    @Test
    public void aMessageReachesTheOtherPartyAndIsMarkedRead() {
        String counsellor = Screens.newUser("cass", "platinum");
        String client = Screens.newUser("gwen", "gold");
        Activity chat = conversation(client, counsellor);
        Screens.type(chat, R.id.messageInput, "Hello, can we talk on Friday?");
        chat.findViewById(R.id.sendButton).performClick();
        // Sending is asynchronous, so the test waits on the backend before it reads the list.
        waitFor(() -> messagesFrom(client) == 1);
        ListView messages = chat.findViewById(R.id.chatListView);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // On the sender's screen the message uses view type 0. The same message on the receiver's
        // screen further down uses type 1.
        assertEquals(0, messages.getAdapter().getItemViewType(0));

        Activity clientList = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        waitFor(() -> ((ListView) clientList.findViewById(R.id.chatListView)).getAdapter() != null);
        TextView unread = chatRow(clientList, 0).findViewById(R.id.unreadCountText);
        // Before the counsellor opens the conversation, the client's own chat list counts the one
        // message as unread.
        assertEquals("1", unread.getText().toString());

        Screens.signIn(counsellor, "secret12");
        Activity counsellorList = Robolectric.buildActivity(ChatTherapistActivity.class).setup().get();
        waitFor(() -> ((ListView) counsellorList.findViewById(R.id.chatListView)).getAdapter() != null);
        View row = chatRow(counsellorList, 0);
        assertEquals("Hello, can we talk on Friday?", ((TextView) row.findViewById(R.id.lastMessageText)).getText().toString());
        // Clicking the row starts a conversation activity, and the client's name travels in the
        // therapist_username extra.
        row.findViewById(R.id.chatRow).performClick();
        Intent open = shadowOf(counsellorList).getNextStartedActivity();
        assertEquals(client, open.getStringExtra("therapist_username"));
        Activity reply = Robolectric.buildActivity(SupportActivity.class, open).setup().get();
        // Opening the conversation as the counsellor marks the newest backend message read.
        waitFor(() -> Screens.backend().messages.get(Screens.backend().messages.size() - 1).read);
        ListView replyMessages = reply.findViewById(R.id.chatListView);
        waitFor(() -> replyMessages.getAdapter() != null && replyMessages.getAdapter().getCount() == 1);
        assertEquals(1, replyMessages.getAdapter().getItemViewType(0));

        Screens.signIn(client, "secret12");
        Activity again = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        waitFor(() -> ((ListView) again.findViewById(R.id.chatListView)).getAdapter() != null);
        // Once the message is read, the unread badge is hidden with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, chatRow(again, 0).findViewById(R.id.unreadCountText).getVisibility());
    }

    @Test
    public void anAttachmentArrivesAndDownloadsWithTheSameBytes() throws Exception {
        String counsellor = Screens.newUser("cate", "platinum");
        String client = Screens.newUser("hugo", "gold");
        Activity chat = conversation(client, counsellor);
        // Eight bytes, including zero and a value above 127 cast to byte, so any re-encoding on
        // upload or download would break the array comparison.
        byte[] bytes = {37, 80, 68, 70, 0, 1, 2, (byte) 250};
        File picked = File.createTempFile("report", ".pdf");
        Files.write(picked.toPath(), bytes);
        Screens.pick(picked);
        chat.findViewById(R.id.attachButton).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        // Hands a successful chooser result carrying the content uri to the activity, as the
        // system would after a pick.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/report.pdf")));
        waitFor(() -> messagesFrom(client) == 1);
        Backend.Message sent = Screens.backend().messages.get(Screens.backend().messages.size() - 1);
        // createTempFile names the file report followed by random digits, so this exact name must
        // come from the uri's last segment.
        assertEquals("report.pdf", sent.attachmentName);

        Screens.signIn(counsellor, "secret12");
        // The permission is granted before the receiving screen opens, ahead of the download
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        Activity received = conversation(counsellor, client);
        ListView messages = received.findViewById(R.id.chatListView);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        View row = messages.getAdapter().getView(0, null, messages);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.noteText)).getText().toString());
        row.findViewById(R.id.itemImage).performClick();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        // The file grows as it is written, so the test waits for all eight bytes before comparing
        // contents.
        waitFor(() -> file.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void logoutFromTheConversationShowsTheLogin() {
        String counsellor = Screens.newUser("cora", "platinum");
        Activity chat = conversation(Screens.newUser("jack", "gold"), counsellor);
        // Calls the menu handler directly with a fake item carrying the logout id.
        chat.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menuLogout));
        Intent login = shadowOf(chat).getNextStartedActivity();
        assertEquals(com.briletro.eupathylib.ui.activity.MainActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(chat.getString(R.string.display_login), login.getStringExtra(chat.getString(R.string.display_login_message)));
        // Logout clears the stored username from the session.
        assertEquals(null, util.SessionManager.getInstance(chat).getString("Username"));
        Activity main = Robolectric.buildActivity(com.briletro.eupathylib.ui.activity.MainActivity.class, login).setup().get();
        // Built from the logout intent, the main screen opens on pager page index 1.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.horizontalViewPager)).getCurrentItem());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        String counsellor = Screens.newUser("cleo", "platinum");
        String client = Screens.newUser("ivan", "gold");
        Activity chat = conversation(client, counsellor);
        chat.findViewById(R.id.sendButton).performClick();
        // Lets queued main-thread work run, so the toast is shown and any send would already have
        // reached the backend.
        Screens.settle();
        assertEquals("Please Enter Some Message", ShadowToast.getTextOfLatestToast());
        assertEquals(0, messagesFrom(client));
        assertTrue(counsellor.startsWith("cleo"));
    }
}
