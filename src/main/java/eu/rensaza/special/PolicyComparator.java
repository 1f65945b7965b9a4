package eu.rensaza.special;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.expression.OWLEntityChecker;
import org.semanticweb.owlapi.expression.ShortFormEntityChecker;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom;
import org.semanticweb.owlapi.model.OWLDatatypeRestriction;
import org.semanticweb.owlapi.model.OWLFacetRestriction;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.reasoner.Node;
import org.semanticweb.owlapi.reasoner.NodeSet;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.util.BidirectionalShortFormProvider;
import org.semanticweb.owlapi.util.BidirectionalShortFormProviderAdapter;
import org.semanticweb.owlapi.util.ShortFormProvider;
import org.semanticweb.owlapi.util.SimpleShortFormProvider;
import org.semanticweb.owlapi.util.mansyntax.ManchesterOWLSyntaxParser;

/**
 * Compares a business policy with a consent policy role by role, asking the reasoner about
 * subsumption and disjointness, and proposes corrections for roles that do not comply.
 */
public class PolicyComparator {

	private final OWLOntology ontology;
	private final OWLReasoner reasoner;
	private final OWLOntologyManager manager;
	private final OWLDataFactory dataFactory;

	private ManchesterOWLSyntaxParser parser;

	private String[] rolesToCompare;

	/**
	 * Constructor comparing policies on the given rolesToCompare[]
	 * 
	 * @param ontology:       the ontology containing the policies (possibly
	 *                        important ontologies must be imported)
	 * @param reasoner:       a link to the reasoner that works with the ontology
	 *                        given as first parameter
	 * @param rolesToCompare: the roles on which the policies are compared
	 */
	public PolicyComparator(OWLOntology ontology, OWLReasoner reasoner, String[] rolesToCompare) {
		this.ontology = ontology;
		this.reasoner = reasoner;
		this.manager = ontology.getOWLOntologyManager();
		this.dataFactory = manager.getOWLDataFactory();

		// The parser resolves plain short names such as hasData against every ontology in the
		// imports closure, so policy strings need no prefixes.
		this.parser = OWLManager.createManchesterParser();
		parser.setDefaultOntology(ontology);

		ShortFormProvider shortFormProvider = new SimpleShortFormProvider();
		BidirectionalShortFormProvider bidiShortFormProvider = new BidirectionalShortFormProviderAdapter(manager,
				ontology.importsClosure().collect(Collectors.toSet()), shortFormProvider);
		OWLEntityChecker entityChecker = new ShortFormEntityChecker(bidiShortFormProvider);

		parser.setOWLEntityChecker(entityChecker);

		this.rolesToCompare = rolesToCompare;
	}

	/**
	 * @param businessPolicy: a, non-empty, disjunction of conjunctions of fields
	 *                        representing the policy of the controller of a given
	 *                        data set
	 * @param consentPolicy:  a, non-empty, disjunction of conjunctions of fields
	 *                        representing the policy from which a subject has given
	 *                        consent on the use of their personal data
	 * @return: a full report of the comparison between the two policies
	 */
	public FullReport compareFullUsagePolicies(OWLClassExpression businessPolicy, OWLClassExpression consentPolicy) {

		FullReport fullReport = new FullReport(businessPolicy, consentPolicy);

		// Each business disjunct is compared with consent disjuncts in turn until one is
		// compliant; every comparison made is logged, including the compliant one.
		for (OWLClassExpression businessSimpleConcept : businessPolicy.asDisjunctSet()) {
			GDPRPolicy controller = new GDPRPolicy(businessSimpleConcept);
			nextType: for (OWLClassExpression subjectSimpleConcept : consentPolicy.asDisjunctSet()) {
				GDPRPolicy consent = new GDPRPolicy(subjectSimpleConcept);

				ComparisonLog result = compareSimpleUsagePolicies(controller, consent);
				// Corrections are computed before the log is stored, so every stored comparison
				// already carries its proposed corrections.
				correctPolicy(result);
				fullReport.addComparison(result);

				// The break only ends the consent loop for the current business disjunct; the next
				// business disjunct starts again from the first consent disjunct.
				if (result.getComplianceLevel() == ComplianceLevel.COMPLIANT) {
					// optimization
					// if controller is compliant with respect to consent
					// do not consider the other parts of the consent policy
					break nextType;
				}
			}
		}

		return fullReport;
	}

