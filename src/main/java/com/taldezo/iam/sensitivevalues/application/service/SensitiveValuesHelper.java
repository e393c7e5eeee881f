/*
 * Builds a SensitiveValuesProvider from a configuration properties file. getProvider resolves the
 * file path, loads its properties, chooses the class name, and createProviderInstance loads that
 * class by reflection, creates it through its public no-argument constructor and calls initialize
 * with the same resolver and all loaded properties. The legacy class name is mapped to
 * JceksSensitiveValuesProvider with a warning. PlainSecretsSensitiveValuesProvider has no
 * no-argument constructor, so it cannot be created this way.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

public final class SensitiveValuesHelper {
    private static final String JAVA_CLASS_PROPERTY = "sensitive-values-provider";
    public static final String LEGACY_JCEKS_PROVIDER_CLASS_NAME = "ch.ergon.iam.sensitive.JceksSensitiveValuesProvider";

    private SensitiveValuesHelper() {
    }

    public static SensitiveValuesProvider getProvider(FileLocationResolver fileLocationResolver, File configFile, Consumer<String> warningLogger) throws Exception {
        Properties properties = new Properties();
        // A relative config path is resolved against the resolver's installation directory.
        Path file = fileLocationResolver.resolveFileLocation(configFile.toString()).toPath();
        try (InputStream instream = Files.newInputStream(file)) {
            properties.load(instream);
            // Loading from a byte stream reads the file as ISO-8859-1; the stream is closed only
            // after the provider is created.
            return createProviderInstance(getProviderClassName(properties, warningLogger), properties, fileLocationResolver);
        }
    }

    private static SensitiveValuesProvider createProviderInstance(String classname, Properties allProperties, FileLocationResolver fileLocationResolver) throws IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // className is null when the configuration lacks the provider property.
        if (classname == null || classname.isEmpty()) {
            throw new IllegalArgumentException("Cannot load sensitive values provider: property " + JAVA_CLASS_PROPERTY + " is not defined");
        }
        // Throws ClassNotFoundException if the class is not on the classpath visible to this
        // class.
        final var clazz = Class.forName(classname);
        if (!SensitiveValuesProvider.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Specified class must implement " + SensitiveValuesProvider.class.getCanonicalName());
        }
        // A class without a public no-argument constructor fails here with NoSuchMethodException.
        SensitiveValuesProvider provider = (SensitiveValuesProvider) clazz.getConstructor().newInstance();
        provider.initialize(fileLocationResolver, allProperties);
        return provider;
    }

    private static String getProviderClassName(Properties properties, Consumer<String> logger) {
        String className = properties.getProperty(JAVA_CLASS_PROPERTY);
        // Comparing from the constant side keeps a null class name from throwing here.
        if (LEGACY_JCEKS_PROVIDER_CLASS_NAME.equals(className)) {
            logger.accept("WARNING: the sensitive value provider configuration should be changed to "
                    + JceksSensitiveValuesProvider.class.getCanonicalName());
            return JceksSensitiveValuesProvider.class.getCanonicalName();
        }
        return className;
    }
}
