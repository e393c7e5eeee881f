package com.taldezo.iam.sensitivevalues.application.service;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Can be used as an interface to access sensitive values.
 */
public interface SensitiveValuesProvider {

    /**
     * This method will be called before using this provider.
     *
     * @param fileLocationResolver Can be used to resolve relative file paths in the configuration
     *                             to absolute file paths.
     * @param values               Property set that was loaded from the provider configuration file
     */
    default void initialize(FileLocationResolver fileLocationResolver, Properties values) {
    }

    /**
     * Save a sensitive value.
     *
     * @param key   Key to access the value. May never be null.
     * @param value The value that should be saved for the supplied key. May never be null.
     */
    void setSensitiveValue(String key, String value);

    /**
     * Delete a sensitive value.
     *
     * @param key The key that represents the value that should be deleted. May never be null.
     */
    void deleteSensitiveValue(String key);

    /**
     * Retrieve a sensitive value.
     *
     * @param key Key to access the value.
     * @return The value that has been saved for the supplied key. Returns an empty Optional if no value has been
     * saved for the supplied key.
     */
    Optional<String> getSensitiveValue(String key);

    /**
     * Retrieve all defined keys.
     * @return List of all keys for which a value may be read from this provider.
     */
    List<String> getAllDefinedKeys();

    /**
     * Unchecked, so implementations can wrap I/O and crypto failures without declaring them on the
     * interface methods. The providers here also throw it for missing or unreadable configuration.
     */
    class SensitiveValuesProviderException extends RuntimeException {
        public SensitiveValuesProviderException(String message) {
            super(message);
        }

        /**
         * The message becomes the cause's toString().
         */
        public SensitiveValuesProviderException(Throwable cause) {
            super(cause);
        }
    }
}
