// Stand-in for Firebase Instance ID (no Google Play services here): one random token per
// install (per process run), handed out as a Task that succeeds on the main thread.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return StubTasks.<InstanceIdResult>answer(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
