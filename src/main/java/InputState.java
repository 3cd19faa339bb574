// Key flags that GameCanvas sets and the screens read and clear.
final class InputState {
   boolean up;
   boolean down;
   boolean left;
   boolean right;
   boolean select;    // left soft key or fire
   boolean confirm;   // left soft key
   boolean softRight; // right soft key
   boolean cancel;    // right soft key
   boolean fire;      // fire
   boolean attack;    // fire
   boolean[] keyStates = new boolean[10];
}
