/*
 * Tests the plain secrets provider, which is built directly on a file path. It checks a round trip
 * through two providers on one existing file, and refusal at construction when the file does not
 * exist.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider.SensitiveValuesProviderException;

class PlainSecretsSensitiveValuesProviderTest {

    @TempDir
    Path dir;

    @Test
    void storesValuesInTheSecretsFile() throws IOException {
        var file = Files.createFile(dir.resolve("secrets.properties"));
        // Two separate instances, so the reader sees only what the writer put in the file.
        ProviderRoundTrip.check(new PlainSecretsSensitiveValuesProvider(file), new PlainSecretsSensitiveValuesProvider(file));
    }

    @Test
    void refusesAMissingSecretsFile() {
        assertThrows(SensitiveValuesProviderException.class,
                () -> new PlainSecretsSensitiveValuesProvider(dir.resolve("missing.properties")));
    }
}
