package de.allezo.model.calculator;

import de.allezo.core.Session;
import de.allezo.gui.util.ProgressMonitor;
import de.allezo.model.CalculationData;
import de.allezo.model.MissingValueTreatment;
import de.allezo.model.Model;
import de.allezo.model.graph.Graph;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * Manages PLS calculations and, if necessary, associated bootstrap
 * calculations. Allows to execute multiple bootstrap calculations in parallel,
 * for which each thread/executor of this class executes a bootstrap calculation
 * by means of a {@link Calculator} object and stores the result.
 */
public class CalcExecManager {
	
	/**
	 * Shared by the manager and its inner executors, which log from worker threads.
	 */
	private static final Logger log = Logger.getLogger(CalcExecManager.class);
	
	// The dataset for the manager to process.
	protected CalculationData data;
	
	protected Graph graph;
	
	protected CalculatorType type;
	
	protected CalculatorSettings settings;
	
	protected ProgressMonitor monitor;
	
	protected CalculationProfile profile;
	
	protected MissingValueTreatment mvt;
	
	private int bootstrapConverged;
	
	/**
	 * Indexed by SAT_INDEX (0) and EST_INDEX (1), so the two SRMR stages keep separate counts.
	 */
	private final int[] srmrConverged = new int[2];
	
	private int bootstrapAttempts;
	
	private final int[] srmrAttempts = new int[2];
	
	protected boolean isAborted;
	
	/**
	 * Caps how many calculator threads may run at once. addCalculator blocks once this many are
	 * running.
	 */
	private static final int MAX_THREADS_AT_A_TIME = 8;
	
	/**
	 * Guards runningCalculators, which worker threads and abort() both touch.
	 */
	private final Semaphore listSem;
	
	/**
	 * Holds one permit per running calculator thread. A permit is taken in addCalculator and
	 * returned in CalcExecutor.run's finally block.
	 */
	private final Semaphore execSem;
	
	/**
	 * Serializes storeResult across worker threads, so the converged and attempt counters and the
	 * result slots change as one step.
	 */
	private final Semaphore resultSem;
	
	private final ArrayList<Calculator> runningCalculators;
	
	private final Model model_;
	
	/**
	 * Each value of this enumeration describes a main stage of a PLS
	 * calculation. In detail:
	 * <ul>
	 * <li>Iterative pertains to the iterative algorithm</li>
	 * <li>BSEvaluation pertains to the evaluation of the bootstrap samples</li>
	 * <li>SRMR_SAT pertains to the bootstrap based SRMR evaluation for the
	 * saturated model</li>
	 * <li>SRMR_EST pertains to the bootstrap based SRMR evaluation for the
	 * estimated model</li>
	 * </ul>
	 */
	public enum Stage {
		Iterative, BSEvaluation, SRMR_SAT, SRMR_EST
	}
	
	/**
	 * Index into srmrConverged and srmrAttempts for Stage.SRMR_SAT.
	 */
	private final int SAT_INDEX = 0;
	
	private final int EST_INDEX = 1;
	
	/**
	 * These strings describe different categories of the calculation processes,
	 * for which a percentage of calculations have to be performed. They are,
	 * for example, used for the display on the progress monitor (top label).
	 * <strong>The high level behavior of these strings in terms of indices is
	 * hard-coded right now. Therefore, when making changes, be sure to
	 * change the code accordingly.</strong>
	 */
	public final static String[] CATEGORY_STRINGS = { "Executing iterative algorithm... ", "Bootstrapping estimates... ", "Aggregating bootstrap results (estimates)... ",
													"Bootstrapping goodness-of-fit (saturated model)... ", "Aggregating bootstrap results (saturated model)... ",
													"Bootstrapping goodness-of-fit (estimated model)... ", "Aggregating bootstrap results (estimated model)... " };
	
