/*
 * Adapts a Dispatcher4 to Paintable: each execute() call forwards to the wrapped task's restore().
 */
package app.linkage;

class DelegatingTask implements Paintable {
	final Dispatcher4 task;

	@Override
	public void execute() {
		(task).restore();
	}

	DelegatingTask(Dispatcher4 task2) {
		task = task2;
	}
}
