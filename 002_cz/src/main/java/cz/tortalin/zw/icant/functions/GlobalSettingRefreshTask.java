/*
 * Keeps the shared CanteenSetting bean current by calling its init() on a schedule, so every bean
 * injecting the same CanteenSetting sees the reloaded values.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.mailing.ApplicationMailer;

import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class GlobalSettingRefreshTask {

	private static final Log log = LogFactory.getLog(ApplicationMailer.class);

	@Autowired
	CanteenSetting gs;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"HH:mm:ss");

        
	/**
	 * fixedDelay counts the 60 seconds from the end of the previous run, so reloads of this method
	 * do not overlap.
	 */
	@Scheduled(fixedDelay = 60*1000)
	public void refreshGlobalSetting() {
		gs.init();
		log.debug("Aktualizuji globální nastavení aplikace.");
	}
}
