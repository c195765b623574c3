package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the allow-list of cleared vulnerabilities shipped with the agent (eua-whitelist.txt on
 * the class path): one vulnerability id a line, # starts a comment.
 */
public final class WhitelistLoader {
    private static final String RESOURCE = "/eua-whitelist.txt";

    private WhitelistLoader() {
    }

    public static Set<String> load() {
        Set<String> ids = new HashSet<>();
        try (InputStream in = WhitelistLoader.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return ids;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String id = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
