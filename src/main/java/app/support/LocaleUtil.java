/*
 * Maps the device locale to one of the app's supported locale tags and sets the JVM default locale
 * from such a tag. supportedLocales translates device tags to app tags, findSupportedKey reverses
 * that mapping, and setLocale turns a key into a Locale, passing the app's Chinese tags through
 * languageOverrides first.
 */
package app.support;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LocaleUtil {
    private static final Map<String, String> languageOverrides = new HashMap<String, String>()
    {{
        // Map the app's Chinese locale tags to standard language tags
        put("zh-US-HANS", "zh-CN");
        put("zh-US-HANT", "zh-TW");
    }};

    private static final Map<String, String> supportedLocales = new HashMap<String, String>()
    {{
        put("es", "es-US");
        put("fr", "fr-FR");
        put("ru", "ru-US");
        put("ko", "ko-US");
        put("vi", "vi-US");
        put("tl", "tl-US");
        put("ht", "ht-US");
        put("hmn", "hmn-US");
        put("nl", "nl-NL");
        put("hy", "hy-US");
        put("de", "de-DE");
        put("fi", "fi-FI");
        put("da", "da-DK");
        put("ar", "ar-AE");
        put("sv", "sv-SE");
        put("zh", "zh-US-HANS");
        put("en", "en-US");
        put("zh-CN", "zh-US-HANS");
        put("zh-TW", "zh-US-HANT");
        put("en-US", "en-US");
        put("en-GB", "en-GB");
    }};

    /**
     * Cached by getCurrentLocale; setLocale does not reset it, so later default-locale changes are
     * not reflected here.
     */
    private static String currentLocale = null;

    public static String getCurrentLocale() {
        if (!TextUtils.isEmpty(currentLocale)) {
            return currentLocale;
        }

        // Tries language-country first, then language alone, and otherwise keeps the raw tag.
        // Example: zh and CN give zh-CN, mapped to zh-US-HANS; pt and BR match neither and stay
        // pt-BR; fr with no country gives fr-FR.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(country)) {
            currentLocale = language + "-" + country;
            if (supportedLocales.containsKey(currentLocale)) {
                currentLocale = supportedLocales.get(currentLocale);
            } else {
                if (supportedLocales.containsKey(language)) {
                    currentLocale = supportedLocales.get(language);
                }
            }
        } else {
            currentLocale = language;
            if (supportedLocales.containsKey(currentLocale)) {
                currentLocale = supportedLocales.get(currentLocale);
            }
        }

        return currentLocale;
    }

    /**
     * Reverse lookup over a HashMap whose iteration order is not fixed, so a value shared by
     * several keys, such as en-US under both en and en-US, may return either key.
     */
    private static String findSupportedKey(String value) {
        for (String key : supportedLocales.keySet()) {
            String v = supportedLocales.get(key);
            if (StringUtil.isBlank(v)) {
                continue;
            }
            if (v.equalsIgnoreCase(value)) {
                return key;
            }
        }
        return null;
    }

    public static boolean isRightToLeft() {
        String currentLocaleDisplay = Locale.getDefault().getDisplayName();
        // Decides direction from the first character of the default locale's display name.
        int directionality = Character.getDirectionality(currentLocaleDisplay.charAt(0));
        return (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT)
                || (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
    }

    public static void setLocaleFromTag(String value) {
        String key = findSupportedKey(value);
        if (!StringUtil.isBlank(key)) {
            setLocale(key);
        }
    }

    public static void setLocale(String localeString) {
        if (languageOverrides.containsKey(localeString)) {
            localeString = languageOverrides.get(localeString);
        }
        Locale locale;
        // Only the first two parts are used: zh-TW becomes language zh with country TW, and any
        // third part is dropped.
        if (localeString.contains("-") || localeString.contains("_")) {
            locale = new Locale(localeString.split("-|_")[0], localeString.split("-|_")[1]);
        } else {
            locale = new Locale(localeString);
        }
        Locale.setDefault(locale);
    }
}
