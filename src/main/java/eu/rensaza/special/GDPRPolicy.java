/*
 * Splits a policy class expression into its conjuncts and indexes each restriction's filler by
 * upper-cased role name. The filler of hasStorage is split the same way into this one index. The
 * two duration forms, hasDuration and durationInDays, share the key DURATION, and flags record
 * which form appeared. Parsing and consistencyCheck run in the constructor, so any unexpected
 * conjunct, a missing Authorization class, or both duration forms at once raise
 * MalformedPolicyException before an instance exists.
 */
package eu.rensaza.special;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.model.HasFiller;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom;

public class GDPRPolicy {

    private final OWLClassExpression policyExpression;
    /**
     * Keys are upper-cased role fragments; a role that appears twice keeps its last filler.
     */
    private final Map<String, OWLClassExpression> data;
    private boolean containsDurationInDays;
    private boolean containsHasDuration;
    private boolean isAuthorizationType;

    public GDPRPolicy(OWLClassExpression policyExpression) {
        this.policyExpression = policyExpression;
        this.data = new HashMap<>();
        this.containsDurationInDays = false;
        this.containsHasDuration = false;
        this.isAuthorizationType = false;
        extractSubconcepts(policyExpression);
        consistencyCheck();
    }

    /**
     * Upper-cases the role, so callers may pass any case.
     */
    public OWLClassExpression getRoleFiller(String role) {
        return getData().get(role.toUpperCase());
    }
    
    public void consistencyCheck() {
        if (!isAuthorizationType) throw new MalformedPolicyException("Policy is not an Authorization type.");
        // Both forms are stored under DURATION, so one filler has already replaced the other; the
        // policy is rejected rather than kept with one lost.
        if (this.containsDurationInDays() && this.containsHasDuration) throw new MalformedPolicyException("Policy contains both hasDuration and durationInDays.");
    }

    private void extractSubconcepts(OWLClassExpression policyExpression) {
        // asConjunctSet yields the expression itself when it is not an intersection, so a single
        // restriction or class is processed the same way.
        policyExpression.asConjunctSet().forEach(policyPiece -> {
            if (policyPiece instanceof HasFiller) {
                String role = null;
                OWLClassExpression concept = null;

                // policyPiece is, for instance, "hasData some ORDER"
                if (policyPiece instanceof OWLObjectSomeValuesFrom) {
                    role = extractFragment_ObjectSomeValuesFrom((OWLObjectSomeValuesFrom) policyPiece);
                    if (role.equals("hasStorage")) {
                        // policyPiece is, for instance, "hasStorage some (durationInDays some xsd:integer[<= 30])":
                        // its filler is decomposed recursively
                        extractSubconcepts(((OWLObjectSomeValuesFrom) policyPiece).getFiller());
                    } else {
                        // the filler of any other object role is stored as the concept
                        concept = ((OWLObjectSomeValuesFrom) policyPiece).getFiller();
                        if (role.equals("hasDuration")) {
                            role = "DURATION";
                            this.containsHasDuration = true;
                        }
                    }
                } else if (policyPiece instanceof OWLDataSomeValuesFrom) {
                    // policyPiece is, for instance, "durationInDays some xsd:integer[<= 30]"
                    role = extractFragment_DataSomeValuesFrom((OWLDataSomeValuesFrom) policyPiece);
                    // Example: durationInDays some xsd:integer[<= 30] is indexed under DURATION.
                    if (role.equals("durationInDays")) { 
                        role = "DURATION";
                        this.containsDurationInDays = true;
                    }
                    // For data restrictions the whole restriction is stored, keeping the property
                    // together with its datatype range.
                    concept = policyPiece;
                } else {
                    throw new MalformedPolicyException("Found something different from Authorization, OWLObjectSomeValuesFrom and OWLDataSomeValuesFrom: " + policyPiece);
                }
                // A hasStorage piece leaves concept null, so only the pieces of its filler are
                // stored, not the piece itself.
                if (role != null && concept != null) putData(role.toUpperCase(), concept);
            } else {
                // A conjunct that is not a restriction must be the named class whose IRI fragment
                // is Authorization.
                if (!policyPiece.isOWLClass()) throw new MalformedPolicyException("Found something different from Authorization, OWLObjectSomeValuesFrom and OWLDataSomeValuesFrom: " + policyPiece);
                if (!policyPiece.asOWLClass().getIRI().getFragment().equals("Authorization")) throw new MalformedPolicyException("Found something different from Authorization, OWLObjectSomeValuesFrom and OWLDataSomeValuesFrom: " + policyPiece);
                else this.isAuthorizationType = true;
            }
        });
    }

    private String extractFragment_ObjectSomeValuesFrom(OWLObjectSomeValuesFrom wholeRole) {
        // getNamedProperty resolves an inverse property expression to its named property, so both
        // read the same fragment.
        return wholeRole.getProperty().getNamedProperty().getIRI().getFragment();
    }

    private String extractFragment_DataSomeValuesFrom(OWLDataSomeValuesFrom wholeRole) {
        return wholeRole.getProperty().asOWLDataProperty().getIRI().getFragment();
    }

    private Map<String, OWLClassExpression> getData() {
        return data;
    }

    private void putData(String role, OWLClassExpression concept) {
        getData().put(role.toUpperCase(), concept);
    }

    public Set<Map.Entry<String, OWLClassExpression>> getEntrySet() {
        return data.entrySet();
    }
    
    public OWLClassExpression getPolicyExpression() {
        return policyExpression;
    }
    
    public boolean containsDurationInDays() {
        return containsDurationInDays;
    }

    public boolean containsHasDuration() {
        return containsHasDuration;
    }
}
