import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;

// Plays the short tone that marks sound being switched on or off.
final class LevelLoader extends Thread {
   private int volume;
   private int id;

   final void setup(int volume, int id) {
      this.volume = volume;
      this.id = id;
   }

   public final void run() {
      try {
         Manager.playTone(ToneControl.C4 + this.id, 200, this.volume);
      } catch (MediaException e) {
      }
   }
}
