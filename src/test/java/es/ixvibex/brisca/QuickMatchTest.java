package es.ixvibex.brisca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.ixvibex.brisca.activities.HomeActivity;
import es.ixvibex.brisca.activities.PlayActivity;
import es.ixvibex.brisca.activities.WaitingGameActivity;

import org.junit.Test;

/** Job 15 (Quick match) and job 16 (Waiting room). */
public class QuickMatchTest extends ServerTest {

  static String cell(ListView list, int row, int id) {
    View v = list.getAdapter().getView(row, null, list);
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  @Test
  public void quickMatchWaitsWithStandInPlayersThenOpensPlay() {
    HomeActivity home = startAppAs("pepe", "pepe123");
    home.findViewById(R.id.fastMatchButton).performClick();
    WaitingGameActivity waiting = next(home, WaitingGameActivity.class);
    ListView users = waiting.findViewById(R.id.userList);
    await("the room's players", () -> users.getAdapter().getCount() == 4);
    assertEquals("pepe", cell(users, 0, R.id.user_name));
    assertEquals("1550", cell(users, 0, R.id.user_active));
    assertEquals("Robot2", cell(users, 1, R.id.user_name));
    assertEquals("Inactivo", cell(users, 1, R.id.user_active));
    started(waiting, PlayActivity.class);
  }
}
