/*
 * Walks the ranking, the tournament list, one tournament, its draw, its enrolled couples and
 * joining, checking texts, row colours and toasts against the data the test server holds. Screens
 * are reached either by tapping through from Home with next, or built straight from an intent, as
 * join(String) and the won-game test do. Loading is awaited in two ways: by polling until a list
 * or a name fills in, or with settle, which waits for the latest dialog to close. Rows are read
 * through the adapter with row.
 */
package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.ixvibex.brisca.activities.DrawActivity;
import es.ixvibex.brisca.activities.EnrolledActivity;
import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.RankingActivity;
import es.ixvibex.brisca.activities.TournamentActivity;
import es.ixvibex.brisca.activities.TournamentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Rankings, tournaments, one tournament, its draw and its couples, against the seeded data. */
public class TournamentsTest extends ServerTest {

  @Test
  public void rankingPagesByPointsHighlightsTheOwnRowAndShowsAnAd() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.findViewById(R.id.rankingsButton).performClick();
    RankingActivity ranking = next(home, RankingActivity.class);
    TextView title = ranking.findViewById(R.id.title);
    View prev = ranking.findViewById(R.id.prev);
    View next = ranking.findViewById(R.id.next);
    ListView list = ranking.findViewById(R.id.userList);
    await("page 1", () -> title.getText().toString().equals("Página 1 de 2"));
    // Page 1 holds 51 rows: rows 0 to 7 show positions 1 to 8, row 8 is the ad and row 9 shows
    // position 9, so the ad takes a row but no rank, and page 2 opens at position 51.
    assertEquals(51, list.getAdapter().getCount());
    assertEquals("1 ana", text(row(list, 0), R.id.user_pos) + " " + text(row(list, 0), R.id.user_name));
    assertEquals(Color.WHITE, colour(row(list, 0)));
    View own = row(list, 3);
    assertEquals("4 pepe", text(own, R.id.user_pos) + " " + text(own, R.id.user_name));
    // The expected text is made with String.format in the JVM's default locale, so the decimal
    // separator is not fixed by the test.
    assertEquals(String.format("%.2f", 1550.0), text(own, R.id.user_points));
    // The user's own row, pepe at position 4, gets this colour instead of the Color.WHITE of the
    // other rows.
    assertEquals(0xffdff0d8, colour(own));
    assertNotNull(row(list, 8).findViewById(R.id.listAdUsers));
    assertEquals("9", text(row(list, 9), R.id.user_pos));
    assertFalse(prev.isEnabled());

