package app.linkage;

/**
 * Plain holder for a type field, type, value and integer order, all set by its constructor.
 */
class Descriptor2 {
    int order;
    String type;
    String typeField;
    String value;

    Descriptor2(String typeField, String type, String value, int order) {
        this.typeField = typeField;
        this.type = type;
        this.value = value;
        this.order = order;
    }
}
