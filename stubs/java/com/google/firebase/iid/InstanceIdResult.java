/*
 * Stand-in for firebase-iid's InstanceIdResult (com.google.firebase.iid), which stays out of the
 * build: the result of FirebaseInstanceId.getInstanceId(), holding the push token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
