/*
 * Lists the mailings, each with a name and a numeric id. toString returns the name, which
 * BaseMailingDao splices into SQL as the preference key. The id is the value that
 * ic_sendmail_request.template_id stores.
 */
package cz.tortalin.zw.icant.mailing;

public enum MailingTemplate {

    NO_ORDERS("noOrdersMailing", 1),
    KREDIT_SEND("noEnoughCredit", 2),
    HISTORY_REPORT("historyReport", 3),
    PASSWORD_SEND("passwordSend", 4),
    PASSWORD_RECOVERY_SEND("passwordRecoverySend", 5);
	
    private String templateName;
    private Integer templateId;

    private MailingTemplate(String templateName, Integer templateId) {
        this.templateName = templateName;
        this.templateId = templateId;
    }

    public Integer getTemplateId() {
        return this.templateId;
    }

    public String getTemplateName() {
        return this.templateName;
    }

    @Override
    public String toString() {
        return templateName;
    }
}
