/*
 * Static helpers for the stored login credentials and for picking the download server. Getters and
 * setters keep the user's username and password, and a second satellite pair, in SettingsManager,
 * logging failures rather than throwing them. The validate methods check stored values, record a
 * static error message built by buildErrorMessage, and fall back to the satellite pair when a
 * preference says it exists and the main value is empty. getServerName builds "host:port" from the
 * download tab type, an indexed host list and port settings, and switchToNextServer steps that
 * index round the list. createTokenBuffer encrypts a token with an RSA public key read from a raw
 * resource and frames it with a version byte and '$'.
 */
package com.evledor.offshore.ported;

import android.util.Base64;
import android.util.Patterns;

import com.evledor.mobile.android.pref.mgr.PrefKeys;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.BaseRuntimeException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.mgr.OffshoreDataManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.constants.AppConstants;
import app.files.ArchiveReader;
import app.files.BufferUtils;
import org.conscrypt.Conscrypt;
import org.joda.time.DateTime;
import org.json.JSONArray;
import app.settings.PwSettings;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ServerCredentials {
    private static final String TAG = "b";
    private static final String CONSCRYPT = "Conscrypt";
    static {
        // Puts the Conscrypt provider first, so the Cipher and KeyFactory lookups below resolve to
        // it. getRsaPublicKey refuses to parse a key with any other provider.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
    }

    // Turned into the ASCII digit '1' as the first byte of every token.
    private static byte tokenVersion = 1;
    private static String usernameError;
    private static String passwordError;

    // PKCS#1 v1.5 padding encrypts a single block, so the plaintext must be at least 11 bytes
    // shorter than the key's modulus.
    private static final String V1_ALGORITHM = "RSA/None/PKCS1Padding";
    private static final String ENCRYPT_TAG = "CRYPTO";
    private static final boolean DEBUG_CRYPTO =  AppUtils.isDisabled();

    private static final int FORECAST_UPDATE_HOUR = 7;
    private static final int FORECAST_UPDATE_MINUTE = 10;
    // All these durations are in seconds, matching the nextUpdateSeconds arithmetic in
    // getUpdateTime.
    private static final double FIFTY_FIVE_MINUTES = 55.0 * 60.0;
    private static final double ONE_HOUR = 60.0 * 60.0;
    private static final double ONE_MINUTE = 60.0;
    private static final double FIVE_MINUTES = ONE_MINUTE * 5;

    public static void setPassword(final String xpassword) {
        String key = PrefKeys.userPasswordKey();

        try {
            // The value is stored exactly as given. A failed write is logged and the method
            // returns normally.
            SettingsManager.addSettingNative(key, xpassword, TAG + ".setPassword");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "problem in setPassword: ", e);
        }
    }

    private static void setPasswordError(final String xpasswordError) {
        passwordError = xpasswordError;
    }

    public static void setUsername(final String xusername) {
        String key = PrefKeys.userUsernameKey();

        try {
            SettingsManager.addSettingNative(key, xusername, TAG + ".setUsername");
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "problem in setUsername: ", e);
        }
    }

    private static void setUsernameError(final String xusernameError) {
        usernameError = xusernameError;
    }

    public static void setXGatePassword(final String xpassword) {
        String key = PrefKeys.xgatePasswordKey();

        try {
            // Unlike setPassword and setUsername, the satellite setters swallow failures without
            // logging.
            SettingsManager.addSettingNative(key, xpassword, TAG + ".setXGatePassword");
        } catch (Exception e) {
            // ignore
        }
    }

    public static void setXGateUsername(final String xusername) {
        String key = PrefKeys.xgateUsernameKey();

        try {
            SettingsManager.addSettingNative(key, xusername, TAG + ".setXgateUsername");
        } catch (Exception e) {
            // ignore
        }
    }

    // Splits on delimiter, which String.split treats as a regex. Empty pieces and any piece
    // containing the BEGIN/END markers are dropped, and the rest are trimmed and concatenated.
    // Example with ",": "-----BEGIN PUBLIC KEY-----,MIIB, abcd,-----END PUBLIC KEY-----" becomes
    // "MIIBabcd".
    public static String removePemHeaders(String key, String delimiter) {
        StringBuilder sb = new StringBuilder();
        String[] split = key.split(delimiter);
        for (String line : split) {
            if (line == null || line.length() == 0 ||
                    line.contains("BEGIN PUBLIC KEY") || line.contains("END PUBLIC KEY"))
                continue;
            sb.append(line.trim());
        }
        return sb.toString().trim();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            // Requires the whole sequence to match the platform's email pattern, not just a part
            // of it.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static void clearCachedSettings() {
        OffshoreDataManager.clearUserData();
        OffshoreSettingsManager.clearUserSettings();
        OffshoreSettingsManager.clearSettingsCache();
    }

    // Counts the entries "prefix1", "prefix2", and so on, stopping at the first missing one. If
    // prefix1 and prefix2 exist but prefix3 does not, the result is 2.
    private static long countServerEntries(String xkeyPrefix) {
        long count = 0;
        OffshoreSettingsManager.getInstance();

        // entries are numbered from 1; count how many consecutive ones exist
        String indexKey = String.format(Locale.US, "%s%d", xkeyPrefix, count + 1);
        while (null != OffshoreSettingsManager.getSettingSafely(indexKey)) {
            count++;
            indexKey = String.format(Locale.US, "%s%d", xkeyPrefix, count + 1);
        }
        return count;
    }

    private static String getDownloadHostKeyPrefix() {
        String key = "Download_DownloaderTab";
        String result = "";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "downloadHostKeyPrefix -- problem getting key: " + key, e);
        }

		// Maps the download tab type to the prefix of its indexed host list. An unknown type, or a
		// failed read that leaves "", gives null, and getServerName then keeps its earlier host.
		switch (result) {
			case "optimizer":
			case "satfi":
                return "XGate_DownloadHost";

            case "satellite":
			case "iridiumexec":
			case "iridium":
                return "IridiumGO_DownloadHost";

            default:
                return null;
        }
    }

    // Reads all three port settings first, then picks one by tab type, each formatted with a
    // leading colon: "8080" becomes ":8080". "satellite" is not listed here, so that tab gets null
    // and no port is appended.
    private static String getDownloadPortSuffix() {
        String xgatePortSuffix;
        String iridiumGOPortSuffix;
        String iridiumExecPortSuffix;
        // The XGate default is deliberately invalid: it is only used if reading the value
        // from the database failed, so its presence in a url hints at what went wrong.

        String key = "Download_DownloaderTab";
        String resultTabType = "";
        try {
            resultTabType = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "downloadPortSuffix -- problem getting key: " + key, e);
        }

        key = "XGate_DownloadPort";
        String result = "XXX";
        try {
            result = SettingsManager.getSettingAsStringWithConversion(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "downloadPortSuffix -- problem getting key: " + key, e);
        }
		xgatePortSuffix = String.format(Locale.US, ":%s", result);

        key = "IridiumGO_DownloadPort";
        // The fallback "443" is used only when the read throws.
        result = "443";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "downloadPortSuffix -- problem getting key: " + key, e);
        }
        iridiumGOPortSuffix = String.format(Locale.US, ":%s", result);

        key = "IridiumExec_DownloadPort";
        result = "443";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "downloadPortSuffix -- problem getting key: " + key, e);
        }
        iridiumExecPortSuffix = String.format(Locale.US, ":%s", result);

        switch (resultTabType) {
			case "satfi":
			case "optimizer":
                return xgatePortSuffix;

            case "iridium":
                return iridiumGOPortSuffix;

            case "iridiumexec":
                return iridiumExecPortSuffix;

            default:
                return null;
        }
    }

    // Returns the ciphertext, or null on any failure. If getInstance fails, cipher stays null and
    // init throws; the outer catch logs that and returns null.
    public static byte[] rsaEncrypt(final Key xkey, final byte[] bytes) {
        byte[] ciphertext;

        try {
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(V1_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [NoSuchAlgorithmException]", e);
                cipher = null;
            } catch (NoSuchPaddingException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [NoSuchPaddingException]", e);
                cipher = null;
            } catch (IllegalArgumentException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [IllegalArgumentException] (bad provider)", e);
                cipher = null;
            }

            cipher.init(Cipher.ENCRYPT_MODE, xkey);
            try {
                ciphertext = cipher.doFinal(bytes);
                return ciphertext;
            } catch (IllegalBlockSizeException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [IllegalBlockSizeException]", e);
                return null;
            } catch (BadPaddingException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [BadPaddingException]", e);
                return null;
            } catch (IllegalStateException e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [IllegalStateException]", e);
                return null;
            } catch (Exception e) {
                CLogger.errorWithThrowable(ENCRYPT_TAG, "Failed to encrypt [?]", e);
                return null;
            }

        } catch (Exception e) {
            CLogger.error(TAG, "Error while encrypting data: " + e.getMessage());
            return null;
        }
    }

    // With DEBUG_CRYPTO set, the plaintext bytes are hex-dumped before encryption.
    public static String encryptToBase64(final Key xkey, final byte[] bytes) {
        if (DEBUG_CRYPTO) {
            StringUtils.hexDump(bytes);
        }
        byte[] encrypted = rsaEncrypt(xkey, bytes);
        return StringUtils.toBase64(encrypted);
    }

    // Reads and parses the public key again on every call, then encrypts and Base64-encodes.
    // Returns null if any step throws.
    public static String encryptWithKey(final byte[] bytes) {
        String textFromFile;
        String result = null;

        try {
            textFromFile = readPublicKeyResource();
            PublicKey publicKey = getRsaPublicKey(textFromFile);
            result = encryptToBase64(publicKey, bytes);

            if (DEBUG_CRYPTO) {
                CLogger.error(TAG, "encryptWithKey -- text encrypted");
            }
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(ENCRYPT_TAG, android.util.Log.ERROR,
                    "problem in encryptWithKey", e);
        }
        return result;
    }

    public static String getPassword() {
        String key = PrefKeys.userPasswordKey();
        // "" is returned only when the read throws. Otherwise the method returns whatever
        // SettingsManager yields.
        String result = "";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "getPassword -- problem getting key: " + key, e);
        }
        return result;
    }

    public static String getPasswordError() {
        return passwordError;
    }

    // Uses "," as the delimiter because readPublicKeyResource joins the file's lines with
    // List.toString. Throws BaseRuntimeException unless the KeyFactory's provider is named
    // "Conscrypt", and returns null if the name can't be read. The remaining text is
    // Base64-decoded and parsed as an X.509 SubjectPublicKeyInfo key.
    private static PublicKey getRsaPublicKey(String key) throws Exception {
        String publicKeyPEM = removePemHeaders(key, ",");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        if (keyFactory == null)
            throw new BaseRuntimeException("getRSAPublicKeyFromString -- " +
                    "keyfactory is null!");

        String name;
        try {
            name = keyFactory.getProvider().getName();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "getRSAPublicKeyFromString -- " +
                            "Unable to get provider name: ", e);
            return null;
        }
        if (!CONSCRYPT.equals(name)) {
            String message = "getRSAPublicKeyFromString -- " + "FATAL: not using " + CONSCRYPT;
            throw new BaseRuntimeException("getRSAPublicKeyFromString -- " + message);
        }

        byte[] decoded = Base64.decode(publicKeyPEM.getBytes("UTF-8"), Base64.DEFAULT);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
    }

    // Describes the time until the next forecast update at 07:10 or 19:10. The loop steps in
    // 12-hour increments, and "available" is shown for up to an hour after each update time.
    public static String getUpdateTime() {
        String result;
        DateTime nowDateTime = DateUtils.nowUTC();

        DateTime updateDateTime = nowDateTime.withTime(FORECAST_UPDATE_HOUR,
                FORECAST_UPDATE_MINUTE, 0, 0);

        // Negative once today's update time has passed; the loop below then steps to the next one.
        long diffMillis = updateDateTime.getMillis() - nowDateTime.getMillis();

        // Integer division drops the milliseconds, and a full day is subtracted so the loop below
        // always climbs upward. At 05:10: 7200 − 86400 = −79200, then −36000, then 7200, where it
        // stops. At 07:40 it ends at −1800, which reads as "update available".
        long nextUpdateSeconds = (long) ((diffMillis / 1000) - (60 * 60 * 24));

        // After this loop the value lies in [−3600, 39600) seconds.
        while (nextUpdateSeconds < -ONE_HOUR) {
            nextUpdateSeconds += 12 * 3600;
        }

        try {
            if (nextUpdateSeconds <= 0) {
                result = "Forecast update available";
            } else {
                if (nextUpdateSeconds <= FIFTY_FIVE_MINUTES) {
                    // Rounds up to the next 5 minutes: 1000 s / 300 ≈ 3.33, which becomes 4, so
                    // "20 mins".
                    int minutes = (int) Math.ceil((double) nextUpdateSeconds / FIVE_MINUTES) * 5;
                    String minString = (minutes == 1 ? "min" : "mins");
                    result = String.format(Locale.US, "Next forecast update in %d %s",
                            minutes, minString);
                } else {
                    // Rounds up to tenths of an hour: 4000 s gives 11.11, which becomes 12, then
                    // 1.2, so "1.2 hrs". 7200 s gives exactly 2.0, so "2 hrs".
                    double theHours = (double) nextUpdateSeconds * 10.0 / ONE_HOUR;
                    theHours = Math.ceil(theHours) / 10.0;

                    String hourString = (theHours == 1 ? "hr" : "hrs");
                    if (theHours % 1 == 0) {
                        result = String.format(Locale.US, "Next forecast update in %d %s", (int) theHours,
                                hourString);
                    } else {
                        result = String.format(Locale.US, "Next forecast update in %1.1f hrs", theHours);
                    }
                }
            }
        } catch (Exception e) {
            CLogger.unconditionalInfoWithThrowable(TAG, "problem in getUpdateTime", e);
            result = null;
        }
        return result;
    }

    public static String getUsername() {
        String key = PrefKeys.userUsernameKey();
        String result = "";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "getUsername -- problem getting key: " + key, e);
        }
        return result;
    }

    public static String getUsernameError() {
        return usernameError;
    }

    // The message shown when getServerName gives no server to download from.
    public static String getServerError() {
        return buildErrorMessage("\"Server\"", " is empty.", false, false);
    }

    public static String getXGatePassword() {
        String key = PrefKeys.xgatePasswordKey();
        String result = "";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "getXGatePassword -- problem getting key: " + key, e);
        }
        return result;
    }

    public static String getXGateUsername() {
        String key = PrefKeys.xgateUsernameKey();
        String result = "";
        try {
            result = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "getXGateUsername -- problem getting key: " + key, e);
        }
        return result;
    }

    public static boolean hasCredentials() {
        boolean validated = false;

        // Uses the validated values, so a username without exactly one '@' counts as missing. As a
        // side effect, the username and password error messages are reset or set.
        String username = getInstance().getValidatedUsername();
        if (username != null && username.length() != 0) {
            String password = getInstance().getValidatedPassword();
            validated = password != null && password.length() != 0;
        }
        return validated;
    }

    public static boolean hasXGateCredentials() {
        boolean validated = false;
        String password;
        String username;

        // The satellite pair is only checked for emptiness, with no '@' check.
        username = getXGateUsername();
        if (username != null && username.length() != 0) {
            password = getXGatePassword();
            validated = password != null && password.length() != 0;
        }
        return validated;
    }

    public static ServerCredentials getInstance() {
        return instance;
    }

    private static final ServerCredentials instance = new ServerCredentials();

    private static String readPublicKeyResource() throws IOException {
        // Both the stream and the reader are closed by try-with-resources.
        try (InputStream inputStream = OffshoreApp.getContext().getResources().openRawResource(R.raw.pw_gd_public);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            List<String> list = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null)
                list.add(line);
            // List.toString joins lines as "[l1, l2, ...]". The brackets stay attached to the
            // header lines, which removePemHeaders then drops along with the markers.
            return list.toString();
        }
    }

    // The separator is a space on tablets and a newline elsewhere, and satellite errors add a
    // phrase about the email program. getServerError on a phone gives "\"Server\" is
    // empty.\nPlease fix this and try again.".
    private static String buildErrorMessage(String xfieldPrefix,
                                            String xerrorMessage,
                                            boolean xisSatellite,
                                            boolean xdomainName) {
        String result;
        String message;
        String domain = xisSatellite ? "using your satellite email program " : "";
        String newLine = AppUtils.isTabletDevice(OffshoreApp.getFrontmostActivity()) ? " " :
                "\n";

        message = xfieldPrefix + xerrorMessage + String.format(Locale.US,
                "%sPlease fix this %sand try again.", newLine, domain);
        result = message;
        return result;
    }

    // Later steps override earlier ones: the stored server name first, then the test server host,
    // then the indexed download host when the tab type has a prefix. The name is lowercased and
    // the tab's port suffix, if any, is appended. If reading the flag throws, useTestServer stays
    // false.
    public static String getServerName() {
        String key = "Client_ServerName";
        String serverName = "host.example";
        try {
            serverName = SettingsManager.getSettingAsString(key);
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "serverName -- problem getting key #1: " + key, e);
        }

        boolean useTestServer = false;
        try {
            useTestServer = !PwSettings.getInstance().getIsLandroid();
        } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                    "serverName -- problem getting key #1: " + key, e);
        }

        // If using a test server, replace the server name with the test server's host.
        if (useTestServer) {
            OffshoreApp.getFrontmostActivity();
            String fromServerUrl =
                    AppConstants.getCurrentTestServerUrl();
            serverName = fromServerUrl;
            int index = fromServerUrl.indexOf("//");
            if (-1 < index) {
                serverName = fromServerUrl.substring(index + 2);
            }
        }

        String serverKeyPrefix = getDownloadHostKeyPrefix();
        if (serverKeyPrefix != null) {
            // A stored index of 2 reads the entry "prefix2". The default 0 reads "prefix0", which
            // countServerEntries never counts.
            String indexKey = String.format(Locale.US, "%sIndex", serverKeyPrefix);
            int index = 0;

            try {
                index = SettingsManager.getSettingAsIntegerOrDefault(indexKey, 0);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                        "serverName -- problem getting key #2: " + indexKey, e);
            }

            int partnerIndex = index;
            String partnerKey = String.format(Locale.US, "%s%d", serverKeyPrefix, partnerIndex);

            try {
                serverName = SettingsManager.getSettingAsString(partnerKey);
            } catch (Exception e) {
                CLogger.logAtPriorityWithThrowable(TAG, android.util.Log.ERROR,
                        "serverName -- problem getting key #3: " + partnerKey, e);
            }
        }
        if (serverName != null) {
            serverName = serverName.toLowerCase(Locale.US);
        }

        String port = getDownloadPortSuffix();
        String result;
        if (port != null) {
            result = serverName + port;
        } else {
            result = serverName;
        }
        return result;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void switchToNextServer() {
        String serverKeyPrefix = getDownloadHostKeyPrefix();
        if (serverKeyPrefix != null) {
            long count = countServerEntries(serverKeyPrefix);
            long partnerIndex = 0;
            String partnerIndexKey = String.format("%sIndex", serverKeyPrefix);

            try {
                partnerIndex = SettingsManager.getSettingAsLongOrDefault(partnerIndexKey, 0);
            } catch (Exception e) {
                CLogger.unconditionalInfoWithThrowable(TAG, "switchToNextServer - " +
                        "problem getting value", e);
            }
            // Cycles 1..count. With count 3: 1 becomes 2, 2 becomes 3, 3 becomes 1, and an unset 0
            // becomes 1.
            partnerIndex = (partnerIndex % count) + 1;
            OffshoreSettingsManager.saveSetting(partnerIndexKey, partnerIndex);
        }
    }

    public ByteBuffer getToken(String timeToken) {
        return createTokenBuffer(timeToken, true);
    }

    public ByteBuffer createTokenBuffer(String timeToken, boolean forBasic) {
        ByteBuffer tokenBuffer = null;
        // The token is a fixed prefix followed by timeToken. It is UTF-8-converted, encrypted and
        // Base64-encoded, then turned back into bytes by BufferUtils.
        String token = String.format("%s%s", "----------------", timeToken);

        if (DEBUG_CRYPTO) {
            CLogger.error(TAG, "tokenWithPassword -- raw token built");
        }

        String encryptedString = encryptWithKey(StringUtils.convertToUtf8(token).getBytes());
        ByteBuffer cipherBuffer = BufferUtils.toByteBuffer(encryptedString);
        // 1 + '0' (48) = 49, the character '1'.
        byte version = (byte) (tokenVersion + '0');
        byte firstByte = version;
        byte secondByte = '$';
        byte[] encryptedBytes = null;
        int encryptedLength = 0;
        if (BufferUtils.hasRemaining(cipherBuffer)) {
            encryptedBytes = BufferUtils.toByteArray(cipherBuffer);

            encryptedLength = encryptedBytes.length;
            // Two extra bytes hold the version and '$' header. If encryption produced nothing the
            // length stays 0 and the method returns null.
            encryptedLength += 2;
        } else {
            CLogger.error(TAG, "tokenWithPassword -- cyperbuffer is not array backed!?!");
        }

        if (0 != encryptedLength) {
            try {
                tokenBuffer = ByteBuffer.allocateDirect(encryptedLength);
                // Only single bytes are written, so byte order has no effect on the content.
                tokenBuffer.order(ByteOrder.LITTLE_ENDIAN);
                tokenBuffer.put(new byte[] {firstByte, secondByte});

                tokenBuffer.put(encryptedBytes);
                // Flipping sets the position to 0 and the limit to the bytes written, so readers
                // see header plus ciphertext.
                tokenBuffer.flip();
            } catch (Exception e) {
                CLogger.errorWithThrowable(TAG, "tokenWithPassword -- Problem creating tokenBuffer", e);
                tokenBuffer = null;
            }
        }
        return tokenBuffer;
    }

    public String resolveUrl(String xurl) {
        if (xurl == null) {
            return null;
        }

        // web tabs are served over HTTPS
        boolean isWebTab = BaseDownloader.isWebTab();

        if (-1 == xurl.indexOf("http")) {

            if (isWebTab) {
                xurl = String.format(Locale.US, "%s%s%s", "https://", ServerCredentials.getServerName(), xurl);
            } else {
                xurl = String.format(Locale.US, "%s%s%s", "http://", ServerCredentials.getServerName(), xurl);
            }
        } else {
            if (isWebTab) {
                if (xurl.startsWith("http://")) {
                    xurl = String.format(Locale.US, "%s%s", "https://", xurl.substring(7));
                }
            }
        }
        return xurl;
    }

    public String getValidatedUsername() {
        return validateUsername(false);
    }

    public String validateUsername(boolean xskipCheckForXGate) {

        // Clears any earlier error so that a later success leaves none behind.
        setUsernameError(null);
        String username = "";
        boolean isSatellite = false;
        String xgatePrefKey = PrefKeys.xgateCredentialsPresentKey();

        try {
            if (!xskipCheckForXGate) {

                isSatellite = SettingsManager.getSettingAsBoolean(xgatePrefKey);
            }
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "username -- problem getting key: " + xgatePrefKey, e);
        }
        username = getUsername();
        String field = "";
        // Falls back to the satellite username only when the preference reads true, the check
        // wasn't skipped, and the main username is empty.
        if (isSatellite && username.length() == 0) {
            field = "Satellite ";
            username = getXGateUsername();
        }

        if (username != null) {
            int count = StringUtils.countChar(username, '@');
            // Exactly one '@' is required. "a@b@c" has count 2 and gets the "too many" error,
            // "abc" gets "missing", and both return "".
            if (1 != count) {
                String atWarning = 0 == count ? " is missing a '@' character." : " has too many '@'" +
                        " characters.";
                setUsernameError(buildErrorMessage(field + "\"Email Address\"",
                        atWarning, isSatellite, isSatellite));
                username = "";
            }
        }
        return username != null ? username : "";
    }

    public void sendStringArray(List<String> errorList, JSONArray localJsonArray) {
        JSONArray errors = new JSONArray();
        // A null list becomes an empty JSON array, and a null local array is replaced by a new one
        // before both go to the preferred-page view.
        int totalSize = errorList == null ? 0 : errorList.size();
        if (0 < totalSize) {
            for (String error : errorList) {
                errors.put(error);
            }
        }
        JSONArray locals = localJsonArray == null ? new JSONArray() : localJsonArray;
        WebController.getSingleton().showPreferredPage(errors, locals);
    }

    public ByteArrayOutputStream compressData(byte[] bytes) {
        return ArchiveReader.toOutputStream(bytes);
    }

    public void stopDownloads() {
        TileManager.getInstance().init();
    }

    public String getValidatedPassword() {
        return validatePassword(false);
    }

    public String validatePassword(boolean xskipCheckForXGate) {
        setPasswordError(null);
        String result = "";
        boolean isSatellite = false;

        String xgatePrefKey = PrefKeys.xgateCredentialsPresentKey();

        try {
            if (!xskipCheckForXGate) {
                isSatellite = SettingsManager.getSettingAsBoolean(xgatePrefKey);
            }
        } catch (Exception e) {
            CLogger.warnWithThrowable(TAG, "password -- problem getting key: " + xgatePrefKey, e);
        }

        String field = "";
        String password = getPassword();
        // The satellite password is used under the same conditions as the satellite username in
        // validateUsername.
        if (isSatellite && password.length() == 0) {
            field = "Satellite ";
            password = getXGatePassword();
        }
        if (password == null || password.length() == 0) {
            // The whole message is passed as the field prefix with an empty error text. On a phone
            // this gives "\"Password\" is empty. \nPlease fix this and try again." plus the
            // satellite phrase when relevant.
            setPasswordError(buildErrorMessage(field + "\"Password\" is empty. ", "",
                    isSatellite, isSatellite));
        } else {
            result = password;
        }
        return result;
    }
}
