/*
 * Builds one Set-Cookie header value through a fluent chain, and parses incoming Cookie headers
 * into a read-only name/value map. A chain starts with builder(name, value), and the optional
 * setters fill nullable fields. build(), or buildAndAddToResponse, then emits a "; Attr=..."
 * segment only for the fields that are non-null. If encrypt(key) was called, build() swaps the
 * value for SECRET_PREFIX plus URL-safe Base64 of the DESede ciphertext. fromHeaders reverses that
 * only for values that carry the prefix, and only when it is given a key. toRequest writes a map
 * back into the request's Cookie header.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

@SuppressWarnings("SpellCheckingInspection")
public final class Cookie {

    /**
     * Used to read epoch seconds in expires(Long) and to label the formatted Expires time, so
     * every stored expires value is printed as if it were GMT.
     */
    private static final ZoneId GMT = ZoneId.of("GMT");

    /**
     * Marker put in front of every encrypted value; fromHeaders tries decryption only on values
     * starting with it, so plaintext cookies pass through unchanged even when a key is supplied.
     */
    public static final String SECRET_PREFIX = "###~";

    private String name;
    private String value;

    /**
     * Printed only while maxAge is null, because build() lets Max-Age take precedence.
     */
    private LocalDateTime expires;
    private Integer maxAge;
    private String domain;
    private String path;
    private Boolean secure;
    private Boolean httpOnly;
    private SameSite sameSite;
    /**
     * Its String.getBytes() bytes become the DESede key, which must be at least 24 bytes long,
     * otherwise build() throws.
     */
    private String secretKey;

    /**
     * The SameSite attribute restricts the circumstances under which cookies will be sent to
     * third-party sites. Its value can be Strict, Lax, or None.
     */
    public enum SameSite {
        STRICT("Strict"),
        LAX("Lax"),
        NONE("None");

        public final String value;

        SameSite(String value) {
            this.value = value;
        }
    }

    /**
     * Private, so instances come only from builder(), which rejects a null name or value.
     */
    private Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Start building a HTTP cookie.
     * 
     * @param name The cookie keyname
     * @param value The cookie value to store
     * @return The incomplete cookie
     */
    public static Cookie builder(String name, String value) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(value);
        return new Cookie(name, value);
    }

    /**
     * The Max-Age attribute defines how long (seconds) the cookie should last before it expires. A cookie with a
     * specific Max-Age (seconds) will be removed when that many seconds have passed.
     * 
     * @param maxAge A positive or negative value in <b>seconds</b> or null
     * @return The incomplete cookie
     */
    public final Cookie maxAge(Integer maxAge) {
        // Passing null removes Max-Age again, which lets a previously set expires time be printed.
        this.maxAge = maxAge;
        return this;
    }

    /**
     * The Max-Age attribute defines how long (seconds) the cookie should last before it expires. A cookie with a
     * specific Max-Age (seconds) will be removed when that many seconds have passed.
     * 
     * @param maxAge A positive or negative value in <b>seconds</b>
     * @return The incomplete cookie
     */
    public final Cookie maxAgeSeconds(int maxAge) {
        return maxAge(maxAge);
    }

    /**
     * The Max-Age attribute defines how long (seconds) the cookie should last before it expires. A cookie with a
     * specific Max-Age (seconds) will be removed when that many seconds have passed.
     * 
     * @param maxAge A positive or negative value in <b>minutes</b>
     * @return The incomplete cookie
     */
    public final Cookie maxAgeMinutes(int maxAge) {
        // Converts minutes with int arithmetic, e.g. 30 becomes 1800 seconds.
        return maxAgeSeconds(maxAge * 60);
    }

    /**
     * The Max-Age attribute defines how long (seconds) the cookie should last before it expires. A cookie with a
     * specific Max-Age (seconds) will be removed when that many seconds have passed.
     * 
     * @param maxAge A positive or negative value in <b>hours</b>
     * @return The incomplete cookie
     */
    public final Cookie maxAgeHours(int maxAge) {
        // Chains through minutes, e.g. 2 hours becomes 120 minutes, then 7200 seconds.
        return maxAgeMinutes(maxAge * 60);
    }

    /**
     * Defines the URI path of the cookie, which is the path that must exist in the requested URL for the browser to
     * send the Cookie header.
     * 
     * @param path /myCookiePath
     * @return The incomplete cookie
     */
    public final Cookie path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Defines the host to which the cookie will be sent.
     * 
     * @param domain The cookie domain
     * @return The incomplete cookie
     */
    public final Cookie domain(String domain) {
        this.domain = domain;
        return this;
    }

    /**
     * Instruct the browser to use HTTPS only. Take care, don't use this in a non HTTPS situation, then the Cookie
     * will just disappear!
     * 
     * @return The incomplete cookie
     */
    public final Cookie secure() {
        // build() checks only for non-null, and no method resets the flag, so once set it stays
        // set.
        this.secure = true;
        return this;
    }

    /**
     * Won't be available through JavaScript
     * 
     * @return The incomplete cookie
     */
    public final Cookie httpOnly() {
        this.httpOnly = true;
        return this;
    }

    /**
     * The SameSite attribute restricts the circumstances under which cookies will be sent to third-party sites. Its
     * value can be Strict, Lax, or None.
     * 
     * @param policy Same-exact-site policy
     * @return The incomplete cookie
     */
    public final Cookie sameSite(SameSite policy) {
        this.sameSite = policy;
        return this;
    }

    /**
     * Do not store the value as plaintext in the cookie. Instead use the passed secretKey to encrypt. A stripped 3DES
     * algorithm is used. The provided secretKey must consist of 24 bytes, at least.
     * 
     * @param secretKey Use upper and lowercase.
     * @return The incomplete cookie
     */
    public final Cookie encrypt(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    /**
     * Sets the day/date on which the cookie will expire.
     * 
     * @param year like 2025
     * @param month like Month.FEBRUARY
     * @param dayOfMonth like 16
     * @param hour like 18 (24h)
     * @param minute like 32
     * @return The incomplete cookie
     */
    public final Cookie expires(int year, Month month, int dayOfMonth, int hour, int minute) {
        // Seconds are fixed at zero; LocalDateTime.of throws DateTimeException for an impossible
        // date such as day 30 of February.
        this.expires = LocalDateTime.of(year, month, dayOfMonth, hour, minute, 0);
        return this;
    }

    /**
     * Sets the day/date on which the cookie will expire.
     * 
     * @param hour like 18 (24h)
     * @param minute like 32
     * @return The incomplete cookie
     */
    public final Cookie expiresToday(int hour, int minute) {
        // Uses today's date from the system clock and default zone and replaces only hour, minute
        // and second; the nanoseconds remain but the Expires pattern does not print them.
        this.expires = LocalDateTime.now().withHour(hour).withMinute(minute).withSecond(0);
        return this;
    }

    /**
     * Sets the day/date on which the cookie will expire.
     * 
     * @param hour like 18 (24h)
     * @param minute like 32
     * @return The incomplete cookie
     */
    public final Cookie expiresTomorrow(int hour, int minute) {
        this.expires = LocalDateTime.now().plusDays(1).withHour(hour).withMinute(minute).withSecond(0);
        return this;
    }

    /**
     * Sets the day/date on which the cookie will expire.
     * 
     * @param unixTimestamp A timestamp like Instant.now().getEpochSecond() + 12*3600
     * @return The incomplete cookie
     */
    public final Cookie expires(Long unixTimestamp) {
        // Null clears any earlier expiry.
        if (null == unixTimestamp) {
            this.expires = null;
        } else {
            // Epoch seconds are scaled to milliseconds, e.g. 12 becomes 12000 ms, then read as a
            // GMT wall-clock time.
            Instant instant = Instant.ofEpochMilli(unixTimestamp * 1000);
            this.expires = LocalDateTime.ofInstant(instant, GMT);
        }
        return this;
    }

    public void buildAndAddToResponse(HttpExchange htx) {
        // add rather than set, so several cookies on one response each get their own Set-Cookie
        // header line.
        htx.getResponseHeaders().add("Set-Cookie", build());
    }

    public String build() {
        // The local variable shadows the field, so encryption runs on every build while the field
        // keeps the plaintext.
        String value = null == secretKey ? this.value : encrypt(secretKey, this.value);

        // Name and value are written verbatim, with no quoting or escaping.
        StringBuilder sb = new StringBuilder(256).append(name + "=" + value);
        if (maxAge != null) {
            sb.append("; Max-Age=" + maxAge);
        }
        if (domain != null) {
            sb.append("; Domain=" + domain);
        }
        if (path != null) {
            sb.append("; Path=" + path);
        }
        if (secure != null) {
            sb.append("; Secure");
        }
        if (httpOnly != null) {
            sb.append("; HttpOnly");
        }
        if (sameSite != null) {
            sb.append("; SameSite=" + sameSite.value);
        }
        // Expires is skipped whenever Max-Age is present.
        if (expires != null && null == maxAge) {
            // English locale fixes the weekday and month abbreviations, and the GMT zone makes the
            // "z" field print GMT, giving a shape like "Sun, 16 Feb 2025 18:32:00 GMT".
            DateTimeFormatter RFC_2616 =  DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            String rfc = RFC_2616.format(ZonedDateTime.of(expires, GMT));
            sb.append("; Expires=" + rfc);
        }
        return sb.toString();
    }

    /**
     * Without a key, prefixed values are returned still encrypted, prefix included.
     */
    public static Map<String, String> fromRequest(HttpExchange htx) {
        return fromHeaders(htx.getRequestHeaders(), null);
    }

    public static Map<String, String> fromRequest(HttpExchange htx, String secretKey) {
        return fromHeaders(htx.getRequestHeaders(), secretKey);
    }

    public static Map<String, String> fromHeaders(Headers headers, String secretKey) {
        Map<String, String> cookieMap = new HashMap<>();
        List<String> cookieList = headers.get("Cookie");
        if (cookieList != null) {
            for (String cookieString : cookieList) {
                // One header value may hold several pairs separated by ";". The limit of 2 keeps
                // any '=' inside the value, so Base64 padding such as "abc==" survives the split.
                for (String cookie : cookieString.split(";")) {
                    String[] cookiePair = cookie.split("=", 2);
                    if (cookiePair.length < 2) // no name=value pair, e.g. after a trailing "; "
                        continue;
                    String name = cookiePair[0].trim();
                    // Values are trimmed; if the same name appears twice, the later pair
                    // overwrites the earlier one in the map.
                    String value = cookiePair[1].trim();
                    // A failed decryption returns null and the cookie is dropped, so a tampered or
                    // foreign encrypted value never appears in the result.
                    if (secretKey != null && value.startsWith(SECRET_PREFIX)) {
                        value = decrypt(secretKey, value.substring(SECRET_PREFIX.length()));
                        if (null == value) // don't store plaintext value if decryption failed !
                            continue;
                    }
                    cookieMap.put(name, value);
                }
            }
        }
        // The caller gets a read-only view; an absent Cookie header yields an empty map.
        return Collections.unmodifiableMap(cookieMap);
    }

    /**
     * Joins the entries as "k=v" with "; ", e.g. {a=1, b=2} becomes "a=1; b=2" in map iteration
     * order. set replaces any existing Cookie header, while a null or empty map leaves the headers
     * untouched.
     */
    public static void toRequest(Map<String, String> nameValueMap, HttpExchange htx) {
        String s = null;
        if (nameValueMap != null) {
            for (Map.Entry<String, String> e : nameValueMap.entrySet()) {
                if (null == s) {
                    s = "";
                } else {
                    s = s + "; ";
                }
                s = s + e.getKey() + "=" + e.getValue();
            }
        }
        if (s != null) {
            htx.getRequestHeaders().set("Cookie", s);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // >>>> BEGIN Stripped at off 3DES Implementation
    ///////////////////////////////////////////////////////////////////////////
    private static SecretKey bytes2SecretKeyDESede(byte[] bytes) throws Exception {
        // DESedeKeySpec reads the first 24 bytes and throws InvalidKeyException when fewer are
        // given.
        DESedeKeySpec keyspec = new DESedeKeySpec(bytes);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
        return keyfactory.generateSecret(keyspec);
    }

    private static String encrypt(String secret, String val) {
        try {
            SecretKey secretKey = bytes2SecretKeyDESede(secret.getBytes());
            // A bare "DESede" transformation takes the provider's default mode and padding;
            // decrypt uses the same string, so both sides agree.
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedVal = cipher.doFinal(val.getBytes());
            // The URL-safe alphabet avoids '+' and '/', and the '=' padding that may remain is
            // kept by the split limit in fromHeaders.
            return SECRET_PREFIX + new String(Base64.getUrlEncoder().encode(encryptedVal));
        } catch (Exception e) {
            // Failures become unchecked, so build() throws instead of printing an unencrypted
            // value.
            throw new IllegalArgumentException("Cookie value not encrypted: " + e.getMessage(), e);
        }
    }

    /**
     * Expects the value with the prefix already removed. Bad Base64, a wrong or short key, or a
     * padding error all give null, which fromHeaders treats as "drop this cookie".
     */
    private static String decrypt(String secret, String val) {
        try {
            SecretKey secretKey = bytes2SecretKeyDESede(secret.getBytes());
            byte[] bytes = Base64.getUrlDecoder().decode(val);
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedBytes = cipher.doFinal(bytes);
            // Uses the platform default charset, matching the getBytes() call in encrypt.
            return new String(decryptedBytes);
        } catch (Exception e) {
            return null;
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // <<<< END Stripped at off 3DES Implementation
    ///////////////////////////////////////////////////////////////////////////

}
