/*
 * Marker implementation with no members, for use wherever a Marker is needed.
 */
package unnamed;

public final class NoOpMarker implements Marker {
}
