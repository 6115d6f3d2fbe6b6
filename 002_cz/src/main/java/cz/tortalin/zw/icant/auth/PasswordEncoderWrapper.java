/*
 * Acts as one PasswordEncoder whose encoding scheme is chosen at startup from the password.encoder
 * property. The choice is no encoding, SHA-256 or BCrypt. Encoding always uses the chosen scheme.
 * Matching first checks the form of the stored value, so BCrypt hashes are always verified with
 * BCrypt whatever the setting. It then falls back to the configured scheme or to plain comparison.
 */
package cz.tortalin.zw.icant.auth;

import java.security.SecureRandom;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class PasswordEncoderWrapper implements PasswordEncoder {

    /**
     * Must equal one of the three class-name constants exactly. Any other value leaves
     * passwordEncoder unset.
     */
    @Value("${password.encoder}")
    String passwordEncoderClassName;

    /**
     * Declared as Object because the SHA encoder implements the older encoding.PasswordEncoder
     * interface, not the crypto PasswordEncoder used by the other two.
     */
    Object passwordEncoder;

    /**
     * Always built with cost 10, because matches needs it to check BCrypt hashes even when another
     * scheme is configured.
     */
    private final PasswordEncoder bcryptPasswordEncoder = new BCryptPasswordEncoder(10);
    private final PasswordEncoder noOpPasswordEncoder = NoOpPasswordEncoder.getInstance();

    int strength;

    private static final String NO_PASSWORD_ENCODER = "cz.tortalin.zw.icant.auth.NoPasswordEncoder";
    private static final String SHA_PASSWORD_ENCODER = "org.springframework.security.authentication.encoding.ShaPasswordEncoder";
    private static final String BCRYPT_PASSWORD_ENCODER = "org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder";

    public PasswordEncoderWrapper() {
        this(10);
    }

    public PasswordEncoderWrapper(int strength) {
        this(strength, null);
    }

    public PasswordEncoderWrapper(int strength, SecureRandom random) {
        this.strength = strength;
    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the property value is available here. The choice stays fixed
        // for the life of the object.
        switch (passwordEncoderClassName) {
            case NO_PASSWORD_ENCODER:
                passwordEncoder = noOpPasswordEncoder;
                break;
            case SHA_PASSWORD_ENCODER:
                passwordEncoder = new ShaPasswordEncoder(256);
                break;
            case BCRYPT_PASSWORD_ENCODER:
                passwordEncoder = bcryptPasswordEncoder;
                break;
            default:
                break;
        }
    }

    @Override
    public String encode(CharSequence rawPassword) {
        // The legacy interface takes a salt argument; null means the hash depends on the password
        // alone.
        if (passwordEncoder instanceof org.springframework.security.authentication.encoding.ShaPasswordEncoder) {
            return ((org.springframework.security.authentication.encoding.PasswordEncoder) passwordEncoder).encodePassword(rawPassword.toString(), null);
        } else {
            return ((PasswordEncoder) passwordEncoder).encode(rawPassword);
        }
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // A BCrypt hash is "$2", one variant character, "$", a two-digit cost and "$", which is 7
        // characters, followed by 53 more, 60 in total. Both the length and the pattern must fit
        // before BCrypt is used.
        if ((encodedPassword.length() == 60) && encodedPassword.matches("\\$2.\\$[0-9]{2}\\$.{53}")) {
            return bcryptPasswordEncoder.matches(rawPassword, encodedPassword);
        }
        // S BCrypt se uložená hodnota ve tvaru SHA-256 (64 hex znaků) ověří jako SHA hash, ne jako text.
        if (passwordEncoder == bcryptPasswordEncoder && encodedPassword.matches("[0-9a-f]{64}")) {
            return new ShaPasswordEncoder(256).isPasswordValid(encodedPassword, rawPassword.toString(), null);
        }
        // In SHA mode every non-BCrypt value is checked as a SHA-256 hash with no salt.
        if (passwordEncoder instanceof org.springframework.security.authentication.encoding.ShaPasswordEncoder) {
            return ((org.springframework.security.authentication.encoding.PasswordEncoder) passwordEncoder).isPasswordValid(encodedPassword, rawPassword.toString(), null);
        } else {
            // Reached in no-encoding mode, and in BCrypt mode for a stored value that is neither a
            // BCrypt hash nor 64 lowercase hex characters. There the raw text is compared
            // directly.
            return noOpPasswordEncoder.matches(rawPassword, encodedPassword);
        }
    }

    public PasswordEncoder getPasswordEncoder() {
        return (PasswordEncoder) passwordEncoder;
    }

}
