/*
 * Stand-in for DL-Learner's DLSyntaxObjectRendererExt, which Maven Central does not serve. It is
 * the OWL API's DL syntax renderer, which leaves datatype restrictions empty, extended to render
 * the datatype and its facets, e.g. "∃ durationInDays.positiveInteger[≥ 10, ≤ 25]".
 */
package org.dllearner.utilities.owl;

import org.semanticweb.owlapi.dlsyntax.renderer.DLSyntax;
import org.semanticweb.owlapi.dlsyntax.renderer.DLSyntaxObjectRenderer;
import org.semanticweb.owlapi.model.OWLDatatypeRestriction;
import org.semanticweb.owlapi.model.OWLFacetRestriction;

public class DLSyntaxObjectRendererExt extends DLSyntaxObjectRenderer {

    @Override
    public void visit(OWLDatatypeRestriction node) {
        node.getDatatype().accept(this);
        String separator = "[";
        for (OWLFacetRestriction facet : node.facetRestrictionsAsList()) {
            write(separator);
            facet.accept(this);
            separator = ", ";
        }
        write("]");
    }

    @Override
    public void visit(OWLFacetRestriction node) {
        switch (node.getFacet()) {
            case MIN_INCLUSIVE:
                write(DLSyntax.MIN);
                break;
            case MAX_INCLUSIVE:
                write(DLSyntax.MAX);
                break;
            default:
                write(node.getFacet().getSymbolicForm());
                break;
        }
        write(" ");
        node.getFacetValue().accept(this);
    }
}
