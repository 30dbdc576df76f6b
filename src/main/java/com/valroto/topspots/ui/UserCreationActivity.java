/*
 * Finishes sign-up for a Google account. The user chooses a username, which is checked against
 * every existing user and then used as the id of a new Users document. The Google ID token and the
 * email arrive as intent extras, and the token is exchanged for a Firebase credential when sign-up
 * is tapped. The steps are chained through task listeners: sign-in, a full read of Users, the
 * write, then seeding placeholder Friends and Friend Requests entries. Each failure hides the
 * progress bar and shows the error; success moves on to PermissionsActivity.
 */
package com.valroto.topspots.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valroto.topspots.R;
import com.valroto.topspots.models.User;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.errors.ApiException;

public class UserCreationActivity extends AppCompatActivity {

    /**
     * Built in onCreate. onActivityResult handles results that carry RC_SIGN_IN.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private static final int RC_SIGN_IN = 2;

    private FirebaseAuth fAuth;

    private EditText usernameField;
    private Button signUpButton;
    private TextView termsText;

    private ProgressBar progressBar;

    /**
     * Result of the latest name check. The success listener that scans users sets it, and the
     * completion listener reads it to decide whether to write.
     */
    private boolean valid = true;

    /**
     * username is read from the field on each tap. email comes from the launching intent and is
     * stored in the new user record.
     */
    private String username, email;

    private FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_creation);

        // Any Firebase user already signed in when the screen opens is deleted, and the outcome of
        // that deletion is ignored.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                }
            });
        }

        // Asks for an ID token for the app's web client id, plus the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        usernameField = findViewById(R.id.googleUsername);
        signUpButton = findViewById(R.id.signUp);
        termsText = findViewById(R.id.terms);
        progressBar = findViewById(R.id.progressBar);

        // Set by the launching screen and written into the user record as it is.
        email = getIntent().getStringExtra("email");

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserCreationActivity.this, TermsAndConditionsActivity.class);
                startActivity(intent);
            }
        });

        db = FirebaseFirestore.getInstance();

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so " bob " is checked and stored as "bob".
                username = usernameField.getText().toString().trim();

                // Because the text was trimmed first, input made only of spaces is rejected here
                // too.
                if (TextUtils.isEmpty(username)) {
                    usernameField.setError("Username is required.");
                    return;
                }

                // The username becomes a document id, where a '/' would start a nested path.
                if (username.contains("/")) {
                    usernameField.setError("Username must not contain '/'.");
                    return;
                }

                // Without an idToken extra, a tap does nothing beyond the checks above.
                if (getIntent().getStringExtra("idToken") != null) {

                    fAuth = FirebaseAuth.getInstance();

                    progressBar.setVisibility(View.VISIBLE);
                    // Builds a Google credential from the ID token alone; the access token is
                    // passed as null.
                    final AuthCredential credential = GoogleAuthProvider.getCredential(getIntent().getStringExtra("idToken"), null);

                    fAuth.signInWithCredential(credential)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Reads the whole Users collection and compares names in
                                        // the app. The comparison is exact and case-sensitive, so
                                        // "Bob" and "bob" count as different names.
                                        db.collection("Users")
                                                .get()
                                                .addOnSuccessListener(queryDocumentSnapshots -> {
                                                    for (QueryDocumentSnapshot userSnapshot : queryDocumentSnapshots) {
                                                        User user = userSnapshot.toObject(User.class);
                                                        String username = user.getUsername();

                                                        // The field is qualified because the lambda's local
                                                        // username hides it.
                                                        if (UserCreationActivity.this.username.equals(username)) {
                                                            usernameField.setError("Username has been taken.");
                                                            progressBar.setVisibility(View.GONE);
                                                            // valid is set back to true for each name that
                                                            // doesn't match, and to false with a break at the
                                                            // first match, so it ends false only when some user
                                                            // has this name. If the collection is empty, the
                                                            // loop never runs and valid keeps its earlier value.
                                                            valid = false;
                                                            break;
                                                        } else {
                                                            valid = true;
                                                        }
                                                    }
                                                })
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    // Also runs when the query failed; then nothing is
                                                    // written, as the name could not be checked.
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (!task.isSuccessful()) {
                                                            progressBar.setVisibility(View.GONE);
                                                            Toast.makeText(UserCreationActivity.this,
                                                                    "Error! " + task.getException().getMessage(),
                                                                    Toast.LENGTH_SHORT).show();
                                                        } else if (valid) {
                                                            progressBar.setVisibility(View.VISIBLE);
                                                            // The username itself is the document id, and set
                                                            // replaces any document already stored under that
                                                            // id.
                                                            DocumentReference documentReference = db.collection("Users").document(username);

                                                            // The uid of the account just signed in with the
                                                            // Google credential.
                                                            String userID = fAuth.getCurrentUser().getUid();

                                                            User user = new User();
                                                            user.setEmail(email);
                                                            user.setUsername(username);
                                                            user.setUserId(userID);
                                                            user.setBio("");
                                                            // A new account starts with an empty bio and with
                                                            // premium off.
                                                            user.setPremium(false);

                                                            documentReference.set(user)
                                                                    .addOnCompleteListener(task1 -> {
                                                                        if (task1.isSuccessful()) {
                                                                            // After the write succeeds, Users is read again to
                                                                            // find the new document by username. Its Friend
                                                                            // Requests and Friends subcollections are each
                                                                            // seeded with one placeholder "temp" user under a
                                                                            // generated id.
                                                                            db.collection("Users")
                                                                                    .get()
                                                                                    .addOnSuccessListener(queryDocumentSnapshots -> {
                                                                                        for (QueryDocumentSnapshot userSnapshot : queryDocumentSnapshots) {
                                                                                            User u = userSnapshot.toObject(User.class);
                                                                                            User temp = new User();
                                                                                            temp.setUsername("temp");
                                                                                            temp.setEmail("temp@temp.com");
                                                                                            temp.setUserId("temptemptemp");
                                                                                            // The document id, which matches the username
                                                                                            // because of the write above.
                                                                                            final String uid = userSnapshot.getId();

                                                                                            if (u.getUsername().equals(username)) {
                                                                                                db.collection("Users")
                                                                                                        .document(uid)
                                                                                                        .collection("Friend Requests")
                                                                                                        .document()
                                                                                                        .set(temp);

                                                                                                db.collection("Users")
                                                                                                        .document(uid)
                                                                                                        .collection("Friends")
                                                                                                        .document()
                                                                                                        .set(temp);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                            // Starts as soon as the seeding query is issued,
                                                                            // without waiting for it or for the two placeholder
                                                                            // writes.
                                                                            startActivity(new Intent(getApplicationContext(), PermissionsActivity.class));
                                                                        } else {
                                                                            progressBar.setVisibility(View.GONE);
                                                                            Toast.makeText(UserCreationActivity.this,
                                                                                    "Error! " + task1.getException().getMessage(),
                                                                                    Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(UserCreationActivity.this,
                                                "Error! " + task.getException().getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
    }


    /**
     * For RC_SIGN_IN it reads the signed-in account from the result intent. An ApiException only
     * prints its stack trace.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = signInTask.getResult(ApiException.class);
            } catch (ApiException e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
