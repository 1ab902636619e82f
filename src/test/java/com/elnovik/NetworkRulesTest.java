/*
 * Checks network-layer rules against an in-process LocalBackend. Retrofit calls through the app
 * component's NetworkService must parse into response models and follow the locale set in
 * LocaleManager. LocaleManager.interceptURL must rewrite the edition path segment and switch host
 * when the static header is present. ErrorCodeMapper must turn server error text into numeric
 * codes, and HTTPSConnection must return null for a failed fetch. The tests that reach the network
 * start the backend first; the mapper test needs no backend.
 */
package com.elnovik;

import com.elnovik.connection.BaseResponse;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.NetworkService;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.elnovik.features.soapbox.api.GetPostResponse;
import com.elnovik.locale.LocaleManager;

import elnovik.backend.LocalBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.HttpUrl;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @Test
    public void retrofitCallsFollowTheEditionAndParseIntoTheModels() {
        LocalBackend backend = LocalBackend.start();
        NetworkService service = ElnoVikApplication.getinstance().getAppComponent().provideNetworkService();

        // blockingGet waits for the single answer, so the assertions below see the parsed model
        // and not a pending call.
        GetPostResponse post = service.getPost(7001).blockingGet();
        assertTrue(post.success);
        assertEquals(7001, post.post.getID());

        LocaleManager.getInstance().setLocale("de", RuntimeEnvironment.getApplication());
        service.getPost(7001).blockingGet();
        // The backend logs each request as method plus URL. The replace turns the https form into
        // http, so this only holds if the call made after switching to "de" went to the /de/ path
        // over plain http.
        assertTrue(backend.state().requests.contains("GET https://content.elnovik.example/de/api/community/post/7001.json".replace("https", "http")));
    }

    @Test
    public void interceptorRewritesHostAndFirstSegment() {
        LocalBackend.start();
        LocaleManager locales = LocaleManager.getInstance();
        locales.setLocale("fr", RuntimeEnvironment.getApplication());
        HttpUrl old = HttpUrl.parse("http://content.elnovik.example/en/api/tags.json");

        HttpUrl content = locales.interceptURL(new Request.Builder().url(old).build(), old);
        // The NetworkService.HOST_NAME_STATIC_NAME header moves the request to the static host.
        // The en-to-fr path rewrite applies with or without it, as the two assertions below show.
        HttpUrl statics = locales.interceptURL(new Request.Builder().url(old)
                .header(NetworkService.HOST_NAME_STATIC_NAME, "1").build(), old);

        assertEquals("http://content.elnovik.example/fr/api/tags.json", content.toString());
        assertEquals("http://static.elnovik.example/fr/api/tags.json", statics.toString());
    }

    @Test
    public void serverErrorsMapToCodes() throws Exception {
        ErrorCodeMapper<BaseResponse> mapper = new ErrorCodeMapper<>();
        // Each text maps to a code: a still-open poll gives 9, bad words 6 and a second vote 8.
        // Any other text gives -1, and a response with no error text keeps 0.
        assertEquals(9, mapper.apply(error("Poll is still open for votes until noon")).errorCode);
        assertEquals(6, mapper.apply(error("Body contains bad words")).errorCode);
        assertEquals(8, mapper.apply(error("Can't vote twice")).errorCode);
        assertEquals(-1, mapper.apply(error("Something else")).errorCode);
        assertEquals(0, mapper.apply(new BaseResponse()).errorCode);
    }

    @Test
    public void failedCallsGiveNoBody() {
        LocalBackend.start();
        HTTPSConnection connection = new HTTPSConnection(RuntimeEnvironment.getApplication());
        // An unknown path gives null rather than a body, while a known path returns its JSON text.
        assertNull(connection.getDataFromServer("http://content.elnovik.example/en/no/such/path.json"));
        assertTrue(connection.getDataFromServer("http://content.elnovik.example/en/api/tags.json").contains("name"));
    }

    /**
     * Builds a bare BaseResponse that carries only the error text, so the mapper sees nothing
     * else.
     */
    private static BaseResponse error(String text) {
        BaseResponse response = new BaseResponse();
        response.error = text;
        return response;
    }
}
