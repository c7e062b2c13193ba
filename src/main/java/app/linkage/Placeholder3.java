/*
 * An empty package-private class with no members.
 */
package app.linkage;

class Placeholder3 {

}
