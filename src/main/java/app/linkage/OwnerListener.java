/*
 * On each event, copies the owner state's source value into its target, cast to Receiver.
 */
package app.linkage;

class OwnerListener implements Handler
{
	final Context4 owner;
	OwnerListener(Context4 owner){
		this.owner = owner;
	}
	@Override
	public void notifyOwner(Event5 ev) 
	{
		((Receiver) Context4.getState(owner).getTarget()).setValue(Context4.getState(owner).getSource().getValue());
	}
}
