/*
 * Contract for running a prepared Ion request builder, as IonAPIClient does.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.utils;

import com.koushikdutta.ion.builder.Builders;

interface APIClient {
    void runAPIRequest(Builders.Any.B b);
}
