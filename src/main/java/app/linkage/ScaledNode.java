/*
 * A text input box with a fixed padding of 2.5 that also records an owner host.
 */
package app.linkage;

class ScaledNode extends TextInputBox {
	final NodeHost owner;
	
	ScaledNode(NodeHost owner, NodeHost parent) {
		super(parent);
		this.owner = owner;
	}
	
	@Override
	public float getPadding() {
		return 2.5f;
	}
}
