/*
 * Annotation holding one required string value, with no retention or target.
 */
package fi.selbenix.org.intellij.lang.annotations;

public @interface Subst {
    String value();
}
