// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): no login activity runs, so
// there is no activity result to hand on; LoginButton reports to its callback itself.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
