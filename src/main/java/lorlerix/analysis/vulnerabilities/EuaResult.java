package lorlerix.analysis.vulnerabilities;

import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.MessageCode;

/**
 * What an effective-usage analysis tells its caller: the issue texts it met, by message code.
 */
public class EuaResult {

    private final Map<MessageCode, Set<String>> codeToMessages;

    public EuaResult(Map<MessageCode, Set<String>> codeToMessages) {
        this.codeToMessages = codeToMessages;
    }

    public Map<MessageCode, Set<String>> getCodeToMessages() {
        return codeToMessages;
    }
}
