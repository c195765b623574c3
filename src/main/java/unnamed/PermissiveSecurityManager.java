package unnamed;

import java.security.Permission;

/**
 * Grants every permission check.
 */
final class PermissiveSecurityManager extends SecurityManager {
    @Override
    public final void checkPermission(Permission perm) {
    }

}
