/*
 * Tests how SensitiveValuesHelper builds a provider from a properties file. Each test gets a fresh
 * installation directory with an empty conf/values.jceks. The local getProvider writes
 * conf/provider.properties with the given provider line, a relative keystore path and a password.
 * It then passes a relative configuration path, so both paths resolve under the installation.
 * Warnings from the helper are collected in a list so the tests can check them.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SensitiveValuesHelperTest {

    @TempDir
    Path installation;

    /**
     * Filled by the helper's warning callback; JUnit creates a new test instance per test method
     * by default, so it starts empty each time.
     */
    private final List<String> warnings = new ArrayList<>();

    @BeforeEach
    void createEmptyKeystore() throws IOException {
        Files.createDirectories(installation.resolve("conf"));
        // The JCEKS provider refuses a missing keystore file, so one is created empty before each
        // test.
        Files.createFile(installation.resolve("conf/values.jceks"));
    }

    /** Writes conf/provider.properties under the installation with a relative keystore path. */
    private SensitiveValuesProvider getProvider(String providerLine) throws Exception {
        // The first line names the provider class, or is a comment when a test needs the name to
        // be absent.
        Files.writeString(installation.resolve("conf/provider.properties"), providerLine + "\n"
                + "jceks-keystore-path=conf/values.jceks\n"
                + "jceks-keystore-password=changeit\n");
        return SensitiveValuesHelper.getProvider(new FileLocationResolver(installation.toFile()),
                new File("conf/provider.properties"), warnings::add);
    }

    @Test
    void createsAndInitializesTheNamedProvider() throws Exception {
        var provider = getProvider("sensitive-values-provider=" + JceksSensitiveValuesProvider.class.getName());

        assertInstanceOf(JceksSensitiveValuesProvider.class, provider);
        provider.setSensitiveValue("key", "value");
        // A grown file shows the value reached the keystore resolved under the installation.
        assertTrue(Files.size(installation.resolve("conf/values.jceks")) > 0);
        assertEquals(Optional.of("value"), provider.getSensitiveValue("key"));
        assertEquals(List.of(), warnings);
    }

    @Test
    void mapsTheLegacyClassNameToJceksWithAWarning() throws Exception {
        // The legacy name still yields the JCEKS provider, but with exactly one warning naming the
        // current class.
        var provider = getProvider("sensitive-values-provider=" + SensitiveValuesHelper.LEGACY_JCEKS_PROVIDER_CLASS_NAME);

        assertInstanceOf(JceksSensitiveValuesProvider.class, provider);
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains(JceksSensitiveValuesProvider.class.getName()));
    }

    @Test
    void refusesAMissingProviderNameAndAClassThatIsNoProvider() {
        assertThrows(IllegalArgumentException.class, () -> getProvider("# no provider named"));
        // java.lang.String is a loadable class but not a provider, so it is refused as well.
        assertThrows(IllegalArgumentException.class, () -> getProvider("sensitive-values-provider=java.lang.String"));
    }
}
