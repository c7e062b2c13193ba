/*
 * BoxOutline subtype whose constructor only forwards both arguments.
 */
package app.linkage;

public class BoxOutlineVariant extends BoxOutline {
        public BoxOutlineVariant(FriendEntry session, double[] coords) {
            super(session, coords);
        }
}
