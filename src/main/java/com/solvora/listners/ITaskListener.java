/*
 * Callback for a background task: a start notice, then a result string or an exception.
 */
package com.solvora.listners;

public interface ITaskListener {
    public void onPreExecute();
    public void onTaskResult(String res, Exception e);
}
