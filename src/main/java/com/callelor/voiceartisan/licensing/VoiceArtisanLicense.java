package com.callelor.voiceartisan.licensing;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

import com.callelor.licenseserver.LicenseServer;

/**
 * The VoiceArtisan licence of this installation, as granted by the
 * VoiceArtisan licence server.
 */
public class VoiceArtisanLicense {

    private static final String PRODUCT = "VoiceArtisan";

    private final Date expirationDate;

    private VoiceArtisanLicense(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Asks the licence server for this installation's licence.
     * @return the licence, or null where none is granted
     * @throws CoreException if the licence server cannot be asked
     */
    public static VoiceArtisanLicense loadLicense() throws CoreException {
        String expiration;
        try {
            // null: no licence granted; empty: a licence that never expires.
            expiration = LicenseServer.requestLicense(PRODUCT);
        } catch (IOException e) {
            throw new CoreException(Status.error(
                    "VoiceArtisan license server could not be reached", e));
        }
        // No licence gives null here, unlike a licence that never expires, which gives an instance
        // whose expiry date is null.
        if (expiration == null) {
            return null;
        }
        // Expects ISO yyyy-MM-dd; other text throws the unchecked DateTimeParseException. The
        // licence expires at the start of that day in the system time zone.
        return new VoiceArtisanLicense(expiration.isEmpty() ? null
                : Date.from(LocalDate.parse(expiration)
                        .atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * @return the expiry date, or null for a licence that never expires
     */
    public Date getExpirationDate() {
        return expirationDate;
    }
}
