/*
 * Exercises the chat-message DAO and the conversation DAO from DaoFactory together: save writes
 * each message to both, then the tests read pages of one conversation and unread counts. Messages
 * belong to an owner id, and a conversation pairs that owner with one other user.
 */
package com.ixsaza.model.dao.impl;

import android.content.Context;

import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.model.dao.biz.IChatMessageDao;
import com.ixsaza.model.dao.biz.IMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageDaoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final IChatMessageDao chats = DaoFactory.getChatMessageDao(ctx);
    private final IMessageDao conversations = DaoFactory.getMessageDao(ctx);

    private static User user(int id) {
        User u = new User();
        u.setId(id);
        u.setNickname("u" + id);
        return u;
    }

    /**
     * The owner's own messages are stored as read and incoming ones as unread; the id returned by
     * insertMessage is set on the message before it is added to the conversation list.
     */
    private ChatMessage save(int from, int to, long time, int owner) {
        ChatMessage m = new ChatMessage();
        m.setFromUser(user(from));
        m.setToUser(user(to));
        m.setText("t" + time);
        m.setCreatedTime(time);
        m.setRead(from == owner ? 1 : 0);
        m.setId(chats.insertMessage(m, owner));
        conversations.insertChatMessage(m, owner);
        return m;
    }

    @Test
    public void pagesNewestFirstByOffsetWithinOneConversation() {
        // Even t goes from 1 to 2 and odd t from 2 to 1, all owned by 1, with text "t" + t and
        // time t.
        for (int t = 1; t <= 25; t++) {
            save(t % 2 == 0 ? 1 : 2, t % 2 == 0 ? 2 : 1, t, 1);
        }
        // Neither extra message may show up in the pages: one belongs to another conversation, the
        // other to owner 9.
        save(3, 1, 100, 1);
        save(2, 1, 200, 9);

        // Offset 0 returns 20 rows newest first, t25 down to t6; offset 20 returns the last five,
        // ending at t1 sent by user 2.
        List<ChatMessage> first = chats.getMessagesForUser(0, 2, 1);
        assertEquals(20, first.size());
        assertEquals("t25", first.get(0).getText());
        assertEquals("t6", first.get(19).getText());
        List<ChatMessage> rest = chats.getMessagesForUser(20, 2, 1);
        assertEquals(5, rest.size());
        assertEquals("t1", rest.get(4).getText());
        assertEquals("u2", rest.get(4).getFromUser().getNickname());
    }

    @Test
    public void countsIncomingUnreadUntilTheConversationIsRead() {
        save(2, 1, 1, 1);
        save(2, 1, 2, 1);
        save(1, 2, 3, 1);
        save(3, 1, 4, 1);
        // Counts take (owner, other): two unread from user 2, one from user 3, and owner 2 has
        // nothing stored.
        assertEquals(2, conversations.getUnreadCountForUser(1, 2));
        assertEquals(1, conversations.getUnreadCountForUser(1, 3));
        assertEquals(0, conversations.getUnreadCountForUser(2, 1));

        // The read updates take (other, owner), the reverse of the count's order; the chat update
        // returns 2, the two incoming messages from user 2.
        conversations.updateUserMessagesAllRead(2, 1);
        assertEquals(2, chats.updateUserMessagesToRead(2, 1));
        assertEquals(0, conversations.getUnreadCountForUser(1, 2));
        assertEquals(1, conversations.getUnreadCountForUser(1, 3));
        // Newest first the page is t3, t2, t1, so index 2 is the first incoming message, now
        // marked read.
        assertEquals(1, chats.getMessagesForUser(0, 2, 1).get(2).getRead());
    }
}
