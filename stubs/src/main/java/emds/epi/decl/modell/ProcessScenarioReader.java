// Stand-in for the host's read-only view of a process scenario, handed to validators.
package emds.epi.decl.modell;

/**
 * Read access to a process scenario.
 */
public interface ProcessScenarioReader {
}
