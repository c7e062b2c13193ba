/*
 * Background loop that sleeps 50 via Clock2, then calls update on every task in the owner's task
 * map, until the application context reports shutdown.
 */
package app.linkage;

class UpdaterThread extends Thread {
    final ServiceHost owner;

    UpdaterThread(ServiceHost host) {
        this.owner = host;
    }

    @Override
    public void run() {
        while (!AppContext2.INSTANCE.isShuttingDown()) {
            Clock2.sleep(50L);
            for (Integer n : ServiceHost.getTasks(this.owner).keySet()) {
                ((Task) ServiceHost.getTasks(this.owner).get(n)).update();
            }
        }
    }
}
