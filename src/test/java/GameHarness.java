/*
 * Shared helpers for the game's tests. startGame boots the MIDlet headless at 240x320 with an
 * in-memory record store, then waits until the canvas and its intro exist. tap and hold press and
 * release keys on the live canvas, pausing so the game loop sees each change. waitFor polls a
 * condition every 20 ms and fails with the awaited thing's name on timeout. get and set reach
 * private fields by reflection.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

// Starts the game headless in MicroEmulator, as the README's start does, and plays it by keys.
abstract class GameHarness {
   /**
    * The arrow, fire and soft keys use negative codes. Digit keys are passed as character codes,
    * so 53 is the 5 key.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static void startGame() {
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Game"});
      waitFor("the game canvas", () -> GameCanvas.instance != null && get(GameCanvas.instance, "intro") != null, 10000);
   }

   // the volume screen, then the cutscene, then a key: the main menu is up
   static void playIntro() {
      IntroScreen intro = (IntroScreen) get(GameCanvas.instance, "intro");
      // The intro starts in state -1. Soft-left is tapped until that changes, so a press missed
      // between frames is retried.
      tapUntil("the cutscene", SOFT_LEFT, () -> (Integer) get(intro, "state") != -1);
      finishIntro(intro);
   }

   // waits out the cutscene, then a key ends the intro and the main menu is up
   static void finishIntro(IntroScreen intro) {
      waitFor("the last intro scene", () -> (Integer) get(intro, "state") == 5, 60000);
      assertTrue(GameCanvas.instance.inIntro);
      // A press of the 5 key ends the intro once its last scene, state 5, is reached.
      tapUntil("the end of the intro", 53, () -> !GameCanvas.instance.inIntro);
      waitFor("the main menu", () -> menu() != null, 5000);
   }

   static void waitForTheMidletToEnd() {
      waitFor("the end", () -> org.microemu.MIDletBridge.getMIDletContext(Game.midlet) == null, 3000);
   }

   static void tap(int key) {
      hold(key, 150);
   }

   static void hold(int key, long millis) {
      GameCanvas.instance.keyPressed(key);
      sleep(millis);
      GameCanvas.instance.keyReleased(key);
      sleep(100);
   }

   static void tapUntil(String what, int key, BooleanSupplier done) {
      // The loop stops after 40 taps, and the assertion then names what never happened.
      for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
         tap(key);
      }
      assertTrue(what, done.getAsBoolean());
   }

   static MenuScreen menu() {
      return (MenuScreen) get(GameCanvas.instance, "menuScreen");
   }

   static Level level() {
      return (Level) get(GameCanvas.instance, "level");
   }

   static void waitFor(String what, BooleanSupplier done, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!done.getAsBoolean()) {
         // The deadline is checked only after a failed poll, so a condition already true passes
         // even with a zero timeout.
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         sleep(20);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static Object get(Object owner, String name) {
      try {
         return field(owner, name).get(owner);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(Object owner, String name, Object value) {
      try {
         field(owner, name).set(owner, value);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      }
   }

   private static Field field(Object owner, String name) {
      // When the owner is a Class, its static fields are read, as get(GameCanvas.class, "paused")
      // does.
      Class c = owner instanceof Class ? (Class) owner : owner.getClass();
      try {
         Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return f;
      } catch (NoSuchFieldException e) {
         throw new RuntimeException(e);
      }
   }
}
