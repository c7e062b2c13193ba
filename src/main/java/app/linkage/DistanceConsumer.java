package app.linkage;

import java.util.function.Consumer;

class DistanceConsumer implements Consumer<Event5> {

    final double max;
    final Host host;

    DistanceConsumer(Host host, double max) {
        this.host = host;
        this.max = max;
    }

    @Override
    public void accept(Event5 animal) {
        animal.apply(this.max);
    }
}
