/*
 * A cursor that pairs a base CursorState with a depth. It resolves to a symbol whose name is the
 * base symbol's name formatted with that depth. Parents step the depth down until depth 1 yields
 * the base state itself. covers, equals and hashCode all combine the state with the depth.
 */
package app.linkage;

public class DepthCursor extends Cursor {
   private int depth;
   private CursorState state;

   @Override
   public boolean isTerminal() {
      return true;
   }

   @Override
   boolean isEmpty() {
      return this.state.isEmpty();
   }

   @Override
   public boolean isRoot() {
      return true;
   }

   public DepthCursor(CursorState state, int depth) {
      super(null);
      this.state = state;
      this.depth = depth;
   }

   @Override
   public Symbol resolve() {
      // A null base symbol gives a null result without any lookup.
      Symbol symbol = this.state.resolve();
      if (symbol == null) {
         return null;
      } else {
         Scope scope = symbol.getScope();
         if (scope == null) {
            // Symbols without their own scope are looked up in the default scope.
            scope = Scope.getDefault();
         }

         String name = format(symbol.getName(), this.depth);

         try {
            return scope.lookup(name);
         } catch (BuildException e) {
            // Lookup failures surface unchecked, so callers do not declare BuildException.
            throw new RuntimeException(e);
         }
      }
   }

   public boolean covers(Cursor k) {
      // Any cursor resolving to one of the three kind keys is covered regardless of depth. Note
      // that k.resolve() is called again for each check.
      if (this.matches(k.resolve(), KIND_A.key())) {
         return true;
      } else if (this.matches(k.resolve(), KIND_B.key())) {
         return true;
      } else if (this.matches(k.resolve(), KIND_C.key())) {
         return true;
      } else if (!k.isTerminal()) {
         return false;
      } else {
         // Only terminal cursors reach this point. A deeper cursor is never covered, a shallower
         // one is covered only if its lifted form matches a kind key, and equal depths defer to
         // the base state.
         Cursor k2 = lift(k);
         int otherDepth = k.getDepth();
         if (otherDepth > this.depth) {
            return false;
         } else if (otherDepth < this.depth) {
            return this.matches(k2.resolve(), KIND_A.key())
               ? true
               : (this.matches(k2.resolve(), KIND_B.key()) ? true : this.matches(k2.resolve(), KIND_C.key()));
         } else {
            return this.state.covers(k2);
         }
      }
   }

   @Override
   public boolean equals(Object o) {
      if (o instanceof DepthCursor) {
         DepthCursor other = (DepthCursor)o;
         if (!this.state.equals(other.state)) {
            return false;
         } else {
            // Equal only when both the state and the depth match. This agrees with hashCode, so
            // equal cursors hash alike.
            return this.depth != other.depth ? false : true;
         }
      } else {
         return false;
      }
   }

   @Override
   public Cursor getParent() {
      // Example: depth 3 gives depth 2, then depth 1, then the state itself.
      return this.depth == 1 ? this.state : new DepthCursor(this.state, this.depth - 1);
   }

   @Override
   public int hashCode() {
      return this.state.hashCode() + this.depth;
   }

   @Override
   public int getDepth() {
      return this.depth;
   }

   @Override
   public int size() {
      return 1;
   }

   @Override
   public boolean contains(Cursor other) {
      throw new UnsupportedOperationException("Not implemented");
   }

   @Override
   public String toString() {
      return format(this.state.toString(), this.depth);
   }
}
