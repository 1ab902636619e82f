/*
 * Holds the app's single current content locale and turns it into request URLs. The locale is
 * picked on first access from the saved language or, failing that, from the locale whose hosts
 * match the app config. setLocale later swaps the locale, persists it and, for a real change,
 * resets dependent managers and cached data. Every URL builder and interceptURL reads the locale's
 * hosts and subsystem at call time, so each result follows whatever locale is current then.
 */
package com.elnovik.locale;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnovik.connection.NetworkService;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.data.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.DeleteRegistrationTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UrlEncoder;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class LocaleManager {

    public static final String TAG = LocaleManager.class.getSimpleName();
    private static LocaleManager mInstance;
    /**
     * Never null once the constructor finishes, because it falls back to a locale built from the
     * app config.
     */
    private SourceLocale mCurrentLocale;

    /**
     * The first call runs the constructor, which needs the application instance, its config and
     * its locale list to be ready.
     */
    public static LocaleManager getInstance() {
        if (mInstance == null) {
            mInstance = new LocaleManager();
        }
        return mInstance;
    }

    private LocaleManager() {
        List<SourceLocale> availableLocales = getAvailableLocales();
        String defaultLang = findDefaultLang();
        // A saved language wins; only without one is the config-matching default used.
        String langStr = SharedPreference.readString("current_locale", defaultLang);
        for (SourceLocale locale : availableLocales) {
            if (langStr.equals(locale.getLang())) {
                LogUtils.LOGI(TAG, "Found locale " + langStr);
                mCurrentLocale = locale;
                break;
            }
        }
        // No available locale has the chosen code, for example a saved language that is no longer
        // listed, so a locale pointing at the config's own hosts is created under that code.
        if (mCurrentLocale == null) {
            LogUtils.LOGI(TAG, "No locale found using a default one");
            ElnovikConfig config = ElnoVikApplication.getinstance().config;
            mCurrentLocale = new SourceLocale(langStr, config.staticContentHost, config.contentHost, config.subsystem);
        }
    }

    /**
     * Does nothing when no available locale has this code. On a match the saved language is
     * rewritten every time, but the side effects run only when the code differs from the saved
     * one.
     */
    public void setLocale(String locale, Context context) {

        List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();
        // Captured before the reassignment so the registration deletion below targets the previous
        // host and subsystem.
        SourceLocale oldLocale = mCurrentLocale;
        for (SourceLocale sourceLocale : locales) {
            if (sourceLocale.getLang().equals(locale)) {
                //set current locale
                mCurrentLocale = sourceLocale;
                // Compares against the persisted value, not mCurrentLocale, so it has to run
                // before the write below; after that write it would always report no change.
                if (isNewLocale(sourceLocale)) {
                    new DeleteRegistrationTaskV7(context.getApplicationContext()).execute(
                            oldLocale.getContentHost(),
                            oldLocale.getSubsystem()
                    );

                    broadcastEvent(context);

                    // These run after mCurrentLocale is reassigned, so anything they read through
                    // getCurrentLocale already sees the new locale.
                    CommentsManager.updateURLs();
                    UserProfileManager.updateURLs();
                    TagsManager.updateURLs();
                    MassiveInviteManager.updateURLs();
                    ServerKeyRecoveryInterceptor.onLocaleChanged();
                    DataManager.getInstance().clear();//clear all data

                    AnalyticsManager.log("User changed language", EventParameter.from("Locale", locale));
                    AnalyticsManager.setUserProperty("Feed locale", locale);
                }

                SharedPreference.writeString("current_locale", sourceLocale.getLang());
                break;
            }
        }
    }

    private void broadcastEvent(Context context) {
        Intent intent = new Intent("event_language_changed");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    private boolean isNewLocale(SourceLocale locale) {
        // With nothing saved, the default language stands in, so picking the config's own language
        // on a fresh install counts as no change.
        return !SharedPreference.readString("current_locale", findDefaultLang()).equals(locale.getLang());
    }

    /**
     * Appends the query parameters that content requests share. Only DISCUESSED and NEWEST add
     * sortBy; any other value, including the -1 that the item and cluster builders pass, adds
     * none. Example: ".../5.json" with NEWEST and true becomes
     * ".../5.json?sortBy=newest&proprietaryContent=1". baseURL must parse as an http(s) URL,
     * because the parse result is used directly.
     */
    private String addRequiredParameters(String baseURL, int sortBy, boolean enableProprietaryContent) {

        HttpUrl.Builder builder = HttpUrl.parse(baseURL).newBuilder();

        if (sortBy == Constants.PERSPECTIVE_DISCUESSED) {
            builder.addQueryParameter("sortBy", "discussed");
        } else if (sortBy == Constants.PERSPECTIVE_NEWEST) {
            builder.addQueryParameter("sortBy", "newest");
        }

        if (enableProprietaryContent) {
            builder.addQueryParameter("proprietaryContent", "1");
        }

        return builder.build().toString();
    }

    public String getAllNewsURL(int offset, int amount, int sortByDate) {
        final String baseUrl = getCurrentLocale().getStaticContentHost();
        // Format indexes are positional, so the time perspective (%5$d) comes right after the
        // method name, then the encoded "All Topics", offset and amount:
        // api6/<subsystem>/get_mixed_summary_global/<perspective>/<topic>/<offset>/<amount>.json.
        String url = baseUrl + String.format("api6/%1$s/get_mixed_summary_global/%5$d/%2$s/%3$d/%4$d.json", getCurrentLocale().getSubsystem(), UrlEncoder.encode("All Topics"), offset, amount, getTimePerspective(sortByDate));
        boolean enableProprietaryContent = true;
        return addRequiredParameters(url, sortByDate, enableProprietaryContent);
    }

    public String getMyTopicsURL(int offset, int amount, int sortByDate, List<Topic> topics) {

        String topicNames = CommonUtilities.getMyTopicUrl(topics);
        String baseUrl = getCurrentLocale().getStaticContentHost();
        // Unlike the all-news path, offset and amount come before the topic segment here:
        // api6/<subsystem>/get_my_news_global/<perspective>/<offset>/<amount>/<topics>.json, with
        // the topic segment produced by CommonUtilities.getMyTopicUrl.
        String url = baseUrl +
                String.format("api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                        getCurrentLocale().getSubsystem(),
                        offset, amount,
                        topicNames,
                        getTimePerspective(sortByDate));

        boolean enableProprietaryContent = true;
        return addRequiredParameters(url, sortByDate, enableProprietaryContent);
    }

    public String getNotificationsURL(int offset, int amount) {
        // Notifications take no sortBy or proprietaryContent parameters, so addRequiredParameters
        // is not applied.
        return getCurrentLocale().getStaticContentHost() +
                String.format(
                        "api3/%1$s/get_notifications_summary/%2$d/%3$s.json",
                        mCurrentLocale.getSubsystem(),
                        offset,
                        amount
                );
    }

    /**
     * Same endpoint and segment order as getMyTopicsURL, but with a single encoded topic name in
     * the topic slot.
     */
    public String getTopicURL(int offset, int amount, String topicName, int sortByDate) {

        String baseUrl = getCurrentLocale().getStaticContentHost();
        String url = baseUrl +
                String.format(
                        "api6/%1$s/get_my_news_global/%5$d/%2$d/%3$s/%4$s.json",
                        mCurrentLocale.getSubsystem(),
                        offset, amount,
                        UrlEncoder.encode(topicName),
                        getTimePerspective(sortByDate)
                );

        boolean enableProprietaryContent = true;
        return addRequiredParameters(url, sortByDate, enableProprietaryContent);
    }

    public String getSingleClusterURL(long cluster_id) {

        String baseUrl = getCurrentLocale().getStaticContentHost();
        final String url = String.format(
                        "%1$sapi6/%2$s/get_cluster_global/%3$d.json",
                        baseUrl,
                        getCurrentLocale().getSubsystem(),
                        cluster_id);

        boolean enableProprietaryContent = true;
        // A single cluster has no sort order; -1 matches neither sort constant, so only
        // proprietaryContent is added.
        return addRequiredParameters(url, -1, enableProprietaryContent);
    }

    public SourceLocale getCurrentLocale() {
        return mCurrentLocale;
    }

    public List<SourceLocale> getAvailableLocales() {
        return ElnoVikApplication.getinstance().getSourceLocales();
    }

    public boolean isDeviceForeignLocaleSupported() {

        Locale deviceLocale = Locale.getDefault();
        // An English device returns false even when English is available, so true means a
        // supported non-English device language.
        if (deviceLocale.getLanguage().equals(Locale.ENGLISH.getLanguage()))
            return false;

        for (SourceLocale locale : getAvailableLocales()) {
            if (deviceLocale.getLanguage().equals(locale.getLang())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the language of the first available locale whose content host, static host and
     * subsystem all equal the app config's, or an empty string when none match.
     */
    public String findDefaultLang() {

        ElnovikConfig config = ElnoVikApplication.getinstance().config;

        String lang = "";

        List<SourceLocale> locales = getAvailableLocales();
        for (SourceLocale defLocale : locales) {
            if (defLocale.getContentHost().equals(config.contentHost) &&
                    defLocale.getStaticContentHost().equals(config.staticContentHost) &&
                    defLocale.getSubsystem().equals(config.subsystem)) {
                lang = defLocale.getLang();
                break;
            }
        }

        LogUtils.LOGI(TAG, "found default locale " + lang);

        return lang;
    }

    public boolean isMultiLanguage() {
        List<SourceLocale> availableLocales = getAvailableLocales();
        // A null list counts as single-language rather than failing.
        return availableLocales != null && availableLocales.size() > 1;
    }

    public Locale getAppLocale(){
        // A null preview locale makes the Locale constructor throw NullPointerException, which the
        // catch turns into the device default.
        try {
            String lang = ElnoVikApplication.getinstance().getPreviewLocale();
            return new Locale(lang);
        }catch (Exception e) {
            LogUtils.LOGI(TAG, "Cant return app locale, returning default one");
            return Locale.getDefault();
        }
    }

    public boolean isForeignLanguage(){
        // A single-language app reports false whatever its language.
        return isMultiLanguage() && !mCurrentLocale.getLang().equals(Locale.ENGLISH.getLanguage());
    }

    public String getItemUrl(long itemId, boolean enableProprietaryContent) {
        final String url = String.format("%1$sapi3/%2$s/get_item/%3$d.json", mCurrentLocale.getStaticContentHost(), mCurrentLocale.getSubsystem(), itemId);
        // Passing -1 keeps sortBy off item URLs; only the caller's proprietaryContent choice is
        // applied.
        return addRequiredParameters(url, -1, enableProprietaryContent);
    }

    public String getItemHTMLUrl(long itemId) {
        // Uses a fixed android segment in place of the subsystem and adds no query parameters.
        return String.format("%1$sapi3/android/get_item/%2$d.html", mCurrentLocale.getStaticContentHost(), itemId);
    }

    //url in format: <content host>config/<subsystem>/recommendations.json
    public String getRecommendationsURL() {
        // Built on the content host, not the static content host used by the feed URLs.
        return String.format("%sconfig/%s/recommendations.json", mCurrentLocale.getContentHost(), mCurrentLocale.getSubsystem());
    }

    /**
     * Moves a request onto the current locale's hosts. The host and first path segment come from
     * the locale's static content host when the request carries the HOST_NAME_STATIC_NAME header,
     * otherwise from its content host, while scheme, port, the remaining path and the query stay
     * from oldUrl. Example: host A with path /en/api6/x.json and a static host B with path /de/
     * gives host B with path /de/api6/x.json.
     */
    public HttpUrl interceptURL(Request request, HttpUrl oldUrl) {
        HttpUrl newUrl;
        SourceLocale termsLocale = getInstance().getCurrentLocale();

        if (request.header(NetworkService.HOST_NAME_STATIC_NAME) != null) {
            final HttpUrl newHostUrl = HttpUrl.parse(termsLocale.getStaticContentHost());
            // The locale's host string must parse as a URL, since the parse result is used without
            // a check.
            String substPath = newHostUrl.pathSegments().get(0);
            newUrl = oldUrl.newBuilder()
                    .host(newHostUrl.host())
                    .encodedPath(oldUrl.encodedPath())
                    .setPathSegment(0, substPath) //overwrite path segment with data from new locale
                    .build();
        } else {
            final HttpUrl newHostUrl = HttpUrl.parse(termsLocale.getContentHost());
            String substPath = newHostUrl.pathSegments().get(0);
            newUrl = oldUrl.newBuilder()
                    .host(newHostUrl.host())
                    .encodedPath(oldUrl.encodedPath())
                    .setPathSegment(0, substPath)
                    .build();
        }
        return newUrl;
    }

    /*
        maps the sort mode to a time perspective in hours
     */
    public int getTimePerspective(int sortByDate) {
        // Discussed and any unrecognised value fall through to PERSPECTIVE_WEEK, and NEWEST maps
        // to 0, so newest-sorted URLs carry 0 in the perspective slot.
        return sortByDate == Constants.PERSPECTIVE_MAJOR ? Constants.PERSPECTIVE_DAY :
                sortByDate == Constants.PERSPECTIVE_NEWEST ? 0 :
                        Constants.PERSPECTIVE_WEEK;
    }
}
