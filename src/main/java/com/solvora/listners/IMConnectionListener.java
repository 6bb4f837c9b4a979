/*
 * Callbacks from the instant messaging connection: connection state changes with an optional
 * exception, incoming messages to consume, chat state updates per user, and list refreshes.
 */
package com.solvora.listners;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;

public interface IMConnectionListener {

    void onConnectionStateChange(boolean isConnected, Exception e);

    boolean consumeMessage(Message msg);

    void onChatStateChanged(String user, ChatState result);

    void updateList();
}