	/**
	 * Creates a new manager for PLS calculations.
	 * 
	 * The constructor will reduce the provided dataset using
	 * {@link CalculationData#compress(Collection)}. That is, it explicitly
	 * removes data columns that are not required for the computation. In
	 * particular, the manager will make use of a {@link Graph} object to
	 * determine the relevant columns.
	 * 
	 * Furthermore, if the missing value treatment can be streamlined, the
	 * constructor will perform this treatment. It will also check the
	 * resulting dataset (only if it has been streamlined) for admissibility.
	 * 
	 * @param data the dataset.
	 * @param graph the graph, which describes the associations between the
	 * involved constructs and their underlying indicators.
	 * @param type the character of the iterative algorithm to be employed.
	 * @param settings settings (like the number of bootstrap samples)
	 * @param monitor a {@link ProgressMonitor} to show the progress of the
	 * calculation(s)
	 * @param profile a {@link CalculationProfile} object, which defines which
	 * matrices and vectors will be computed.
	 * @throws InvalidDataException if the provided or the derived dataset
	 * contains inadmissible data. This is checked by {@link #checkData(AdvMatrix)}
	 */
	public CalcExecManager(CalculationData data, Graph graph, CalculatorType type, CalculatorSettings settings, ProgressMonitor monitor, CalculationProfile profile, Model model)
			throws InvalidDataException {
		//Setting the members of the class.
		this.data = data.compress(graph.getUsedIndicators(data));
		this.graph = graph;
		mvt = settings.getMissingValueTreatment();
		// A streamlined treatment is applied once here to the shared data. Otherwise it is applied
		// separately to each clone or bootstrap sample later.
		if(mvt.canBeStreamlined()) {
			this.data.applyMissingValueTreatment(mvt);
			
			//Catch errors from treatment of missing values.
			try {
				// Only the streamlined case is checked here. The other path checks each treated
				// copy itself.
				checkData(this.data.getData());
			} catch(InvalidDataException e) {
				log.error(e.getMessage());
				throw e; //rethrow the exception.
			}
		}
		this.type = type;
		this.settings = settings;
		this.monitor = monitor;
		this.profile = profile;
		model_ = model;
		bootstrapConverged = 0;
		// Starts with MAX_THREADS_AT_A_TIME permits, one per concurrently running calculator.
		execSem = new Semaphore(MAX_THREADS_AT_A_TIME);
		listSem = new Semaphore(1);
		resultSem = new Semaphore(1);
		runningCalculators = new ArrayList<Calculator>();
	}
	
