/*
 * Tests UserFragment and the friend flows of the account screen. They check which of another
 * user's spots and tours are listed and mapped, depending on friendship, and how ratings show on
 * the profile. They also check paging of tours, sending, accepting, cancelling and removing friend
 * requests, the notification bell, back navigation, and a page opened without a username. Profiles
 * are opened and rows read through SearchTest helpers; rate writes rating documents directly.
 * Several tests reopen the profile after changing friendship, so each assertion reflects a freshly
 * loaded page.
 */
package com.valroto.topspots;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valroto.topspots.models.Rating;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.UserFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.valroto.topspots.SearchTest.addTour;
import static com.valroto.topspots.SearchTest.count;
import static com.valroto.topspots.SearchTest.openProfile;
import static com.valroto.topspots.SearchTest.rows;
import static com.valroto.topspots.SearchTest.shown;
import static com.valroto.topspots.SearchTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * The rating is stored at collection/id/Ratings/by. Since the document id is the rater's name,
     * each rater has at most one rating per item, and rating again overwrites it.
     */
    static void rate(String collection, String id, String by, float stars, String name) {
        Rating r = new Rating();
        r.setUsername(by);
        r.setRating(stars);
        r.setName(name);
        await(FirebaseFirestore.getInstance().collection(collection).document(id)
                .collection("Ratings").document(by).set(r));
    }

    /**
     * Sorts in place and returns the same list, so comparisons do not depend on the order the
     * query returned rows.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void profileShowsVisibleSpotsToursRatingAndMap() {
        createUser("alice", "alice@example.com");
        createUser("carol", "carol@example.com");
        SearchTest.setField("Users/alice", "bio", "Coast walker");
        String pub = addSpot("Pub", "alice", "everyone", 51.0, -1.0);
        addSpot("Den", "alice", "friends", 52.0, -1.0);
        addSpot("Attic", "alice", "you", 53.0, -1.0);
        addTour("Walk", "alice", "everyone");
        addTour("Hike", "alice", "friends");
        addTour("Solo", "alice", "you");
        // Pub is rated 4 and 2, so the rating bar is expected to show their mean, (4 + 2) / 2 = 3.
        rate("Spots", pub, "carol", 4, "Pub");
        rate("Spots", pub, "bob", 2, "Pub");
        grantAll();
        signIn("carol@example.com");
        MainActivity main = startMain();

        openProfile(main, "alice");
        View root = fragment(main, "user").getView();
        assertEquals("Coast walker", text(root, R.id.userBio));
        // carol is not alice's friend yet, so only the "everyone" spot is listed and only it gets
        // a map marker.
        assertEquals(Collections.singletonList("Pub"), rows(root.findViewById(R.id.rvUsersSpots), R.id.homeSpotName));
        assertEquals("2", text(root, R.id.avgUserRating));
        assertEquals(3f, ((RatingBar) root.findViewById(R.id.userRatingBar)).getRating(), 0.01f);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mapCard).getVisibility());
        List<Marker> markers = ((UserFragment) fragment(main, "user")).mMap.getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Pub", markers.get(0).getTitle());
        // The tours tab reuses the same RecyclerView, now read by the tour name field. Only the
        // public tour is listed.
        root.findViewById(R.id.userTours).performClick();
        settle();
        assertEquals(Collections.singletonList("Walk"), rows(root.findViewById(R.id.rvUsersSpots), R.id.homeTourName));

        // After befriending, the reopened page adds "friends" items. "you" items such as Attic and
        // Solo stay hidden.
        befriend("carol", "alice");
        openProfile(main, "alice");
        root = fragment(main, "user").getView();
        assertEquals(Arrays.asList("Den", "Pub"), sorted(rows(root.findViewById(R.id.rvUsersSpots), R.id.homeSpotName)));
        root.findViewById(R.id.userTours).performClick();
        settle();
        assertEquals(Arrays.asList("Hike", "Walk"), sorted(rows(root.findViewById(R.id.rvUsersSpots), R.id.homeTourName)));
    }

    @Test
    public void toursTabLoadsMoreAtTheBottom() {
        createUser("alice", "alice@example.com");
        createUser("carol", "carol@example.com");
        for (int i = 1; i <= 8; i++) {
            addTour("Tour " + i, "alice", "everyone");
        }
        signIn("carol@example.com");
        MainActivity main = startMain();
        openProfile(main, "alice");
        View root = fragment(main, "user").getView();
        root.findViewById(R.id.userTours).performClick();
        settle();
        // Eight tours exist but the first page holds six. Scrolling the content to its end should
        // load the remaining two.
        assertEquals(6, count(root.findViewById(R.id.rvUsersSpots)));

        NestedScrollView scroll = root.findViewById(R.id.scrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        settle();
        assertEquals(8, count(root.findViewById(R.id.rvUsersSpots)));

        // a switch to Spots while the next page is still coming
        root.findViewById(R.id.userSpots).performClick();
        settle();
        root.findViewById(R.id.userTours).performClick();
        settle();
        // Scrolling back up and down again starts another page load. idleMainLooper runs only
        // queued main-thread work, so the tab switch below happens before that load is settled.
        // The list must then stay empty, because alice has no spots.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
        root.findViewById(R.id.userSpots).performClick();
        settle();
        settle();
        assertEquals(0, count(root.findViewById(R.id.rvUsersSpots)));
    }

    @Test
    public void friendRequestSentAcceptedAndListedOnBothAccounts() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        signIn("alice@example.com");
        MainActivity main = startMain();
        openProfile(main, "bob");
        click(main, R.id.followButton);
        assertTrue(doc("Users/bob/Friend Requests/alice").exists());

        FirebaseAuth.getInstance().signOut();
        signIn("bob@example.com");
        main = startMain();
        click(main, R.id.profilePic4);
        View requests = view(main, "account", R.id.friendReqRV);
        assertEquals(1, count(requests));
        ((RecyclerView) requests).getChildAt(0).findViewById(R.id.circleImageView).performClick();
        settle();
        View root = fragment(main, "user").getView();
        assertEquals("alice", text(root, R.id.spotsUsername));
        // On a page opened from a request, follow is hidden and accept is offered. Accepting
        // removes the request and lists each user in the other's friends.
        assertEquals(View.GONE, root.findViewById(R.id.followButton).getVisibility());
        root.findViewById(R.id.acceptButton).performClick();
        settle();
        assertFalse(doc("Users/bob/Friend Requests/alice").exists());

        main = startMain();
        click(main, R.id.profilePic4);
        assertEquals(View.GONE, view(main, "account", R.id.friendReqCard).getVisibility());
        assertEquals(Collections.singletonList("alice"), rows(view(main, "account", R.id.friendsCardRV), R.id.friendUsername));

        FirebaseAuth.getInstance().signOut();
        signIn("alice@example.com");
        main = startMain();
        click(main, R.id.profilePic4);
        assertEquals(Collections.singletonList("bob"), rows(view(main, "account", R.id.friendsCardRV), R.id.friendUsername));
    }

    @Test
    public void cancelAndUnfriendLeaveOthersWithSimilarNames() {
        createUser("ann", "ann@example.com");
        createUser("bob", "bob@example.com");
        createUser("bobby", "bobby@example.com");
        createUser("joanne", "joanne@example.com");
        await(FirebaseFirestore.getInstance().collection("Users").document("bob")
                .collection("Friend Requests").document("joanne").set(user("joanne")));
        signIn("ann@example.com");
        MainActivity main = startMain();

        openProfile(main, "bob");
        click(main, R.id.followButton);
        assertTrue(doc("Users/bob/Friend Requests/ann").exists());
        // A second follow click on a pending request cancels it, and joanne's request to bob must
        // survive.
        click(main, R.id.followButton);
        assertFalse(doc("Users/bob/Friend Requests/ann").exists());
        assertTrue(doc("Users/bob/Friend Requests/joanne").exists());

        befriend("ann", "bob");
        befriend("ann", "bobby");
        befriend("bob", "joanne");
        openProfile(main, "bob");
        // On a friend's page, accept is visible and acts as unfriend. It removes both friend
        // documents and shows follow again.
        View accept = view(main, "user", R.id.acceptButton);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        settle();
        assertFalse(doc("Users/bob/Friends/ann").exists());
        assertFalse(doc("Users/ann/Friends/bob").exists());
        assertTrue(doc("Users/bob/Friends/joanne").exists());
        assertTrue(doc("Users/ann/Friends/bobby").exists());
        assertEquals(View.VISIBLE, view(main, "user", R.id.followButton).getVisibility());
    }

    @Test
    public void bellSubscribesToTheirTopicAndHidesOnOwnPage() {
        createUser("alice", "alice@example.com");
        createUser("carol", "carol@example.com");
        signIn("carol@example.com");
        MainActivity main = startMain();

        openProfile(main, "alice");
        // The bell toggles a subscription to the topic named exactly by the profile's username. On
        // the user's own page, the bell and follow are hidden.
        View bell = view(main, "user", R.id.notifButton);
        assertEquals(View.VISIBLE, bell.getVisibility());
        bell.performClick();
        settle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("alice"));
        bell.performClick();
        settle();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("alice"));

        openProfile(main, "carol");
        assertEquals(View.GONE, view(main, "user", R.id.notifButton).getVisibility());
        assertEquals(View.GONE, view(main, "user", R.id.followButton).getVisibility());
    }

    @Test
    public void backReturnsToSearchOrHomeWhenThePreviousScreenIsGone() {
        createUser("alice", "alice@example.com");
        createUser("carol", "carol@example.com");
        signIn("carol@example.com");
        MainActivity main = startMain();

        openProfile(main, "alice");
        main.onBackPressed();
        settle();
        assertNull(fragment(main, "user"));
        assertTrue(shown(main, "search"));

        openProfile(main, "alice");
        // the screen the page was opened from (a tour) has since been removed
        MainActivity.previousFragment = "tour";
        main.onBackPressed();
        settle();
        assertNull(fragment(main, "user"));
        assertTrue(shown(main, "home"));
    }

    @Test
    public void pageWithoutUsernameGoesBackToMain() {
        createUser("carol", "carol@example.com");
        signIn("carol@example.com");
        MainActivity main = startMain();
        // Draining the activities queued by start-up ensures the next one read was started by the
        // user page.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what start-up opened
        }
        // A user page with empty arguments has no username, and it must send the app back to
        // MainActivity.
        UserFragment page = new UserFragment();
        page.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, page, "user").commit();
        settle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
