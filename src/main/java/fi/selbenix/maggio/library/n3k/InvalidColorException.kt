/*
 * An exception type for invalid colors. It carries no message or cause.
 */
package fi.selbenix.maggio.library.n3k

class InvalidColorException(value: Any): Exception() {

}