	/**
	 * This will take the internal state of the PLS calculation manager and
	 * actually perform a PLS calculation. 1. Execute iterative algorithm 2.
	 * Evaluation of bootstrap 3. Goodness-of-fit model assessment via SRMR 4.
	 * Evaluation of bootstrap for model assessment
	 * 
	 * @return a {@link Result} object, which holds all the desired quantities.
	 * @throws Throwable If the calculation could not be performed, e.g., since
	 * the algorithm did not converge or inadmissible data was encountered.
	 */
	public Result execute() throws Throwable {
		Result[] bootstrapResults = null;
		
		//1. Determine order of calculation for all involved factors.
		//1.1 Prepare profile
		CalculationProfile ip = profile.extractIterativeProfile();
		CalculationProfile bsp = profile.extractBootstrapProfile();
		CalculationProfile jsp = profile.extractJigsawProfile();
		CalculationProfile bep = profile.extractBSEProfile();
		
		CalculationProfile srmrSatP = profile.extractSRMRProfile(Stage.SRMR_SAT);
		CalculationProfile srmrEstP = profile.extractSRMRProfile(Stage.SRMR_EST);
		
		CalculationProfile srmrSatEp = profile.extractSRMREProfile(Stage.SRMR_SAT);
		CalculationProfile srmrEstEp = profile.extractSRMREProfile(Stage.SRMR_EST);
		
		//1.2 Calculate order for each module of the algorithm.		
		ip.calculateOrder(graph);
		bsp.calculateOrder(graph);
		jsp.calculateOrder(graph);
		bep.calculateOrder(graph);
		
		srmrSatP.calculateOrder(graph);
		srmrEstP.calculateOrder(graph);
		
		srmrSatEp.calculateOrder(graph);
		srmrEstEp.calculateOrder(graph);		
		
		
		//2. Perform core iterative path model estimation
		Result result = iterativeCore(ip);
		
		//3. Perform bootstrapping if necessary 
		if(settings.getDoBootstrapping() && bep.getNumRequired(Stage.BSEvaluation) > 0) {
			monitor.setNote("Convergence rate:");
			bootstrapResults = bootstrapCore(bsp);
			// An abort during bootstrapping makes the whole execution return null instead of a
			// partial result.
			if(isAborted) {
				return null;
			}
			result.setBootstrapResults(bootstrapResults);
			log.debug("# converged bootstrap results: " + bootstrapConverged);
			log.debug("# bootstrap attempts: " + bootstrapAttempts);
			monitor.setNote("");
			//4. Evaluate bootstrap
			result = evaluationCore(result, bootstrapResults, bep, bsp, 2);
		}
		
		//5. Assess model fit if necessary
		if(settings.getAssessModelFit()) {
			//for model fit based on the saturated model
			if(srmrSatEp.getNumRequired(Stage.SRMR_SAT) > 0 && !srmrSatP.hasUnmetPreconditionDependencies(CalculationElement.SRMR)) {
				// Category 3 is the saturated-model SRMR bootstrapping label.
				monitor.setCategory(3, 0, settings.getNumSamples());
				//5.1 bootstrap SRMR
				monitor.setNote("Convergence rate:");
				Result[] srmrResults = srmrCore(srmrSatP, result, Stage.SRMR_SAT);
				if(isAborted) {
					return null;
				}
				System.out.println("# converged srmr results: " + srmrConverged[SAT_INDEX]);
				System.out.println("# srmr attempts: " + srmrAttempts[SAT_INDEX]);
				monitor.setNote("");
				//5.2 evaluation
				result = evaluationCore(result, srmrResults, srmrSatEp, srmrSatP, 4);
			}
			//for model fit based on the estimated model
			if(srmrEstEp.getNumRequired(Stage.SRMR_EST) > 0 && !srmrEstP.hasUnmetPreconditionDependencies(CalculationElement.SRMR_E)) {
				// Category 5 is the estimated-model SRMR bootstrapping label.
				monitor.setCategory(5, 0, settings.getNumSamples());
				//5.1 bootstrap SRMR
				monitor.setNote("Convergence rate:");
				Result[] srmrResults = srmrCore(srmrEstP, result, Stage.SRMR_EST);
				if(isAborted) {
					return null;
				}
				log.debug("# converged srmr results: " + srmrConverged[EST_INDEX]);
				log.debug("# srmr attempts: " + srmrAttempts[EST_INDEX]);
				monitor.setNote("");
				//5.2 evaluation
				result = evaluationCore(result, srmrResults, srmrEstEp, srmrEstP, 6);
			}
		}
		
		if(isAborted) {
			return null;
		}
		
		//6. prepare the output
		CalculationProfile resultProfile = profile.clone();
		result.setNumBsSamples(settings.getNumSamples());
		// Only converged, admissible samples are counted here, while attempts include rejected and
		// failed ones.
		result.setNumUsedBsSamples(bootstrapConverged);
		result.setNumBsAttempts(bootstrapAttempts);
		resultProfile.calculateOrder(graph);
		result.setCalculationProfile(resultProfile);
		result.setIncludesBootstrap(settings.getDoBootstrapping());
		result.setIncludesAssessModelFit(settings.getAssessModelFit());
		result.setBootstrapResults(bootstrapResults);
		result.setCalculatorSettings(settings);
		result.setNumObservations(data.numRows());
		
		return result;
	}
	
	public CalculationData getData() {
		return data;
	}
	
	/**
	 * Checks whether a provided dataset contains inadmissible data.
	 * Specifically, this means, that we check whether the dataset is not empty
	 * and that no column has a variance of 0.
	 * 
	 * @param data an N x M dataset
	 * @throws InvalidDataException If an inadmissible column was found.
	 */
	private static void checkData(AdvMatrix data) throws InvalidDataException {
		// An empty dataset is rejected before any column is read.
		if(data.numRows() == 0) {
			throw new InvalidDataException("the dataset is empty.");
		}
		for(int i = 0; i < data.numCols(); i++) {
			DenseMatrix64F col = data.extractVector(false, i).getMatrix();
			CommonOps.add(col, -col.get(0));
			CommonOps.elementPower(col, 2, col);
			// A column counts as inadmissible when its squared deviations from its first value sum
			// to exactly 0, that is, when the column is constant. Deviations from the mean would
			// not: the mean of 150 cells of 1.13 is rounded off 1.13.
			double variance = CommonOps.elementSum(col) / (data.numRows() - 1);
			if(variance == 0.0) {
				throw new InvalidDataException(
						"one or multiple columns of the dataset have a variance of 0.");
			}
		}
	}
	
