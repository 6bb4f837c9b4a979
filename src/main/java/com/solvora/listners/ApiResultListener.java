/*
 * Receives the outcome of an asynchronous request: a response string, a timeout, or an error
 * message.
 */
package com.solvora.listners;

public interface ApiResultListener {

    void onApiResult(String res);

    void onTimeOut();

    void onError(String error);
}
