/*
 * Event that carries one command string and compares, hashes and prints itself by that string
 * alone.
 */
package app.linkage;

public class Command2 implements Event4 {

    private String command;

    public Command2(String command) {
        this.command=command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        try {
            // Only another Command2 can be equal, and a null command on the other instance raises
            // NullPointerException instead of returning false.
            if (o instanceof Command2) return ((Command2)o).command.equals(this.command);
            return false;
        } catch (GameException e) {
            throw unwrap(e);
        }
    }

    private static GameException unwrap(GameException e) {
        return e;
    }

    @Override
    public int hashCode() {
        return this.command.hashCode();
    }

    @Override
    public String toString() {
        return "[Command="+command+"]";
    }
}
