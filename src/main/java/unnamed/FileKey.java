package unnamed;

/**
 * The key of the parse of a whole file.
 */
public class FileKey extends TypeKey {
    public FileKey(String filepath) {
        super(filepath);
    }

    @Override
    public FileKey copy() {
        return new FileKey(filepath);
    }
}
