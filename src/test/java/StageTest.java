/*
 * Plays stages through key presses on the real canvas, with methods that run in name order against
 * one game. startStageOne reaches stage 1 once, and each test continues from where the previous
 * one left the game, through waves, the in-game menu, stage clear, death, the last stage and
 * suspend. Helpers read the level's private fields by reflection. walkToTheEnd clears every spawn
 * code, steps down to the walking band's top, and holds RIGHT until the stage ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Playing stages through the game, by keys, one job after another in one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameHarness {
   @BeforeClass
   public static void startStageOne() {
      startGame();
      playIntro();
      newGame();
   }

   // new game from the main menu, with no save: hero select, then OK starts stage 1
   static void newGame() {
      tap(FIRE);
      waitFor("hero select", () -> menu().state == 2, 8000);
      // OK starts the stage with the hero the select screen opens on, which d_ finds saved as 1.
      tap(SOFT_LEFT);
      waitFor("the stage", () -> level() != null, 5000);
   }

   static int playerX() {
      return (Integer) get(level(), "playerX");
   }

   static int playerY() {
      return (Integer) get(level(), "playerY");
   }

   static boolean flag(String name) {
      return (Boolean) get(level(), name);
   }

   // walks right in the band, with no more waves, until the stage's end is reached
   static void walkToTheEnd() {
      // With every spawn code zeroed, no further wave can start, so the walk only has to reach the
      // stage's end.
      java.util.Arrays.fill(((TileMap) get(level(), "farLayer")).spawnCodes, (byte) 0);
      int[] bandTop = (int[]) get(level(), "groundMinY");
      // groundMinY holds one band top per level, indexed by the level number. The player steps
      // down to it first so the long walk right stays inside the band.
      while (playerY() < bandTop[level().level]) {
         tap(DOWN);
      }
      GameCanvas.instance.keyPressed(RIGHT);
      waitFor("the end of the stage", () -> {
         Level level = level();
         // The wait ends when the level is gone, won, or waiting on the clear prompt, whichever
         // comes first for the stage.
         return level == null || level.levelWon || (Boolean) get(level, "levelClearPending");
      }, 30000);
      GameCanvas.instance.keyReleased(RIGHT);
   }

   @Test
   public void a_walkInMoveAndScroll() {
      Level level = level();
      assertEquals(1, level.level);
      assertEquals(100, Level.health);
      waitFor("the walk-in", () -> !flag("starting"), 3000);
      assertTrue(playerX() > 30);
      Image screen = Image.createImage(240, 320);
      GameCanvas.instance.paint(screen.getGraphics());
      // The top 16 rows of a full repaint are scanned for a white pixel, the colour Renderer draws
      // text in.
      int[] top = new int[240 * 16];
      screen.getRGB(top, 0, 240, 0, 0, 240, 16);
      assertTrue("the first hint shows", java.util.Arrays.stream(top).anyMatch(c -> (c & 0xFFFFFF) == 0xFFFFFF));
      int y = playerY();
      tap(DOWN);
      assertTrue(playerY() > y);
      // The 3 key (51) walks right while facing left, and a plain RIGHT turns the player to face
      // right again.
      tap(51);
      assertTrue("3 walks right facing back", flag("facingLeft"));
      tap(RIGHT);
      assertFalse(flag("facingLeft"));
      hold(UP, 1500);
      // Holding UP for 1.5 s cannot take y below 13. The player is then stepped back down to y 37
      // before the walk.
      assertTrue("the band's top holds", playerY() >= 13);
      while (playerY() < 37) {
         tap(DOWN);
      }
      TileMap far = (TileMap) get(level, "farLayer");
      hold(RIGHT, 1500);
      assertTrue(level.scrollX > 0);
      // After scrolling, the player stays at least 52 px right of the view's left edge, and the
      // far layer's scrollX matches the level's.
      assertTrue(playerX() - level.scrollX >= 52);
      assertEquals(level.scrollX, get(far, "scrollX"));
   }

   @Test
   public void b_aWaveHoldsTheViewUntilItIsBeaten() {
      Level level = level();
      GameCanvas.instance.keyPressed(RIGHT);
      // The first wave stage 1 meets holds five type-3 enemies.
      waitFor("the first wave", () -> flag("enemiesSpawning"), 20000);
      GameCanvas.instance.keyReleased(RIGHT);
      assertEquals(3, get(level, "leftType"));
      assertEquals(5, get(level, "enemyCount"));
      int scroll = level.scrollX;
      // Health is set high so the fight cannot end in death, and it is reset to 100 afterwards.
      Level.health = 1000;
      int[] state = (int[]) get(level, "enemyState");
      int[] x = (int[]) get(level, "enemyX");
      // Each round, for up to 300 rounds, picks the nearest slot not in state 0 or 7, turns toward
      // it and strikes. While the wave lasts, scrollX must not change.
      for (int round = 0; round < 300 && flag("enemiesSpawning"); round++) {
         int nearest = -1;
         for (int i = 0; i < 5; i++) {
            if (state[i] != 0 && state[i] != 7 && (nearest < 0 || Math.abs(x[i] - playerX()) < Math.abs(x[nearest] - playerX()))) {
               nearest = i;
            }
         }
         if (nearest >= 0) {
            tap(x[nearest] < playerX() ? LEFT : RIGHT);
            tap(FIRE);
         } else {
            sleep(100);
         }
         int scrolled = level.scrollX;
         if (flag("enemiesSpawning")) {
            assertEquals(scroll, scrolled);
         }
      }
      assertFalse("the wave is beaten", flag("enemiesSpawning"));
      hold(RIGHT, 1000);
      assertTrue(level.scrollX > scroll);
      Level.health = 100;
   }

   @Test
   public void c_theInGameMenuAndPause() {
      tap(SOFT_LEFT);
      sleep(300);
      // The 300 ms pause checks that the menu stays open after the tap that opened it.
      assertTrue("the menu stays open", flag("inMenu"));
      // The lines are, in order: continue, options, help and quit to the main menu. The cursor
      // stays on a line after its sub-screen closes, so each DOWN reaches the next line.
      tap(DOWN);
      tap(FIRE);
      assertTrue(flag("inOptions"));
      GameCanvas.volumeLevel = 50;
      // In options, one RIGHT raises volume from 50 to 60 and leaves sound on.
      tap(RIGHT);
      assertEquals(60, GameCanvas.volumeLevel);
      assertTrue(GameCanvas.soundOn);
      tap(SOFT_LEFT);
      assertFalse(flag("inOptions"));
      tap(DOWN);
      tap(FIRE);
      assertTrue(flag("inHelp"));
      tap(SOFT_LEFT);
      assertFalse(flag("inHelp"));
      tap(DOWN);
      // Three DOWN taps reach the fourth line, which the level records as menuSelection 96.
      assertEquals(96, get(level(), "menuSelection"));
      tap(FIRE);
      assertTrue(flag("confirmQuit"));
      tap(SOFT_RIGHT);
      assertFalse(flag("confirmQuit"));
      // Three UP taps return to the first line, and FIRE there resumes play.
      tap(UP);
      tap(UP);
      tap(UP);
      tap(FIRE);
      waitFor("play again", () -> !flag("inMenu") && !level().paused, 2000);

      Player music = (Player) get(GameCanvas.instance, "player");
      assertEquals(Player.STARTED, music.getState());
      // SOFT_RIGHT pauses. The music drops to PREFETCHED, and 500 ms of RIGHT leaves the player
      // where it was; a second SOFT_RIGHT resumes both play and music.
      tap(SOFT_RIGHT);
      assertTrue(level().paused);
      assertEquals(Player.PREFETCHED, music.getState());
      int x = playerX();
      hold(RIGHT, 500);
      assertEquals(x, playerX());
      tap(SOFT_RIGHT);
      assertFalse(level().paused);
      assertEquals(Player.STARTED, music.getState());
   }

   @Test
   public void d_stageClearSavesAndGoesOn() throws Exception {
      // Health is set to 77 so the check after loading shows that it carries over into the next
      // stage.
      Level.health = 77;
      walkToTheEnd();
      // SOFT_LEFT answers yes to the save prompt. Record 1 then holds stage 1 and hero 1, and the
      // stage-clear screen shows.
      tap(SOFT_LEFT);
      assertTrue(GameCanvas.instance.continueAvailable);
      byte[] save = GameCanvas.instance.recordStore.getRecord(1);
      assertEquals(1, save[0]);
      assertEquals("the hero the select screen starts on", 1, save[1]);
      assertTrue(flag("levelClearScreen"));
      Object maps = get(level(), "farLayer");
      Player music = (Player) get(GameCanvas.instance, "player");
      // A second SOFT_LEFT loads stage 2 behind a loading screen. Stage 1's music player is closed
      // and a new far layer is built.
      tap(SOFT_LEFT);
      waitFor("stage 2", () -> level().level == 2, 5000);
      assertTrue(flag("loadingScreen"));
      waitFor("the loading screen to end", () -> !flag("loadingScreen"), 10000);
      assertEquals("stage 1's music is released", Player.CLOSED, music.getState());
      assertNotSame(maps, get(level(), "farLayer"));
      assertEquals(77, Level.health);
   }

   @Test
   public void e_stageClearWithoutSavingBackToTheMenu() throws Exception {
      walkToTheEnd();
      // SOFT_RIGHT declines the save, which turns continue off but leaves d_'s record with stage 1
      // in place. A second SOFT_RIGHT returns to the main menu.
      tap(SOFT_RIGHT);
      assertFalse(GameCanvas.instance.continueAvailable);
      assertEquals(1, GameCanvas.instance.recordStore.getRecord(1)[0]);
      tap(SOFT_RIGHT);
      waitFor("the main menu", () -> level() == null && menu() != null, 5000);
      assertEquals(1, menu().state);
   }

   @Test
   public void f_deathShowsTheLoseScreen() {
      newGame();
      waitFor("the walk-in", () -> !flag("starting"), 3000);
      // Zero health ends the stage on the lose screen, state 13, and SOFT_LEFT leaves it for the
      // main menu.
      Level.health = 0;
      waitFor("the lose screen", () -> menu() != null && menu().state == 13, 5000);
      tap(SOFT_LEFT);
      waitFor("the main menu", () -> menu().state == 1, 2000);
   }

   @Test
   public void g_theLastStageEndsTheGame() {
      // A saved stage byte of 4 makes continue start stage 5. RIGHT moves the cursor from new game
      // to continue, and clearing stage 5 shows the about screen, state 8.
      GameCanvas.instance.continueAvailable = GameCanvas.instance.saveBytes((byte) 4, (byte) 0);
      tap(RIGHT);
      tap(FIRE);
      waitFor("stage 5", () -> level() != null && level().level == 5, 5000);
      waitFor("the walk-in", () -> !flag("starting"), 3000);
      walkToTheEnd();
      waitFor("the about screen", () -> menu() != null && menu().state == 8, 5000);
   }

   @Test
   public void h_suspendStopsAndResumeAsksFirst() {
      // SOFT_RIGHT leaves the about screen. resetSave then clears the save, so newGame's FIRE goes
      // straight to hero select.
      tap(SOFT_RIGHT);
      waitFor("the main menu", () -> menu().state == 1, 2000);
      GameCanvas.instance.resetSave();
      newGame();
      waitFor("the walk-in", () -> !flag("starting"), 3000);
      Player music = (Player) get(GameCanvas.instance, "player");
      assertEquals(Player.STARTED, music.getState());
      // hideNotify closes the music player. After showNotify the game stays paused, SOFT_LEFT does
      // not resume it, and SOFT_RIGHT does.
      GameCanvas.instance.hideNotify();
      assertEquals(Player.CLOSED, music.getState());
      sleep(1000);
      GameCanvas.instance.showNotify();
      assertTrue((Boolean) get(GameCanvas.class, "paused"));
      tap(SOFT_LEFT);
      assertTrue((Boolean) get(GameCanvas.class, "paused"));
      tap(SOFT_RIGHT);
      assertFalse((Boolean) get(GameCanvas.class, "paused"));
      int x = playerX();
      hold(RIGHT, 1000);
      assertTrue("play goes on", playerX() > x);
      // The player is read again because resuming started a new one.
      assertEquals(Player.STARTED, ((Player) get(GameCanvas.instance, "player")).getState());
   }
}
