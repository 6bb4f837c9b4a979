/*
 * Single-method callback signalling a message history update.
 */
package com.solvora.listners;

public interface IMessageListener {

    void onUpdateMessageHistory();
}
