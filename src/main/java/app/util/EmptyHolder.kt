/*
 * Empty class with no members or state.
 */
package app.util

class EmptyHolder