	/**
	 * This is the core iterative solution workflow for PLS path modeling.
	 * It executes a single calculation of the iterative algorithm.
	 * This method is synchronous and might throw an exception,
	 * if something went wrong during the calculation.
	 * 
	 * @param p the iterative calculation profile.
	 * @throws Throwable
	 */
	private Result iterativeCore(CalculationProfile p) throws Throwable {
		// The progress range is 0 to getNumRequired() - 1, one step per required element.
		monitor.setCategory(0, 0, p.getNumRequired() - 1);
		// Works on a clone so that a non-streamlined treatment never alters the shared data that
		// bootstrap sampling draws from.
		CalculationData d = data.clone();
		if(!mvt.canBeStreamlined()) {
			d.applyMissingValueTreatment(mvt);
			checkData(d.getData());
		}
		Calculator c = type.getCalculator(d, graph, settings, p, model_);
		IterativeCalcExecutor ce = new IterativeCalcExecutor(c);
		addCalculator(ce);
		Result r = ce.getResult();
		if(ce.didSucceed()) {
			return r;
		} else if(ce.getCause() != null) {
			throw ce.getCause();
		} else {
			throw new Exception("The result was not admissible.");
		}
	}
	
	/**
	 * This is the core bootstrapping workflow for PLS path modeling. It will
	 * perform the desired number of bootstrap calculations, which satisfy
	 * certain convergence/admissibility criteria. For those calculations, the
	 * bootstrap parameters will be stored along with all other required
	 * per-bootstrap results, like correlation matrices. Multi-threading is
	 * applied for parallel bootstrap calculation.
	 * 
	 * @param p the bootstrap calculation profile.
	 */
	private Result[] bootstrapCore(CalculationProfile p) {
		int numSamples = settings.getNumSamples();
		Result[] bootstrapResults = new Result[numSamples];
		// The monitor advances one step per converged sample, from 0 up to numSamples - 1.
		monitor.setCategory(1, 0, numSamples - 1);
		int seed = settings.getSeed();
		// The same seed gives the same sequence of sample seeds, so bootstrap runs are
		// reproducible. srmrCore builds its own generator from the same seed.
		Random randomGen = new Random(seed);
		// Starts at 1 - numSamples permits. Each converged sample releases one, so the acquire at
		// the end succeeds only after numSamples releases. For example, 500 samples start at -499
		// and reach 1 after 500 releases.
		Semaphore progressSem = new Semaphore(-1 * numSamples + 1);
		try{
			bootstrapConverged = 0;
			bootstrapAttempts = 0;
			// Keeps drawing samples until enough have converged. More than numSamples may be in
			// flight, and storeResult drops any extras.
			while(bootstrapConverged < numSamples && !isAborted) {
				CalculationData d = data.generateData(randomGen.nextInt());
				if(!mvt.canBeStreamlined()) { //Treat missing values.
					d.applyMissingValueTreatment(mvt);
				}try{ //We cannot handle bad or invalid datasets.
					checkData(d.getData());
				}catch (InvalidDataException e) {
					// A sample that fails the data check counts as an attempt but is never
					// submitted.
					resultSem.acquireUninterruptibly();
					bootstrapAttempts++;
					resultSem.release();
					continue; //The current sample could not be calculated
				}Calculator c = type.getCalculator(d, graph, settings, p, model_);
				if(c != null) {
					// Each calculator is sealed on completion.
					c.setSealOnCompletion(true);
					CalcExecutor ce = new BSCalcExecutor(c, bootstrapResults, progressSem);
					// Blocks here while MAX_THREADS_AT_A_TIME calculators are already running.
					addCalculator(ce);
				}
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			recover();
		}
		if(isAborted) {
			return null;
		}
		// Waits until numSamples samples have converged, because results still arrive from worker
		// threads after the loop ends.
		progressSem.acquireUninterruptibly();
		return bootstrapResults;
	}
	
	/**
	 * This core workflow for bootstrap-based goodness-of-fit assessment
	 * performs the bootstrapping of a dataset transformed to the model-implied
	 * correlation structure and returns the converged sample results.<br>
	 * Its precondition is that the main result contains the empirical
	 * correlation matrix, the standardized data and the model-implied
	 * correlation matrix of the given stage.
	 * 
	 * @param p the SRMR bootstrap calculation profile.
	 */
	private Result[] srmrCore(CalculationProfile p, Result mainResult, Stage s) {
		// The saturated stage uses ICMSM and the estimated stage uses ICMEM as the target
		// correlation matrix.
		CalculationElement corrMat =
				s == Stage.SRMR_SAT ? CalculationElement.ICMSM : CalculationElement.ICMEM;
		int numSamples = settings.getNumSamples();
		Result[] srmrResults = new Result[numSamples];
		int seed = settings.getSeed();
		Random randomGen = new Random(seed);
		Semaphore progressSem = new Semaphore(-1 * numSamples + 1);
		
		int stageIndex;
		if(s == Stage.SRMR_SAT) {
			stageIndex = SAT_INDEX;
		}else {
			stageIndex = EST_INDEX;
		}
		try{
			/*Create bootstrap samples, which are maintaining the model-implied correlation structure.*/
			//Get the empirical correlation matrix.			
			AdvMatrix empCorr = mainResult.getResult(CalculationElement.EmpCorrMat);
			AdvMatrix impliedCorrMat = mainResult.getResult(corrMat);
			/*Transform the dataset such that its correlation matrix is the model-implied one.
			 * This means that the dataset contains the assessed model's correlation structure.*/
			AdvMatrix assessedDataset = mainResult.getResult(CalculationElement.StdData).mult(empCorr.invert().sqrtSymm());
			assessedDataset = assessedDataset.mult(impliedCorrMat.sqrtSymm());
			//Finally, create a new dataset, which will be used to generate the bootstrap samples.
			CalculationData assessedData = data.clone();
			assessedData.setData(assessedDataset);
			
			srmrConverged[stageIndex] = 0;
			srmrAttempts[stageIndex] = 0;
			// Follows the same loop contract as bootstrapCore, with counters kept per stage index.
			while(srmrConverged[stageIndex] < numSamples && !isAborted) {
				CalculationData d = assessedData.generateData(randomGen.nextInt());
				if(!mvt.canBeStreamlined()) {
					d.applyMissingValueTreatment(mvt);
				}try{
					checkData(d.getData());
				}catch (InvalidDataException e) {
					resultSem.acquireUninterruptibly();
					srmrAttempts[stageIndex]++;
					resultSem.release();
					continue;
				}Calculator c = type.getCalculator(d, graph, settings, p, model_);
				c.setSealOnCompletion(true);
				CalcExecutor ce = new SRMRCalcExecutor(c, srmrResults, progressSem, stageIndex);
				addCalculator(ce);
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			recover();
		}
		if(isAborted) {
			return null;
		}
		// Waits for numSamples converged SRMR samples, relying on the same negative-permit
		// counting as in bootstrapCore.
		progressSem.acquireUninterruptibly();
		return srmrResults;
	}
	
	/**
	 * At the end of a calculation, this will take a preliminary
	 * {@link Result} object, which has been obtained before via
	 * {@link #iterativeCore(CalculationProfile)}, and the prepared bootstrap
	 * samples, which have been obtained via {@link #bootstrapCore(CalculationProfile)}.
	 * It then uses the samples to generate e.g. standard errors, t-values and mean values of the parameters.
	 * 
	 * @param p the bootstrap evaluation profile.
	 * @throws Throwable
	 */
	private Result evaluationCore(
			Result preliminaryResult, Result[] bulkResults,
			CalculationProfile p, CalculationProfile bsp, int category) throws Throwable {
		log.debug("For " + CATEGORY_STRINGS[category] + ", "+(p.getNumRequired() - 1)+" elements have to be calculated.");
		// The category selects the label: 2 for estimates, 4 and 6 for SRMR aggregation.
		monitor.setCategory(category, 0, p.getNumRequired() - 1);
		Calculator c = new BootstrapCalculator(preliminaryResult,
				bulkResults, settings, p, bsp, model_);
		BulkECalcExecutor ce = new BulkECalcExecutor(c);
		addCalculator(ce);
		Result r = ce.getResult();
		if(ce.didSucceed()) {
			return r;
		} else if(ce.getCause() != null) {
			throw ce.getCause();
		} else {
			throw new Exception("The bootstrap evaluation did not succeed.");
		}
	}
	
	private void addCalculator(CalcExecutor ce) {
		// Acquired before the abort check. After an abort the permit stays taken and no thread is
		// started.
		execSem.acquireUninterruptibly();
		if(isAborted) {
			return;
		}
		listSem.acquireUninterruptibly();
		// Registered before the thread starts, so abort() can reach the calculator while it runs.
		runningCalculators.add(ce.c);
		listSem.release();
		Thread t = new Thread(ce);
		t.start();
	}
	
	public void abort() {
		log.debug("Aborting calculation");
		isAborted = true;
		// Holding listSem keeps worker threads from removing entries while this loop iterates.
		listSem.acquireUninterruptibly();
		for(Calculator c : runningCalculators) {
			c.abort();
		}
		//Force garbage collection
		System.gc();
		listSem.release();
	}
	
	/**
	 * Aborts all running calculators, closes the monitor and shows a warning dialog. It is called
	 * from both the submitting loops and worker threads.
	 */
	private void recover() {
		log.error("Caught OutOfMemoryError");
		if(!isAborted) {
			abort();
		}
		monitor.dispose();
		JOptionPane.showMessageDialog(Session.getSession().getWindow(), "ADANCO ran out of memory before the calculations were completed.\n\n" +
				"Although the application was able to recover from that error, it is left in a possibly fragile state. \n" +
				"It is strongly recommended to save your work and restart the application.\n\n" +
				"If this error occurs frequently, you could try to\n" +
				"\t(a) close other running applications,\n" +
				"\t(b) equip your computer with more memory, or\n" +
				"\t(c) run the calculations with fewer bootstrap samples.", "Error recovery", JOptionPane.WARNING_MESSAGE);
		log.debug("Aborted");
	}
	
	private String convergenceRateString(int numAttempts, int numConverged) {
		// The value is a percentage. For example, 45 converged out of 50 attempts gives 90.0%.
		double rate = (double) (numConverged * 100) / numAttempts;
		String rateString = String.format("%.1f%%", rate);
		// A rate of 10% or below is shown in red, and a rate up to 30% in orange.
		if(rate <= 10.0) {
			rateString = "<font color=\"red\">" + rateString + "</font>";
		} else if(rate <= 30.0) {
			rateString = "<font color=\"orange\">" + rateString + "</font>";
		}
		return "<html>Convergence rate: " + rateString + "</html>";
	}
	
	/**
	 * Executes a {@link Calculator} object and returns its result. The actual
	 * execution is performed in an own thread to allow to perform e.g.
	 * bootstrapping in parallel. The calling method can obtain an instance of
	 * this class and ask for its result, which will block in the process if it
	 * is not yet finished.
	 * 
	 * @see BSCalcExecutor
	 * @see BulkECalcExecutor
	 * @see IterativeCalcExecutor
	 */
	protected abstract class CalcExecutor implements Runnable {
		
		protected final Calculator c;
		
		/**
		 * creates a new {@link CalcExecutor} and stores the provided
		 * {@link Calculator} object internally.
		 */
		public CalcExecutor(Calculator c) {
			this.c = c;
		}
		
		/**
		 * Executes the {@link Calculator} object contained in this class.
		 */
		@Override
		public void run() {
			try {
				boolean success = c.calculate();
				Result r = c.getResult();
				storeResult(success, r);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				c.abort();
				recover();
				return;
			} catch(Throwable e) {
				handleException(e);
				return;
			} finally {
				CalcExecManager.this.listSem.acquireUninterruptibly();
				CalcExecManager.this.runningCalculators.remove(c);
				CalcExecManager.this.listSem.release();
				CalcExecManager.this.execSem.release();
			}
		}
		
		protected abstract void handleException(Throwable e);
		
		protected abstract void storeResult(boolean success, Result r);
		
	}
	
	/**
	 * Runs the single iterative calculation. getResult blocks until storeResult or handleException
	 * releases progressSem.
	 */
	protected class IterativeCalcExecutor extends CalcExecutor {
		
		private final Semaphore progressSem;
		
		private Result result;
		
		private boolean success;
		
		private Throwable cause;
		
		/**
		 * creates a new {@link IterativeCalcExecutor} and stores the provided
		 * {@link Calculator} object internally.
		 */
		public IterativeCalcExecutor(Calculator c) {
			super(c);
			c.setMonitor(CalcExecManager.this.monitor);
			// Starts at 0 permits so that getResult waits for the worker thread.
			progressSem = new Semaphore(0);
		}
		
		public Result getResult() {
			progressSem.acquireUninterruptibly();
			return result;
		}
		
		protected void storeResult(boolean success, Result r) {
			result = r;
			// Success requires both a true return from calculate and an admissible result.
			if(r.isAdmissible() && success) {
				this.success = true;
			} else {
				log.error(
						"Warning: The iterative algorithm did not return an admissible result.");
				this.success = false;
			}
			progressSem.release();
		}
		
		public boolean didSucceed() {
			return success;
		}
		
		public Throwable getCause() {
			return cause;
		}
		
		protected void handleException(Throwable e) {
			CalcExecManager.log.debug("Exception caught during iterative algorithm:\n" + e.toString());
			success = false;
			cause = e;
			progressSem.release();
		}
		
	}
	
	/**
	 * Executes a {@link Calculator} object and returns its result. The actual
	 * execution is performed in an own thread to allow to perform e.g.
	 * bootstrapping in parallel. The calling method can obtain an instance of
	 * this class and ask for its result, which will block in the process if it
	 * is not yet finished.
	 * 
	 * @see IterativeCalcExecutor
	 * @see SRMRCalcExecutor
	 * @see BulkECalcExecutor
	 */
	protected class BSCalcExecutor extends CalcExecutor {
		
		private final Result[] bootstrapResults;
		
		private final Semaphore progressSem;
		
		/**
		 * creates a new {@link BSCalcExecutor} and stores the provided
		 * {@link Calculator} object internally.
		 */
		public BSCalcExecutor(Calculator c, Result[] bootstrapResults, Semaphore progressSem) {
			super(c);
			
			this.bootstrapResults = bootstrapResults;
			this.progressSem = progressSem;
		}
		
		@Override
		public void run() {
			// The convergence note is updated after the finally block, once the thread's slot has
			// been freed.
			super.run();
			monitor.setNote(convergenceRateString(bootstrapAttempts, bootstrapConverged));
		}
		
		protected void storeResult(boolean success, Result r) {
			resultSem.acquireUninterruptibly();
			// Samples finishing after the target is reached are dropped, which keeps the index in
			// bounds.
			if(bootstrapConverged >= settings.getNumSamples()) {
				log.debug("Drop bootstrap sample since we already obtained the desired number of samples.");
			} else {
				if(r.getDidConverge() && r.isAdmissible() && success) {
					bootstrapAttempts++; //No exception, so we were successful. Also, we did not yet have
										//received the desired number of bootstrap samples.
					progressSem.release();
					monitor.setProgress(monitor.getProgress() + 1);
					synchronized(bootstrapResults) {
						bootstrapResults[bootstrapConverged] = r;
						bootstrapConverged++;
					}
				} else {
					bootstrapAttempts++;
					log.error(
							"Warning: One bootstrap sample did not converge or contained inadmissible results.");
				}
			}
			resultSem.release();
		}
		
		protected void handleException(Throwable e) {
			log.debug("Exception caught during bootstrap algorithm:\n" + e.toString());
			// A sample that threw counts as an attempt but never as converged.
			resultSem.acquireUninterruptibly();
			bootstrapAttempts++;
			resultSem.release();
		}
		
	}
	
	/**
	 * Executes a {@link Calculator} object and returns its result. The actual
	 * execution is performed in an own thread to allow to perform e.g.
	 * bootstrapping in parallel. The calling method can obtain an instance of
	 * this class and ask for its result, which will block in the process if it
	 * is not yet finished.
	 * 
	 * @see IterativeCalcExecutor
	 * @see SRMRCalcExecutor
	 * @see BulkECalcExecutor
	 */
	protected class SRMRCalcExecutor extends CalcExecutor {
		
		private final Result[] srmrResults;
		
		private final Semaphore progressSem;
		
		private final int stageIndex;
		
		/**
		 * creates a new {@link SRMRCalcExecutor} and stores the provided
		 * {@link Calculator} object internally.
		 */
		public SRMRCalcExecutor(Calculator c, Result[] srmrResults, Semaphore progressSem, int stageIndex) {
			super(c);
			
			this.srmrResults = srmrResults;
			this.progressSem = progressSem;
			this.stageIndex = stageIndex;
		}
		
		@Override
		public void run() {
			super.run();
			monitor.setNote(convergenceRateString(srmrAttempts[stageIndex], srmrConverged[stageIndex]));
		}
		
		protected void storeResult(boolean success, Result r) {
			resultSem.acquireUninterruptibly();
			// The drop check keeps srmrConverged[stageIndex] below srmrResults.length before the
			// write.
			if(srmrConverged[stageIndex] >= settings.getNumSamples()) {
				log.debug("Drop SRMR sample since we already obtained the desired number of samples.");
			} else {
				if(r.getDidConverge() && r.isAdmissible() && success) {
					srmrAttempts[stageIndex]++; //No exception, so we were successful.
					progressSem.release();
					monitor.setProgress(monitor.getProgress() + 1);
					synchronized(srmrResults) {
						srmrResults[srmrConverged[stageIndex]] = r;
						srmrConverged[stageIndex]++;
					}
				} else {
					srmrAttempts[stageIndex]++;
					
					log.error(
							"Warning: One srmr sample did not converge or contained inadmissible results.");
				}
			}
			resultSem.release();
			monitor.setNote(convergenceRateString(srmrAttempts[stageIndex], srmrConverged[stageIndex]));
		}
		
		protected void handleException(Throwable e) {
			log.debug("Exception caught during SRMR algorithm:\n" + e.toString());
			resultSem.acquireUninterruptibly();
			srmrAttempts[stageIndex]++;
			resultSem.release();
		}
		
	}
	
	/**
	 * Executes a {@link Calculator} object and returns its result. The actual
	 * execution is performed in an own thread to allow to perform e.g.
	 * bootstrapping in parallel. The calling method can obtain an instance of
	 * this class and ask for its result, which will block in the process if it
	 * is not yet finished.
	 * 
	 * @see IterativeCalcExecutor
	 * @see BSCalcExecutor
	 * @see SRMRCalcExecutor
	 */
	protected class BulkECalcExecutor extends CalcExecutor {
		
		private final Semaphore progressSem;
		
		private Result result;
		
		private boolean success;
		
		private Throwable cause;
		
		/**
		 * creates a new {@link BulkECalcExecutor} and stores the provided
		 * {@link Calculator} object internally.
		 */
		public BulkECalcExecutor(Calculator c) {
			super(c);
			progressSem = new Semaphore(0);
		}
		
		public Result getResult() {
			progressSem.acquireUninterruptibly();
			return result;
		}
		
		protected void storeResult(boolean success, Result r) {
			this.success = success;
			result = r;
			progressSem.release();
		}
		
		public boolean didSucceed() {
			return success;
		}
		
		public Throwable getCause() {
			return cause;
		}
		
		protected void handleException(Throwable e) {
			log.debug("Exception caught during evaluation algorithm:\n" + e.toString());
			success = false;
			cause = e;
			progressSem.release();
		}
		
	}
	
}
