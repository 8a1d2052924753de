/*
 * Declares message-table operations that insert a ChatMessage, update its status, refresh sender
 * details from a User, mark messages read and count unread ones.
 */
package com.ixsaza.model.dao.biz;

import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.User;

public interface IMessageDao {

    void insertChatMessage(ChatMessage message, int ownerId);

    int updateChatMessageStatus(ChatMessage chatMessage, int status);

    int updateMessageUserInfo(User user);

    int updateUserMessagesAllRead(int senderId, int userId);

    int getUnreadCountForUser(int sessionOwner, int sessionWith);
}
