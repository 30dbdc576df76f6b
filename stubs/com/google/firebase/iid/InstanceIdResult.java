// Stand-in for Firebase Instance ID's result type: the install's messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
