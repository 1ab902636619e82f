/*
 * Holds one content locale's language code together with the hosts and subsystem its requests use,
 * plus a display name derived from that code. The display name is worked out once in the
 * constructor, so a later setLang call leaves it as it was.
 */
package com.elnovik.locale;

public class SourceLocale {

    private String lang;

    private String staticContentHost;

    private String contentHost;

    private String country;

    private String subsystem;

    private String nativeLang;

    public SourceLocale(String lang, String staticContentHost, String contentHost, String subsystem) {
        this.lang = lang;
        this.staticContentHost = staticContentHost;
        this.contentHost = contentHost;
        this.subsystem = subsystem;
        // lang must be non-null here, since the lookup calls equals on it.
        nativeLang = ISO639ToNativeName();
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getStaticContentHost() {
        return staticContentHost;
    }

    public void setStaticContentHost(String staticContentHost) {
        this.staticContentHost = staticContentHost;
    }

    public String getCountry() {
        return country;
    }

    public String getContentHost() {
        return contentHost;
    }

    public void setContentHost(String contentHost) {
        this.contentHost = contentHost;
    }

    public String getNativeLang() {
        return nativeLang;
    }

    /**
     * Maps a two-letter code to an English name with the native spelling in brackets. Unrecognised
     * codes fall back to "English", and both "he" and "il" map to Hebrew.
     */
    private String ISO639ToNativeName() {
        if (lang.equals("en")) {
            return "English";
        } else if (lang.equals("de")) {
            return "German (Deutsch)";
        } else if (lang.equals("ru")) {
            return "Russian (Русский)";
        } else if (lang.equals("fr")) {
            return "French (français)";
        } else if (lang.equals("it")) {
            return "Italian (italiano)";
        } else if (lang.equals("pl")) {
            return "Polish (polszczyzna)";
        } else if (lang.equals("he") || lang.equals("il")) {
            return "Hebrew (עברית)";
        } else if (lang.equals("pt")) {
            return "Portugese (português)";
        } else if (lang.equals("es")) {
            return "Spanish (español)";
        }

        return "English";
    }

    /**
     * Gives the config/<subsystem> part that getRecommendationsURL also builds after the content
     * host.
     */
    public String configDir() {
        return "config/" + subsystem;
    }
}
