package edu.cmu.oli.content.tools.builder;

import edu.cmu.oli.common.file.FilePath;
import edu.cmu.oli.common.xml.XMLDocumentParser;
import edu.cmu.oli.content.model.ResourceType;

import org.apache.tools.ant.BuildException;

/**
 * An interface used to define methods for processing resources and
 * generating dependency graphs for content packages.
 */
public interface ResourceBuilder {
  
  /**
   * Initialize the resource builder.
   * @param rsrcType
   *   The upstream resource type that will be discovered by this builder.
   * @param fm
   *   The file mapper to use during parsing.
   * @param parser
   *   The default XML document parser.
   * @param verbose
   *   Set this flag to true if verbose output should be generated.
   * @param strict
   *   Set this flag to true if builder should abort when the first
   *   non-critical exception is encountered.
   * @throws BuildException
   *   If an error occurs initializing the resource builder.
   */
  void init(ResourceType rsrcType, FileMapper fm,
    XMLDocumentParser parser, boolean verbose, boolean strict)
    throws BuildException;
  
  /**
   * Discover all resources used by the builder. All resource and relations
   * that are found during discovery should be recorded in the package
   * prototype.
   * @param root
   *   A path to the content package or file system root.
   * @param proto
   *   The package prototype that is used to store all resources discovered.
   * @throws BuildException
   *   If a critical error occurs discovering resources and building a
   *   dependency graph.
   */
  void discoverResources(FilePath root, PackagePrototype proto)
    throws BuildException;
  
  /**
   * Discover additional resources and relationships after the initial discovery
   * phase is complete. This will enable resources to have more of a context for
   * certain resources and relationships and enable post-processing the resources
   * discovered during the initial parse. This is OPTIONAL and can be implemented
   * an empty method declaration.
   * @param proto
   *   The package prototype that contains previously discovered resources.
   * @throws BuildException
   *   If a critical error occurs discovering additional resources and building
   *   a dependency graph.
   */
  public void postProcessResources(PackagePrototype proto)
    throws BuildException;
}
