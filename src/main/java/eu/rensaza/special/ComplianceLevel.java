/*
 * Compliance outcomes ordered best to worst; callers compare their ordinals.
 */
package eu.rensaza.special;

public enum ComplianceLevel {
    COMPLIANT,
    NOTCOMPLIANT_CORRECTABLE,
    NOTCOMPLIANT_UNKNOWNCORRECTION,
    NOTCOMPLIANT_NOTCORRECTABLE,
    INCOMPATIBLEPOLICIES
}
