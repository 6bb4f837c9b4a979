/*
 * Callback reporting a completed signup step by its number, with its result in a Bundle.
 */
package com.solvora.listners;

import android.os.Bundle;

public interface ISignupCallback {

    void onStepComplete(int step, Bundle result);
}
