package de.allezo.model.calculator;

import de.allezo.io.file.results.exporter.Chapter;
import de.allezo.io.file.results.exporter.ReportElement;
import de.allezo.model.calculator.CalcExecManager.Stage;
import de.allezo.model.graph.Graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Metadata that is required to calculate a specific data set.
 */
public class CalculationProfile {
	
	private static final Logger log = Logger.getLogger( CalculationProfile.class );
	
	
	private String name;
	private ArrayList<ReportElement> desiredReportElements;
	private boolean[] desired;
	private boolean[] required;
	

	
	
	/** mandatory elements that are always calculated */
	private final ArrayList<CalculationElement> mandatoryElements_ = new ArrayList<CalculationElement>();
	
	private static final CalculationElement[] defaultMandatoryElements = { CalculationElement.Weights, CalculationElement.Loadings, CalculationElement.DirEff, CalculationElement.RSq}; 
	
	private int numDesired;
	private int numRequired;
	
	private List<CalculationElement> calcOrder;
	
	/**
	 * Maps calculation elements to the elements whose unmet preconditions prevent them from being calculated.
	 * Thus this map is used to check if something can be calculated and to find the element that can't be calculated (e.g. a data element that is not available, like age)
	 */
	private final HashMap<CalculationElement, ArrayList<CalculationElement>> unmetPreconditionDependency;
	
	
	public static CalculationProfile DEFAULT = new CalculationProfile( "Default", ReportElement.DesignMatrix,
																	   ReportElement.IterationHistory,
																	   ReportElement.OrigIndicatorScores,
																	   ReportElement.StdIndicatorScores,
																	   ReportElement.B_InterConstructCorrelationTValue);
	public static CalculationProfile COMPLETE = new CalculationProfile( "Complete", true );
	
	/**
	 * Starts with every report element desired and clears each one passed in. DEFAULT therefore
	 * desires all report elements except the five it names.
	 */
	public CalculationProfile( final String name, ReportElement... elements ) {
		this.name = name;
		boolean desired[] = new boolean[ReportElement.values().length];
		Arrays.fill( desired, true );
		for ( ReportElement e : elements ) {
			desired[e.ordinal()] = false;
		}
		setDesiredReportElements( desired );
		setMandatoryElements( defaultMandatoryElements );
		unmetPreconditionDependency = new HashMap<CalculationElement, ArrayList<CalculationElement>>();
	}
	
	/**
	 * Every report element gets the same flag. COMPLETE passes true, while the extract methods
	 * pass false so they start empty and then fill in.
	 */
	public CalculationProfile( final String name, boolean defaultValue ) {
		this.name = name;
		boolean desired[] = new boolean[ReportElement.values().length];
		Arrays.fill( desired, defaultValue );
		setDesiredReportElements( desired );
		setMandatoryElements( defaultMandatoryElements );
		unmetPreconditionDependency = new HashMap<CalculationElement, ArrayList<CalculationElement>>();
	}
	
	/**
	 * Keeps the given list object itself, so later changes to it by the caller show in
	 * isDesired(ReportElement).
	 */
	public CalculationProfile( final ArrayList<ReportElement> elements, final String name ) {
		this.name = name;
		this.desiredReportElements = elements;
		setDesiredReportElements( desiredReportElements );
		setMandatoryElements( defaultMandatoryElements );
		unmetPreconditionDependency = new HashMap<CalculationElement, ArrayList<CalculationElement>>();
	}
	
	
	
	/**
	 * The copy constructor computes required with the default mandatory elements.
	 * setMandatoryElements then replaces the list and recomputes required and the counts.
	 */
	public CalculationProfile clone() {
		final CalculationProfile clone = new CalculationProfile(new ArrayList<ReportElement>( desiredReportElements), name );
		final Set<CalculationElement> unmetSet = unmetPreconditionDependency.keySet();
		for ( CalculationElement e : unmetSet ) {
			log.debug( "cloning with missing dependency "+e );
			ArrayList<CalculationElement> copy = new ArrayList<CalculationElement>( unmetPreconditionDependency.get( e ) );
			clone.unmetPreconditionDependency.put( e, copy );
		}
		CalculationElement[] listOfMandatoryElements = new CalculationElement[0];
		listOfMandatoryElements = mandatoryElements_.toArray( listOfMandatoryElements );
		clone.setMandatoryElements( listOfMandatoryElements );
		return clone;
	}
	
