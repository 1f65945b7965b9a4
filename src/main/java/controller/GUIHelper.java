/*
 * Builds JavaFX check-box trees from the class hierarchy inferred by the reasoner of the shared
 * SpecialExplanationSystem, opens and saves OWL files through file dialogs, and converts policy
 * expressions to and from ontologies. Hierarchy trees start at owl:Thing or at a class parsed from
 * a name, and recurse through direct subclasses. saveToFile wraps a policy string as the
 * definition of a freshly named class in a temporary ontology held by the shared manager.
 * extractPolicy does the reverse, taking the first anonymous expression out of a loaded ontology.
 * constraintToString renders a numeric datatype restriction as a day range.
 */
package controller;

import com.jfoenix.controls.JFXCheckBox;

import eu.rensaza.special.SpecialExplanationSystem;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.TreeItem;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.semanticweb.owlapi.model.AxiomType;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDatatypeRestriction;
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom;
import org.semanticweb.owlapi.model.OWLFacetRestriction;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.OWLOntologyStorageException;
import org.semanticweb.owlapi.vocab.OWLFacet;

public class GUIHelper {
	
	/**
	 * Supplies the data factory, parser, reasoner and ontology manager; every instance method
	 * reads through it, while the two static methods do not.
	 */
	private SpecialExplanationSystem special;
	
	public GUIHelper(SpecialExplanationSystem special){
		this.special = special;
	}

	public TreeItem<JFXCheckBox> getHierarchyAsTreeItem_Checkbox() {
		OWLClass top = special.getDataFactory().getOWLThing();
    	
    	// A depth limit of 1 with a start depth of 0 expands only the root row; deeper rows start
    	// collapsed.
    	TreeItem<JFXCheckBox> root = getTreeItemWithChildren_Checkbox(top, 1, 0);
    	return root;
	}
	
	public TreeItem<JFXCheckBox> getHierarchyAsTreeItem_Checkbox(String root) {
		// The text is parsed as a class expression and must name a single class, since asOWLClass
		// throws for an anonymous expression.
		OWLClass top = special.parseStringToCE(root).asOWLClass();
    	
    	TreeItem<JFXCheckBox> rootNode = getTreeItemWithChildren_Checkbox(top, 1, 0);
    	return rootNode;
	}
	
	/**
	 * Recursively builds one row per class, labelled with its IRI fragment, with one child per
	 * direct subclass the reasoner reports. A row is expanded when currentDepth is below
	 * depthExpanded, so with 1 and 0 the root (depth 0) is expanded and its children (depth 1) are
	 * not. A class with several direct superclasses gets a separate row under each of them.
	 */
	private TreeItem<JFXCheckBox> getTreeItemWithChildren_Checkbox(OWLClass node, int depthExpanded, int currentDepth) {
        // owl:Nothing is a direct subclass of every leaf; returning null lets the caller skip it,
        // so leaves show no children.
        if(node.isBottomEntity()){
            return null;
        }
        
        TreeItem<JFXCheckBox> current = new TreeItem<>(new JFXCheckBox(node.getIRI().getFragment()));
        
        if(currentDepth < depthExpanded){
        	current.setExpanded(true);
        };
          
        special.getReasoner().getSubClasses(node, true).forEach(sub -> {
            // A reasoner node can hold several equivalent classes, and only its representative
            // gets a row.
            TreeItem<JFXCheckBox> subTree = getTreeItemWithChildren_Checkbox(sub.getRepresentativeElement(), depthExpanded, currentDepth + 1);
            if(subTree != null){
                current.getChildren().add(subTree);
            }
        });
        
        return current;
    }

