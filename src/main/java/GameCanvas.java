/*
 * Runs the game on a full-screen 240x320 canvas with its own thread. Key callbacks set flags on
 * whichever of three targets is active: the intro screen, the sub-screen through static Fonts
 * flags, or the shared InputState. run() ticks the intro until the first paint after it, then
 * reads the two-byte save record and alternates between a menu phase and a level phase, each
 * ticking about every 50 ms and asking for a repaint. playMusic prepares a looping MIDI Player,
 * startMusic plays it when sound is on, and hideNotify/showNotify close it and show a pause
 * screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class GameCanvas extends Canvas implements Runnable {
   /**
    * Width of one wide CJK character in the shared font, for layout code that measures text in
    * full-width characters.
    */
   public static final int wideCharWidth = Fonts.font.charWidth('宽');
   public static final int fontHeight = Fonts.font.getHeight();
   private MenuScreen menuScreen;
   private Renderer renderer;
   private InputState input;
   private int frameCount;
   private Level level;
   static boolean soundOn;
   private boolean loaded;
   /**
    * Volume handed to playTone when the menu's sound toggle changes.
    */
   private static int defaultVolume = 2;
   private int currentLevel;
   /**
    * Eleven-slot image tables handed to each new Level; the canvas only owns the arrays.
    */
   Image[] images;
   Image[] altImages;
   /**
    * While nonzero, run() stays in its intro loop; paint() sets it to 0 on its first call after
    * the intro ends, which releases that loop.
    */
   private int startupFrames;
   private boolean painting;
   private InputStream midiStream;
   private Player player;
   public boolean inIntro = false;
   public Fonts overlay;
   public boolean inSubScreen = false;// 标志当前是否处于子屏幕状态
   public Fonts subScreen; // 游戏中选择选项的display
   static GameCanvas instance;// 主canvas
   private IntroScreen intro;
   /**
    * Passed to VolumeControl.setLevel on every startMusic call, so a change takes effect on the
    * next frame.
    */
   public static int volumeLevel = 0;
   private byte[] saveData = null;
   // 信息记录
   boolean continueAvailable = false;
   private boolean dirty = false;
   /**
    * Volatile because the system's show/hide callbacks write it while the game thread polls it;
    * while it is true both loops skip updating and drawing.
    */
   private static volatile boolean hidden = false;
   /**
    * Set by showNotify after the canvas was hidden; while true, paint shows only the pause screen
    * and keyPressed ignores every key except -7.
    */
   private static boolean paused = false;
   /**
    * When set, the next showNotify resumes the music instead of pausing; showNotify clears it each
    * time.
    */
   public static boolean skipNextShow = false;
   RecordStore recordStore = null;

   public GameCanvas(Game game) {
      this.setFullScreenMode(true);
      RecordStore store;
      // Tries to open the "active" store and read its first record, then ignores the result and
      // any record-store error, so a missing store never stops construction.
      try {
         (store = RecordStore.openRecordStore("active", false)).getRecord(1);
         store.closeRecordStore();
      } catch (RecordStoreFullException e) {
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }
      this.dirty = false;
      this.inIntro = true;
      this.menuScreen = null;
      instance = this;
      this.renderer = new Renderer(240, 320);
      this.renderer.init();
      this.input = new InputState();
      this.frameCount = 0;
      this.level = null;
      soundOn = false;
      this.loaded = false;
      this.currentLevel = 0;
      this.images = new Image[11];
      this.altImages = new Image[11];
      this.startupFrames = 10;
      this.painting = false;
      this.midiStream = null;
      this.player = null;
      Fonts.canvas = this;
      Fonts.setSize(240, 320);
      this.intro = new IntroScreen();
      // The game thread starts last, after every field it reads in run() has been set.
      Thread thread = new Thread(this);
      thread.start();
   }

   public final void keyPressed(int keyCode) {

      // Resuming rebuilds the current track because hideNotify closed the player; the loops start
      // it again on their next frame.
      if (paused) {
         if (keyCode == -7) {
            // 检测到按键后停止暂停并返回游戏
            paused = false;
            playMusic(this.currentLevel);
         }
         return;
      }

      InputState state;
      if (!this.inIntro) {// 如果不在开场状态,检测键盘输入
         if (this.inSubScreen) {
            switch (keyCode) {
               case -7:
                  Fonts.backPressed = true;
                  break;
               case -6:
                  Fonts.advancePressed = true;
            }
         } else {

            state = this.input;
            if (keyCode == -1) {
               state.up = true;
            }

            if (keyCode == -2) {
               state.down = true;
            }

            if (keyCode == -3) {
               state.left = true;
            }

            if (keyCode == -4) {
               state.right = true;
            }

            // Key -5 and key -6 both set select, so releasing either clears select even if the
            // other is still held.
            if (keyCode == -6) {
               state.select = true;
               state.confirm = true;
            }

            if (keyCode == -5) {
               state.fire = true;
               state.select = true;
            }

            if (keyCode == -5) {
               state.attack = true;
            }

            if (keyCode == -7) {
               state.softRight = true;
               state.cancel = true;
            }

            // Number keys map to keyStates[0..9] by their offset from KEY_NUM0, e.g. KEY_NUM7 sets
            // keyStates[7].
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
               state.keyStates[keyCode - KEY_NUM0] = true;
            }
         }
      } else {

         this.intro.anyKeyDown = true;
         switch (keyCode) {
            case -7:
               this.intro.blnCmdOK = true;
               break;
            case -6:
               this.intro.blnKeyOK = true;
               break;
            case -5:
            default:
               break;
            case -4:
               this.intro.volumeUp = true;
               break;
            case -3:
               this.intro.volumeDown = true;
         }
      }

   }

   /**
    * Undoes the flags keyPressed set, routed to the same target chosen by inIntro and inSubScreen.
    */
   public final void keyReleased(int keyCode) {
      InputState state;
      if (this.inIntro) {
         this.intro.anyKeyDown = false;
         switch (keyCode) {
            case -7:
               this.intro.blnCmdOK = false;
               break;
            case -6:
               this.intro.blnKeyOK = false;
               break;
            case -5:
            default:
               break;
            case -4:
               this.intro.volumeUp = false;
               break;
            case -3:
               this.intro.volumeDown = false;
         }
      } else {
         if (this.inSubScreen) {
            // In a sub-screen, releasing any key clears all of its input at once rather than only
            // the key released.
            Fonts.clearInput();
         } else {
            state = this.input;
            if (keyCode == -1) {
               state.up = false;
            }

            if (keyCode == -2) {
               state.down = false;
            }

            if (keyCode == -3) {
               state.left = false;
            }

            if (keyCode == -4) {
               state.right = false;
            }

            if (keyCode == -6) {
               state.select = false;
               state.confirm = false;
            }

            if (keyCode == -7) {
               state.softRight = false;
            }

            if (keyCode == -5) {
               state.select = false;
               state.fire = false;
            }

            if (keyCode == -5) {
               state.attack = false;
            }

            if (keyCode == -7) {
               state.cancel = false;
            }

            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
               state.keyStates[keyCode - KEY_NUM0] = false;
            }
         }
      }

   }

   public final void run() {
      // If the canvas is already paused when the thread starts, run() returns and the game loop
      // never runs.
      if (paused) {
         return;
      }
      // Prepares the menu track; it only plays once startMusic runs inside the loop below.
      this.playMusic(0);

      // Intro phase: the intro updates itself each tick; once inIntro goes false, the repaint lets
      // paint() zero startupFrames and end this loop.
      while (this.startupFrames != 0) {
         if (!hidden) {
            this.startMusic();
            if (this.inIntro) {
               this.intro.update();
            } else {
               this.repaint();
            }
            sleepFrame(50);
         }
      }
      try {
         this.recordStore = RecordStore.openRecordStore("sGame", true);
      } catch (RecordStoreFullException e) {
         e.printStackTrace();
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
      // readSave falls back to {0, 0} when the store is missing or has no record 1, so byte 0 of
      // zero means there is nothing to continue.
      this.saveData = this.readSave();

      System.out.println(saveData.length);
      if (saveData[0] != 0) {
         this.continueAvailable = true;
      } else {
         this.continueAvailable = false;
      }
      boolean running = true;
      boolean inWorld = true;
      boolean inLevel = false;
      this.menuScreen = new MenuScreen(240, 320, this.saveData, this.input, this.renderer);
      this.menuScreen.soundOn = soundOn;
      this.startMusic();
      // From here paint() draws the menu; loaded gates all menu and level drawing.
      this.loaded = true;
      while (running) {
         // main menu phase
         while (inWorld) {
            // The assignment inside the condition copies the menu's toggle into soundOn, then the
            // music and the cue played by playTone follow the new setting.
            if (soundOn != this.menuScreen.soundOn) {
               if (soundOn = this.menuScreen.soundOn) {
                  this.startMusic();
               } else {
                  this.stopMusic();
               }
               if (soundOn) {
                  playTone(1, defaultVolume);
               } else {
                  playTone(13, defaultVolume);
               }
            }

            if (!hidden) {
               this.startMusic();
               if (this.inSubScreen) {
                  this.subScreen.update();
                  continue;
               }
               // update() returning false ends the menu: either a quit, which ends both loops and
               // the thread, or a stage choice, which builds that Level.
               if (!this.menuScreen.update()) {
                  if (this.menuScreen.quitPending) {
                     running = false;
                     inWorld = false;
                  } else {
                     // loaded stays false while the Level is built, so paint() draws nothing
                     // half-built; it goes true again once the stage's music is set up.
                     this.loaded = false;
                     inWorld = false;
                     int stage = this.menuScreen.currentStage;
                     int index = this.menuScreen.selectedIndex;
                     soundOn = this.menuScreen.soundOn;
                     this.stopMusic();
                     this.input.confirm = false; // the OK that left the menu must not open the stage's menu
                     this.level = new Level(stage, index + 1, 240, 320, this.input, this.renderer, soundOn, this.images, this.altImages, this, this.menuScreen);
                     // Dropping the menu before the collection leaves the Level as the only screen
                     // paint() draws.
                     this.menuScreen = null;
                     System.gc();
                     this.currentLevel = stage;
                     inLevel = true;
                     this.playMusic(stage);
                     this.startMusic();
                     this.loaded = true;
                  }
               }
               this.repaint();
               sleepFrame(50);
            }
         }

         // level phase
         while (inLevel) {
            if (!hidden) {
               if (this.level != null && !this.level.paused) { // a paused stage keeps its music stopped
                  this.startMusic();
               }
               if (this.inSubScreen) {
                  this.subScreen.update();
               } else {
                  if (this.level != null) {
                     boolean restart;
                     // A false update while the stage has started only frees the two enemy sprites
                     // and keeps the level running; otherwise the level ends and a fresh menu is
                     // built.
                     if (!this.level.update()) {
                        if (this.level.started) {
                           this.level.leftEnemySprite = null;
                           this.level.rightEnemySprite = null;
                           System.gc();
                        } else {
                           // Read before the level is dropped; a dead player sends the new menu
                           // straight to state 13.
                           restart = this.level.playerDead;
                           this.level = null;
                           System.gc();
                           inLevel = false;
                           inWorld = true;
                           this.menuScreen = new MenuScreen(240, 320, this.saveData, this.input, this.renderer);
                           this.menuScreen.soundOn = soundOn;
                           this.stopMusic();
                           this.playMusic(0);
                           this.startMusic();
                           if (restart) {
                              this.menuScreen.state = 13;
                           }
                        }
                     }

                     // A won level also returns to a new menu, opened in state 9; the outer loop
                     // then re-enters the menu phase because running stays true.
                     if (this.level != null && this.level.levelWon) {
                        this.level = null;
                        System.gc();
                        inLevel = false;
                        inWorld = true;
                        this.menuScreen = new MenuScreen(240, 320, this.saveData, this.input, this.renderer);
                        this.menuScreen.soundOn = soundOn;
                        this.stopMusic();
                        this.playMusic(0);
                        this.startMusic();
                        this.menuScreen.state = 9;
                     }
                  }
                  this.repaint();
                  sleepFrame(50);
               }
            }
         }
      }
   }

   /**
    * Closes the player instead of only stopping it, so showNotify or a resume key must rebuild the
    * track with playMusic.
    */
   protected final void hideNotify() {
      hidden = true;
      paused = false;
      this.stopMusic();
      if (this.player != null) {
         this.player.close();
      }
      this.player = null;
   }

   protected final void showNotify() {
      if (hidden) {
         // Coming back from a hide normally shows the pause screen immediately; with skipNextShow
         // set, the current track is rebuilt and restarted instead.
         if (!skipNextShow) {
            paused = true;
            repaintCanvas();
         } else {
            this.playMusic(this.currentLevel);
            this.startMusic();
         }
      }

      skipNextShow = false;
      hidden = false;
   }

   /**
    * Hands the volume and cue id to a new LevelLoader and starts it; each call creates its own
    * loader.
    */
   private static void playTone(int id, int volume) {
      LevelLoader loader = new LevelLoader();
      loader.setup(volume, id);
      loader.start();
      System.gc();
   }

   /**
    * Writing {0, 0} makes byte 0 zero, which run() reads as no game to continue.
    */
   final void resetSave() {
      this.continueAvailable = false;
      this.saveBytes((byte) 0, (byte) 0);
   }

   /**
    * Always writes record ID 1: getNextRecordID() of 1 means no record was ever added, so it adds
    * one; otherwise record 1 is overwritten. Returns false on any record-store error.
    */
   final boolean saveBytes(byte first, byte second) {
      byte[] data = new byte[]{first, second};
      try {
         if (this.recordStore.getNextRecordID() == 1) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(1, data, 0, data.length);
         }
         return true;
      } catch (RecordStoreNotOpenException e) {
         return false;
      } catch (RecordStoreFullException e) {
         return false;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   final byte[] readSave() {
      byte[] data = new byte[]{0, 0};
      try {
         // With no open store, the default {0, 0} is returned.
         if (this.recordStore != null) {
            data = this.recordStore.getRecord(1);
         }
         return data;
      } catch (RecordStoreNotOpenException e) {
         return data;
      } catch (InvalidRecordIDException e) {
         return data;
      } catch (RecordStoreException e) {
         return data;
      }
   }

   /**
    * Resets the clip first so the black fill covers the whole 240x320 screen whatever clip was set
    * before.
    */
   static void clearScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
   }

   public final void paint(Graphics g) {
      // Pause screen: white text (16777215 is 0xFFFFFF) centred at the top of the screen's middle
      // point (anchor 17 is HCENTER|TOP) and a label fixed to the bottom-right corner (anchor 40
      // is RIGHT|BOTTOM).
      if (paused) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("游戏暂停", 120, 160, 17);
         g.drawString("返回", 240, 320, 40);
         return;
      }

      if (this.inIntro) {
         this.intro.paint(g);
      } else {
         if (this.inSubScreen) {
            this.subScreen.paint(g, null);
         } else {
            int x;
            this.painting = true;
            // The first paint after the intro draws nothing; it only zeroes startupFrames so run()
            // can leave its startup loop.
            if (this.startupFrames != 0) {
               this.startupFrames = 0;
               this.painting = false;
            } else if (this.loaded) {
               if (this.menuScreen != null) {
                  this.menuScreen.paint(g);
               }

               if (this.level != null) {
                  this.level.render(g);
                  // On level 1, while not paused, one of three overlays is chosen by scroll
                  // position: below 80 shows poses[0], 86 to 189 shows poses[1], 201 to 289 shows
                  // poses[2]; e.g. scrollX 100 shows poses[1], and 80 to 85, 190 to 200 and 290 up
                  // show none.
                  if (this.level.level == 1 && !this.level.paused) {
                     x = this.level.scrollX;
                     if (x < 80) {
                        this.renderer.drawText(g, 0, 0, this.renderer.poses[0]);
                     }

                     if (x > 85 && x < 190) {
                        this.renderer.drawText(g, 0, 0, this.renderer.poses[1]);
                     }

                     if (x > 200 && x < 290) {
                        this.renderer.drawText(g, 0, 0, this.renderer.poses[2]);
                     }
                  }
               }

               ++this.frameCount;
               this.painting = false;
            }
         }
      }
   }

   final void playMusic(int track) {
      // currentLevel keeps the unshifted track so pause and show can rebuild the same tune later.
      this.currentLevel = track;
      // tracks above 4 wrap back onto the later tunes
      if (++track > 4) {
         track -= 3;
      }

      // File numbers worked through: track 0 gives mightsword1, 3 gives 4, 4 gives 5 - 3 = 2, and
      // 6 gives 7 - 3 = 4.
      String path = "/level/mightsword" + track + ".mid";

      try {
         // The old player and stream are closed before replacing them; media or I/O errors are
         // ignored, so the game keeps running without music.
         if (this.player != null) {
            this.player.close();
         }

         if (this.midiStream != null) {
            this.midiStream.close();
         }

         this.midiStream = this.getClass().getResourceAsStream(path);
         this.player = Manager.createPlayer(this.midiStream, "audio/midi");
         this.player.realize();
         // A loop count of -1 repeats the tune indefinitely; the player is only realized here and
         // started by startMusic.
         this.player.setLoopCount(-1);
      } catch (MediaException e) {
      } catch (IOException e) {
      }

   }

   /**
    * Called every frame while visible, so it reapplies volumeLevel each time; start() on a player
    * that is already playing returns at once.
    */
   final void startMusic() {
      if (soundOn) {
         try {
            if (this.player != null) {
               ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(volumeLevel);
               this.player.start();
            }
         } catch (MediaException e) {
         }
      }
   }

   /**
    * Stops without closing, so startMusic can resume the same player.
    */
   final void stopMusic() {
      try {
         if (this.player != null) {
            this.player.stop();
         }
      } catch (MediaException e) {
      }
   }

   // always sleeps one 50 ms frame, whatever is passed
   public static void sleepFrame(int millis) {
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Uses the static instance set in the constructor; serviceRepaints waits until the pending
    * paint has run.
    */
   public static void repaintCanvas() {
      instance.repaint();
      instance.serviceRepaints();
   }
}
