/*
 * Holds a history period as a string and keeps the inherited start and end dates in step with it.
 * HistoryReportServiceImpl converts the string to dates. The constructor selects the range for the
 * first day of last month, and getRanges offers two choices for a select list.
 */
package cz.tortalin.zw.icant.db;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.faces.model.SelectItem;

public class HistoryPaymentModel extends PaymentModel {
	private String selectedRange;
	
	public HistoryPaymentModel() {
		super();
		// Setting day 1 before subtracting a month gives the first day of the previous month.
		Calendar previous = Calendar.getInstance();
		previous.set(Calendar.DAY_OF_MONTH, 1);
		previous.add(Calendar.MONTH, -1);

		setSelectedRange(HistoryReportServiceImpl.getCurrentRange(previous));
	}

	/**
	 * Each item's value is the short range and its label the long form. They are computed from
	 * today and from the first of last month.
	 */
	public List<SelectItem> getRanges() {
		List<SelectItem> retVal = new ArrayList<>();
		Calendar current = Calendar.getInstance();
		Calendar previous = Calendar.getInstance();
		previous.set(Calendar.DAY_OF_MONTH, 1);
		previous.add(Calendar.MONTH, -1);
		
		retVal.add(new SelectItem(HistoryReportServiceImpl.getPreviousRange(current), HistoryReportServiceImpl.getPreviousRangeLong(current)));
		retVal.add(new SelectItem(HistoryReportServiceImpl.getPreviousRange(previous), HistoryReportServiceImpl.getPreviousRangeLong(previous)));
		return retVal;
	}

	/**
	 * Use this setter rather than the field, or the dates fall out of step.
	 */
	public void setSelectedRange(String range) {
		selectedRange = range;
		setStartDate(HistoryReportServiceImpl.computeStartDateFromRange(range));
		setEndDate(HistoryReportServiceImpl.computeEndDateFromRange(range));
	}

	public String getSelectedRange() {
		return selectedRange;
	}
	
	public String getPreviousRange() {
		return HistoryReportServiceImpl.computePreviousRange(selectedRange);
	}
}
