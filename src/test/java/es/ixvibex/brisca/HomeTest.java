/*
 * Drives the home screen through its buttons and checks which screen each one opens. Logged out,
 * the rules and quick-match buttons are hidden and the help button shows a dialog. Logged in, the
 * rooms and friends buttons start their screens only once the main looper's clock has moved on,
 * and the rules button opens a screen that shows the rules string. Each test begins from startApp
 * or startAppAs and checks each launch with started or next.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.ixvibex.brisca.activities.CoupleActivity;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.RankingActivity;
import es.ixvibex.brisca.activities.RoomsActivity;
import es.ixvibex.brisca.activities.RulesActivity;
import es.ixvibex.brisca.activities.TournamentsActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home menu and the rules. */
public class HomeTest extends ServerTest {

  @Test
  public void loggedOutMenuShowsHelpAndOpensRankingsAndTournaments() {
    HomeActivity home = startApp();
    assertEquals(View.GONE, home.findViewById(R.id.rulesButton).getVisibility());
    assertEquals(View.GONE, home.findViewById(R.id.fastMatchButton).getVisibility());
    home.getActionBar().getCustomView().findViewById(R.id.helpButton).performClick();
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(home.getString(R.string.briscas), shadowOf(help).getTitle().toString());
    assertEquals(home.getString(R.string.briscas_online), shadowOf(help).getMessage().toString());

    home.findViewById(R.id.rankingsButton).performClick();
    started(home, RankingActivity.class);
    home.findViewById(R.id.tournamentsButton).performClick();
    started(home, TournamentsActivity.class);
  }

  @Test
  public void roomsAndFriendsOpenOnceTheirAnimationEnds() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.findViewById(R.id.roomsButton).performClick();
    // Null here shows that the click alone starts nothing, because the screen is launched later
    // from the main looper.
    assertNull(shadowOf(home).getNextStartedActivity());
    // Moves the paused main-looper clock on by 600 ms so the delayed launch can run before started
    // looks for it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    started(home, RoomsActivity.class);

    home.findViewById(R.id.friendsButton).performClick();
    assertNull(shadowOf(home).getNextStartedActivity());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    started(home, CoupleActivity.class);
  }

  @Test
  public void rulesShowTheRulesText() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.findViewById(R.id.rulesButton).performClick();
    RulesActivity rules = next(home, RulesActivity.class);
    // The rules screen's content view holds a container whose first child is the text view, so the
    // lookup goes by position rather than by id.
    ViewGroup scroll = (ViewGroup) ((ViewGroup) rules.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals(rules.getString(R.string.rules_text), ((TextView) scroll.getChildAt(0)).getText().toString());
  }
}
