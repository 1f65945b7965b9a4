/*
 * Gathers the ComparisonLogs of one whole business policy against one whole subject policy,
 * grouped into one BusinessLayer per business fragment expression. Each layer keeps its best
 * subject matches through smartAddComparison. The report's level is the worst of the layer levels
 * and is recomputed on each addition. Iteration yields the layers in HashMap order.
 */
package eu.rensaza.special;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.semanticweb.owlapi.model.OWLClassExpression;

public class FullReport implements Iterable<BusinessLayer> {
    
    private final OWLClassExpression wholeBusinessPolicyExpression;
    private final OWLClassExpression wholeSubjectPolicyExpression;
    
    private Map<OWLClassExpression, BusinessLayer> comparisons;
    private ComplianceLevel highestIncompatibilityLevel;

    public FullReport(OWLClassExpression businessPolicyExpression, OWLClassExpression subjectPolicyExpression) {
        this.wholeBusinessPolicyExpression = businessPolicyExpression;
        this.wholeSubjectPolicyExpression = subjectPolicyExpression;
        this.comparisons = new HashMap<>();
        this.highestIncompatibilityLevel = null;
    }
    
    public ComplianceLevel addComparison(ComparisonLog comparison) {
        // searching for the comparison if it already exists
        BusinessLayer target = comparisons.get(comparison.getBusinessPolicyExpression());
        // The first log for a business fragment creates that fragment's layer from the log's
        // business policy.
        if (target == null) {
            target = new BusinessLayer(comparison.getBusinessGDPRPolicy());
            comparisons.put(comparison.getBusinessPolicyExpression(), target);
        }
        
        // trying to add it, then updating compliance
        ComplianceLevel newLevel = target.smartAddComparison(comparison);
        return tryUpdateComplianceLevel(newLevel);
    }
    
    /**
     * Ignores its argument and rescans every layer, keeping the highest ordinal and skipping
     * layers whose level is null. Example: layers at COMPLIANT and NOTCOMPLIANT_CORRECTABLE give
     * NOTCOMPLIANT_CORRECTABLE.
     */
    private ComplianceLevel tryUpdateComplianceLevel(ComplianceLevel newLevel) {
        ComplianceLevel max = null;
        for(Map.Entry<OWLClassExpression, BusinessLayer> sub : comparisons.entrySet()) {
            if (max == null) {
                max = sub.getValue().getComplianceLevel();
            } else if (sub.getValue().getComplianceLevel() != null && sub.getValue().getComplianceLevel().ordinal() > max.ordinal()) {
                max = sub.getValue().getComplianceLevel();
            }
        }
        highestIncompatibilityLevel = max;
        return highestIncompatibilityLevel;
    }
    
    /**
     * Returns null when the business fragment has no layer, or when its layer did not retain that
     * subject.
     */
    public ComparisonLog findReport(OWLClassExpression business, OWLClassExpression subject) {
        BusinessLayer result = comparisons.get(business);
        if (result != null) {
            return result.findComparisonLog(subject);
        }
        return null;
    }
    
    public ComplianceLevel getComplianceLevel() {
        return highestIncompatibilityLevel;
    }
    
    public OWLClassExpression getBusinessPolicyExpression() {
        return wholeBusinessPolicyExpression;
    }
    
    public OWLClassExpression getSubjectPolicyExpression() {
        return wholeSubjectPolicyExpression;
    }
    
    /**
     * Read-only view of the map; the layers inside it can still change.
     */
    public Map<OWLClassExpression, BusinessLayer> getComparisons() {
        return Collections.unmodifiableMap(comparisons);
    }
    
    /**
     * After this call, addComparison, findReport, getComparisons and iteration cannot be used,
     * because the map is gone.
     */
    public void destroy() {
        comparisons.entrySet().forEach(entry -> entry.getValue().destroyLog());
        comparisons = null;
    }

    @Override
    public ListIterator<BusinessLayer> iterator() {
        // The layers are copied into a list, so later additions do not reach the iterator.
        ArrayList<BusinessLayer> arraylist = new ArrayList<>();
        comparisons.values().forEach(bl -> {arraylist.add(bl);});
        return new BackAndForthListIterator<>(arraylist);
    }
    
}
