import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
   @Test
   public void volumeScreenCutsceneAndMainMenu() throws Exception {
      startGame();
      IntroScreen intro = (IntroScreen) get(GameCanvas.instance, "menu");
      assertEquals(-1, get(intro, "state"));

      hold(RIGHT, 3000);
      assertEquals(100, GameCanvas.volumeLevel);
      assertTrue(GameCanvas.soundOn);
      hold(LEFT, 3000);
      assertEquals(0, GameCanvas.volumeLevel);
      assertFalse(GameCanvas.soundOn);

      tap(SOFT_RIGHT);
      waitFor("the cutscene", () -> (Integer) get(intro, "state") == 1, 5000);
      waitFor("the last intro scene", () -> (Integer) get(intro, "state") == 5, 60000);
      assertTrue(GameCanvas.instance.inMenu);
      tapUntil("the main menu", 53, () -> !GameCanvas.instance.inMenu && menu() != null);

      assertNotNull(GameCanvas.instance.recordStore);
      assertEquals("sGame", GameCanvas.instance.recordStore.getName());
      MenuScreen menu = menu();
      assertEquals(1, menu.state);
      tap(RIGHT);
      waitFor("the next entry", () -> (Integer) get(menu, "menuStep") == 1, 2000);
      assertEquals(1, get(menu, "progress"));
   }
}
