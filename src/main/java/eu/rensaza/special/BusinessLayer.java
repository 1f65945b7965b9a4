/*
 * Collects the comparisons of one business policy fragment against subject fragments, filing each
 * ComparisonLog into one of five maps by its level, keyed by the subject's policy expression. The
 * layer's level is the best (lowest-ordinal) level seen. smartAddComparison uses that level to
 * skip entries already outranked and to clear every map worse than it, while addComparison keeps
 * everything. findComparisonLog searches the maps from best to worst, and iteration walks only the
 * map matching the best level.
 */
package eu.rensaza.special;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLClassExpression;

public class BusinessLayer implements Iterable<ComparisonLog>{
    
    // business internal fragment against all subjects internal fragments
    
    private final GDPRPolicy business;
    /**
     * Each map holds one level's comparisons keyed by subject policy expression, so a second log
     * for the same subject fragment and level replaces the first; each is null until its first
     * insert and after destroyLog.
     */
    private Map<OWLClassExpression, ComparisonLog> complianceLevel_compliant;
    private Map<OWLClassExpression, ComparisonLog> complianceLevel_notCompliant_correctable;
    private Map<OWLClassExpression, ComparisonLog> complianceLevel_notCompliant_unknownCorrection;
    private Map<OWLClassExpression, ComparisonLog> complianceLevel_notCompliant_notCorrectable;
    private Map<OWLClassExpression, ComparisonLog> incompatiblePolicies;
    
    /**
     * Best level seen so far; null until the first comparison. Example: adding
     * NOTCOMPLIANT_NOTCORRECTABLE, then COMPLIANT, leaves COMPLIANT.
     */
    private ComplianceLevel lowestComplianceLevel;

    public BusinessLayer(GDPRPolicy business) {
        this.business = business;
        this.lowestComplianceLevel = null;
        
        this.complianceLevel_compliant = null;
        this.complianceLevel_notCompliant_correctable = null;
        this.complianceLevel_notCompliant_unknownCorrection = null;
        this.complianceLevel_notCompliant_notCorrectable = null;
        this.incompatiblePolicies = null;
    }
    
    /**
     * Stores the comparison in the map for its level without discarding anything, then returns the
     * layer's updated best level.
     */
    public ComplianceLevel addComparison(ComparisonLog comparison) {
        switch (comparison.getComplianceLevel()) {
            case COMPLIANT: this.complianceLevel_compliant = addToCollection(comparison, complianceLevel_compliant); break;
            case NOTCOMPLIANT_CORRECTABLE: this.complianceLevel_notCompliant_correctable = addToCollection(comparison, complianceLevel_notCompliant_correctable); break;
            case NOTCOMPLIANT_UNKNOWNCORRECTION: this.complianceLevel_notCompliant_unknownCorrection = addToCollection(comparison, complianceLevel_notCompliant_unknownCorrection); break;
            case NOTCOMPLIANT_NOTCORRECTABLE: this.complianceLevel_notCompliant_notCorrectable = addToCollection(comparison, complianceLevel_notCompliant_notCorrectable); break;
            case INCOMPATIBLEPOLICIES: this.incompatiblePolicies = addToCollection(comparison, incompatiblePolicies); break;
        }
        return eventuallyUpdateIncompatibilityLevel(comparison.getComplianceLevel());
    }
    
    /**
     * The guards only test whether better maps exist, so an entry can slip past them, for example
     * an unknown-correction log while a correctable one is stored. removeUnneededComparisons then
     * clears it again. Example: with a COMPLIANT entry present, a NOTCOMPLIANT_CORRECTABLE log is
     * dropped and the result stays COMPLIANT.
     */
    public ComplianceLevel smartAddComparison(ComparisonLog comparison) {
        switch (comparison.getComplianceLevel()) {
            case COMPLIANT: this.complianceLevel_compliant = addToCollection(comparison, complianceLevel_compliant); break;
            case NOTCOMPLIANT_CORRECTABLE: if (complianceLevel_compliant == null) this.complianceLevel_notCompliant_correctable = addToCollection(comparison, complianceLevel_notCompliant_correctable); break;
            case NOTCOMPLIANT_UNKNOWNCORRECTION: if (complianceLevel_compliant == null) this.complianceLevel_notCompliant_unknownCorrection = addToCollection(comparison, complianceLevel_notCompliant_unknownCorrection); break;
            case NOTCOMPLIANT_NOTCORRECTABLE: if (complianceLevel_compliant == null && complianceLevel_notCompliant_correctable == null && complianceLevel_notCompliant_unknownCorrection == null) this.complianceLevel_notCompliant_notCorrectable = addToCollection(comparison, complianceLevel_notCompliant_notCorrectable); break;
            case INCOMPATIBLEPOLICIES: if (complianceLevel_compliant == null && complianceLevel_notCompliant_correctable == null && complianceLevel_notCompliant_unknownCorrection == null && complianceLevel_notCompliant_notCorrectable == null) this.incompatiblePolicies = addToCollection(comparison, incompatiblePolicies); break;
        }
        eventuallyUpdateIncompatibilityLevel(comparison.getComplianceLevel());
        // This must run after the level update, because which maps it clears depends on the new
        // best level.
        removeUnneededComparisons();
        return lowestComplianceLevel;
    }
    
