/*
 * Immutable pair of a method name and the DLL name it belongs to.
 */
package unnamed;

// Reference to discovered DLL
final class DllReference {
    public DllReference(String methodName, String dll) {
        this.methodName = methodName;
        this.dll = dll;
    }

    final String dll;
    final String methodName;
}
