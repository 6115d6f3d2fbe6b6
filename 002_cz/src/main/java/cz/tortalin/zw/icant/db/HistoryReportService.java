/*
 * Declares producing an HTML report string for one canteen user.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

public interface HistoryReportService {
	String getHtmlReport(final CanteenUser user);
}
