/*
 * Records the field-by-field comparison of one business fragment with one subject fragment. Each
 * upper-cased field name maps to its level and to any suggested corrections. The overall level is
 * the worst (highest-ordinal) field level. The constructor forces it to INCOMPATIBLEPOLICIES when
 * only one of the two policies uses durationInDays, or only one uses hasDuration.
 */
package eu.rensaza.special;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLObject;

public class ComparisonLog {
    
    private final GDPRPolicy business;
    private final GDPRPolicy subject;
    
    /**
     * Keys are upper-cased field names, so lookups through the public getters ignore case.
     */
    private Map<String, ComplianceLevel> comparisonsResults;
    private Map<String, Set<OWLObject>> conceptsCorrections;
    /**
     * Worst level seen; it stays null until a field is added, unless the constructor marked the
     * policies incompatible. Example: COMPLIANT then NOTCOMPLIANT_CORRECTABLE gives
     * NOTCOMPLIANT_CORRECTABLE, and a later COMPLIANT leaves it unchanged.
     */
    private ComplianceLevel highestIncompatibilityLevel;
    
    public ComparisonLog(GDPRPolicy business, GDPRPolicy subject) {
        this.business = business;
        this.subject = subject;
        this.highestIncompatibilityLevel = null;
        this.comparisonsResults = new HashMap<>();
        this.conceptsCorrections =  new HashMap<>();
        checkIncompatiblePolicies();
    }
    
    public ComplianceLevel checkIncompatiblePolicies() {
        // Example: a business fragment with durationInDays, compared with a subject fragment using
        // neither duration form, differs on this flag, so the log becomes INCOMPATIBLEPOLICIES.
        if (business.containsDurationInDays() != subject.containsDurationInDays()) setIncompatibility();
        if (business.containsHasDuration() != subject.containsHasDuration()) setIncompatibility();
        return highestIncompatibilityLevel;
    }
    
    public ComplianceLevel addConceptsComparison(String field, ComplianceLevel level) {
        field = field.toUpperCase();
        getResultLevelsMap().put(field, level);
        if (field.equals("DURATION")) checkIncompatiblePolicies();
        return eventuallyUpdateComplianceLevel(level);
    }
    
    /**
     * A null correction is ignored without creating an empty set, and equal corrections for one
     * field are kept once.
     */
    public void addConceptCorrection(String field, OWLObject correction) {
        field = field.toUpperCase();
        Set<OWLObject> set = conceptsCorrections.get(field);
        if (correction == null) return;
        if (set == null) {
            set = new HashSet<>();
            conceptsCorrections.put(field, set);
        }
        set.add(correction);
    }
    
    private ComplianceLevel eventuallyUpdateComplianceLevel(ComplianceLevel newLevel) {
        if (highestIncompatibilityLevel == null || highestIncompatibilityLevel.ordinal() < newLevel.ordinal()) {
            highestIncompatibilityLevel = newLevel;
        }
        return highestIncompatibilityLevel;
    }
    
    /**
     * INCOMPATIBLEPOLICIES has the highest ordinal, so eventuallyUpdateComplianceLevel can never
     * lower it afterwards.
     */
    public void setIncompatibility() {
        highestIncompatibilityLevel = ComplianceLevel.INCOMPATIBLEPOLICIES;
    }

    public ComplianceLevel getComplianceLevel() {
        return highestIncompatibilityLevel;
    }
    
    /**
     * Afterwards only the overall level, policies and role fillers stay usable; the field and
     * correction getters need these maps.
     */
    public void disposeReport() {
        comparisonsResults = null;
        conceptsCorrections = null;
    }
    
    public OWLClassExpression getBusinessRoleFiller(String role) {
        role = role.toUpperCase();
        return business.getRoleFiller(role);
    }
    
    public OWLClassExpression getConsentRoleFiller(String role) {
        role = role.toUpperCase();
        return subject.getRoleFiller(role);
    }
    
    private Map<String, ComplianceLevel> getResultLevelsMap() {
        return comparisonsResults;
    }
    
    public Set<Map.Entry<String, ComplianceLevel>> getResultLevelsEntrySet() {
        return comparisonsResults.entrySet();
    }
    
    public ComplianceLevel getResultLevel(String role) {
        role = role.toUpperCase();
        return comparisonsResults.get(role);
    }
    
    public Set<OWLObject> getConceptCorrections(String role) {
        role = role.toUpperCase();
        return conceptsCorrections.get(role);
    }
    
    public OWLClassExpression getBusinessPolicyExpression() {
        return business.getPolicyExpression();
    }
    
    public OWLClassExpression getConsentPolicyExpression() {
        return subject.getPolicyExpression();
    }
    
    public GDPRPolicy getBusinessGDPRPolicy() {
        return business;
    }
    
    public GDPRPolicy getConsentGDPRPolicy() {
        return subject;
    }
}
