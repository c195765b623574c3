package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Sends dependencies to a vulnerability source and returns what it answers.
 */
public interface ServerSender<T> {

    T send(Collection<DependencyInfo> dependencies);
}
