package unnamed;

/**
 * How the .NET type-dependency exporter runs; the default exports every assembly it is given.
 */
public enum ExporterMode {
    DEFAULT
}