	/**
	 * Each of these roots is parsed by name, so the loaded ontology must declare a class with that
	 * name.
	 */
	public TreeItem<JFXCheckBox> getDataHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyData");
	}
	
	public TreeItem<JFXCheckBox> getProcessingHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyProcessing");
	}
	
	public TreeItem<JFXCheckBox> getPurposeHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyPurpose");
	}
	
	public TreeItem<JFXCheckBox> getRecipientHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyRecipient");
	}
	
	public TreeItem<JFXCheckBox> getLocationHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyLocation");
	}
	
	public TreeItem<JFXCheckBox> getDurationHierarchy_Checkbox() {
		return getHierarchyAsTreeItem_Checkbox("AnyDuration");
	}
	
	/**
	 * Lists .owl files first and starts in the working directory; returns null when the dialog is
	 * cancelled, and callers check for that.
	 */
	public File openOntologyFile(Stage stage) throws OWLOntologyCreationException {
		String pathProject = System.getProperty("user.dir");
		
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Ontology File");
        
		fileChooser.setInitialDirectory(new File(pathProject));
       
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("OWL", "*.owl"),
            new FileChooser.ExtensionFilter("All files", "*.*"));
            
        //Show open file dialog
        File file = fileChooser.showOpenDialog(stage);

        return file;
	}
	
	/**
	 * Wraps the policy as the definition of a new named class, writes the one-axiom ontology to
	 * the chosen file and returns true, or returns false if the dialog is cancelled. Parsing and
	 * ontology creation happen before the dialog opens, so a policy string that cannot be parsed
	 * fails without showing it.
	 */
	public boolean saveToFile(Stage stage, String policy) throws OWLOntologyStorageException, OWLOntologyCreationException {
		OWLOntologyManager manager = special.getManager();
		
		OWLDataFactory dataFactory = special.getDataFactory();
    	OWLOntology newOntology = null;
    	Set<OWLAxiom> axioms = new HashSet<>();
    	
    	// The timestamp makes the suggested file name and the class IRI differ between saves made
    	// in different seconds.
    	DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy_MM_dd-HH_mm_ss");  
    	LocalDateTime now = LocalDateTime.now(); 
    	String dateString = dtf.format(now);
    	
    	String name = "Policy_Generated_" + dateString;
    	String pathProject = System.getProperty("user.dir");
		
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save usage policy");
        fileChooser.setInitialFileName(name);
        
		fileChooser.setInitialDirectory(new File(pathProject));
       
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("OWL", "*.owl"),
            new FileChooser.ExtensionFilter("All files", "*.*"));
        
        OWLClassExpression policyToSave = special.parseStringToCE(policy);
        // The class IRI is the fixed prefix followed by the same name that is offered as the file
        // name.
        OWLClass A = dataFactory.getOWLClass("http://generated-policy.eu/" + name);
        OWLEquivalentClassesAxiom eq = dataFactory.getOWLEquivalentClassesAxiom(A, policyToSave);
        axioms.add(eq);
        
        newOntology = manager.createOntology(axioms);
        
        //Show save file dialog
        File file = fileChooser.showSaveDialog(stage);
        
        try {
            if(file != null){
                manager.saveOntology(newOntology, IRI.create(file.toURI()));
                return true;
            }
            return false;
        } finally {
            // Removed after saving, a cancelled dialog or a failed save, so the shared manager
            // does not keep the generated ontology.
            manager.removeOntology(newOntology);
        }
	}
	
	/**
	 * Returns the first anonymous class expression found among the equivalent-classes axioms,
	 * which is the policy side of an axiom as saveToFile writes it; named classes are skipped.
	 * Returns null when there is no such expression, and callers then leave their state unchanged.
	 */
	public static OWLClassExpression extractPolicy(OWLOntology ontology){
    	for(OWLEquivalentClassesAxiom e : ontology.axioms(AxiomType.EQUIVALENT_CLASSES).collect(Collectors.toList())){
            for( OWLClassExpression ex: e.classExpressions().collect(Collectors.toList())) {
                if(ex.isAnonymous()){
                    return ex;
                }
            }
        }
        return null;
    }
	
	/**
	 * Reads integer bounds from the filler's facets and prints them as a closed range. Exclusive
	 * bounds are shifted to inclusive ones: min exclusive 5 and max exclusive 31 become 6 and 30,
	 * giving "From 6 to 30 days". A bound with no matching facet stays null and is printed as the
	 * text null.
	 */
	public static String constraintToString(OWLDataSomeValuesFrom constraint) {
        constraint.getProperty().asOWLDataProperty();
        // The filler must be a datatype restriction; any other data range makes this cast throw
        // ClassCastException.
        OWLDatatypeRestriction restriction = (OWLDatatypeRestriction) constraint.getFiller();
        
        Integer minCard = null;
        Integer maxCard = null;
        
        for(OWLFacetRestriction facetRestrinction : restriction.facetRestrictionsAsList()) {
            OWLFacet facet = facetRestrinction.getFacet();
            
            // Facets other than the four cases below are ignored, and when a bound is given twice
            // the later facet overwrites the earlier one.
            switch(facet) {
            case MIN_INCLUSIVE:
                minCard = facetRestrinction.getFacetValue().parseInteger();
                break;
            	
            case MAX_INCLUSIVE:
                maxCard = facetRestrinction.getFacetValue().parseInteger();
                break;
                
            case MIN_EXCLUSIVE:
                minCard = facetRestrinction.getFacetValue().parseInteger() + 1;
                break;
                
            case MAX_EXCLUSIVE:
                maxCard = facetRestrinction.getFacetValue().parseInteger() - 1;
                break;
            }
        }
        
        String parsed = String.format("From %d to %d days", minCard, maxCard);
        
        return parsed;
    }
}
