package app.linkage;

/**
 * Ignores the incoming event and, on each call, passes its stored screen and text input to
 * GameScreen2.delegateFilter.
 */
class RequestForwarder implements Handler {
   final TextInput input;
   final GameScreen2 screen;

   RequestForwarder(GameScreen2 screen, TextInput input) {
      this.screen = screen;
      this.input = input;
   }

   @Override
   public void handle(Event5 event) {
      GameScreen2.delegateFilter(this.screen, this.input);
   }
}
