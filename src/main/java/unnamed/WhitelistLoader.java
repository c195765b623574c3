package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads the allow-list shipped with the agent (eua-whitelist.json on the class path): each
 * vulnerability id with the sha1s of the libraries cleared of it.
 */
public final class WhitelistLoader {
    private static final String RESOURCE = "/eua-whitelist.json";

    private WhitelistLoader() {
    }

    public static Map<String, Set<String>> load() {
        try (InputStream in = WhitelistLoader.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return new HashMap<>();
            }
            Map<String, Set<String>> whitelist = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Set<String>>>() { }.getType());
            return whitelist != null ? whitelist : new HashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
