package unnamed;

/**
 * The tracker of the .NET parser.
 */
public class DefaultTracker extends Tracker {
}