	public void setName( String name ) {
		this.name = name;
	}
	
	/**
	 * Index i stands for ReportElement.values()[i]; an array longer than that enum throws.
	 */
	public void setDesiredReportElements( boolean[] desRepEl ) {
		ArrayList<ReportElement> elements = new ArrayList<ReportElement>();
		for ( int i=0; i<desRepEl.length; i++ ) {
			if ( desRepEl[i] ) {
				ReportElement e = ReportElement.values()[i];
				elements.add( e );
			}
		}
		setDesiredReportElements( elements );
	}
	
	/**
	 * Marks every calculation element contained in any listed report element, then recomputes
	 * required.
	 */
	public void setDesiredReportElements( ArrayList<ReportElement> elements ) {
		this.desiredReportElements = elements;
		final boolean[] desCalEl = new boolean[CalculationElement.values().length];
		for ( ReportElement e : elements ) {
			for ( CalculationElement cel : e.elements ) {
				desCalEl[cel.ordinal()] = true;
			}
		}
		setDesiredElements( desCalEl );
	}
	

	/**
	 * Triggers the necessary calculation of the elements denoted in "desired" plus all their dependencies
	 * @param desired		boolean array of desired calculation elements
	 */
	private void setDesiredElements( boolean[] desired ) {
		this.desired = desired;
		// calculate required elements
		numRequired = 0;
		numDesired = 0;
		final CalculationElement values[] = CalculationElement.values();
		required = new boolean[values.length];
		for ( CalculationElement e : values ) {
			// During construction the mandatory list is still empty here; every constructor sets
			// it after the desired elements, and setMandatoryElements then calls this again.
			if ( desired[e.ordinal()] || isMandatoryElement( e ) ) {
				numDesired++;
				enable( e, required );
			}
		}
	}
	
	/**
	 * Set mandatory elements that are always calculated
	 * @param elements
	 */
	public void setMandatoryElements( CalculationElement[] elements ) {
		mandatoryElements_.clear();
		for ( CalculationElement element : elements ) {
			mandatoryElements_.add( element );
		}
		setDesiredElements( desired );
	}
	
	/**
	 * Set mandatory elements that are always calculated
	 * @param elements
	 */
	public void setMandatoryElements( ArrayList<CalculationElement> elements ) {
		mandatoryElements_.clear();
		for ( CalculationElement element : elements ) {
			mandatoryElements_.add( element );
		}
		setDesiredElements( desired );
	}
	
	/**
	 * Check if the given element is mandatory
	 * @param e
	 * @return
	 */
	public boolean isMandatoryElement( CalculationElement e ) {
		return mandatoryElements_.contains( e );
	}
	
	/**
	 * Creates a profile containing every iterative {@link CalculationElement} that the required bootstrap evaluation elements need.
	 * @return Bootstrap profile
	 */
	public CalculationProfile extractBootstrapProfile() {
		// Flags are written straight into bp.desired and turned into required by the
		// setDesiredElements call below.
		final CalculationProfile bp = new CalculationProfile( this.name+" Bootstrap profile", false );
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( e.getStage() == Stage.BSEvaluation && required[e.ordinal()] ) {
				// set all "Iterative" data elements that the following evaluator element needs
				final Stack<CalculationElement> explore = new Stack<CalculationElement>();
				explore.push( e );
				while ( !explore.isEmpty() ) {
					final CalculationElement elem = explore.pop();
					// The walk stops at Iterative elements. Elements of stages other than
					// BSEvaluation and Iterative are neither marked nor expanded.
					if ( elem.getStage() == Stage.Iterative ) {
						bp.desired[elem.ordinal()] = true;
					} else if ( elem.getStage() == Stage.BSEvaluation ){
						for ( CalculationElement req : elem.getRequires() ) {
							explore.push( req );
						}
						for ( CalculationElement req : elem.getRequiresBS() ) {
							explore.push( req );
						}
					}
					
				}
			}
		}
		bp.setMandatoryElements( mandatoryElements_ );
		bp.setDesiredElements( bp.desired );//calculates required
		