	public FullReport compareFullUsagePoliciesFromManchesterStrings(String businessPolicy, String consentPolicy) {
		// Both strings are parsed before any comparison, so a parse error in either one throws
		// before the report is built.
		OWLClassExpression c = parser.parseClassExpression(businessPolicy);
		OWLClassExpression d = parser.parseClassExpression(consentPolicy);
		return compareFullUsagePolicies(c, d);
	}

	/**
	 * @param controller: a conjunction of fields representing the policy of the
	 *                    controller of a given data set
	 * @param subject:    a conjunction of fields representing the policy of a
	 *                    subject from which she has given consent on the use of her
	 *                    personal data
	 * @return a comparison report (log) between the two simple policies
	 */
	private ComparisonLog compareSimpleUsagePolicies(GDPRPolicy controller, GDPRPolicy subject) {

		ComparisonLog result = new ComparisonLog(controller, subject);

		// Both policies must use each duration form the same way, either both or neither;
		// otherwise the log is marked incompatible and no role is compared.
		if (!(controller.containsDurationInDays() == subject.containsDurationInDays())
				|| !(controller.containsHasDuration() == subject.containsHasDuration())) {
			// DurationInDays needs a Integer as data property filler
			// meanwhile HasDuration needs a class object
			result.setIncompatibility();
			return result;
		}

		// Role results are added in the order of rolesToCompare, and every role must have a filler
		// in both policies.
		for (String role : rolesToCompare) {

			ComplianceLevel incompatibilityLevel = extractAndCompareFillers(controller, subject, role);

			result.addConceptsComparison(role, incompatibilityLevel);
		}
		return result;

	}

	/**
	 * 
	 * Extracts business and consent policy fillers by a given role
	 * 
	 * @param business: the business policy
	 * @param subject:  the consent policy
	 * @param role:     identifier of the role to compare
	 * @return the compliance level of the business filler with respect to the
	 *         consent filler, ComplianceLevel.INCOMPATIBLEPOLICIES if the fillers
	 *         are of types that cannot be compared
	 * @throws MalformedPolicyException when, in either one of the policies, the
	 *                                  role does not have filler yet
	 */
	private ComplianceLevel extractAndCompareFillers(GDPRPolicy business, GDPRPolicy subject, String role) {

		OWLClassExpression businessFiller = business.getRoleFiller(role);
		OWLClassExpression subjectFiller = subject.getRoleFiller(role);

		// TODO: generalize role values types to do code cleaning (evaluate
		// extraction and compare method for different role types)

		if (businessFiller != null && subjectFiller != null) {
			// Data ranges are compared only with data ranges and class concepts only with class
			// concepts; any mixed pair is INCOMPATIBLEPOLICIES.
			if (businessFiller instanceof OWLDataSomeValuesFrom && subjectFiller instanceof OWLDataSomeValuesFrom) {
				return compareRanges(businessFiller, subjectFiller);
			}

			if ((businessFiller instanceof OWLClass || businessFiller instanceof OWLObjectIntersectionOf)
					&& ((subjectFiller instanceof OWLClass || subjectFiller instanceof OWLObjectIntersectionOf))) {

				return compareSubconcepts(businessFiller, subjectFiller);
			}

			return ComplianceLevel.INCOMPATIBLEPOLICIES;

		} else {
			// A filler missing on either side aborts the whole comparison rather than scoring that
			// one role.
			throw new MalformedPolicyException("Policy field '" + role + "' is missing! All fields are mandatory!");
		}
	}