    next.performClick();
    await("page 2", () -> title.getText().toString().equals("Página 2 de 2"));
    assertEquals("51", text(row(list, 0), R.id.user_pos));
    assertFalse(next.isEnabled());
    assertTrue(prev.isEnabled());
    prev.performClick();
    await("page 1 again", () -> title.getText().toString().equals("Página 1 de 2"));
    assertTrue(next.isEnabled());
    // Without the user_has_won extra the review flow is not started; the next test checks the
    // opposite case.
    assertFalse(logged("launch rating"));
    assertEquals(ranking.getString(R.string.rankings_explanation), help(ranking));
  }

  @Test
  public void afterAWonGameTheRankingRunsTheReviewFlow() {
    Intent won = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class)
        .putExtra("user_has_won", true);
    RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, won).setup().get();
    // Both messages are already logged when setup returns, before the ranking has loaded.
    assertTrue(logged("launch rating"));
    assertTrue(logged("task completed"));
    TextView title = ranking.findViewById(R.id.title);
    await("the ranking", () -> title.getText().toString().equals("Página 1 de 2"));
  }

  @Test
  public void tournamentsAreColouredByStateAndATapOpensOne() {
    TournamentsActivity tournaments = tournaments(startApp());
    ListView list = tournaments.findViewById(R.id.tournamentList);
    // Three tournaments plus an ad row, which comes last at position 3.
    assertEquals(4, list.getAdapter().getCount());
    View finished = row(list, 0);
    assertEquals("Torneo de Invierno", text(finished, R.id.tournament_name));
    assertEquals("ana y pepe", text(finished, R.id.tournament_champions));
    // Each state has its own background colour; only the finished one lists champions, the open
    // one shows an empty text.
    assertEquals(0xFFFAEBCC, colour(finished));
    View closed = row(list, 1);
    assertEquals("Torneo de Otoño", text(closed, R.id.tournament_name));
    assertEquals(0xFFD6E9C6, colour(closed));
    View open = row(list, 2);
    assertEquals("Torneo de Primavera", text(open, R.id.tournament_name));
    assertEquals("", text(open, R.id.tournament_champions));
    assertEquals(0xFFBCE8F1, colour(open));
    assertNotNull(row(list, 3).findViewById(R.id.listAdUsers));

    open.findViewById(R.id.cell).performClick();
    // The id travels as a String extra; Primavera's is 3, the id joinRefusalsShowTheirTexts also
    // uses.
    assertEquals("3", started(tournaments, TournamentActivity.class).getStringExtra("tournament_id"));
  }

  @Test
  public void aTournamentShowsItsDetails() {
    TournamentActivity winter = tournament(startApp(), 0);
    assertEquals("Torneo de Invierno", text(winter, R.id.tournament_name));
    assertEquals("Campeones: ana y pepe", text(winter, R.id.tournament_champions));
    assertEquals("Duración: Dos días", text(winter, R.id.tournament_duration));
    assertEquals("Participantes: 16", text(winter, R.id.tournament_participants));
    assertEquals("Inscritos: 4", text(winter, R.id.tournament_registered));
    assertEquals("Puntos por partida: 100", text(winter, R.id.matches));
    assertTrue(text(winter, R.id.hours).endsWith(" - 23:30"));
  }

  @Test
  public void theDrawListsGamesNewestFirstWithTheirRounds() {
    TournamentActivity winter = tournament(startApp(), 0);
    winter.findViewById(R.id.drawButton).performClick();
    DrawActivity draw = next(winter, DrawActivity.class);
    ListView list = draw.findViewById(R.id.gameList);
    // The list stays empty until the server answers, so the rest is read only once rows are there.
    await("the games", () -> list.getAdapter().getCount() > 0);
    assertEquals("Torneo de Invierno", text(draw, R.id.tournament_name));
    assertEquals("Duración: Dos días", text(draw, R.id.tournament_duration));
    assertEquals(4, list.getAdapter().getCount());
    View last = row(list, 0);
    assertEquals("Final", text(last, R.id.round));
    // Players and points come one per line in the same order, so the first line of each belongs
    // together: ana with 80.
    assertEquals("ana\npepe\nmarta\nrosa", text(last, R.id.users));
    assertEquals("80\n64\n40\n25", text(last, R.id.points));
    assertEquals("Semifinal", text(row(list, 1), R.id.round));
    assertEquals("Cuartos de final", text(row(list, 2), R.id.round));
    assertEquals("Ronda 1", text(row(list, 3), R.id.round));

    // The tournament screen stays loaded, so the button still opens the draw, whose own request
    // now gets no answer and ends in the error toast.
    serverGone();
    winter.findViewById(R.id.drawButton).performClick();
    next(winter, DrawActivity.class);
    settle();
    assertEquals("No se han podido obtener los datos del servidor.", lastToast());
  }

  @Test
  public void joiningAddsTheUserToTheEnrolledCouples() {
    TournamentActivity spring = tournament(startAppAs("pepe", "pepe123"), 2);
    assertEquals("Inscritos: 1", text(spring, R.id.tournament_registered));
    assertEquals(spring.getString(R.string.tournament_success), join(spring));
    spring.findViewById(R.id.registeredButton).performClick();
    EnrolledActivity enrolled = next(spring, EnrolledActivity.class);
    ListView list = enrolled.findViewById(R.id.gameList);
    await("the couples", () -> list.getAdapter().getCount() > 0);
    assertEquals("Inscritos: 2", text(enrolled, R.id.tournament_registered));
    assertEquals(2, list.getAdapter().getCount());
    // ana, enrolled before, is row 0 and pepe row 1, with the same 1550 points the ranking shows
    // for him.
    assertEquals("ana " + String.format("%.2f", 1620.0),
        text(row(list, 0), R.id.user_1) + " " + text(row(list, 0), R.id.couple_points));
    assertEquals("pepe " + String.format("%.2f", 1550.0),
        text(row(list, 1), R.id.user_1) + " " + text(row(list, 1), R.id.couple_points));

    serverGone();
    spring.findViewById(R.id.registeredButton).performClick();
    next(spring, EnrolledActivity.class);
    settle();
    assertEquals("No se han podido obtener los datos del servidor.", lastToast());
  }

  @Test
  public void joinRefusalsShowTheirTexts() {
    startApp();
    // join(String) builds the screen straight from an id, so ids that no list row has, such as 99,
    // can be tried.
    assertEquals(str(R.string.registration_required), join("3"));
    // Each startAppAs overwrites the saved credentials and logs the next user in; the HTTP client
    // is reset only before each test, not between these logins.
    startAppAs("pepe", "pepe123");
    assertEquals(str(R.string.no_tournament), join("99"));
    assertEquals(str(R.string.tournament_closed_deadline), join("1"));
    startAppAs("ana", "ana123");
    assertEquals(str(R.string.already_signed), join("3"));
    startAppAs("novato", "novato123");
    // Unlike the others these two are compared as literal texts, as they carry a minimum rating
    // and a date.
    assertEquals("Necesitas un ranking mínimo de 1200 puntos y 10 partidas jugadas.", join("3"));
    startAppAs("castigado", "castigado123");
    assertEquals("Estás sancionado hasta el 31/12/2030", join("3"));
    startAppAs("gemelo1", "gemelo123");
    assertEquals(str(R.string.tournament_devices), join("3"));
  }

  private static TournamentsActivity tournaments(HomeActivity home) {
    home.findViewById(R.id.tournamentsButton).performClick();
    TournamentsActivity tournaments = next(home, TournamentsActivity.class);
    ListView list = tournaments.findViewById(R.id.tournamentList);
    // The list fills only after the server answers, so callers get rows they can tap.
    await("the tournaments", () -> list.getAdapter().getCount() > 0);
    return tournaments;
  }

  /** Home, Tournaments, a tap on the row, and the tournament screen once loaded. */
  private static TournamentActivity tournament(HomeActivity home, int position) {
    TournamentsActivity tournaments = tournaments(home);
    ListView list = tournaments.findViewById(R.id.tournamentList);
    row(list, position).findViewById(R.id.cell).performClick();
    TournamentActivity tournament = next(tournaments, TournamentActivity.class);
    // The name is awaited until it is no longer empty, which marks the screen as loaded.
    await("the tournament", () -> !text(tournament, R.id.tournament_name).isEmpty());
    return tournament;
  }

  /** Opens the tournament's screen as the list does and taps join: the toast it shows. */
  private static String join(String id) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TournamentActivity.class)
        .putExtra("tournament_id", id);
    TournamentActivity tournament = Robolectric.buildActivity(TournamentActivity.class, intent)
        .setup().get();
    // Waits out the tournament's load first, so the tap acts on a loaded screen and the settle
    // after it does not end on the load's dialog.
    settle();
    return join(tournament);
  }

  private static String join(TournamentActivity tournament) {
    tournament.findViewById(R.id.joinTournamentButton).performClick();
    settle();
    // Toasts are not reset between calls, so this is the latest toast of the whole test; a tap
    // that showed none would return the previous text.
    return lastToast();
  }

  /** Waits until the screen's "Cargando" dialog is gone, i.e. the server has answered. */
  private static void settle() {
    // getLatestDialog gives the last dialog of the run, so this only means something after the
    // screen has shown its loading dialog.
    await("the server's answer", () -> !ShadowDialog.getLatestDialog().isShowing());
  }

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static int colour(View row) {
    // The cell's background must be a ColorDrawable; the compared int is its ARGB colour, as
    // 0xFFBCE8F1 for an open tournament.
    return ((ColorDrawable) row.findViewById(R.id.cell).getBackground()).getColor();
  }

  private static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  private static boolean logged(String message) {
    // Exact match on any message logged under the DEBUG tag.
    return ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(l -> message.equals(l.msg));
  }
}
