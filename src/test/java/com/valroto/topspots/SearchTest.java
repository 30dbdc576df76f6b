/*
 * Tests the search tab of the main screen: its default staff picks and top spotters lists, text
 * search over spots, tours and users, opening results, and the timing of the user list's fade-in.
 * The static helpers at the top seed Firestore with tours and single fields and drive the UI by
 * fragment tag ("search", "home", "user", "spot", "tour"). ProfileTest and AccountTest call them
 * too. Most UI helpers end with settle() so that later reads see the screen after queued work has
 * run. The row helpers read only the rows the RecyclerView has laid out as children, not every
 * adapter item.
 */
package com.valroto.topspots;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.FirebaseFirestore;
import com.valroto.topspots.models.Checkpoint;
import com.valroto.topspots.models.Spot;
import com.valroto.topspots.models.Tour;
import com.valroto.topspots.models.User;
import com.valroto.topspots.ui.MainActivity;
import com.valroto.topspots.ui.SpotFragment;
import com.valroto.topspots.ui.TourFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SearchTest extends AppTest {

    // ---- helpers shared with ProfileTest and AccountTest ----

    static View view(FragmentActivity a, String tag, int id) {
        // Looks up id inside the view of the fragment tagged tag, so that fragment must exist and
        // have a view.
        return fragment(a, tag).getView().findViewById(id);
    }

    static boolean shown(FragmentActivity a, String tag) {
        Fragment f = fragment(a, tag);
        // A fragment that was never added counts as not shown, and so does one that is added but
        // hidden.
        return f != null && f.isVisible();
    }

    static void nav(MainActivity main, int itemId) {
        // Finds the item inside the bottom navigation view and clicks it, the same path a tap
        // takes, then lets the switch settle.
        main.findViewById(R.id.bottomNavigationView).findViewById(itemId).performClick();
        settle();
    }

    static int count(View rv) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) rv).getAdapter();
        // A list with no adapter yet counts as empty, so callers can check for no results before
        // any query has filled it.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The texts under textId of the rows the list shows. */
    static List<String> rows(View rv, int textId) {
        RecyclerView list = (RecyclerView) rv;
        List<String> out = new ArrayList<>();
        // Reads child views rather than the adapter's item count, so it returns only what is laid
        // out, in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Taps the view clickId in the row whose textId reads text. */
    static void tap(View rv, int textId, String text, int clickId) {
        RecyclerView list = (RecyclerView) rv;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                // The clickable view may be the row itself, when the row's root carries clickId,
                // or a view inside the row.
                View target = row.getId() == clickId ? row : row.findViewById(clickId);
                target.performClick();
                settle();
                return;
            }
        }
        // Reached only when no laid-out row matches; the failure message lists the rows that were
        // there.
        fail("no row " + text + " in " + rows(rv, textId));
    }

    static void search(MainActivity main, String text) {
        ((TextView) view(main, "search", R.id.search)).setText(text);
        settle();
    }

    /** Opens a user's page from a Search result, as a user would. */
    static void openProfile(MainActivity main, String username) {
        nav(main, R.id.nav_search);
        search(main, username);
        // Taps the whole card of the row whose username matches, which leaves the search fragment
        // for that user's page.
        tap(view(main, "search", R.id.rvUsersList), R.id.username, username, R.id.spotCard);
    }

    /**
     * Stores a tour with one fixed checkpoint under a document named by the tour name, so two
     * tours with the same name replace each other.
     */
    static void addTour(String name, String username, String visibility) {
        Checkpoint c = new Checkpoint();
        c.setLatitude(51.5);
        c.setLongitude(-0.1);
        c.setTitle("Start");
        Tour tour = new Tour();
        tour.setTourName(name);
        tour.setUsername(username);
        tour.setVisibility(visibility);
        tour.setDescription("About " + name);
        tour.setCheckpoints(new ArrayList<>(Collections.singletonList(c)));
        await(FirebaseFirestore.getInstance().collection("Tours").document(name).set(tour));
    }

    static void setField(String path, String field, Object value) {
        String[] p = path.split("/");
        // update, unlike set, needs the document to exist already; path must be "Collection/id"
        // with a single slash.
        await(FirebaseFirestore.getInstance().collection(p[0]).document(p[1])
                .update(Collections.singletonMap(field, value)));
    }

    // ---- tests ----

    @Test
    public void defaultViewShowsTopSpottersAndStaffPicks() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        setField("Users/alice", "avgRating", 4.5);
        addSpot("Harbour", "alice", "everyone", 51.0, -1.0);
        Spot pick = new Spot();
        pick.setName("Old Pier");
        pick.setUsername("alice");
        pick.setImage(false);
        // Staff picks are read from the Creator Picks collection, not from Spots, so this pick
        // matches no stored spot.
        await(FirebaseFirestore.getInstance().collection("Creator Picks").document("p1").set(pick));
        signIn("bob@example.com");
        MainActivity main = startMain();

        nav(main, R.id.nav_search);

        assertTrue(shown(main, "search"));
        assertFalse(shown(main, "home"));
        assertEquals("Staff Picks", text(fragment(main, "search").getView(), R.id.creatorPicks));
        assertEquals("Top Spotters", text(fragment(main, "search").getView(), R.id.usersText));
        // Nothing is typed here: tapping the search tab alone must load both default lists.
        assertEquals(Collections.singletonList("Old Pier"), rows(view(main, "search", R.id.rvSpotsList), R.id.homeSpotName));
        // bob posted nothing, so only alice is a Top Spotter
        assertEquals(Collections.singletonList("alice"), rows(view(main, "search", R.id.rvUsersList), R.id.username));
        // Once both lists have loaded, the pull-to-refresh spinner must have stopped.
        assertFalse(((SwipeRefreshLayout) view(main, "search", R.id.initialSwipeToRefresh)).isRefreshing());
    }

    @Test
    public void textSearchFindsPublicSpotsToursAndUsers() {
        createUser("alice", "alice@example.com");
        createUser("sunsetsam", "sam@example.com");
        addSpot("Sunset Point", "alice", "everyone", 51.0, -1.0);
        addSpot("Sunset Secret", "alice", "friends", 51.0, -1.0);
        addSpot("Harbour", "alice", "everyone", 51.0, -1.0);
        // Moving Harbour's location to "Sunset Bay" checks that the location is searched as well
        // as the name.
        setField("Spots/Harbour-alice", "location", "Sunset Bay");
        addSpot("Moor", "alice", "everyone", 51.0, -1.0);
        addTour("Sunset Walk", "alice", "everyone");
        addTour("Sunset Private", "alice", "you");
        signIn("alice@example.com");
        MainActivity main = startMain();
        nav(main, R.id.nav_search);
        View root = fragment(main, "search").getView();

        // Upper-case input must still match, so matching ignores case. The expected spots are
        // Harbour by its location and Sunset Point by its name. Sunset Secret is friends-only and
        // Moor does not match.
        search(main, "SUNSET");
        assertEquals("Spots", text(root, R.id.creatorPicks));
        assertEquals("Users", text(root, R.id.usersText));
        List<String> spots = rows(root.findViewById(R.id.rvSpotsList), R.id.homeSpotName);
        // The order of matching spots is not part of the check, so the rows are sorted before
        // comparing.
        Collections.sort(spots);
        assertEquals(Arrays.asList("Harbour", "Sunset Point"), spots);
        assertEquals(Collections.singletonList("sunsetsam"), rows(root.findViewById(R.id.rvUsersList), R.id.username));

        // The tours toggle keeps the text and reuses rvSpotsList with tour rows; the tour marked
        // "you" stays out even though its owner is the one searching.
        root.findViewById(R.id.searchTours).performClick();
        settle();
        assertEquals(Collections.singletonList("Sunset Walk"), rows(root.findViewById(R.id.rvSpotsList), R.id.homeTourName));

        search(main, "nothing like it");
        assertEquals(View.VISIBLE, root.findViewById(R.id.noSpots).getVisibility());
        // The tours toggle is still on, so the empty message names tours rather than spots.
        assertEquals("No Tours found.", text(root, R.id.noSpots));
        assertEquals(View.VISIBLE, root.findViewById(R.id.noUsers).getVisibility());
        assertEquals(0, count(root.findViewById(R.id.rvUsersList)));

        // Clearing restores the default headings and top spotters list and hides the empty
        // message.
        root.findViewById(R.id.clearSearch).performClick();
        settle();
        assertEquals("Staff Picks", text(root, R.id.creatorPicks));
        assertEquals("Top Spotters", text(root, R.id.usersText));
        assertEquals(View.GONE, root.findViewById(R.id.noSpots).getVisibility());
        assertEquals(Collections.singletonList("alice"), rows(root.findViewById(R.id.rvUsersList), R.id.username));

        // A two-word query matches only the spot whose name holds the whole phrase.
        search(main, "sunset point");
        assertEquals(Collections.singletonList("Sunset Point"), rows(root.findViewById(R.id.rvSpotsList), R.id.homeSpotName));

        // cleared and typed again at once: the results stay, not the picks
        ((TextView) root.findViewById(R.id.search)).setText("");
        search(main, "moor");
        assertEquals("Spots", text(root, R.id.creatorPicks));
        assertEquals(Collections.singletonList("Moor"), rows(root.findViewById(R.id.rvSpotsList), R.id.homeSpotName));
    }

    @Test
    public void closingRightAfterTypingIsQuiet() {
        createUser("alice", "alice@example.com");
        signIn("alice@example.com");
        // Keeping the ActivityController lets the test pause, stop and destroy the activity
        // itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        nav(controller.get(), R.id.nav_search);
        ((TextView) view(controller.get(), "search", R.id.search)).setText("sun");
        // The activity is torn down before the typed query has settled; the test passes only if
        // nothing throws when that pending work runs afterwards.
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void resultsOpenTheProfileSpotAndTour() {
        createUser("alice", "alice@example.com");
        createUser("bob", "bob@example.com");
        addSpot("Sunset Point", "alice", "everyone", 51.0, -1.0);
        addTour("Sunset Walk", "alice", "everyone");
        signIn("bob@example.com");
        MainActivity main = startMain();

        openProfile(main, "alice");
        assertTrue(shown(main, "user"));
        assertFalse(shown(main, "search"));
        assertEquals("alice", text(fragment(main, "user").getView(), R.id.spotsUsername));

        nav(main, R.id.nav_search);
        search(main, "sunset");
        tap(view(main, "search", R.id.rvSpotsList), R.id.homeSpotName, "Sunset Point", R.id.homeSpotCard);
        assertTrue(fragment(main, "spot") instanceof SpotFragment);
        assertTrue(shown(main, "spot"));
        assertEquals("Sunset Point", fragment(main, "spot").getArguments().getString("name"));
        // The static records the search tab as the screen the spot was opened from.
        assertEquals("search", MainActivity.previousFragment);

        nav(main, R.id.nav_search);
        // Tours need the toggle switched, and their rows use homeTourName and homeTourCard instead
        // of the spot ids.
        view(main, "search", R.id.searchTours).performClick();
        settle();
        tap(view(main, "search", R.id.rvSpotsList), R.id.homeTourName, "Sunset Walk", R.id.homeTourCard);
        assertTrue(fragment(main, "tour") instanceof TourFragment);
        assertTrue(shown(main, "tour"));
        assertEquals("Sunset Walk", fragment(main, "tour").getArguments().getString("name"));
    }

    @Test
    public void longUserListFadesInWithinASecond() {
        createUser("bob", "bob@example.com");
        // Twelve users, walker0 to walker11, are written straight to Users without accounts and
        // keyed by username; only the searcher can sign in.
        for (int i = 0; i < 12; i++) {
            User u = new User();
            u.setUsername("walker" + i);
            await(FirebaseFirestore.getInstance().collection("Users").document(u.getUsername()).set(u));
        }
        signIn("bob@example.com");
        MainActivity main = startMain();
        nav(main, R.id.nav_search);
        // animation frames follow the clock, as on a device
        ShadowChoreographer.setPaused(true);
        ((TextView) view(main, "search", R.id.search)).setText("walker");
        RecyclerView list = (RecyclerView) view(main, "search", R.id.rvUsersList);
        // Waits at most 500 steps of 10 ms, five seconds of looper time, for all twelve rows to be
        // laid out, stopping as soon as they are.
        for (int i = 0; i < 500 && list.getChildCount() < 12; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // 1.3 s later every card has faded in
        for (int i = 0; i < 13; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(12, list.getChildCount());
        for (int i = 0; i < 12; i++) {
            // Alpha must be exactly 1, so every card's fade-in has to finish within the 1.3
            // seconds just run.
            assertEquals(1f, list.getChildAt(i).findViewById(R.id.spotCard).getAlpha(), 0);
        }
    }

    @Test
    public void spinnerStopsWhenThereAreNoTopSpotters() {
        createUser("bob", "bob@example.com");
        signIn("bob@example.com");
        MainActivity main = startMain();

        nav(main, R.id.nav_search);

        // The searcher has posted nothing, so no one is a top spotter; even with this empty result
        // the spinner must stop.
        assertEquals(0, count(view(main, "search", R.id.rvUsersList)));
        assertFalse(((SwipeRefreshLayout) view(main, "search", R.id.initialSwipeToRefresh)).isRefreshing());
    }
}
