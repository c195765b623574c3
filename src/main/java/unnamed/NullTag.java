/*
 * Marker object whose only behavior is printing "NULL TAG".
 */
package unnamed;

public final class NullTag {
   @Override public final String toString() {
      return "NULL TAG";
   }
}