    /**
     * The cases have no break, so control falls through from the best level and nulls every worse
     * map. COMPLIANT clears four maps and INCOMPATIBLEPOLICIES clears none. It needs a non-null
     * best level, so call it only after a comparison has been added.
     */
    public void removeUnneededComparisons() {
        switch (this.lowestComplianceLevel) {
            case COMPLIANT: this.complianceLevel_notCompliant_correctable = null;
            case NOTCOMPLIANT_CORRECTABLE: this.complianceLevel_notCompliant_unknownCorrection = null;
            case NOTCOMPLIANT_UNKNOWNCORRECTION: this.complianceLevel_notCompliant_notCorrectable = null;
            case NOTCOMPLIANT_NOTCORRECTABLE: this.incompatiblePolicies = null;
        }
    }
    
    /**
     * Creates the map lazily and returns it. Callers must assign the result back to the field,
     * because a newly created map exists only in this return value.
     */
    private Map<OWLClassExpression, ComparisonLog> addToCollection(ComparisonLog comparison, Map<OWLClassExpression, ComparisonLog> collection) {
        if (collection == null) collection = new HashMap<>();
        collection.put(comparison.getConsentPolicyExpression(), comparison);
        return collection;
    }
    
    /**
     * A lower ordinal means better, so a new level replaces the stored one only when its ordinal
     * is smaller.
     */
    private ComplianceLevel eventuallyUpdateIncompatibilityLevel(ComplianceLevel newLevel) {
        if (lowestComplianceLevel == null) {
            lowestComplianceLevel = newLevel;
        } else if (newLevel.ordinal() < lowestComplianceLevel.ordinal()) {
           lowestComplianceLevel= newLevel;
        }
        return lowestComplianceLevel;
    }
    
    /**
     * Tries each map from best to worst level and returns the first hit, or null when no map holds
     * the subject or all the maps are null.
     */
    public ComparisonLog findComparisonLog(OWLClassExpression subject) {
        
        ComparisonLog result;
        result = findComparisonLog(subject, complianceLevel_compliant);
        if (result != null) return result;
        result = findComparisonLog(subject, complianceLevel_notCompliant_correctable);
        if (result != null) return result;
        result = findComparisonLog(subject, complianceLevel_notCompliant_unknownCorrection);
        if (result != null) return result;
        result = findComparisonLog(subject, complianceLevel_notCompliant_notCorrectable);
        if (result != null) return result;
        result = findComparisonLog(subject, incompatiblePolicies);
        if (result != null) return result;
        return null;
    }
    
    public ComparisonLog findComparisonLog(OWLClassExpression subject, Map<OWLClassExpression, ComparisonLog> map) {
        if (map != null) {
            return map.get(subject);
        }
        return null;
    }
    
    /**
     * The best level is kept, so getComplianceLevel still answers, while lookups return null.
     */
    public void destroyLog() {
        complianceLevel_compliant = null;
        complianceLevel_notCompliant_correctable = null;
        complianceLevel_notCompliant_unknownCorrection = null;
        complianceLevel_notCompliant_notCorrectable = null;
        incompatiblePolicies = null;
    }

    public ComplianceLevel getComplianceLevel() {
        return lowestComplianceLevel;
    }
    
    public OWLClassExpression getBusinessClassExpression() {
        return business.getPolicyExpression();
    }
    
    /**
     * Returns the map whose level equals the best level. Under smartAddComparison it is the only
     * map that can still hold entries.
     */
    private Map<OWLClassExpression, ComparisonLog> getBestCompliantComparisonCollection() {
        
        switch (lowestComplianceLevel) {
            case COMPLIANT: return complianceLevel_compliant;
            case NOTCOMPLIANT_CORRECTABLE: return complianceLevel_notCompliant_correctable ;
            case NOTCOMPLIANT_UNKNOWNCORRECTION: return complianceLevel_notCompliant_unknownCorrection;
            case NOTCOMPLIANT_NOTCORRECTABLE: return complianceLevel_notCompliant_notCorrectable;
            case INCOMPATIBLEPOLICIES: return incompatiblePolicies;
        }
        return null;
    }

    @Override
    public ListIterator<ComparisonLog> iterator() {
        // Copies the values into a list, so later additions do not reach the iterator; the order
        // follows the HashMap.
        ArrayList<ComparisonLog> arraylist = new ArrayList<>();
        getBestCompliantComparisonCollection().values().forEach(cl -> {arraylist.add(cl);});
        return new BackAndForthListIterator<>(arraylist);
    }
}
