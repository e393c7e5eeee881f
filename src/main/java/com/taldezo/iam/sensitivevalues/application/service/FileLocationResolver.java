package com.taldezo.iam.sensitivevalues.application.service;

import java.io.File;
import java.nio.file.Paths;

public class FileLocationResolver {

    private final File iamInstallationDirectory;

    public FileLocationResolver(File iamInstallationDirectory) {
        this.iamInstallationDirectory = iamInstallationDirectory;
    }

    /**
     * @param filePath the file path (absolute or relative) as specified in the sensitive-values.properties file
     * @return a File pointing to the resolved location of the keystore file
     */
    public File resolveFileLocation(String filePath) {
        // Absolute paths are used as given, even outside the installation directory. Relative
        // paths are joined to the directory's absolute path, e.g. "conf/x.jks" under /opt/iam
        // becomes /opt/iam/conf/x.jks.
        if (Paths.get(filePath).isAbsolute()) {
            return new File(filePath);
        }
        return new File(iamInstallationDirectory.getAbsolutePath(), filePath);
    }

    public static FileLocationResolver forCurrentDirectory() {
        // The directory is only made absolute inside resolveFileLocation, so relative paths follow
        // the process working directory.
        return new FileLocationResolver(new File(""));
    }
}
