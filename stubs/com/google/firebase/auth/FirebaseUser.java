// Stand-in for Firebase Auth's FirebaseUser: one account of the in-process account list.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Removes the account when the task completes (not before, as the real service); if it is the signed-in one, signs out. */
    public Task<Void> delete() {
        StubTasks.post(new Runnable() {
            @Override
            public void run() {
                FirebaseAuth.getInstance().remove(FirebaseUser.this);
            }
        });
        return StubTasks.answer(null);
    }
}
