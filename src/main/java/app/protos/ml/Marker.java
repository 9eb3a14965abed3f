/*
 * Declares an empty interface with no methods or constants to implement.
 */
package app.protos.ml;

public interface Marker {
}
