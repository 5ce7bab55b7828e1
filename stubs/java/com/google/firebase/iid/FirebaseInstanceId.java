// Stand-in for Firebase Instance ID (not served; push service): there is no push server here, so no token.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    /**
     * Does nothing here; Firebase's deletes the ID and its tokens.
     */
    public void deleteInstanceId() throws IOException {
    }
}
