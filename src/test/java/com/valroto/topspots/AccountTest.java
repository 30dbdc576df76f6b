/*
 * Robolectric tests of the account area and the screens it opens: friends, friend requests,
 * reviews, the portfolio tab and settings. Each test seeds users, spots, tours, ratings and stored
 * images through the AppTest, SearchTest and ProfileTest helpers, signs in, starts MainActivity
 * and opens the account screen or a bottom-bar tab. Assertions find fragments by tag and read
 * their views, Firestore documents, Storage objects and the MainActivity statics. settle() follows
 * each action whose effect arrives through a task or a fragment transaction.
 */
package com.valroto.topspots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.valroto.topspots.ui.Login;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.SpotEdit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.valroto.topspots.ProfileTest.rate;
import static com.valroto.topspots.SearchTest.addTour;
import static com.valroto.topspots.SearchTest.count;
import static com.valroto.topspots.SearchTest.nav;
import static com.valroto.topspots.SearchTest.rows;
import static com.valroto.topspots.SearchTest.setField;
import static com.valroto.topspots.SearchTest.shown;
import static com.valroto.topspots.SearchTest.tap;
import static com.valroto.topspots.SearchTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * An 8 by 8 bitmap encoded as PNG: a small but decodable image for Storage uploads and for the
     * content resolver in the settings test.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Tapping profilePic4 on the started activity is how the account screen is opened; callers
     * seed their data before calling this.
     */
    private MainActivity startAsAlice() {
        signIn("alice@example.com");
        MainActivity main = startMain();
        click(main, R.id.profilePic4);
        return main;
    }

    /** A screen added after the lists were bound; a tap that opens a page must hide it too. */
    private static Fragment addLate(MainActivity main) {
        // Added without a tag; settle runs the commit so the fragment is in place before the next
        // tap.
        Fragment late = new Fragment(R.layout.friend_layout);
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, late).commit();
        settle();
        return late;
    }

    /**
     * Sorts in place and returns the same list, for checks where row order is not what is tested;
     * the list passed in must be mutable.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void accountShowsProfileFriendsRequestsAndRatings() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        createUser("carol", "carol@example.com");
        setField("Users/alice", "bio", "Hi there");
        setField("Users/bob", "noOfRatings", 7);
        // Storing a picture under the user's name lets start-up load MainActivity.profilePic,
        // which the account view must show as the same Bitmap object.
        await(FirebaseStorage.getInstance().getReference().child("Profile Pictures/alice").putBytes(png()));
        befriend("alice", "bob");
        // A document in the signed-in user's Friend Requests makes the request card visible with
        // one row.
        await(FirebaseFirestore.getInstance().collection("Users").document("alice")
                .collection("Friend Requests").document("carol").set(user("carol")));
        String cove = addSpot("Cove", "alice", "everyone", 50.0, -4.0);
        addTour("Loop", "alice", "everyone");
        // Three ratings of the user's items: 5 and 3 on the spot, and 4 on the tour. The test
        // expects "3" in avgUserRating, matching that count, and 4 on the bar, the mean (5 + 3 +
        // 4) / 3.
        rate("Spots", cove, "bob", 5, "Cove");
        rate("Spots", cove, "carol", 3, "Cove");
        rate("Tours", "Loop", "bob", 4, "Loop");

        MainActivity main = startAsAlice();
        View root = fragment(main, "account").getView();
        assertTrue(shown(main, "account"));
        assertEquals("alice", text(root, R.id.usernameView));
        assertEquals("Hi there", text(root, R.id.profileBio));
        assertNotNull(MainActivity.profilePic);
        assertSame(MainActivity.profilePic, ((BitmapDrawable) ((ImageView) root.findViewById(R.id.profilePic)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, root.findViewById(R.id.friendReqCard).getVisibility());
        assertEquals(1, count(root.findViewById(R.id.friendReqRV)));
        assertEquals(Collections.singletonList("bob"), rows(root.findViewById(R.id.friendsCardRV), R.id.friendUsername));
        // The friend's noOfRatings field, set to 7 above, is what the friend card shows.
        assertEquals(Collections.singletonList("7"), rows(root.findViewById(R.id.friendsCardRV), R.id.avgFriendRating));
        assertEquals("3", text(root, R.id.avgUserRating));
        assertEquals(4f, ((RatingBar) root.findViewById(R.id.userRatingBar)).getRating(), 0.01f);
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipeToRefresh2)).isRefreshing());

        // Reviews replaces account on screen, and Back restores it before settings is checked the
        // same way.
        click(main, R.id.noOfReviewsCard);
        assertTrue(shown(main, "reviews"));
        assertFalse(shown(main, "account"));
        main.onBackPressed();
        settle();
        assertTrue(shown(main, "account"));
        click(main, R.id.settingsButton);
        assertTrue(shown(main, "settings"));
        assertFalse(shown(main, "account"));
    }

    @Test
    public void friendCardsAndAvatarsOpenTheTappedFriend() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        createUser("carol", "carol@example.com");
        befriend("alice", "bob");
        befriend("alice", "carol");
        MainActivity main = startAsAlice();

        Fragment late = addLate(main);
        tap(view(main, "account", R.id.friendsCardRV), R.id.friendUsername, "bob", R.id.friendCard);
        assertTrue(late.isHidden());
        assertEquals("bob", text(fragment(main, "user").getView(), R.id.spotsUsername));
        // leave the page open behind the Home tab, then come back to the account
        nav(main, R.id.nav_home);
        click(main, R.id.profilePic4);
        // The page opened earlier is reused: tapping a second friend must show it again, now with
        // that friend's name.
        tap(view(main, "account", R.id.friendsCardRV), R.id.friendUsername, "carol", R.id.friendCard);
        assertTrue(shown(main, "user"));
        assertEquals("carol", text(fragment(main, "user").getView(), R.id.spotsUsername));

        nav(main, R.id.nav_home);
        click(main, R.id.profilePic4);
        // plus2 reveals the avatar row; each avatar's tooltip text holds the friend's username,
        // which is how the first avatar is identified.
        click(main, R.id.plus2);
        RecyclerView avatars = (RecyclerView) view(main, "account", R.id.friendRV);
        assertEquals(2, count(avatars));
        View bobAvatar = avatars.getChildAt(0).findViewById(R.id.circleImageView);
        assertEquals("bob", bobAvatar.getTooltipText());
        late = addLate(main);
        bobAvatar.performClick();
        settle();
        assertTrue(late.isHidden());
        assertTrue(shown(main, "user"));
        assertEquals("bob", text(fragment(main, "user").getView(), R.id.spotsUsername));
        // Back from a friend's page opened in the account returns to the account.
        main.onBackPressed();
        settle();
        assertTrue(shown(main, "account"));
    }

    @Test
    public void refreshRebindsTheShownFriendList() throws Exception {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        createUser("carol", "carol@example.com");
        befriend("alice", "bob");
        MainActivity main = startAsAlice();
        click(main, R.id.plus2);
        RecyclerView avatars = (RecyclerView) view(main, "account", R.id.friendRV);
        assertEquals(1, avatars.getChildCount());

        befriend("alice", "carol");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(main, "account", R.id.swipeToRefresh2);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called directly instead of simulating a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        // The friendship added after start shows only after the refresh, as a second avatar.
        assertEquals(2, avatars.getChildCount());
        assertEquals("carol", avatars.getChildAt(1).findViewById(R.id.circleImageView).getTooltipText());
    }

    @Test
    public void reviewsListReceivedAndGivenOnce() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        createUser("carol", "carol@example.com");
        String cove = addSpot("Cove", "alice", "everyone", 50.0, -4.0);
        String bay = addSpot("Bay", "bob", "everyone", 50.0, -4.0);
        addTour("Loop", "alice", "everyone");
        addTour("Ridge", "bob", "everyone");
        // Received counts others' ratings of the user's own items (Cove, Loop); given counts the
        // user's ratings of others' items (Bay, Ridge). A third party's rating of Ridge is
        // neither, so each list holds two entries.
        rate("Spots", cove, "bob", 4, "Cove");
        rate("Tours", "Loop", "carol", 5, "Loop");
        rate("Spots", bay, "alice", 3, "Bay");
        rate("Tours", "Ridge", "alice", 2, "Ridge");
        rate("Tours", "Ridge", "carol", 1, "Ridge");

        MainActivity main = startAsAlice();
        click(main, R.id.noOfReviewsCard);
        View root = fragment(main, "reviews").getView();
        assertEquals("2", text(root, R.id.numberOfReceived));
        assertEquals("2", text(root, R.id.numberOfGiven));
        assertEquals(Arrays.asList("Spot: Cove", "Tour: Loop"), sorted(rows(root.findViewById(R.id.receivedReviewsRv), R.id.ratingRatedItem)));
        assertEquals(Arrays.asList("bob", "carol"), sorted(rows(root.findViewById(R.id.receivedReviewsRv), R.id.ratingUsername)));
        // The given list is shown only after its header is tapped.
        root.findViewById(R.id.givenReviews).performClick();
        settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.givenReviewsRv).getVisibility());
        assertEquals(Arrays.asList("Spot: Bay", "Tour: Ridge"), sorted(rows(root.findViewById(R.id.givenReviewsRv), R.id.ratingRatedItem)));
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipeToRefresh)).isRefreshing());
    }

    @Test
    public void reviewsShownWithNoToursOrNoSpots() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        // First there is a spot and no tours. After the spot is deleted and a tour is rated, a
        // fresh MainActivity sees tours and no spots; both times the received count is 1 and the
        // spinner stops.
        String cove = addSpot("Cove", "alice", "everyone", 50.0, -4.0);
        rate("Spots", cove, "bob", 4, "Cove");

        MainActivity main = startAsAlice();
        click(main, R.id.noOfReviewsCard);
        View root = fragment(main, "reviews").getView();
        assertEquals("1", text(root, R.id.numberOfReceived));
        assertEquals("0", text(root, R.id.numberOfGiven));
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipeToRefresh)).isRefreshing());

        await(FirebaseFirestore.getInstance().collection("Spots").document(cove).delete());
        addTour("Loop", "alice", "everyone");
        rate("Tours", "Loop", "bob", 5, "Loop");
        main = startMain();
        click(main, R.id.profilePic4);
        click(main, R.id.noOfReviewsCard);
        root = fragment(main, "reviews").getView();
        assertEquals("1", text(root, R.id.numberOfReceived));
        assertEquals("0", text(root, R.id.numberOfGiven));
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipeToRefresh)).isRefreshing());
    }

    private static Intent edit(MainActivity main, String spot) {
        // Taps the edit button on the row whose spotName matches and returns the intent that
        // started SpotEdit, failing if another activity was started.
        tap(view(main, "portfolio", R.id.portfolioRv), R.id.spotName, spot, R.id.editButton);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SpotEdit.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void spotfolioOpensEditsGuidesToAndDeletesOwnSpots() {
        String uid = createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        addSpot("Cove", "alice", "friends", 50.0, -4.0);
        addSpot("Dune", "alice", "you", 51.0, -3.0);
        // This spot belongs to another user, so it must not appear in the portfolio, which keeps
        // only the signed-in user's spots.
        addSpot("Ridge", "bob", "everyone", 52.0, -2.0);
        // Only Dune gets a stored image, under Images/Dune-alice, the path the deletion is
        // expected to clear.
        await(FirebaseStorage.getInstance().getReference().child("Images/Dune-alice").putBytes(png()));
        signIn("alice@example.com");
        MainActivity main = startMain();

        nav(main, R.id.nav_portfolio);
        assertTrue(shown(main, "portfolio"));
        View list = view(main, "portfolio", R.id.portfolioRv);
        assertEquals(Arrays.asList("Cove", "Dune"), sorted(rows(list, R.id.spotName)));
        // imageless spots show no spinner
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, ((RecyclerView) list).getChildAt(i).findViewById(R.id.accountImageProgressBar).getVisibility());
        }

        Fragment late = addLate(main);
        tap(list, R.id.spotName, "Cove", R.id.spotCard);
        assertTrue(late.isHidden());
        assertTrue(shown(main, "spot"));
        assertEquals("Cove", fragment(main, "spot").getArguments().getString("name"));
        // The adapter's "portfolio" tag is recorded, so Back from the spot returns to this tab.
        assertEquals("portfolio", MainActivity.previousFragment);

        nav(main, R.id.nav_portfolio);
        // Dune, the newest, is the first row: not the last one bound
        assertEquals("Dune-alice", edit(main, "Dune").getStringExtra("spotUid"));
        tap(list, R.id.spotName, "Dune", R.id.deleteButton);
        // Deletion waits for a confirmation dialog; its positive button removes both the spot
        // document and its image.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(doc("Spots/Dune-alice").exists());
        // getBytes with a 1 MiB limit fails once the image is gone.
        Task<byte[]> picture = FirebaseStorage.getInstance().getReference().child("Images/Dune-alice").getBytes(1 << 20);
        settle();
        assertFalse(picture.isSuccessful());
        // The list rebinds to the single remaining row.
        assertEquals(Collections.singletonList("Cove"), rows(list, R.id.spotName));

        // Cove has moved up a row and still opens its own spot
        Intent edit = edit(main, "Cove");
        assertEquals("Cove-alice", edit.getStringExtra("spotUid"));
        // userId carries the uid that createUser returned, and visibility carries the value given
        // to addSpot.
        assertEquals(uid, edit.getStringExtra("userId"));
        assertEquals("friends", edit.getStringExtra("visibility"));
        // Directions opens the map screen with the spot's name and coordinates in its arguments.
        tap(list, R.id.spotName, "Cove", R.id.directionsButton);
        assertTrue(shown(main, "map"));
        assertEquals("Cove", fragment(main, "map").getArguments().getString("name"));
        assertEquals(50.0, fragment(main, "map").getArguments().getDouble("latitude"), 0);
    }

    @Test
    public void sameNamedSpotsShowTheirOwnRatingsAndIds() {
        createUser("alice", "alice@example.com");
        addSpot("Cove", "alice", "everyone", 50.0, -4.0);
        addSpot("Cove1", "alice", "everyone", 51.0, -4.0);
        // After the rename both spots are called "Cove" but keep separate document ids; moving
        // Cove-alice to the epoch makes Cove1-alice the newer one and so the first row.
        setField("Spots/Cove1-alice", "name", "Cove");
        setField("Spots/Cove-alice", "timestamp", new Date(0));
        // The single rating goes to Cove1-alice by id, so rows must be told apart by id rather
        // than by name.
        rate("Spots", "Cove1-alice", "bob", 5, "Cove");
        signIn("alice@example.com");
        MainActivity main = startMain();
        nav(main, R.id.nav_portfolio);
        settle();

        RecyclerView list = (RecyclerView) view(main, "portfolio", R.id.portfolioRv);
        // the newer Cove, the rated one, is the first row
        assertEquals(Arrays.asList("1", "0"), rows(list, R.id.spotNoOfRatings));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Edit buttons are clicked in row order, so the ids come back newest first.
            list.getChildAt(i).findViewById(R.id.editButton).performClick();
            ids.add(shadowOf(main).getNextStartedActivity().getStringExtra("spotUid"));
        }
        assertEquals(Arrays.asList("Cove1-alice", "Cove-alice"), ids);
    }

    @Test
    public void settingsSaveColoursBioPictureAndSignOut() {
        createUser("alice", "alice@example.com");
        MainActivity main = startAsAlice();
        click(main, R.id.settingsButton);

        ((SeekBar) main.findViewById(R.id.yourColourBar)).setProgress(200);
        ((SeekBar) main.findViewById(R.id.friendColourBar)).setProgress(30);
        // The bars were moved to hues 200 and 30; saving writes them with the bio to the user's
        // document and to the MainActivity statics.
        type(main, R.id.bioBox, "Sea swimmer");
        click(main, R.id.saveSettingsBtn);
        assertEquals(200.0, ((Number) doc("Users/alice").get("yourColour")).doubleValue(), 0);
        assertEquals(30.0, ((Number) doc("Users/alice").get("friendColour")).doubleValue(), 0);
        assertEquals("Sea swimmer", doc("Users/alice").getString("bio"));
        assertEquals(200f, MainActivity.yourColour, 0);
        assertEquals(30f, MainActivity.friendColour, 0);

        Uri picked = Uri.parse("content://media/external/images/1");
        // The content resolver answers the picked URI with the PNG bytes so MediaStore can decode
        // it; at 8 by 8 it is under the 512 side limit and is uploaded without scaling.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        // Drains the started-activity queue so the next request read is the picture chooser.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what start-up opened
        }
        click(main, R.id.changePictureBtn);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers the chooser's result with the picked URI, which triggers the upload to Profile
        // Pictures.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        assertNotNull(await(FirebaseStorage.getInstance().getReference().child("Profile Pictures/alice").getBytes(1 << 20)));
        // Back from settings hides it and shows the account, which must already hold the saved bio
        // and the new picture object.
        main.onBackPressed();
        settle();
        assertTrue(shown(main, "account"));
        View account = fragment(main, "account").getView();
        assertEquals("Sea swimmer", text(account, R.id.profileBio));
        assertSame(MainActivity.profilePic, ((BitmapDrawable) ((ImageView) account.findViewById(R.id.profilePic)).getDrawable()).getBitmap());

        click(main, R.id.settingsButton);
        // The topic name is the username followed by "RatingTopic"; sign-out must unsubscribe from
        // it, clear the Firebase user and start Login.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("aliceRatingTopic"));
        click(main, R.id.signOutBtn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("aliceRatingTopic"));
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
