package de.allezo.io.file.results.exporter;

/**
 * Types of bootstrap results, which collect the bootstrap report elements for converting their results to a table.
 *
 */
public enum BootstrapResultType {
    /**
     * Arguments are positional and all but the name share the type ReportElement, so a swapped
     * pair still compiles. Keep the constructor's order: name, default, original, mean, standard
     * deviation, t-value, one-sided and two-sided p-value, then the four quantiles.
     */
    WEIGHTS("Weights",
            ReportElement.Weights,
            ReportElement.Weights,
            ReportElement.B_WeightsMean,
            ReportElement.B_WeightsSTDev,
            ReportElement.B_WeightsTvalues,
            ReportElement.B_WeightsPValue1Sided,
            ReportElement.B_WeightsPValue2Sided,
            ReportElement.B_Weights05quantile,
            ReportElement.B_Weights25quantile,
            ReportElement.B_Weights975quantile,
            ReportElement.B_Weights995quantile),
    LOADINGS("Loadings",
            ReportElement.Loadings,
            ReportElement.Loadings,
            ReportElement.B_LoadingsMean,
            ReportElement.B_LoadingsSTDev,
            ReportElement.B_LoadingsTvalues,
            ReportElement.B_LoadingsPValue1Sided,
            ReportElement.B_LoadingsPValue2Sided,
            ReportElement.B_Loadings05quantile,
            ReportElement.B_Loadings25quantile,
            ReportElement.B_Loadings975quantile,
            ReportElement.B_Loadings995quantile),
    PATH_COEFFICIENTS("Path coefficients",
            ReportElement.PathCoefficients,
            ReportElement.PathCoefficients,
            ReportElement.B_DirEffMean,
            ReportElement.B_DirEffSTDev,
            ReportElement.B_DirEffTvalues,
            ReportElement.B_DirEffPValue1Sided,
            ReportElement.B_DirEffPValue2Sided,
            ReportElement.B_DirEff05quantile,
            ReportElement.B_DirEff25quantile,
            ReportElement.B_DirEff975quantile,
            ReportElement.B_DirEff995quantile),
    /**
     * This follows the layout of WEIGHTS and LOADINGS: the plain element twice, then a separate B_
     * element for each statistic.
     */
    DEFINED_PARAMETER("Defined parameter",
            ReportElement.DefinedParameters,
            ReportElement.DefinedParameters,
            ReportElement.B_DefinedParameterMean,
            ReportElement.B_DefinedParameterSTDev,
            ReportElement.B_DefinedParameterTvalues,
            ReportElement.B_DefinedParameterPValue1Sided,
            ReportElement.B_DefinedParameterPValue2Sided,
            ReportElement.B_DefinedParameter05quantile,
            ReportElement.B_DefinedParameter25quantile,
            ReportElement.B_DefinedParameter975quantile,
            ReportElement.B_DefinedParameter995quantile);

    /**
     * Readable name such as "Path coefficients", unlike name(), which yields the constant
     * identifier.
     */
    private final String name;
    /**
     * In every constant this equals elementOriginal, the element listed outside the Bootstrap
     * chapter.
     */
    private final ReportElement defaultElement;
    private final ReportElement elementOriginal;
    private final ReportElement elementMean;
    private final ReportElement elementStDev;
    private final ReportElement elementTValue;
    private final ReportElement elementPValue1Sided;
    private final ReportElement elementPValue2Sided;
    private final ReportElement element05Quantile;
    /**
     * Together with element975Quantile this bounds the central 95% of bootstrap results, with 2.5%
     * cut off on each side.
     */
    private final ReportElement element25Quantile;
    private final ReportElement element975Quantile;
    private final ReportElement element995Quantile;

    /**
     *
     * @param name the name of the type
     * @param defaultElement the default element
     * @param elementOriginal the element to include the original values of results (may be same as {@link #elementMean})
     * @param elementMean the element to include the mean of bootstrap results
     * @param elementStDev the element to include the standard deviation of bootstrap results
     * @param elementTValue the element to include the t-values of bootstrap results
     * @param elementPValue1Sided the element to include p-values of a one-sided significance test
     * @param elementPValue2Sided the element to include p-values of a two-sided significance test
     * @param element05Quantile the element to include the 0.5% quantile
     * @param element25Quantile the element to include the 2.5% quantil
     * @param element975Quantile the element to include the 97.5% quantil
     * @param element995Quantile the element to include the 99.5% quantil
     */
    BootstrapResultType(String name, ReportElement defaultElement, ReportElement elementOriginal, ReportElement elementMean, ReportElement elementStDev, ReportElement elementTValue, ReportElement elementPValue1Sided, ReportElement elementPValue2Sided, ReportElement element05Quantile, ReportElement element25Quantile, ReportElement element975Quantile, ReportElement element995Quantile) {
        // Every constant fills all eleven element slots, so none of these getters returns null.
        this.name = name;
        this.defaultElement = defaultElement;
        this.elementOriginal = elementOriginal;
        this.elementMean = elementMean;
        this.elementStDev = elementStDev;
        this.elementTValue = elementTValue;
        this.elementPValue1Sided = elementPValue1Sided;
        this.elementPValue2Sided = elementPValue2Sided;
        this.element05Quantile = element05Quantile;
        this.element25Quantile = element25Quantile;
        this.element975Quantile = element975Quantile;
        this.element995Quantile = element995Quantile;
    }

    /**
     *
     * @return the name of this result type
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return the default element
     */
    public ReportElement getDefaultElement() { return defaultElement; }

    /**
     *
     * @return the element to include the original values of results (may be same as {@link #elementMean})
     */
    public ReportElement getElementOriginal() {
        return elementOriginal;
    }

    /**
     *
     * @return the element to include the mean of bootstrap results
     */
    public ReportElement getElementMean() {
        return elementMean;
    }

    /**
     *
     * @return the element to include the standard deviation of bootstrap results
     */
    public ReportElement getElementStDev() {
        return elementStDev;
    }

    /**
     *
     * @return the element to include the t-values of bootstrap results
     */
    public ReportElement getElementTValue() {
        return elementTValue;
    }

    /**
     *
     * @return the element to include p-values of a one-sided significance test
     */
    public ReportElement getElementPValue1Sided() {
        return elementPValue1Sided;
    }

    /**
     *
     * @return the element to include p-values of a two-sided significance test
     */
    public ReportElement getElementPValue2Sided() {
        return elementPValue2Sided;
    }

    /**
     *
     * @return the element to include the 0.5% quantile
     */
    public ReportElement getElement05Quantile() {
        return element05Quantile;
    }

    /**
     *
     * @return the element to include the 2.5% quantil
     */
    public ReportElement getElement25Quantile() {
        return element25Quantile;
    }

    /**
     *
     * @return the element to include the 97.5% quantil
     */
    public ReportElement getElement975Quantile() {
        return element975Quantile;
    }

    /**
     *
     * @return the element to include the 99.5% quantil
     */
    public ReportElement getElement995Quantile() {
        return element995Quantile;
    }
}
