/*
 * Marks strings that must form a Java identifier, per the pattern.
 */
package fi.selbenix.org.intellij.lang.annotations;

@Pattern("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*")
public @interface Identifier {}
