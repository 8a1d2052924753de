/*
 * Declares storage operations for chat messages kept per owning user: existence checks, paged
 * reads, inserts, status and read-state updates, deletes, and refreshing stored sender details
 * from a User.
 */
package com.ixsaza.model.dao.biz;

import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.User;

import java.util.ArrayList;

public interface IChatMessageDao {

    boolean isMessageExist(ChatMessage message);

    /**
     * A page of 20 messages between owner and other, newest first, skipping offset messages.
     */
    ArrayList<ChatMessage> getMessagesForUser(int offset, int otherUserId, int ownerId);

    long insertMessage(ChatMessage chatMessage, int userId);

    boolean insertMessages(ArrayList<ChatMessage> messages, int userId);

    int updateMessage(ChatMessage message);

    int deleteMessage(ChatMessage message);

    int updateMessageStatus(ChatMessage message, int status);

    void clearAll();

    int clearMessagesForUser(int userId);

    int updateUserMessagesToRead(int senderId, int userId);

    /**
     * Takes userId before senderId, the reverse of updateUserMessagesToRead, so check argument
     * order at call sites.
     */
    int deleteMessagesForUser(int userId, int senderId);

    void updateMessageUserInfo(User user);
}
