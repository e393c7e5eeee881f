/*
 * Tests the JCEKS provider on a keystore in a temporary directory. The provider helper points a
 * new provider at values.jceks with the given password and initializes it. The tests cover a round
 * trip through two providers, failures during initialization and use before it, and a wrong
 * password.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider.SensitiveValuesProviderException;

class JceksSensitiveValuesProviderTest {

    @TempDir
    Path dir;

    private JceksSensitiveValuesProvider provider(String password) {
        var properties = new Properties();
        properties.setProperty("jceks-keystore-path", "values.jceks");
        properties.setProperty("jceks-keystore-password", password);
        var provider = new JceksSensitiveValuesProvider();
        provider.initialize(new FileLocationResolver(dir.toFile()), properties);
        return provider;
    }

    @Test
    void storesValuesInTheKeystoreFile() throws IOException {
        // Initialization refuses a missing keystore file, but an empty one is enough to start
        // storing values.
        Files.createFile(dir.resolve("values.jceks"));
        ProviderRoundTrip.check(provider("changeit"), provider("changeit"));
    }

    @Test
    void refusesMissingConfigurationAndUseBeforeInitialize() throws IOException {
        // values.jceks was not created yet
        assertThrows(SensitiveValuesProviderException.class, () -> provider("changeit"));

        Files.createFile(dir.resolve("values.jceks"));
        var withoutPassword = new Properties();
        withoutPassword.setProperty("jceks-keystore-path", "values.jceks");
        // With the file present, a missing password alone makes initialization fail.
        assertThrows(SensitiveValuesProviderException.class,
                () -> new JceksSensitiveValuesProvider().initialize(new FileLocationResolver(dir.toFile()), withoutPassword));

        // Calling the provider without initializing it throws the provider exception.
        assertThrows(SensitiveValuesProviderException.class,
                () -> new JceksSensitiveValuesProvider().getSensitiveValue("key"));
    }

    @Test
    void refusesAWrongPassword() throws IOException {
        Files.createFile(dir.resolve("values.jceks"));
        provider("changeit").setSensitiveValue("key", "value");

        // Initializing with the wrong password succeeds, so the failure only appears on the first
        // read.
        var wrong = provider("wrong");
        assertThrows(SensitiveValuesProviderException.class, () -> wrong.getSensitiveValue("key"));
    }
}