	/**
	 * Checks run from strongest to weakest: containment, then disjointness, then overlap, so the
	 * first match decides the level.
	 */
	public ComplianceLevel compareSubconcepts(OWLClassExpression businessExpr, OWLClassExpression consentExpr) {
		OWLAxiom axiom = dataFactory.getOWLSubClassOfAxiom(businessExpr, consentExpr);
		boolean result;
		result = reasoner.isEntailed(axiom);
		if (result) {
			return ComplianceLevel.COMPLIANT;
		}
		axiom = dataFactory.getOWLDisjointClassesAxiom(businessExpr, consentExpr);
		result = reasoner.isEntailed(axiom);
		if (result) {
			return ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE;
		}

		OWLClassExpression intersection = dataFactory.getOWLObjectIntersectionOf(businessExpr, consentExpr);
		// Only direct subclasses are requested; a set holding just owl:Nothing means no named
		// class lies in the overlap.
		NodeSet<OWLClass> subclasses = reasoner.getSubClasses(intersection, true);

		if (!subclasses.isEmpty() && !subclasses.isBottomSingleton()) {
			return ComplianceLevel.NOTCOMPLIANT_CORRECTABLE;
		} else {
			// Consent contained in business counts as correctable even when no named class lies in
			// the overlap.
			axiom = dataFactory.getOWLSubClassOfAxiom(consentExpr, businessExpr);

			if (result = (reasoner.isEntailed(axiom))) { // redundant check
				return ComplianceLevel.NOTCOMPLIANT_CORRECTABLE;
			}

		}
		// Reached when the concepts overlap but no named class or containment explains the
		// overlap.
		return ComplianceLevel.NOTCOMPLIANT_UNKNOWNCORRECTION;
	}

	/**
	 * Unlike compareSubconcepts, this never returns NOTCOMPLIANT_UNKNOWNCORRECTION: any range that
	 * is neither contained nor disjoint counts as correctable.
	 */
	public ComplianceLevel compareRanges(OWLClassExpression businessExpr, OWLClassExpression consentExpr) {
		OWLAxiom axiom = dataFactory.getOWLSubClassOfAxiom(businessExpr, consentExpr);
		boolean result;

		result = reasoner.isEntailed(axiom);
		if (result) {
			return ComplianceLevel.COMPLIANT;
		}

		// Argument order is reversed compared with compareSubconcepts; disjointness is symmetric,
		// so the result is the same.
		axiom = dataFactory.getOWLDisjointClassesAxiom(consentExpr, businessExpr);
		result = reasoner.isEntailed(axiom);
		if (result) {
			return ComplianceLevel.NOTCOMPLIANT_NOTCORRECTABLE;
		}

		return ComplianceLevel.NOTCOMPLIANT_CORRECTABLE;
	}

	/**
	 * 
	 * Private method, it calls the correctSubconcept and correctRange methods
	 * and adds the corrections to the given log
	 * 
	 * @param policy: the policy to correct
	 */
	private void correctPolicy(ComparisonLog policy) {
		Set<OWLObject> conceptCorrectionSet = null;
		OWLObject rangeCorrection = null;

		OWLClassExpression businessExpr;
		OWLClassExpression consentExpr;

		// Levels are read back from the log, so compareSimpleUsagePolicies must have filled it
		// before this runs.
		for (Map.Entry<String, ComplianceLevel> entry : policy.getResultLevelsEntrySet()) {
			String key = entry.getKey();
			ComplianceLevel level = entry.getValue();

			businessExpr = policy.getBusinessGDPRPolicy().getRoleFiller(key);
			consentExpr = policy.getConsentGDPRPolicy().getRoleFiller(key);

			if ((businessExpr instanceof OWLClass || businessExpr instanceof OWLObjectIntersectionOf)
					&& (consentExpr instanceof OWLClass || consentExpr instanceof OWLObjectIntersectionOf)) {
				conceptCorrectionSet = correctSubconcept(businessExpr, consentExpr, level);
				if (conceptCorrectionSet != null) {
					for (OWLObject correction : conceptCorrectionSet) {
						policy.addConceptCorrection(key, correction);
					}
				}
			} else {
				// Mixed filler kinds match neither branch and get no correction.
				if (businessExpr instanceof OWLDataSomeValuesFrom && consentExpr instanceof OWLDataSomeValuesFrom) {
					rangeCorrection = correctRange(businessExpr, consentExpr, level);
					policy.addConceptCorrection(key, rangeCorrection);
				}
			}
		}
	}

