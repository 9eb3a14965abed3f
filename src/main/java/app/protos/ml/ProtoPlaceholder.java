/*
 * Declares an empty final class with no declared fields or methods.
 */
package app.protos.ml;

public final class ProtoPlaceholder {

}
