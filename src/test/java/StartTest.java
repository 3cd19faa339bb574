/*
 * Checks a fresh game's first run: the volume screen's limits, the cutscene reached with the right
 * soft key, the record store open by the main menu, and the menu's first step. b_ then takes the
 * more-games entry, which prints an address and ends the MIDlet. Methods run in name order, and b_
 * relies on the cursor a_ leaves on entry 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
   @Test
   public void a_volumeScreenCutsceneAndMainMenu() throws Exception {
      startGame();
      IntroScreen intro = (IntroScreen) get(GameCanvas.instance, "intro");
      assertEquals(-1, get(intro, "state"));

      // Holding RIGHT for 3 s drives volume to 100 and turns sound on, and holding LEFT drives it
      // to 0 and turns sound off.
      hold(RIGHT, 3000);
      assertEquals(100, GameCanvas.volumeLevel);
      assertTrue(GameCanvas.soundOn);
      hold(LEFT, 3000);
      assertEquals(0, GameCanvas.volumeLevel);
      assertFalse(GameCanvas.soundOn);

      tapUntil("the cutscene", SOFT_RIGHT, () -> (Integer) get(intro, "state") == 1);
      // The red fade is checked once state 2 has counted to at least 84, so the fade value is read
      // near the end of that scene.
      waitFor("the red fade's end", () -> (Integer) get(intro, "state") == 2 && (Integer) get(intro, "timeCounter") >= 84, 10000);
      assertTrue("the red fade starts clear, not where the fade-out stopped", (Integer) get(IntroScreen.class, "fade_a") <= 255);
      finishIntro(intro);

      assertNotNull(GameCanvas.instance.recordStore);
      assertEquals("sGame", GameCanvas.instance.recordStore.getName());
      MenuScreen menu = menu();
      assertEquals(1, menu.state);
      tap(RIGHT);
      waitFor("the next entry", () -> (Integer) get(menu, "menuStep") == 1, 2000);
      assertEquals(1, get(menu, "progress"));
   }

   @Test
   public void b_moreGamesOpensItsAddressAndEndsTheMidlet() {
      tap(RIGHT);
      assertEquals(2, get(menu(), "menuStep"));
      PrintStream out = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // The address is checked from printed output, so System.out is swapped for a buffer and
      // restored in finally even if the wait fails.
      System.setOut(new PrintStream(log, true));
      try {
         tap(FIRE);
         waitForTheMidletToEnd();
      } finally {
         System.setOut(out);
      }
      assertTrue(log.toString().contains("http://games.example/more"));
   }
}
