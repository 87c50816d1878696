/*
 * Declares an empty class with no fields or methods.
 */
package daltevel;

public class Placeholder {}
