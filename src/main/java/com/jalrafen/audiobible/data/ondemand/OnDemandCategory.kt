package com.jalrafen.audiobible.data.ondemand

/**
 * Represents a category of series in Video On Demand.
 *
 * @property id The unique identifier for this category
 * @property title The name for this category
 * @property itemSize determines how large the series are displayed in the grid.
 * @property series List of series in this category.
 */
class OnDemandCategory {
    /**
     * -1 marks an id that has not been assigned.
     */
    var id: Int = -1
    var title: String? = null
    var itemSize: String? = null
    var series: List<OnDemandSeries> = listOf()

    /**
     * Gets the series available in this category, including both free and purchased.
     */
    fun getSeriesAvailable(): List<OnDemandSeries> {
        // Returns the full list, with free and paid series mixed.
        return series
    }

    /**
     * Gets the Series in this category that are available for purchase.
     */
    fun getSeriesForPurchase(): List<OnDemandSeries> {
        // A series counts as paid if it has its own purchase or rental SKU, or if any episode has
        // a purchase or rental price. A series can be both free and paid, so it may appear in both
        // filtered copies.
        return series.filter {
            (it.purchaseSku.isNullOrEmpty().not()
                    || it.rentalSku.isNullOrEmpty().not())
                    || it.episodes.any {
                it.purchasePrice.isNullOrEmpty().not()
                        || it.rentalPrice.isNullOrEmpty().not()
            }
        }
    }

    /**
     * Gets the Series in this category that are available for free.
     */
    fun getSeriesForFree(): List<OnDemandSeries> {
        // One free episode is enough to list the whole series as free.
        return series.filter {
            it.isFree || it.episodes.any {
                it.isFree
            }
        }
    }

    /**
     * Creates a copy of this category with only free series.
     */
    fun filterFree(): OnDemandCategory {
        // The original category is left unchanged. The copy gets a new filtered list, but the
        // series objects themselves are shared.
        val freeCategory = copyHeader()
        freeCategory.series = getSeriesForFree()
        return freeCategory
    }

    /**
     * Creates a copy of this category with only paid purchase and rental series.
     */
    fun filterPaid(): OnDemandCategory {
        val paidCategory = copyHeader()
        paidCategory.series = getSeriesForPurchase()
        return paidCategory
    }

    /**
     * Copies id, title and itemSize only. The series list stays empty for the caller to fill.
     */
    private fun copyHeader(): OnDemandCategory {
        val copy = OnDemandCategory()
        copy.id = id
        copy.title = title
        copy.itemSize = itemSize
        return copy
    }
}
