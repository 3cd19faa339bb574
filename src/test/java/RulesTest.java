/*
 * Tests Level's rules directly. Before each test a fresh stage 1 is built with its own input
 * flags, renderer and menu, and stepped until its walk-in ends. Private state is then set by
 * reflection, so one rule can be exercised through update or through a private method called by
 * name. The host game is started once so that GameCanvas.instance exists for the level and for the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules that play rests on, on a stage built and stepped here as GameCanvas builds and steps it.
public class RulesTest extends GameHarness {
   private Level level;
   private InputState input;

   @BeforeClass
   public static void startTheHost() {
      startGame();
   }

   @Before
   public void buildStageOne() {
      input = new InputState();
      Renderer renderer = new Renderer(240, 320);
      renderer.init();
      MenuScreen menu = new MenuScreen(240, 320, null, input, renderer);
      level = new Level(1, 1, 240, 320, input, renderer, false, new Image[11], new Image[11], GameCanvas.instance, menu);
      // starting stays true through the walk-in. Stepping past it puts the player where play
      // begins, so every test starts from the same spot.
      while ((Boolean) get(level, "starting")) {
         step();
      }
   }

   private boolean step() {
      return level.update();
   }

   private Object call(String name, Object... args) throws Exception {
      // The first declared method with a matching name is invoked. Overloads are not told apart,
      // and the argument count must fit that method.
      for (Method m : Level.class.getDeclaredMethods()) {
         if (m.getName().equals(name)) {
            m.setAccessible(true);
            return m.invoke(level, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   private byte[] spawnCodes() {
      return ((TileMap) get(level, "farLayer")).spawnCodes;
   }

   // one enemy of the given type in slot 0, in the given state
   private void placeEnemy(int type, int state, int x, int y) {
      set(level, "leftType", type);
      set(level, "leftEnemySprite", new Sprite("/gfx/e" + type + ".png", 6, 2, true));
      set(level, "enemiesSpawning", true);
      set(level, "enemyCount", 1);
      set(level, "activeEnemies", 1);
      ((int[]) get(level, "enemySide"))[0] = 0;
      ((int[]) get(level, "enemyState"))[0] = state;
      ((int[]) get(level, "enemyX"))[0] = x;
      ((int[]) get(level, "enemyY"))[0] = y;
      ((int[]) get(level, "enemyHp"))[0] = ((int[]) get(level, "maxHp"))[type];
   }

   @Test
   public void walkingIsBoundByTheBandAndTheBlockingTiles() throws Exception {
      // stage 1: band 37..49; row 5 blocks at column 6, row 7 at column 9
      assertFalse((Boolean) call("isWalkable", 30, 12));
      // x is in pixels, 24 to a tile, so 6*24+5 is five pixels into column 6. Pairing it with
      // column 2 at the same y shows that the tile's block, not the height, decides walkability.
      assertTrue((Boolean) call("isWalkable", 6 * 24 + 5, 40));
      assertFalse((Boolean) call("isWalkable", 6 * 24 + 5, 30));
      assertTrue((Boolean) call("isWalkable", 2 * 24 + 5, 30));
      assertFalse((Boolean) call("isWalkable", 9 * 24 + 5, 55));
      assertTrue((Boolean) call("isWalkable", 2 * 24 + 5, 55));
   }

   @Test
   public void aSpawnCodeGivesTwoTypesOrOneTypeTwiceOver() {
      // A step reads the spawn code in the column ten tiles right of the view's left edge, then
      // clears it to 0, so a wave starts only once.
      int edge = level.scrollX / 24 + 10;
      // For 0x21, the low digit 1 gives the left type and the high digit 2 the right type, making
      // four enemies. Slot 0 gets type 1's 16 hp and slot 3 gets type 2's 24.
      spawnCodes()[edge] = 0x21;
      step();
      assertEquals(0, spawnCodes()[edge]);
      assertEquals(1, get(level, "leftType"));
      assertEquals(2, get(level, "rightType"));
      assertEquals(4, get(level, "enemyCount"));
      int[] hp = (int[]) get(level, "enemyHp");
      assertEquals(16, hp[0]);
      assertEquals(24, hp[3]);

      set(level, "enemiesSpawning", false);
      // The old wave is switched off first. With both digits 3, the right type is 0 and the count
      // rises to 10, so one type fills both halves.
      spawnCodes()[edge] = 0x33;
      step();
      assertEquals(3, get(level, "leftType"));
      assertEquals(0, get(level, "rightType"));
      assertEquals(10, get(level, "enemyCount"));
   }

   @Test
   public void aBlowHitsOnlyWhatIsInReachInFront() throws Exception {
      int x = (Integer) get(level, "playerX");
      // Enemy 0 is 20 px in front, enemy 1 is 40 px in front and enemy 2 is 10 px behind. Facing
      // right, only enemy 0 is in reach, and it drops from 16 to 12 hp.
      placeEnemy(1, 2, x + 20, 42);
      set(level, "enemyCount", 3);
      ((int[]) get(level, "enemyX"))[1] = x + 40;
      ((int[]) get(level, "enemyX"))[2] = x - 10;
      for (int i = 1; i < 3; i++) {
         ((int[]) get(level, "enemyState"))[i] = 2;
         ((int[]) get(level, "enemyHp"))[i] = 16;
      }
      set(level, "facingLeft", false);
      call("checkEnemyHits");
      int[] hp = (int[]) get(level, "enemyHp");
      assertEquals(12, hp[0]);
      assertEquals(16, hp[1]);
      assertEquals(16, hp[2]);
      assertEquals("type 1 leaps away", 6, ((int[]) get(level, "enemyState"))[0]);

      set(level, "facingLeft", true);
      // Facing left, enemy 2 is now in reach and loses 4 hp, while enemy 0, now behind, keeps 12.
      call("checkEnemyHits");
      assertEquals(12, hp[2]);
      assertEquals(12, hp[0]);

      set(level, "leftType", 6);
      // Once the slot's type is 6, the same blow leaves enemy 2's hp unchanged.
      call("checkEnemyHits");
      assertEquals("patrollers can't be hit", 12, hp[2]);
   }

   @Test
   public void aBlowStunsOrDefeats() throws Exception {
      int x = (Integer) get(level, "playerX");
      placeEnemy(3, 2, x + 10, 42);
      set(level, "facingLeft", false);
      call("checkEnemyHits");
      // A blow on a type-3 enemy at full hp leaves it in state 4. At 8 hp the same blow puts it in
      // state 1 with a timer of 21.
      assertEquals(4, ((int[]) get(level, "enemyState"))[0]);
      placeEnemy(3, 2, x + 10, 42);
      ((int[]) get(level, "enemyHp"))[0] = 8;
      call("checkEnemyHits");
      assertEquals(1, ((int[]) get(level, "enemyState"))[0]);
      assertEquals(21, ((int[]) get(level, "enemyTimer"))[0]);
   }

   @Test
   public void aStrikeHurtsUnlessTheHeroIsInvulnerable() {
      // A type-2 enemy in state 3 with timer 3 strikes on the next step even at x 300. Health
      // falls by 7 to 93, the enemy moves to state 5 and invulnTimer goes above 15.
      placeEnemy(2, 3, 300, 42);
      ((int[]) get(level, "enemyTimer"))[0] = 3;
      step();
      assertEquals(100 - 4 - 3, Level.health);
      assertEquals(5, ((int[]) get(level, "enemyState"))[0]);
      int invulnerable = (Integer) get(level, "invulnTimer");
      assertTrue(invulnerable > 15);
      ((int[]) get(level, "enemyState"))[0] = 3;
      ((int[]) get(level, "enemyTimer"))[0] = 3;
      // The same strike repeated at once costs nothing, because invulnTimer is still running.
      step();
      assertEquals(93, Level.health);

      set(level, "invulnTimer", 0);
      // Once invulnerability is cleared, a type-6 enemy on the player's spot costs 5 health, 93 to
      // 88, and sets invulnTimer above 30.
      placeEnemy(6, 2, (Integer) get(level, "playerX"), (Integer) get(level, "playerY"));
      step();
      assertEquals("a patroller hurts by touch", 93 - 2 - 3, Level.health);
      assertTrue((Integer) get(level, "invulnTimer") > 30);
   }

   @Test
   public void aHeartGivesOneHealthWhenTakenAndExpiresOtherwise() {
      // A state-7 enemy on the player, with enemyVelocity 45, adds one health (50 to 51), empties
      // its slot and ends the wave. Away from the player, with enemyVelocity 2, it empties within
      // two steps and gives nothing.
      Level.health = 50;
      placeEnemy(1, 7, (Integer) get(level, "playerX"), (Integer) get(level, "playerY"));
      ((int[]) get(level, "enemyVelocity"))[0] = 45;
      step();
      assertEquals(51, Level.health);
      assertEquals(0, ((int[]) get(level, "enemyState"))[0]);
      assertFalse((Boolean) get(level, "enemiesSpawning"));

      placeEnemy(1, 7, 600, 42);
      ((int[]) get(level, "enemyVelocity"))[0] = 2;
      step();
      step();
      assertEquals(0, ((int[]) get(level, "enemyState"))[0]);
      assertEquals(51, Level.health);
   }

   @Test
   public void theSavePromptStoresStageAndHeroOnYesAndNothingOnNo() throws Exception {
      // The record store is opened here so that readSave and saving have a store to use.
      GameCanvas.instance.recordStore = javax.microedition.rms.RecordStore.openRecordStore("sGame", true);
      set(level, "levelClearPending", true);
      // With the clear prompt pending, cancel saves nothing: continue stays off, the saved stage
      // stays 0, and the stage-clear screen shows.
      input.cancel = true;
      step();
      assertFalse(GameCanvas.instance.continueAvailable);
      assertEquals(0, GameCanvas.instance.readSave()[0]);
      assertTrue((Boolean) get(level, "levelClearScreen"));

      set(level, "levelClearScreen", false);
      set(level, "levelClearPending", true);
      ((MenuScreen) get(level, "resources")).selectedIndex = 2;
      // confirm stores stage 1 and the menu's selected hero, 2, and turns continue on.
      input.confirm = true;
      step();
      assertTrue(GameCanvas.instance.continueAvailable);
      assertEquals(1, GameCanvas.instance.readSave()[0]);
      assertEquals(2, GameCanvas.instance.readSave()[1]);
   }
}
