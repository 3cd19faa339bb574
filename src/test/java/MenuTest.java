/*
 * Drives the main menu with JUnit methods that run in name order against one game, started once by
 * reachTheMainMenu. Each test begins where the previous one left the menu, back on state 1 with
 * the cursor where it was moved, so z_ runs last because it ends the MIDlet. entry reads the
 * cursor by reflection. moveTo steps it by taps, and select taps a key and waits for the menu to
 * reach a state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu's jobs, played one after another in one game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
   @BeforeClass
   public static void reachTheMainMenu() {
      startGame();
      playIntro();
   }

   static int entry() {
      return (Integer) get(menu(), "menuStep");
   }

   static void moveTo(int entry) {
      // Each RIGHT or LEFT tap is expected to move the cursor by one entry. If a tap stopped
      // moving it before the target, these loops would not end.
      while (entry() < entry) {
         tap(RIGHT);
      }
      while (entry() > entry) {
         tap(LEFT);
      }
   }

   static void select(int key, int state) {
      tap(key);
      waitFor("state " + state, () -> menu().state == state, 3000);
   }

   @Test
   public void a_navigationStopsAtBothEnds() {
      tap(RIGHT);
      // From entry 1, the 8 key (56) moves on to 2. Then UP and the 4 key (52) bring the cursor
      // back to 0, and LEFT stays at 0.
      tap(56);
      assertEquals(2, entry());
      tap(UP);
      tap(52);
      assertEquals(0, entry());
      tap(LEFT);
      assertEquals(0, entry());
      // Eight taps of the 6 key from entry 0 stop at the last entry, 6. Here the menu's progress
      // field equals the entry index.
      for (int i = 0; i < 8; i++) {
         tap(54);
      }
      assertEquals(6, entry());
      assertEquals(6, get(menu(), "progress"));
      // The 2 key (50) steps back to entry 5. There FIRE and the 5 key each open state 8, and
      // SOFT_RIGHT and SOFT_LEFT each return to state 1.
      tap(50);
      assertEquals(5, entry());
      select(FIRE, 8);
      select(SOFT_RIGHT, 1);
      select(53, 8);
      select(SOFT_LEFT, 1);
   }

   @Test
   public void b_soundStaysWithinItsBoundsAndFollowsTheVolume() {
      moveTo(3);
      select(FIRE, 6);
      // Starting from 90, two RIGHT taps show that volume caps at 100 and does not reach 110.
      // Eleven LEFT taps then floor it at 0 and turn sound off, and one RIGHT gives 10 with sound
      // on again.
      GameCanvas.volumeLevel = 90;
      tap(RIGHT);
      tap(RIGHT);
      assertEquals(100, GameCanvas.volumeLevel);
      waitFor("sound on", () -> GameCanvas.soundOn, 2000);
      for (int i = 0; i < 11; i++) {
         tap(LEFT);
      }
      assertEquals(0, GameCanvas.volumeLevel);
      assertFalse(menu().soundOn);
      waitFor("sound off", () -> !GameCanvas.soundOn, 2000);
      tap(RIGHT);
      assertEquals(10, GameCanvas.volumeLevel);
      waitFor("sound on", () -> GameCanvas.soundOn, 2000);
      select(SOFT_LEFT, 1);
   }

   @Test
   public void c_helpAndAboutShowTheirTextAndReturn() {
      moveTo(4);
      select(FIRE, 7);
      select(SOFT_LEFT, 1);
      moveTo(5);
      select(FIRE, 8);
      select(SOFT_RIGHT, 1);
   }

   @Test
   public void d_continueWithNoSaveSaysSoAndReturns() {
      // No save has been made yet in this run. Choosing continue opens state 4, and the menu is
      // still in that state 300 ms later.
      assertFalse(GameCanvas.instance.continueAvailable);
      moveTo(1);
      select(FIRE, 4);
      sleep(300);
      assertEquals(4, menu().state);
      select(SOFT_LEFT, 1);
   }

   @Test
   public void e_exitDialogAnsweredNoReturns() {
      moveTo(6);
      // On the exit entry, SOFT_LEFT opens state 11, as FIRE does in z_. SOFT_RIGHT answers no and
      // returns to state 1.
      select(SOFT_LEFT, 11);
      select(SOFT_RIGHT, 1);
   }

   @Test
   public void f_newGameWithNoSavePicksAHeroAndStartsStageOne() {
      moveTo(0);
      // With no save, FIRE on new game shows state 12, and the menu then moves to hero select,
      // state 2, without another key.
      select(FIRE, 12);
      waitFor("hero select", () -> menu().state == 2, 8000);
      MenuScreen menu = menu();
      // Hero select opens on index 1. RIGHT moves to 2, a second RIGHT wraps to 0, and LEFT wraps
      // back to 2; each change is awaited because it slides.
      assertEquals(1, menu.selectedIndex);
      tap(RIGHT);
      waitFor("the slide", () -> menu.selectedIndex == 2, 3000);
      tap(RIGHT);
      waitFor("the wrap", () -> menu.selectedIndex == 0, 3000);
      tap(LEFT);
      waitFor("the wrap back", () -> menu.selectedIndex == 2, 3000);
      select(SOFT_RIGHT, 1);
      select(FIRE, 12);
      waitFor("hero select", () -> menu().state == 2, 8000);
      tap(SOFT_LEFT);
      waitFor("the stage", () -> level() != null, 5000);
      Level level = level();
      assertEquals(1, level.level);
      // The chosen hero is identified by the top-left pixel of the level's hero image, compared
      // with a fixed colour.
      assertEquals(0x6040C0, colourOf(get(level, "heroSprite")));
      sleep(500);
      assertFalse("the OK that started the stage left its menu shut", level.paused);
      leaveTheStage();
   }

   @Test
   public void g_newGameWithASaveAsksToClearIt() throws Exception {
      // The result of saveBytes becomes continueAvailable, so writing stage byte 2 and hero byte 0
      // makes the menu see a save.
      GameCanvas.instance.continueAvailable = GameCanvas.instance.saveBytes((byte) 2, (byte) 0);
      moveTo(0);
      // With a save, new game opens prompt 23. SOFT_RIGHT keeps the save, while SOFT_LEFT clears
      // it, setting record 1's first byte to 0, and goes on to hero select.
      select(FIRE, 23);
      select(SOFT_RIGHT, 1);
      assertTrue(GameCanvas.instance.continueAvailable);
      select(FIRE, 23);
      select(SOFT_LEFT, 12);
      assertFalse(GameCanvas.instance.continueAvailable);
      assertEquals(0, GameCanvas.instance.recordStore.getRecord(1)[0]);
      waitFor("hero select", () -> menu().state == 2, 8000);
      select(SOFT_RIGHT, 1);
   }

   @Test
   public void h_continueStartsAfterTheSavedStageWithTheSavedHero() {
      // A saved stage byte of 2 makes continue start stage 3, one past it, with hero 0.
      GameCanvas.instance.continueAvailable = GameCanvas.instance.saveBytes((byte) 2, (byte) 0);
      moveTo(1);
      tap(FIRE);
      waitFor("the stage", () -> level() != null, 5000);
      assertEquals(3, level().level);
      assertEquals(0xA06030, colourOf(get(level(), "heroSprite")));
      leaveTheStage();
   }

   @Test
   public void z_exitEndsTheMidlet() {
      moveTo(6);
      select(FIRE, 11);
      select(SOFT_LEFT, 22);
      tap(SOFT_LEFT);
      waitForTheMidletToEnd();
      assertTrue(menu().quitPending);
   }

   // the in-game menu's last line, back to the main menu, answered yes
   static void leaveTheStage() {
      // SOFT_LEFT is repeated because the in-game menu may take more than one tap to open.
      tapUntil("the in-game menu", SOFT_LEFT, () -> (Boolean) get(level(), "inMenu"));
      for (int i = 0; i < 3; i++) {
         tap(DOWN);
      }
      tap(FIRE);
      tap(SOFT_LEFT);
      waitFor("the main menu", () -> level() == null && menu() != null, 5000);
      assertEquals(1, menu().state);
   }

   static int colourOf(Object sprite) {
      // Reads one pixel at 0,0 of the sprite's whole image and masks off the alpha byte.
      int[] rgb = new int[1];
      ((Image) get(sprite, "image")).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }
}
