package app.linkage;

/**
 * Holds three int values belonging to a PathBuilder2
 */
class Triplet {
    final PathBuilder2 owner;
    int[] values;

    Triplet(PathBuilder2 layout, int a, int b, int c) {
        this.owner = layout;
        // values starts with length 3, holding a, b, c in constructor order.
        values = new int[3];
        values[0] = a;
        values[1] = b;
        values[2] = c;
    }
}
