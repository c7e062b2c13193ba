/*
 * Extends TaggedRecord with a fixed kind and a settable sibling link. Each shorter constructor
 * fills only some of the parent's name, value and detail slots and its number, passing null or 0
 * for the rest; the two-string form puts its name and value into the parent's value and detail
 * slots.
 */
package app.linkage;

class TaggedRecord2 extends TaggedRecord {
        final int kind;
        /**
         * No constructor sets it; it starts null.
         */
        TaggedRecord2 sibling;
        TaggedRecord2(int type, int listId, String name, String value, int kind) {
            super(type, listId, null, name, value, 0);
            this.kind = kind;
        }
        TaggedRecord2(int type, int listId, String name, long numericValue, int kind) {
            super(type, listId, null, null, name, numericValue);
            this.kind = kind;
        }

        TaggedRecord2(int type, int listId, String detail, int kind) {
            super(type, listId, null, null, detail, 0);
            this.kind = kind;
        }

        TaggedRecord2(int type, int listId, long numericValue, int kind) {
            super(type, listId, null, null, null, numericValue);
            this.kind = kind;
        }

        TaggedRecord2(int type, int listId, String name, String value, String detail, long numericValue, int kind) {
            super(type, listId, name, value, detail, numericValue);
            this.kind = kind;
        }

    }
