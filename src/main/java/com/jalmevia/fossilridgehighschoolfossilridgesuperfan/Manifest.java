/*
 * Holds the permission string constant for this app's C2D_MESSAGE permission.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE="com.jalmevia.fossilridgehighschoolfossilridgesuperfan.permission.C2D_MESSAGE" ;
    }
}
