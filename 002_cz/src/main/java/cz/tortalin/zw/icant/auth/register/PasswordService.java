package cz.tortalin.zw.icant.auth.register;

import cz.tortalin.zw.icant.auth.CanteenUser;

/**
 * Results are reported as localized text rather than exceptions, so callers display the returned
 * string. The overload without verified behaves as verified=false and requires the current
 * password to match.
 */
public interface PasswordService {

    /**
     * Uložení a případně validace nastavení hesla uživatele proti zadanému (nebo neplatnému) heslu a nové hodnotě.
     * Vrátí string s výsledkem validace a uložení.
     *
     * @param user uživatel, jehož heslo je upravováno
     *
     * @return text s výsledkem validace a změny hesla
     */
    String passwordSaveSetting(CanteenUser user);

    /**
     * Uložení a případně validace nastavení hesla uživatele proti zadanému (nebo neplatnému) heslu a nové hodnotě.
     * Vrátí string s výsledkem validace a uložení.
     *
     * @param user     uživatel, jehož heslo je upravováno
     * @param verified není nutné ověřovat předchozí heslo
     *
     * @return text s výsledkem validace a změny hesla
     */
    String passwordSaveSetting(CanteenUser user, boolean verified);

    /**
     * Propojí účet právě přihlášeného uživatele s dalším účtem.
     *
     * @param userId identifikace právě přihlášeného uživatele
     * @param joinUserId id uživatele, který bude připojen k právě přihlášenému
     */
    void joinAccounts(Integer userId, Integer joinUserId);

    /**
     * Metoda slouží k překlopení hesel uživatelů, která nejsou v bcrypt formátu.
     */
    void checkPasswordEncoding();
}
