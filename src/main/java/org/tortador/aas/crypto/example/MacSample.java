/*
 * Declares an empty public class in this package, with no members.
 */
package org.tortador.aas.crypto.example;

public class MacSample {
}
