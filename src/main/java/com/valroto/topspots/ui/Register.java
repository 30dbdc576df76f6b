/*
 * Signs up a new user from a form. It checks the username, email and passwords in turn and then
 * looks up a "Users" Firestore document whose id is the username. Only if that document does not
 * exist is a Firebase Auth account created with the email and password. A User record holding the
 * email, username, new uid and an empty bio is then written to that document. After that write
 * succeeds, placeholder entries are added under "Friend Requests" and "Friends", and
 * PermissionsActivity is opened.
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

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.topspots.R;
import com.valroto.topspots.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

public class Register extends AppCompatActivity {

    private EditText mUsername, mEmail, mPassword, mPasswordConfirm;
    private Button mRegisterBtn;
    private TextView mLoginBtn, terms;
    private FirebaseAuth fAuth;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mUsername = findViewById(R.id.username);
        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mPasswordConfirm = findViewById(R.id.passwordConfirm);
        mRegisterBtn = findViewById(R.id.signUp);
        mLoginBtn = findViewById(R.id.login);
        terms = findViewById(R.id.terms);

        terms.setOnClickListener(view -> startActivity(new Intent(Register.this, TermsAndConditionsActivity.class)));

        fAuth = FirebaseAuth.getInstance();
        progressBar = findViewById(R.id.progressBar);

        mRegisterBtn.setOnClickListener(view -> {
            // All four inputs are trimmed, passwords included, so leading or trailing spaces are
            // dropped before any check or account creation.
            String username = mUsername.getText().toString().trim();
            String email = mEmail.getText().toString().trim();
            String password = mPassword.getText().toString().trim();
            String passwordConfirm = mPasswordConfirm.getText().toString().trim();

            // Firebase instance
            fAuth = FirebaseAuth.getInstance();

            if(TextUtils.isEmpty(username)){
                mUsername.setError("Username is required.");
                return;
            }

            // matches() tests the whole string, so only names made entirely of '-' and '_', e.g.
            // "-_-", are rejected; "a-b" passes.
            if(username.matches("([-_])+")) {
                mUsername.setError("Username must contain letters and/or digits.");
                return;
            }

            // The username becomes a document id, where a '/' would start a nested path.
            if (username.contains("/")) {
                mUsername.setError("Username must not contain '/'.");
                return;
            }

            if(TextUtils.isEmpty(email)){
                mEmail.setError("Email is required.");
                return;
            }

            if(TextUtils.isEmpty(password)){
                mPassword.setError("Password is required.");
                return;
            }

            // Length is counted after trimming: "abc12" (5 characters) is rejected and "abc123" is
            // accepted.
            if(password.length() < 6) {
                mPassword.setError("Password must be > 5 characters.");
                return;
            }

            if (!password.equals(passwordConfirm)) {
                // A mismatch is reported on the first password field, not on the confirmation
                // field.
                mPassword.setError("Passwords do not match.");
                return;
            }

            // The bar stays visible until a failure path below hides it.
            progressBar.setVisibility(View.VISIBLE);

            FirebaseFirestore fStore = FirebaseFirestore.getInstance();
            // Because the username is the document id, this lookup is what keeps usernames unique.
            DocumentReference userRef = fStore.collection("Users").document(username);

            // The lookup runs before the Auth account exists, so a taken name never creates an
            // account.
            userRef.get().addOnCompleteListener(checkTask -> {
                if (!checkTask.isSuccessful()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(Register.this, "Error! " + checkTask.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A missing result is treated like a free name.
                if (checkTask.getResult() != null && checkTask.getResult().exists()) {
                    progressBar.setVisibility(View.GONE);
                    mUsername.setError("Username has been taken.");
                    return;
                }

                // Register user
                fAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                   if(task.isSuccessful()) {
                       // getCurrentUser is read right after a successful creation, when it refers
                       // to the new account.
                       String userID = fAuth.getCurrentUser().getUid();

                       User user = new User();
                       user.setEmail(email);
                       user.setUsername(username);
                       user.setUserId(userID);
                       user.setBio("");
                       // set() writes the whole User object to the username document.
                       userRef.set(user).addOnCompleteListener(task2 -> {
                           if (task2.isSuccessful()) {
                               User tempUser = new User();
                               tempUser.setUsername("temp");
                               tempUser.setEmail("temp@temp.com");
                               tempUser.setUserId("temptemptemp");

                               userRef.collection("Friend Requests").document().set(tempUser);
                               userRef.collection("Friends").document().set(tempUser);
                               startActivity(new Intent(getApplicationContext(), PermissionsActivity.class));
                           } else {
                               Toast.makeText(Register.this, "Error! " + task2.getException().getMessage(), Toast.LENGTH_SHORT).show();
                           }
                       });
                   } else {
                       // The bar is hidden only here and on the lookup failure, so the form can be
                       // sent again.
                       progressBar.setVisibility(View.GONE);
                       Toast.makeText(Register.this, "Error! " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                   }
                });
            });
        });

        mLoginBtn.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), Login.class)));
    }
}
