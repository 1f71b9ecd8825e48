// Replacement server (a stand-in for the app's HTTPS back end, for the app's tests and start):
// mints and checks the sign-in tokens in the format the app's TokenHelper reads.
package server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Auth token: {@code v1|berlin_<userName>|<userId>|<signature>|<created>|<expires>}; the app reads
 * segments 4 and 5 as yyyy-MM-dd'T'HH:mm:ssZ dates. Refresh token:
 * {@code r|<refreshBy>|EXT_REFRESH|<userId>|<issuedMillis>|<signature>}; the app reads segment 1.
 * Signatures are HMAC-SHA256 (base64url) over the other segments, so tokens stay valid across
 * server restarts with the same secret and need no server-side table.
 */
final class Tokens {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").withZone(ZoneOffset.UTC);

    private final byte[] secret;

    Tokens(String secret) {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    String auth(Store.User u, long now, long ttlMillis) {
        String body = "v1|" + u.affinityId() + "|" + u.id + "|";
        String dates = DATE.format(Instant.ofEpochMilli(now)) + "|" + DATE.format(Instant.ofEpochMilli(now + ttlMillis));
        return body + sign(body + dates) + "|" + dates;
    }

    String refresh(Store.User u, long now, long ttlMillis) {
        String body = "r|" + DATE.format(Instant.ofEpochMilli(now + ttlMillis)) + "|EXT_REFRESH|" + u.id + "|" + now;
        return body + "|" + sign(body);
    }

    /** The user id of a valid, unexpired auth token; -1 otherwise. */
    long authUser(String token, long now) {
        String[] s = token == null ? new String[0] : token.split("\\|", -1);
        if (s.length != 6 || !s[0].equals("v1")) {
            return -1;
        }
        String body = s[0] + "|" + s[1] + "|" + s[2] + "|";
        if (!same(sign(body + s[4] + "|" + s[5]), s[3]) || date(s[5]) < now) {
            return -1;
        }
        return parse(s[2]);
    }

    /** The user id of a valid refresh token whose refresh-by date is in the future; -1 otherwise. */
    long refreshUser(String token, long now) {
        String[] s = token == null ? new String[0] : token.split("\\|", -1);
        if (s.length != 6 || !s[0].equals("r")) {
            return -1;
        }
        String body = s[0] + "|" + s[1] + "|" + s[2] + "|" + s[3] + "|" + s[4];
        if (!same(sign(body), s[5]) || date(s[1]) < now) {
            return -1;
        }
        return parse(s[3]);
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long date(String s) {
        try {
            return Instant.from(DATE.parse(s)).toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] sig = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sig).substring(0, 32);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
