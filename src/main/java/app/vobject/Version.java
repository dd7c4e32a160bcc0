/*
 * Two constants, OLD and NEW, with no fields or methods.
 */
package app.vobject;

public enum Version {
    OLD,
    NEW
}
