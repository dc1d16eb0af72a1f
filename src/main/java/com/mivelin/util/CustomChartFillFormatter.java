/*
 * Chart fill formatter that tells every line data set to fill down to the fixed y position -9999,
 * whatever the data.
 */
package com.mivelin.util;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class CustomChartFillFormatter implements IFillFormatter {

	public CustomChartFillFormatter() {

	}

	@Override
	public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
		return -9999;
	}
}
