/*
 * Per-instance mouse and key state that either forwards input straight to the screen bridge or
 * raises a MouseEvent, depending on the platform's usesEvents preference. Key states are kept in a
 * map where an unseen key counts as released. setKeyState dispatches only when a key's state
 * actually flips, recording the time and treating the key as the pressed button. Class
 * initialisation switches the static enabled flag on, because needsInit is true while it is still
 * false.
 */
package app.linkage;

import java.util.HashMap;

public class InputState {
    private static boolean enabled = false;
    private boolean clicked = false;
    private int mouseX = 0;
    private int mouseY = 0;
    private int mouseButton = 0;
    private boolean dragging = false;
    private HashMap<Integer, Boolean> keyStates = new HashMap<>();
    private long lastEventTime;
    private int selection;

    static {
        if(InputState.needsInit()){
            InputState.setEnabled(true);
        }
    }

    public InputState(){
        this.lastEventTime = System.nanoTime();
    }

    public int getMouseX(){
        return this.mouseX;
    }

    public int getMouseY(){
        return this.mouseY;
    }

    public boolean setMousePos(int x, int y){
        this.mouseX = x;
        this.mouseY = y;
        // Without event support, the bridge is polled for mouse input on every move; the method
        // always returns false.
        if(!Preferences.Platform.usesEvents) ScreenInputBridge.handleMouseInput(null);
        return false;
    }

    public boolean isClicked(){
        return this.clicked;
    }

    public int getMouseButton(){
        return this.mouseButton;
    }

    public boolean isDragging(){
        return this.dragging;
    }

    public long getLastEventTime(){
        return this.lastEventTime;
    }

    public int getSelection(){
        return this.selection;
    }

    public void resetSelection(){
        selection = 0;
    }

    /**
     * A slot is accepted only in the non-event mode; with events enabled, the call changes nothing
     * and returns false.
     */
    public boolean selectSlot(int slot){
        if(!Preferences.Platform.usesEvents){
            this.selection = slot;
            return true;
        }
        return false;
    }

    public boolean isKeyHeld(int key){
        return keyStates.getOrDefault(key, false);
    }

    public boolean isKeyPressed(int key){
        return keyStates.getOrDefault(key, false);
    }

    public void reset(){
    }

    public boolean setKeyState(int key, boolean state){
        boolean previousState = keyStates.getOrDefault(key, false);
        boolean changed = false;
        // Repeating the same state does not dispatch again: pressing key 1 twice in a row fires
        // once. The map is updated either way.
        if(previousState != state) changed = this.handleClick(key, state);

        keyStates.put(key, state);
        return changed;
    }

    public static boolean needsInit(){
        return !InputState.isEnabled();
    }

    /**
     * The key code is passed through as the mouse button, and dragging mirrors whether it is held
     * down.
     */
    private boolean handleClick(int mouseButton, boolean down){
        this.lastEventTime = System.nanoTime();
        // In direct mode, cancel stays true; in event mode, it takes the result of firing the
        // MouseEvent.
        boolean cancel = true;
        this.dragging = down;
        this.mouseButton = mouseButton;
        if(!Preferences.Platform.usesEvents){
            // Only presses reach the bridge, at the last stored mouse position, but clicked is set
            // on releases as well.
            if(down) ScreenInputBridge.mouseClicked(null, this.mouseX, this.mouseY, mouseButton);
            this.clicked = true;
        }
        else{
            MouseEvent event = new MouseEvent(mouseButton, down);
            cancel = event.fire();
        }

        return cancel;
    }


    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        InputState.enabled = enabled;
    }
}
