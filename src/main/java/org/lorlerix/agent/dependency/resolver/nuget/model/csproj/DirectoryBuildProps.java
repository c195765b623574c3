package org.lorlerix.agent.dependency.resolver.nuget.model.csproj;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A Directory.Build.props file. It has the same {@code <Project>} root as a csproj, and the
 * NugetParser context registers this class after Csproj, so every {@code <Project>} file is read
 * into this subclass and serves both parseCsprojXml and parseDirBuildProps.
 */
@XmlRootElement(name = "Project")
public class DirectoryBuildProps extends Csproj {
}
