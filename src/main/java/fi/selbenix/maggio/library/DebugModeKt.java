/*
 * Holds two string constants: a key name labelled for a JWT and a public key text split across two
 * lines.
 */
package fi.selbenix.maggio.library;

final public class DebugModeKt {
	public static final String KEY_JWT = "DebugMode.jwt";
	public static final String JWT_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\n" +
			"MT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA==";

}
