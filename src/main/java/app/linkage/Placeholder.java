/*
 * Package-private class with no fields, constructors or methods declared.
 */
package app.linkage;

class Placeholder {
}
