package org.lorlerix.utils.os.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OSDistributionUtilsTest {

    @TempDir
    Path root;

    private void write(String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes());
    }

    @Test
    void osReleaseWinsOverTheOtherFiles() throws IOException {
        write("etc/os-release", "NAME=\"Debian GNU/Linux\"\nID=debian\nVERSION_ID=\"12\"\nVERSION_CODENAME=bookworm\n");
        write("etc/debian_version", "12.4\n");
        OSDistribution osd = OSDistributionUtils.getOSDistribution(root.toString());
        assertEquals(OSDistributionType.DEBIAN, osd.getType());
        assertEquals("12", osd.getVersionId());
        assertEquals("bookworm", osd.getBranch());
    }

    @Test
    void singleLineAndVersionFilesAndNothing() throws IOException {
        assertNull(OSDistributionUtils.getOSDistribution(root.toString()));

        write("etc/redhat-release", "CentOS Linux release 7.9.2009 (Core)\n");
        OSDistribution centos = OSDistributionUtils.getOSDistribution(root.toString());
        assertEquals(OSDistributionType.CENTOS, centos.getType());
        assertEquals("7.9.2009", centos.getVersionId());
        assertEquals("Core", centos.getBranch());
    }

    @Test
    void unknownOsReleaseIdFallsBackToTheNextParser() throws IOException {
        write("etc/os-release", "ID=somethingelse\n");
        write("etc/alpine-release", "3.18.4\n");
        OSDistribution osd = OSDistributionUtils.getOSDistribution(root.toString());
        assertEquals(OSDistributionType.ALPINE, osd.getType());
        assertEquals("3.18.4", osd.getVersionId());
    }
}