		return bp;
	}
	
	/**
	 * Creates a profile containing every iterative {@link CalculationElement} that the required elements of the given stage need.
	 * @param stage	SRMR evaluation stage
	 * @return SRMR profile
	 */
	public CalculationProfile extractSRMRProfile(final Stage stage) {
		final CalculationProfile bp = new CalculationProfile( this.name+" SRMR profile ("+stage+")", false );
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( e.getStage() == stage && required[e.ordinal()] ) {
				// set all "Iterative" data elements that the following evaluator element needs
				final Stack<CalculationElement> explore = new Stack<CalculationElement>();
				explore.push( e );
				while ( !explore.isEmpty() ) {
					final CalculationElement elem = explore.pop();
					// The walk follows only the given stage and marks Iterative elements. Other
					// stages end the branch.
					if ( elem.getStage() == Stage.Iterative ) {
						bp.desired[elem.ordinal()] = true;
					} else if ( elem.getStage() == stage ){
						for ( CalculationElement req : elem.getRequires() ) {
							explore.push( req );
						}
						for ( CalculationElement req : elem.getRequiresSRMR() ) {
							explore.push( req );
						}
					}
					
				}
			}
		}
		bp.setMandatoryElements( mandatoryElements_ );
		bp.setDesiredElements( bp.desired );//calculates required
		
		return bp;
	}
	
	/**
	 * Creates a profile containing every {@link CalculationElement} required to calculate the
	 * Jigsaw accuracy.
	 * @return Jigsaw profile
	 */
	public CalculationProfile extractJigsawProfile() {
		final CalculationProfile jp = new CalculationProfile( this.name+" Jigsaw profile", false );
		
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( e.getStage() == Stage.BSEvaluation && required[e.ordinal()] ) {
				// Only direct JS requirements are taken, with no transitive walk. Mandatory
				// elements stay the constructor defaults.
				for ( CalculationElement r : e.getRequiresJS() ) {
					if ( r.getStage() == Stage.Iterative ) {
						jp.desired[r.ordinal()] = true;
					}
				}
			}
		}
		jp.setDesiredElements( jp.desired );
		
		return jp;
	}
	
	/**
	 * Creates a profile containing every iterative {@link CalculationElement} that the desired elements need.
	 * @return			Iterative profile
	 */
	public CalculationProfile extractIterativeProfile() {
		final CalculationProfile ip = new CalculationProfile( this.name+" Iterative profile", false );
		
		for ( CalculationElement e : CalculationElement.values() ) {
			// Starts from desired, not required. It follows only the plain Requires lists, through
			// any stage, until it reaches Iterative elements.
			if ( desired[e.ordinal()] ) {
				final Stack<CalculationElement> explore = new Stack<CalculationElement>();
				explore.push( e );
				while ( !explore.isEmpty() ) {
					final CalculationElement elem = explore.pop();
					if ( elem.getStage() == Stage.Iterative ) {
						ip.desired[elem.ordinal()] = true;
					} else {
						for ( CalculationElement req : elem.getRequires() ) {
							explore.push( req );
						}
					}
				}
			}
		}
		ip.setMandatoryElements( mandatoryElements_ );
		ip.setDesiredElements( ip.desired );//calculates required
		
		return ip;
	}
		
	
	/**
	 * Creates a profile containing the desired bootstrap evaluation elements.
	 * @return			Bootstrap evaluation profile
	 */
	public CalculationProfile extractBSEProfile() {
		final CalculationProfile bep = new CalculationProfile( this.name+" Bootstrap Evaluation Profile", false );
		
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( e.getStage() == Stage.BSEvaluation ) {
				if ( desired[e.ordinal()] ) {
					bep.desired[e.ordinal()] = true;
				}
			}
		}
		bep.setMandatoryElements( mandatoryElements_ );
		bep.setDesiredElements( bep.desired );//calculates required

		return bep;
	}
	
	/**
	 * Creates a profile containing the desired elements of the given SRMR evaluation stage.
	 * @param stage		SRMR evaluation stage
	 * @return			SRMR evaluation profile
	 */
	public CalculationProfile extractSRMREProfile(final Stage stage) {
		final CalculationProfile bep = new CalculationProfile( this.name+" SRMR Evaluation Profile ("+stage+")", false );
		
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( e.getStage() == stage ) {
				if ( desired[e.ordinal()] ) {
					bep.desired[e.ordinal()] = true;
				}
			}
		}
		bep.setMandatoryElements( mandatoryElements_ );
		bep.setDesiredElements( bep.desired );//calculates required
		
		return bep;
	}
	
	/**
	 * Enables a calculation element and all required elements
	 * @param e
	 * @param required	Array of required calc elements for which the flag requires is set.
	 */
	private void enable( CalculationElement e, boolean[] required ) {
		// The flag is set only after the requirements are enabled. So the dependency graph must be
		// acyclic, or this recursion does not end. The early return keeps a shared dependency from
		// being counted twice.
		if ( required[e.ordinal()] ) {
			return;
		} else {
			// enable all required calculation elements
			for ( final ArrayList<CalculationElement> al : new ArrayList[] { e.getRequires(), e.getRequiresBS(), e.getRequiresJS(), e.getRequiresSRMR() } ) {
				for ( CalculationElement r : al ) {
					enable( r, required );
				}
			}
			
			// Set once per element, so numRequired counts each required element exactly once.
			required[e.ordinal()] = true;
			numRequired++;
		}
	}
	
	/**
	 * Check if a {@link CalculationElement} should be calculated.
	 * @param e	calculation element
	 * @return	true if it is set to be calculated
	 */
	public boolean isDesired( CalculationElement e ) {
		return desired[e.ordinal()];
	}
	
	/**
	 * Returns the number of elements that are explicitly wanted.
	 * @return
	 */
	public int getNumDesired() {
		return numDesired;
	}
	
	
	/**
	 * Returns the number of calculation elements that are required to fulfill the calculator's duties.<br />
	 * These calculations are triggered manually or due to their position in the "Requires" list<br />
	 * of another calculation element.
	 * @return	Number of elements that needed to be computed in total.
	 */
	public int getNumRequired() {
		return numRequired;
	}
	
	/**
	 * Returns the number of calculation elements that are required to fulfill the calculator's duties.<br />
	 * These calculations are triggered manually or due to their position in the "Requires" list<br />
	 * of another calculation element.<br />
	 * This method only considers {@link CalculationElement} that are calculated at a specific stage.
	 * @return	Number of elements that needed to be computed in total.
	 */
	public int getNumRequired( final Stage stage ) {
		int count = 0;
		for ( CalculationElement e : CalculationElement.values() ) {
			if ( required[e.ordinal()] && e.getStage() == stage ) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns the name of the calculator profile
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Resets the calculation order and determines it anew. In the process all calculation elements are checked for their preconditions
	 * on the given graph; elements depending on unmet preconditions are recorded.
	 */
	public void calculateOrder( final Graph g ) {
		// Schedules elements in dependency order: an element enters the stack once all its
		// requirement counters reach zero.
		final int numElements = CalculationElement.values().length;
		unmetPreconditionDependency.clear();
		calcOrder = new ArrayList<CalculationElement>();
		
		final Stack<CalculationElement> possible = new Stack<CalculationElement>();
		final int numRequirements[] = new int[numElements];		// Number of unsatisfied requirements for the calculation element
		for ( CalculationElement e : CalculationElement.values() ) {
			// An element becomes possible only after every one of its four requirement lists has
			// been counted down through getAllows of its predecessors. So each Allows list must
			// mirror the requirement lists, or the element is never scheduled.
			numRequirements[e.ordinal()] = e.getRequires().size() + e.getRequiresBS().size() + e.getRequiresJS().size() + e.getRequiresSRMR().size();
			if ( required[ e.ordinal() ] && numRequirements[e.ordinal()] == 0 ) {
				possible.push( e );
			}
		}
		
		
		final boolean[] calculated = new boolean[numElements];
		// get all elements that can be calculated
		while ( !possible.isEmpty() ) {
			final CalculationElement e = possible.pop();
			// A failing element is not added and does not decrement its Allows counters. Its
			// dependents therefore never reach zero and stay out of calcOrder. An element already
			// recorded by an earlier spread is treated the same way.
			if ( !e.preconditionFulfilled( g ) || unmetPreconditionDependency.containsKey( e ) ) {
				spreadUnmetPrecondition( e, e );
			} else {
				// put allowed calculation elements on the stack
				for ( CalculationElement a : e.getAllows() ) {
					numRequirements[a.ordinal()]--;
					
					if ( required[a.ordinal()] && numRequirements[a.ordinal()] == 0 ) {
						possible.push( a );
					} else if ( numRequirements[a.ordinal()] < 0 ) {
						log.error( "SEVERE: Inconsistent dependencies. \n"+a+" has more Allows than Requres" );
					}
				}
				
				// make calculation element ready for calculation (if not yet done)
				if ( !calculated[e.ordinal()] ) {
					calculated[e.ordinal()] = true;
					calcOrder.add(e);
				}
			}
		}
		
	}

	/**
	 * Spread the knowledge that something can't be calculated up the dependencies of that element
	 * @param e
	 */
	private void spreadUnmetPrecondition( final CalculationElement e, final CalculationElement origin ) {
		// Walks up the Allows chain recursively and adds origin once per path reached. The lists
		// can therefore hold the same origin several times.
		for ( CalculationElement a : e.getAllows() ) {
			final ArrayList<CalculationElement> missing;
			if ( unmetPreconditionDependency.containsKey( a ) ) {
				missing = unmetPreconditionDependency.get( a );
			} else {
				missing = new ArrayList<CalculationElement>();
			}
			missing.add( origin );
			unmetPreconditionDependency.put( a, missing );
			spreadUnmetPrecondition( a, origin );
		}
	}
	
	public boolean hasUnmetPreconditionDependencies( CalculationElement e ) {
		return unmetPreconditionDependency.containsKey( e );
	}
	
	/**
	 * Returns null for an element without unmet dependencies.
	 */
	public ArrayList<CalculationElement> getUnmetPreconditionDependencies( CalculationElement e ) {
		return unmetPreconditionDependency.get( e );
	}
	
	/**
	 * Returns a list of {@link CalculationElement} in the order in which they are to be calculated.
	 * @return
	 */
	public List<CalculationElement> getCalculationOrder() {
		log.debug("Calculation order:");
		log.debug(calcOrder);
		return calcOrder;
	}
	
	
	public String toString() {
		return name;
	}
	
	public static ArrayList<CalculationProfile> getDefaultSet() {
		ArrayList<CalculationProfile> l  = new ArrayList<CalculationProfile>();
		l.add(DEFAULT);
		l.add( COMPLETE );
		return l;
	}
	
	public boolean isDesired( ReportElement e ) {
		return desiredReportElements.contains(e);
	}
	
	public boolean isDesired( Chapter c ) {
		for ( ReportElement e : c.elements ) {
			if ( isDesired( e ) )  {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean equals( Object o ) {
		if ( !(o instanceof CalculationProfile) ) {
			return false;
		} else {
			final CalculationProfile c = (CalculationProfile)o;
			if ( !name.equals( c.name ) ) {
				return false;
			} else if ( desired.length != c.desired.length ) {
				return false;
			} else {
				for ( int i=0; i<desired.length; i++ ) {
					if ( desired[i] != c.desired[i] ) {
						return false;
					}
				}
				return true;
			}
		}
	}
	
	

	
}
