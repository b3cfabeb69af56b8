package de.allezo.model.calculator;

import de.allezo.gui.util.ProgressMonitor;
import de.allezo.model.Model;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ejml.factory.SingularMatrixException;

/**
 * A calculator object that executes its respective {@link Model}.<br />
 * How the calculation process takes place is defined within the inheriting class.
 */
public abstract class Calculator {
	
	private static final Logger log = Logger.getLogger(Calculator.class);

	protected CalculatorSettings settings;
	
	/** result store */
	protected final Result result;

	/** The calculation profile used to calculate the model */
	protected CalculationProfile profile;

	/** Monitors the calculation progress */
	protected ProgressMonitor monitor;
	
	/** Tells whether this calculator was aborted */
	protected boolean isAborted 		= false;
	
	/** If true the result is sealed with the profile on completion */
	protected boolean sealOnCompletion = false;
	
	protected Model model_ = null;
	
	/**
	 * An object that can create a result for another uninitialized {link CalculationElement}.
	 *
	 */
	public static abstract class MiniCalculator {
		
		protected Map<CalculationElement, AdvMatrix> required;
		protected Map<CalculationElement, AdvMatrix[]> requiredBS;
		protected Map<CalculationElement, AdvMatrix[]> requiredJS;
		protected Map<CalculationElement, AdvMatrix[]> requiredSRMR;
		
		protected Model model_;
		
		public MiniCalculator(Model model) {
			required = new EnumMap<CalculationElement, AdvMatrix>(CalculationElement.class);
			requiredBS = new EnumMap<CalculationElement, AdvMatrix[]>(CalculationElement.class);
			requiredJS = new EnumMap<CalculationElement, AdvMatrix[]>(CalculationElement.class);
			requiredSRMR = new EnumMap<CalculationElement, AdvMatrix[]>(CalculationElement.class);
			model_ = model;
		}

		/**	Calculates the result. */
		public abstract void calculate();

		/**	@return The result of this calculation. */
		public abstract AdvMatrix getResult();

		/**
		 * Store a calculated result of another element in the cache of this calculator.
		 * @param e	{@link CalculationElement}
		 * @param m	Result
		 */
		public final void setResult(final CalculationElement e, final AdvMatrix m) {
			required.put(e, m);
		}

		/**
		 * Store bootstrap evaluation element results in the cache of this calculator.
		 * @param e		Describes the type of calculation
		 * @param mm	Contains all required calculation matrices for each bootstrap sample
		 */
		public final void setResultBS (final CalculationElement e, final AdvMatrix[] mm) {
			requiredBS.put(e, mm);
		}
		
		/**
		 * Store jigsaw evaluation element results in the cache of this calculator.
		 * @param e
		 * @param mm
		 */
		public final void setResultJS (final CalculationElement e, final AdvMatrix[] mm) {
			requiredJS.put(e, mm);
		}
		
		/**
		 * Store SRMR evaluation element results in the cache of this calculator.
		 * @param e
		 * @param mm
		 */
		public final void setResultSRMR (final CalculationElement e, final AdvMatrix[] mm) {
			requiredSRMR.put(e, mm);
		}
		
		

	}

	/**
	 * Creates a new Calculator.
	 *
	 * @param settings		 	Calculation settings.
	 * @param profile			The calculation profile used to calculate the model.
	 */
	protected Calculator(final CalculatorSettings settings, final CalculationProfile profile, final Result result, final Model model) {
		this.settings = settings;
		this.profile = profile;
		this.result = result;
		model_ = model;
	}
	
	
	
	
	/**
	 * Returns a cache of the calculated results
	 * @return
	 */
	public final Result getResult() {
		return result;
	}
	
	/**
	 * Set if the result is sealed when this calculator has finished calculations
	 * @param sealOnCompletion sealOnCompletion
	 */
	public void setSealOnCompletion( boolean sealOnCompletion ) {
		this.sealOnCompletion = sealOnCompletion;
	}
	
	
	/**
	 * Executed when the calculation is successfully completed.<br />
	 * If the result is sealed after completion depends on {@link #sealOnCompletion}
	 */
	protected abstract void onCompletion();
	
	
	/**
	 * Executed when the calculation is aborted.<br />
	 * A user can abort the calculation with {@link #abort()}
	 */
	protected abstract void onAbort();


	
	/**
	 * Marks this calculator as aborted; the calculation stops before the next element.
	 */
	public void abort() {
		this.isAborted = true; 
	}
	

	/**
	 * Changes the applied settings of the calculator.
	 * @param settings 
	 */
	public void setSettings(CalculatorSettings settings) {
		this.settings = settings;
	}

	/**
	 * Set the {@link ProgressMonitor} that is updated during the calculation.
	 * @param monitor		The {@link ProgressMonitor}
	 */
	public void setMonitor(ProgressMonitor monitor) {
		this.monitor = monitor;
	}


	/**
	 * Executes this calculator.
	 * @return true if all elements were calculated, false if aborted or a result was null.
	 * @throws SingularMatrixException 
	 */
	public boolean calculate() throws SingularMatrixException {
		final List<CalculationElement> order = profile.getCalculationOrder();
		Iterator<CalculationElement> iter = order.iterator();
		int i = 0;
		while (iter.hasNext()) {
			CalculationElement e = iter.next();
			log.debug("Calculating " + e);
			if (isAborted) {
				onAbort();
				return false;
			}
			final MiniCalculator c = getMiniCalculator(e, model_);
			prepareMiniCalculator( e, c );
			c.calculate();
			final AdvMatrix res = c.getResult();
			// Stops at the first null result. Results already stored stay in result, and
			// onCompletion and sealing are skipped.
			if ( res == null ) {
				log.debug( "\n\nResult for " + e + " is null.\n\n" );
				return false;
			}
			result.putResult( e , res );
			if ( monitor != null ) {
				// i is the number of elements finished before this one, so the first completed
				// element reports 0.
				monitor.setProgress( i );	
			}
			log.debug( e.toString() + ":" );
			log.debug( c.getResult() );
			i++;
		}

		// Sealing happens only after onCompletion and only when every element succeeded.
		onCompletion();
		if ( sealOnCompletion ) {
			result.seal( profile );
		}

		return true;
	}

	
	/**
	 * This is called when a calculation element's calculation is began.
	 * This implementation assigns all required calculation results to the mini calculator.
	 * @param e	{@link CalculationElement} whose calculation will take advantage of the mini calculator
	 * @param mc {@link MiniCalculator} for the calculation
	 */
	protected void prepareMiniCalculator( final CalculationElement e, final MiniCalculator mc ) {
		// Fills only the plain Requires cache. The BS, JS and SRMR caches are left for subclasses
		// to fill.
		for ( CalculationElement r : e.getRequires() ) {
			mc.setResult( r, result.getResult(r) );
		}
	}



	/**
	 * Returns an appropriate {@link MiniCalculator} that can generate the result for the specified model with the given {@link CalculationElement}.
	 * @param e Specifies the {@link CalculationElement} to be calculated.
	 * @param model {@link Model} to be calculated.
	 * @return {@link MiniCalculator} object.
	 */
	abstract protected MiniCalculator getMiniCalculator( final CalculationElement e, Model model );
	
	
	
	/**
	 * Returns the number of calculation elements required to calculate the model.
	 * This number only stands for the number of {@link CalculationElement}s in the calculation profile.
	 * @return	maximal number of calculations for this model
	 */
	protected int getMaxCount() {
		// Counts required elements of all stages, not only those in this calculator's order.
		return profile.getNumRequired();
	}
	

}