	/**
	 * Given two concepts, it can propose one correction at the time. Possible
	 * corrections are:
	 * 
	 * <ul>
	 * <li>ComplianceLevel.NOTCOMPLIANT_CORRECTABLE:
	 * <ul>
	 * <li>if business is a subclass of consent, it proposes consent. <br>
	 * Example: <br>
	 * Business concept: C1 some (C2)<br>
	 * Consent concept: D1 some (D2 and D3 and D4)<br>
	 * D2, D3 and D4 must be classes, thus (D2 and D3 and D4) is an
	 * intersection<br>
	 * (Security subclassOf AnyLegalBasis and subclassOf (
	 * Authentication or Authorization) and subclassOf Authorization)<br>
	 * Business is then a subclass of Consent if its class items (D2, D3 and D4)
	 * are not anonymous classes, <br>
	 * thus an entity may not contain anonymous classes OR (not better)<br>
	 * Consent concept: D1 some (({D2} or {name1}) or ({D3} or {name2}) or ({D4} or
	 * {name3}))<br>
	 * </li>
	 * <li>otherwise, if consent is a subclass of business, it generates the
	 * consent concept. Example: <br>
	 * Business concept: C1 some (C2 or C3)<br>
	 * Consent concept: D1 some (D2)<br>
	 * D2 may not be disjoint with C2. <br>
	 * Thus D2 is fit to become the consent correction.<br>
	 * </li>
	 * <li>finally, if the intersection between business and consent is NOT empty
	 * <br>
	 * Considering the previous example, if D2 is disjoint with C2, thus the
	 * intersection is empty, <br>
	 * it generates the business&consent intersection. (so, proposing to add or
	 * change into consent concept) <br>
	 * thus, in any case, something is suggested.<br>
	 * Example: <br>
	 * Business concept: C1 some (C2 or C3) <br>
	 * Consent concept: D1 some (D2 or D3)<br>
	 * D2&D3 is the first correction to try
	 * </li>
	 * </ul>
	 * </li>
	 * <li>ComplianceLevel.NOTCOMPLIANT_UNKNOWNCORRECTION: a complex field contains
	 * both class entities and anonymous data, thus the engine can only propose the
	 * answer C2&C3, which for class concepts mean their intersection (i.e.: {C2 and
	 * C3}); while for anonymous concepts it mean an overriding (i.e.: either the C2
	 * value fills the role (if numbers, scalars or codes) or a C3 definition
	 * overrides, replaces C2, (if classes or new anonymous classes).</li>
	 * </ul>
	 */
	public Set<OWLObject> correctSubconcept(OWLClassExpression businessExpr, OWLClassExpression consentExpr,
			ComplianceLevel compLevel) {
		// !!!!method to be corrected, relying too much on "real" corrections
		Set<OWLObject> result = null;
		OWLObject correction = null;
		OWLObjectIntersectionOf intersection = null;

		// COMPLIANT, NOTCOMPLIANT_NOTCORRECTABLE and INCOMPATIBLEPOLICIES fall through to default
		// and return null, which callers treat as no correction.
		switch (compLevel) {
			case NOTCOMPLIANT_CORRECTABLE:
				result = new HashSet<OWLObject>();
				intersection = dataFactory.getOWLObjectIntersectionOf(businessExpr, consentExpr);
				NodeSet<OWLClass> subclassesSet = reasoner.getSubClasses(intersection, true);

				// If consent is narrower than business, consent itself is the proposal; otherwise
				// the named classes directly below the overlap are proposed.
				OWLAxiom axiom = dataFactory.getOWLSubClassOfAxiom(consentExpr, businessExpr);
				if (reasoner.isEntailed(axiom)) {
					result.add(consentExpr);
				} else {
					// The set may stay empty when only owl:Nothing lies below the overlap.
					for (Node<OWLClass> subClass : subclassesSet) {
						if (!subClass.isBottomNode() && !subClass.getRepresentativeElement().isAnonymous()) {
							result.add(subClass.getRepresentativeElement());
						}
					}
				}
				break;
			case NOTCOMPLIANT_UNKNOWNCORRECTION:
				result = new HashSet<OWLObject>();
				intersection = dataFactory.getOWLObjectIntersectionOf(businessExpr, consentExpr);
				result.add(intersection);
				break;

			default:
				break;
		}
		return result;
	}

