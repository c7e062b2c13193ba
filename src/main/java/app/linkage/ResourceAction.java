/*
 * A Paintable whose execute passes its stored ModelPanel to ModelPanel.attach.
 */
package app.linkage;

class ResourceAction implements Paintable {
    final ModelPanel owner;
    
    ResourceAction(final ModelPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void execute() {
        ModelPanel.attach(this.owner);
    }
}
