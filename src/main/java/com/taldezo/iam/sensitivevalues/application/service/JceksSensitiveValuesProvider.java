/*
 * Stores string values as password-based secret key entries in a JCEKS keystore file whose path
 * and password come from the properties given to initialize, which must run before any other call.
 * Each public operation reloads the whole keystore from disk, and each change writes it back in
 * full, so only the file and password are kept between calls. A value is UTF-8 encoded, then
 * Base64 encoded, then wrapped as PBE key material, and reading reverses those steps. Checked
 * keystore, crypto and I/O exceptions are rethrown as SensitiveValuesProviderException.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Provides (and can update) a JCEKS keystore. All values are stored using PBE credentials.
 */
public class JceksSensitiveValuesProvider implements SensitiveValuesProvider {

    /**
     * Resolved against the installation directory unless the configured path is absolute.
     */
    private static final String JCEKS_PATH = "jceks-keystore-path";

    private static final String JCEKS_PASSWORD = "jceks-keystore-password";

    /**
     * Stored in place of an empty value; standard Base64 output of non-empty input never starts
     * with '=', so this marker cannot clash with an encoded value.
     */
    private static final String ENCODED_EMPTY_STRING = "==empty";

    /**
     * Stays null until initialize succeeds, which loadKeyStore checks to reject use of an
     * uninitialized provider.
     */
    private File keystoreFile;

    /**
     * Serves both as the keystore password and as the protection password of every entry.
     */
    private char[] storePassword;

    @Override
    public void initialize(FileLocationResolver fileLocationResolver, Properties properties) {
        requireProperty(properties, JCEKS_PATH);
        requireProperty(properties, JCEKS_PASSWORD);

        keystoreFile = fileLocationResolver.resolveFileLocation(properties.getProperty(JCEKS_PATH));
        // The file must already exist; a zero-length file passes here and is treated by
        // loadKeyStore as a new, empty keystore.
        if (!(keystoreFile.exists() && keystoreFile.canRead())) {
            throw new SensitiveValuesProviderException("Keystore file " + keystoreFile.getAbsolutePath() + " does not exist or is not readable");
        }
        storePassword = properties.getProperty(JCEKS_PASSWORD).toCharArray();
    }

    private void requireProperty(Properties properties, String key) {
        // Uses get rather than getProperty, so a key present only in the defaults of the
        // Properties counts as missing.
        if (properties.get(key) == null) {
            throw new SensitiveValuesProviderException("Properties must contain key \"" + key + "\"");
        }
    }

    @Override
    public void setSensitiveValue(String key, String value) {
        Objects.requireNonNull(value, "Value cannot be set to null");
        try {
            var jceks = loadKeyStore();
            // An existing entry under the same alias is overwritten, so setting a key twice keeps
            // only the latest value.
            jceks.setEntry(key, new KeyStore.SecretKeyEntry(valueToSecretKey(value)), new KeyStore.PasswordProtection(storePassword));
            saveKeyStore(jceks);
        } catch (KeyStoreException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    @Override
    public void deleteSensitiveValue(String key) {
        try {
            var jceks = loadKeyStore();
            jceks.deleteEntry(key);
            saveKeyStore(jceks);
        } catch (KeyStoreException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    @Override
    public List<String> getAllDefinedKeys() {
        try {
            var jceks = loadKeyStore();
            return Collections.list(jceks.aliases());
        } catch (KeyStoreException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    @Override
    public Optional<String> getSensitiveValue(String key) {
        var jceks = loadKeyStore();
        try {
            // getEntry returns null for an unknown alias; the cast expects entries written by
            // setSensitiveValue, which are always secret key entries.
            var ske = (KeyStore.SecretKeyEntry) jceks.getEntry(key, new KeyStore.PasswordProtection(storePassword));
            if (ske == null) {
                return Optional.empty();
            }
            return Optional.of(secretKeyToValue(ske.getSecretKey()));
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    private SecretKey valueToSecretKey(String value) {
        // For example "abc" becomes "YWJj", whose characters become the PBE password; "" becomes
        // the marker instead.
        String base64encoded = !value.isEmpty() ?
                Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) :
                ENCODED_EMPTY_STRING;
        try {
            var factory = SecretKeyFactory.getInstance("PBE");
            return factory.generateSecret(new PBEKeySpec(base64encoded.toCharArray()));
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    private String secretKeyToValue(SecretKey secretKey) {
        try {
            var factory = SecretKeyFactory.getInstance("PBE");
            // The PBE factory hands back the original password characters, i.e. the Base64 text
            // stored by valueToSecretKey.
            var retrievedPassword = (PBEKeySpec) factory.getKeySpec(secretKey, PBEKeySpec.class);
            String base64Secret = new String(retrievedPassword.getPassword());
            if (base64Secret.equals(ENCODED_EMPTY_STRING)) {
                return "";
            }
            return new String(Base64.getDecoder().decode(base64Secret.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    private KeyStore loadKeyStore() {
        if (keystoreFile == null) {
            throw new SensitiveValuesProviderException("JceksSensitiveValuesProvider is not initialized");
        }
        try {
            var keystore = KeyStore.getInstance("JCEKS");
            // load with a null stream creates an empty keystore, and the next save writes a real
            // keystore into the empty file.
            if (keystoreFile.length() == 0) {
                // an empty file yields a new, empty keystore
                keystore.load(null, storePassword);
            } else {
                try (InputStream in = Files.newInputStream(keystoreFile.toPath())) {
                    keystore.load(in, storePassword);
                }
            }
            return keystore;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

    private void saveKeyStore(KeyStore keystore) {
        // Opening the stream truncates the file, so the stored keystore fully replaces the
        // previous contents.
        try (OutputStream out = Files.newOutputStream(keystoreFile.toPath())) {
            keystore.store(out, storePassword);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new SensitiveValuesProviderException(e);
        }
    }

}