	public OWLObject correctRange(OWLClassExpression businessExpr, OWLClassExpression consentExpr,
			ComplianceLevel compLevel) {
		// These casts assume both fillers are data someValuesFrom restrictions whose filler is a
		// datatype restriction; anything else throws ClassCastException.
		OWLDataSomeValuesFrom cData = (OWLDataSomeValuesFrom) businessExpr;
		OWLDataSomeValuesFrom dData = (OWLDataSomeValuesFrom) consentExpr;

		switch (compLevel) {
			case NOTCOMPLIANT_CORRECTABLE:
				// A lower bound missing from a restriction stays 0 and an upper bound stays
				// Integer.MAX_VALUE in the calculation below, so neither narrows the overlap.
				Integer cMin = 0, dMin = 0, cMax = Integer.MAX_VALUE, dMax = Integer.MAX_VALUE;
				OWLDatatypeRestriction restriction = (OWLDatatypeRestriction) cData.getFiller();
				// Only inclusive integer facets are accepted; an exclusive or any other facet on
				// either side throws MalformedPolicyException.
				for (OWLFacetRestriction facet : restriction.facetRestrictionsAsList()) {
					switch (facet.getFacet().getShortForm()) {
						case "minInclusive":
							cMin = facet.getFacetValue().parseInteger();
							break;
						case "maxInclusive":
							cMax = facet.getFacetValue().parseInteger();
							break;
						case "minExclusive":
						case "maxExclusive":
						default:
							throw new MalformedPolicyException("Range error, only '>=' and '<=' are supported!");
					}
				}
				restriction = (OWLDatatypeRestriction) dData.getFiller();
				for (OWLFacetRestriction facet : restriction.facetRestrictionsAsList()) {
					switch (facet.getFacet().getShortForm()) {
						case "minInclusive":
							dMin = facet.getFacetValue().parseInteger();
							break;
						case "maxInclusive":
							dMax = facet.getFacetValue().parseInteger();
							break;
						case "minExclusive":
						case "maxExclusive":
						default:
							throw new MalformedPolicyException("Range error, only '>=' and '<=' are supported!");
					}
				}
				// The correction is the overlap of both ranges. For example, business [>= 6, <=
				// 30] and consent [>= 10, <= 25] give [>= 10, <= 25].
				Integer minCorrection = Integer.max(cMin, dMin);
				Integer maxCorrection = Integer.min(cMax, dMax);
				OWLDatatypeRestriction newRestriction = dataFactory.getOWLDatatypeMinMaxInclusiveRestriction(minCorrection,
						maxCorrection);
				// The property comes from the business side; the consent property is not checked
				// against it.
				OWLDataSomeValuesFrom correction = dataFactory
						.getOWLDataSomeValuesFrom(cData.getProperty(), newRestriction);
				return correction;

			default:
				break;
		}

		return null;

	}

	public OWLClassExpression parseManchesterStringIntoOWLCE(String expression) {
		return parser.parseClassExpression(expression);
	}

}
