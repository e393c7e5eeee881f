package com.taldezo.iam.sensitivevalues.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * The set, get, list and delete sequence that every provider must pass, shared so that each
 * provider's test runs the same checks on its own storage.
 */
final class ProviderRoundTrip {

    private ProviderRoundTrip() {
    }

    /**
     * Writes through {@code writer} and reads back through {@code reader}, a second provider on the
     * same storage, so that only what reached the file counts.
     */
    static void check(SensitiveValuesProvider writer, SensitiveValuesProvider reader) {
        writer.setSensitiveValue("db.password", "s3cret");
        writer.setSensitiveValue("empty", "");
        writer.setSensitiveValue("greeting", "Grüße, 日本 €");
        writer.setSensitiveValue("token", "first");
        writer.setSensitiveValue("token", "second");

        assertEquals(Optional.of("s3cret"), reader.getSensitiveValue("db.password"));
        assertEquals(Optional.of(""), reader.getSensitiveValue("empty"));
        assertEquals(Optional.of("Grüße, 日本 €"), reader.getSensitiveValue("greeting"));
        assertEquals(Optional.of("second"), reader.getSensitiveValue("token"));
        assertEquals(Optional.empty(), reader.getSensitiveValue("unknown"));
        assertEquals(Set.of("db.password", "empty", "greeting", "token"), new HashSet<>(reader.getAllDefinedKeys()));

        writer.deleteSensitiveValue("token");
        assertEquals(Optional.empty(), reader.getSensitiveValue("token"));
        assertEquals(Set.of("db.password", "empty", "greeting"), new HashSet<>(reader.getAllDefinedKeys()));
    }
}
