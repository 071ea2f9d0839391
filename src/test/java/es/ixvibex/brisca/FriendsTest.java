package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import es.ixvibex.brisca.activities.CoupleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Friends: followed players and the user search. */
public class FriendsTest extends ServerTest {

  static String name(ListView list, int position) {
    return ((TextView) row(list, position).findViewById(R.id.user_name)).getText().toString();
  }

  CoupleActivity openFriends(String user, String password) {
    startAppAs(user, password);
    return Robolectric.buildActivity(CoupleActivity.class).setup().get();
  }

  @Test
  public void followedPlayersSearchFollowAndUnfollow() {
    CoupleActivity friends = openFriends("pepe", "pepe123");
    ListView followed = friends.findViewById(R.id.requestList);
    ListView found = friends.findViewById(R.id.userList);
    await("the followed players", () -> followed.getAdapter().getCount() == 1);
    View ana = row(followed, 0);
    assertEquals("ana", name(followed, 0));
    assertEquals("1620.0", ((TextView) ana.findViewById(R.id.user_points)).getText().toString());
    assertEquals("55", ((TextView) ana.findViewById(R.id.user_played)).getText().toString());
    assertEquals("30", ((TextView) ana.findViewById(R.id.user_won)).getText().toString());

    ((SearchView) friends.findViewById(R.id.searchView)).setQuery("carl", false);
    await("the search", () -> found.getAdapter().getCount() == 1);
    assertEquals("carla", name(found, 0));
    row(found, 0).findViewById(R.id.followButton).performClick();
    await("carla followed", () -> followed.getAdapter().getCount() == 2);
    assertEquals("carla", name(followed, 1));
    assertEquals(0, found.getAdapter().getCount());
    assertEquals(0, found.getCount());                 // the list itself was told

    row(followed, 0).findViewById(R.id.unfollowButton).performClick();
    await("ana unfollowed", () -> followed.getAdapter().getCount() == 1 && name(followed, 0).equals("carla"));
  }

  @Test
  public void noFollowedShowsTheEmptyTextAndSearchWaitsForThreeCharacters() {
    CoupleActivity friends = openFriends("carla", "carla123");
    ListView followed = friends.findViewById(R.id.requestList);
    ListView found = friends.findViewById(R.id.userList);
    await("the empty text", () -> friends.findViewById(R.id.requestText).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, followed.getVisibility());

    SearchView search = friends.findViewById(R.id.searchView);
    search.setQuery("pe", false);                 // would find pepe
    long end = System.currentTimeMillis() + 1000;
    await("a second", () -> System.currentTimeMillis() > end);
    assertEquals(0, found.getAdapter().getCount());
    search.setQuery("pep", false);
    await("the search from the third character", () -> found.getAdapter().getCount() == 1);
    assertEquals("pepe", name(found, 0));

    search.setQuery("jugador", false);                 // the seed's filler players: a page of 50
    await("50 players and the ad", () -> found.getAdapter().getCount() == 51);
    assertNotNull(row(found, 48).findViewById(R.id.listAdUsers));
    assertEquals("jugador50", name(found, 50));
  }
}
