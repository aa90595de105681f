// Stand-in for the phone's Engineering Mode service, which is not served anywhere.
// It is a token check: it always reports no token (0).
package com.samsung.android.service.EngineeringMode;

import android.content.Context;

public class EngineeringModeManager {

    public EngineeringModeManager(Context context) {
    }

    public int getStatus(int mode) {
        return 0;
    }
}
