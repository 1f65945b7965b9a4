/*
 * Declares the callback contract through which a finished FullReport is consumed.
 */
package eu.rensaza.special;

public interface ReportReader {

	void read(FullReport report);

}
