/*
 * Checks that FileLocationResolver returns absolute paths unchanged and resolves relative ones
 * against the installation directory it was given.
 */
package com.taldezo.iam.sensitivevalues.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLocationResolverTest {

    @TempDir
    Path dir;

    @Test
    void keepsAbsolutePathsAndPutsRelativeOnesUnderTheInstallationDirectory() {
        var resolver = new FileLocationResolver(dir.resolve("iam").toFile());
        var absolute = dir.resolve("elsewhere/values.jceks").toString();

        assertEquals(new File(absolute), resolver.resolveFileLocation(absolute));
        // With installation dir/iam, conf/values.jceks becomes dir/iam/conf/values.jceks.
        assertEquals(dir.resolve("iam/conf/values.jceks").toFile(), resolver.resolveFileLocation("conf/values.jceks"));
    }
}
