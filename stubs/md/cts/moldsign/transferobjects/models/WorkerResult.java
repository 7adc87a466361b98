/*
 * Stand-in for the maker's transfer objects library: the common type of the workers' results.
 */
package md.cts.moldsign.transferobjects.models;

public abstract class WorkerResult {
}
