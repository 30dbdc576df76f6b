/*
 * Entry activity for authentication. If FirebaseAuth already holds a user, it starts MainActivity
 * and finishes before inflating any layout. Otherwise it wires three paths: an e-mail and password
 * sign-in checked for empty fields, a Register screen opened on top, and a Google sign-in. The
 * Google result returns through onActivityResult and is exchanged in firebaseAuthWithGoogle for a
 * Firebase credential. Every successful sign-in starts MainActivity and finishes this activity, so
 * Back does not come back here; a failed Firebase sign-in hides the progress bar and toasts the
 * exception message.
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

/**
 * The launcher. Signs in with e-mail and password or with Google, then opens MainActivity. A user
 * who is already signed in goes straight on.
 */
public class Login extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the Google sign-in result; results
     * with other codes go only to super.
     */
    private static final int RC_SIGN_IN = 1;

    private EditText mEmail, mPassword;
    private Button mLoginBtn, mGoogleBtn;
    private TextView mRegisterBtn;
    private ProgressBar progressBar;
    private FirebaseAuth fAuth;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fAuth = FirebaseAuth.getInstance();

        // The return is needed: without it the layout would be inflated and listeners wired on an
        // activity that is already finishing.
        if (fAuth.getCurrentUser() != null) {
            startActivity(new Intent(Login.this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);
        mLoginBtn = findViewById(R.id.loginBtn);
        mRegisterBtn = findViewById(R.id.register);
        mGoogleBtn = findViewById(R.id.googleSignIn);
        progressBar = findViewById(R.id.progressBar);

        // The web client id makes the account carry an ID token that Firebase accepts.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mLoginBtn.setOnClickListener(view -> {
            // Both values are trimmed, so a field holding only spaces counts as empty, and the
            // password is sent without leading or trailing spaces.
            String email = mEmail.getText().toString().trim();
            String password = mPassword.getText().toString().trim();

            // The checks stop at the first empty field, so one tap shows at most one error, and
            // nothing is sent to Firebase until both pass.
            if (TextUtils.isEmpty(email)) {
                mEmail.setError("Email is required.");
                return;
            }

            if (TextUtils.isEmpty(password)) {
                mPassword.setError("Password is required.");
                return;
            }

            // The bar is hidden again only on failure; on success the activity finishes, so it is
            // left visible.
            progressBar.setVisibility(View.VISIBLE);

            fAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    startActivity(new Intent(Login.this, MainActivity.class));
                    finish();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(Login.this, "Error! " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Register is started without finishing Login, so Back from it returns to this screen.
        mRegisterBtn.setOnClickListener(view -> startActivity(new Intent(Login.this, Register.class)));

        mGoogleBtn.setOnClickListener(view -> {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The returned task is already complete; getResult rethrows a failed or cancelled
            // sign-in as ApiException, which ends in a toast only, since the progress bar has not
            // been shown on this path.
            Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                GoogleSignInAccount account = signInTask.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Toast.makeText(Login.this, "Error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Signs in to Firebase with the Google account's ID token. MainActivity receives the e-mail and
     * the token, and hands them to UserCreationActivity when the account has no profile yet.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        progressBar.setVisibility(View.VISIBLE);
        final String email = account.getEmail();
        final String idToken = account.getIdToken();
        // getCredential takes the ID token asked for through requestIdToken above; its second
        // argument, an access token, is passed as null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        fAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Intent intent = new Intent(Login.this, MainActivity.class);
                            // Only this path adds extras; after an e-mail sign-in or the
                            // already-signed-in shortcut, MainActivity's intent carries neither
                            // "email" nor "idToken".
                            intent.putExtra("email", email);
                            intent.putExtra("idToken", idToken);
                            startActivity(intent);
                            finish();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(Login.this, "Error! " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
