/*
 * Empty event type with no fields; an instance carries no data beyond its type.
 */
package data.congress;

public class CongressRefreshEvent {}
