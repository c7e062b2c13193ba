/*
 * Adds nothing to BaseGlState and serves only as a distinct subtype of it.
 */
package app.linkage;

public class Extension extends BaseGlState {
}
