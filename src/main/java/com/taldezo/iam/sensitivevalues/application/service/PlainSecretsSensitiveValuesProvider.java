/*
 * Keeps secrets as plain key=value pairs in a properties file read and written as UTF-8. The
 * constructor only checks that the file exists and is readable. Every call reads the file again,
 * and set and delete go through editSecretsFile, which reads, applies the change and rewrites the
 * whole file, so no state is cached. initialize is not overridden, so the interface's no-op
 * default applies.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * A simple SensitiveValuesProvider that stores secrets using the properties file scheme in plain text format.
 */
public class PlainSecretsSensitiveValuesProvider implements SensitiveValuesProvider {

    private final Path secretsFile;

    public PlainSecretsSensitiveValuesProvider(Path secretsFile) {
        this.secretsFile = secretsFile;
        if (Files.notExists(secretsFile) || !Files.isReadable(secretsFile)) {
            throw new SensitiveValuesProviderException("Secrets file " + secretsFile + " does not exist or is not readable");
        }
    }

    @Override
    public void setSensitiveValue(String key, String value) {
        // Properties rejects a null key or value with a NullPointerException before the file is
        // touched.
        editSecretsFile(secrets -> secrets.put(key, value));
    }

    @Override
    public void deleteSensitiveValue(String key) {
        // Removing a missing key changes nothing, but the file is still rewritten.
        editSecretsFile(secrets -> secrets.remove(key));
    }

    @Override
    public Optional<String> getSensitiveValue(String key) {
        var secrets = readSecretsFile();
        return Optional.ofNullable(secrets.getProperty(key));
    }

    @Override
    public List<String> getAllDefinedKeys() {
        var secrets = readSecretsFile();
        // Only entries whose key and value are both strings are listed; the returned copy is
        // unmodifiable and its order is unspecified.
        return List.copyOf(secrets.stringPropertyNames());
    }

    private void editSecretsFile(Consumer<Properties> edit) {
        var secrets = readSecretsFile();
        edit.accept(secrets);
        writeSecretsFile(secrets);
    }

    private Properties readSecretsFile() {
        var properties = new Properties();
        try (Reader reader = Files.newBufferedReader(secretsFile, StandardCharsets.UTF_8)) {
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    private void writeSecretsFile(Properties secrets) {
        try (Writer writer = Files.newBufferedWriter(secretsFile, StandardCharsets.UTF_8)) {
            // Passing null omits a custom header, yet store still writes a timestamp comment;
            // comments and line order of the old file are not kept.
            secrets.store(writer, null);
        } catch (IOException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

}
