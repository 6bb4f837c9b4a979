/*
 * Single-method callback that passes a Bundle to its listener.
 */
package com.solvora.listners;

import android.os.Bundle;

public interface MyGenericCallbackListner {
    public void callback1(Bundle bundle);
}
