/*
 * Marker interface with no methods.
 */
package jp.ac.calneria.sparql;

public interface ResultData {
}
