package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * A helper class for finding paths to vulnerabilities in a dependency tree.
 *
 */
public final class VulnerablePathFinder
{
  /** A set of all SHA1s of the project under analysis.
   *
   * This set includes all SHA1s of the dependencies in the analysis request.
   */
private Set<StringWrapper> knownSha1s;

  /** VIA analysis of project */
  private final AnalysisVulnerabilityElements analysis;

  /**
   * Dependency tree of the project.
   * */
  private final Collection<DependencyInfo> dependencies;

  public VulnerablePathFinder(final AnalysisRequest request, final Collection<DependencyInfo> dependencies)
  {
    // Collected from the request's dependencies, not from the tree passed in, so tree nodes
    // outside the request are pruned during the scan.
    this.knownSha1s = request.dependencies.stream()
      .map(DependencyInfo::getSha1)
      .map(StringWrapper::new)
      .collect(Collectors.toSet());
    this.analysis = request.elements;
    this.dependencies = dependencies;
  }

  /**
   * Find paths to vulnerabilities in the project.
   *
   * @return Vulnerable paths of the given project
   */
  public final Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> findVulnerablePaths()
  {
    // distinct() is needed because the same vulnerability can appear under several SHA1s, and
    // toMap throws on a duplicate key.
    return analysis.getSha1ToElements()
      .values().stream()
      .flatMap(Collection::stream)
      .distinct()
      .collect(Collectors.toMap(Function.identity(), this::pathsFor));
  }

  private Set<List<DependencyInfo>> pathsFor(final AnalysisLibVulnerability vulnerability)
  {
    // The same LinkedList is shared across a whole root's descent; collectPaths adds and removes
    // entries so it holds only the current path.
    return dependencies.stream()
      .map((DependencyInfo root) -> collectPaths(root, vulnerability, new LinkedList<>()))
      .flatMap(Collection::stream)
      .collect(Collectors.toSet());
  }

  /**
   * Collect paths to a given library vulnerability, starting from the given dependency.
   *
   * This method will recursively scan the dependency passed in as {@code library}, looking for dependencies
   * with an artifact id equal to the vulnerability's artifact id.
   *
   * @param library The dependency to scan.
   * @param vulnerability A vulnerability in the analyzed project.
   * @param path The path from the project's top-level dependency to the parent of {@code library}.
   * @return Paths from the project's top-level dependency to dependencies with the artifact id given in
   *     {@code vulnerability}.
   */
  private Set<List<DependencyInfo>> collectPaths(final DependencyInfo library,
                                                 final AnalysisLibVulnerability vulnerability,
                                                 final List<DependencyInfo> path)
  {
    // An unknown SHA1 stops the descent here, before the node is added to the path, so none of its
    // children are visited either.
    if (!knownSha1s.contains(new StringWrapper(library.getSha1())))
    {
      // descend only on sha1s in the given project
      return Collections.emptySet();
    }

    final Set<List<DependencyInfo>> result = new HashSet<>();

    path.add(library);

    // A null artifact id never matches, even when the vulnerability's artifact id is null too.
    final boolean vulnerable =
      library.getArtifactId() != null && library.getArtifactId().equals(vulnerability.getArtifactId());

    if (vulnerable)
    {
      // Copied because the shared path is changed again once the recursion unwinds.
      result.add(new LinkedList<>(path));
    }

    result.addAll(collectChildPaths(vulnerability, path, library));
    // Removes the first equal element; this is this node, because the cycle check below keeps
    // equal nodes from appearing twice on one path.
    path.remove(library);
    return result;
  }

  private Set<List<DependencyInfo>> collectChildPaths(AnalysisLibVulnerability vulnerability, List<DependencyInfo> path, DependencyInfo library)
  {
    final Set<List<DependencyInfo>> result = new HashSet<>();
    for (final DependencyInfo child : library.getChildren())
    {
      // Skipping a child that is already on the path stops the recursion from looping forever on
      // cyclic trees.
      if (path.contains(child))
      {
        // found a cycle - skip it.
        continue;
      }

      result.addAll(collectPaths(child, vulnerability, path));
    }
    return result;
  }
}
