/*
 * Prints a FullReport to standard output, rendering OWL expressions with the supplied renderer. A
 * header shows both whole policies and the overall level. For each business layer it prints the
 * layer's best level and the comparison logs kept at that level, then each log's field levels with
 * any corrections. Non-verbose mode hides fields that are COMPLIANT.
 */
package eu.rensaza.special;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.semanticweb.owlapi.io.OWLObjectRenderer;
import org.semanticweb.owlapi.model.OWLObject;

public class PlainTextReportReader implements ReportReader{
    
    private OWLObjectRenderer renderer;
    private boolean verbose;

    public PlainTextReportReader(OWLObjectRenderer renderer, boolean verbose) {
        this.renderer = renderer;
        this.verbose = verbose;
    }

    
    @Override
    public void read(FullReport report) {
        System.out.println("\n* * * * * * * * POLICIES COMPARISON LOG * * * * * * * * ");
        System.out.println("Controller policy: " + renderer.render(report.getBusinessPolicyExpression()));
        System.out.println("Subject policy: " + renderer.render(report.getSubjectPolicyExpression()));
        System.out.println("Criticality level found: " + report.getComplianceLevel());
        System.out.println("Verbose explanation: " + verbose);
        System.out.println("\n* * * * * * * * DETAILS - Controller decomposition * * * * * * * *");
        
        Iterator<BusinessLayer> iterator = report.iterator();
        while(iterator.hasNext()) {
            BusinessLayer bl = iterator.next();
            System.out.println("\n> Controller fragment: " + renderer.render(bl.getBusinessClassExpression()));
            ComplianceLevel level = bl.getComplianceLevel();
            System.out.println("Incompatibility level: " + level);
            
            // The heading names the list that bl.iterator() walks next, which is the map for the
            // layer's best level.
            switch (level) {
            case COMPLIANT: System.out.println("- Compliant list: "); break;
            case NOTCOMPLIANT_CORRECTABLE: System.out.println("- Not compliant (correctable) list: "); break;
            case NOTCOMPLIANT_UNKNOWNCORRECTION: System.out.println("- Not compliant (unknown correction) list: "); break;
            case NOTCOMPLIANT_NOTCORRECTABLE: System.out.println("- Not compliant (not correctable) list: "); break;
            case INCOMPATIBLEPOLICIES: System.out.println("- Incompatible list: "); break;
            }
            
            Iterator<ComparisonLog> iterator1 = bl.iterator();
            while(iterator1.hasNext()) {
                ComparisonLog cl = iterator1.next();
                System.out.println("\n>> Subject fragment: " + renderer.render(cl.getConsentPolicyExpression()));
                System.out.println("Compliance level: " + cl.getComplianceLevel());
                for(Map.Entry<String, ComplianceLevel> singleComparison : cl.getResultLevelsEntrySet()) {
                    // COMPLIANT has ordinal zero, so in non-verbose mode only fields with a
                    // problem are printed.
                    if (!verbose && cl.getResultLevel(singleComparison.getKey()).ordinal() <= ComplianceLevel.COMPLIANT.ordinal()) 
                        continue;
                    System.out.print("[" + singleComparison.getKey() + "] - (Incompatibility: " + cl.getResultLevel(singleComparison.getKey()) + ")");
                    // Corrections are looked up under the same field key; a field without
                    // corrections just ends its line.
                    Set<OWLObject> correctionSet = cl.getConceptCorrections(singleComparison.getKey());
                    if (correctionSet != null && !correctionSet.isEmpty()) { 
                        System.out.print(" - correction: ");
                        // Each correction ends its own line, so the first one shares the field's
                        // line and any further ones get lines of their own.
                        correctionSet.forEach(sub -> System.out.println("[" + renderer.render(sub) + "]"));
                    }
                    else
                        System.out.println();
                }
            }
        }
    }
}
