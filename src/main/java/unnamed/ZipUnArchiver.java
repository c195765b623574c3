/*
 * Extracts zip-format archives, jars and wars included, for the Plexus unarchiver framework using
 * java.util.zip. execute opens the source once and wraps each entry as a ZipEntryResource so the
 * configured file selectors can judge it. Entries that are selected and start with pathPrefix go
 * to extractFile with no file mode or link target. Each entry stream is closed after extraction
 * and the archive after the loop; an IOException becomes an ArchiverException naming the source.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.input.CountingInputStream;
import org.codehaus.plexus.archiver.ArchiverException;
import org.codehaus.plexus.archiver.zip.AbstractZipUnArchiver;

public final class ZipUnArchiver extends AbstractZipUnArchiver {
    @Override protected final void execute(String pathPrefix, File file){
        try (ZipFile zF = new ZipFile(this.getSourceFile())) {
            Enumeration<? extends ZipEntry> zipEnt = zF.entries();
            while(zipEnt.hasMoreElements()){
                ZipEntry zipEntry = zipEnt.nextElement();
                ZipEntryResource zipEntryReso = new ZipEntryResource(zF, zipEntry);
                if (this.isSelected(zipEntry.getName(), zipEntryReso) && zipEntry.getName().startsWith(pathPrefix)){
                    try (InputStream is = zF.getInputStream(zipEntry)) {
                        CountingInputStream cis = new CountingInputStream(is);
                        this.extractFile(this.getSourceFile(), file, cis, zipEntry.getName(), new Date(zipEntry.getTime()), zipEntry.isDirectory(), (Integer)null, (String)null, this.getFileMappers());
                    }
                }
            }
            this.getLogger().debug("expand complete");
        } catch (IOException ex) {
            throw new ArchiverException("Error while expanding " + this.getSourceFile().getAbsolutePath(), ex);
        }
    }
}
