/*
 * Checks soapbox rules without any screen: how poll percentages are rounded, which entry subtype
 * and type code the app's Gson picks from the id field present in the JSON, which error codes
 * server error texts map to, and the allowed poll length and expiry.
 */
package com.elnovik;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.connection.BaseResponse;
import com.elnovik.features.soapbox.PollResult;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxTip;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoapboxRulesTest {

    @Test
    public void pollPercentagesAddUpToAHundredAndCountOnlyKnownOptions() {
        PollResult result = new PollResult();
        result.votes = new HashMap<>();
        // An empty vote map gives 0 for any option.
        assertEquals(0, result.percentOf("A"));
        result.votes.put("A", 1);
        result.votes.put("B", 1);
        result.votes.put("C", 1);
        result.votes.put("D", 0);
        // 33 each falls one short: the first option (sorted) takes it; an option with no votes stays at 0
        assertEquals(Arrays.asList(34, 33, 33, 0), Arrays.asList(result.percentOf("A"), result.percentOf("B"),
                result.percentOf("C"), result.percentOf("D")));
        // An option absent from the vote map gets 0, and the total of 3 counts the votes of A to
        // D.
        assertEquals(0, result.percentOf("E"));
        assertEquals(3, result.getTotalVotes());
    }

    @Test
    public void entriesAreReadAsTheTypeTheirIdFieldNames() {
        // The app component's Gson is used because plain Gson only builds the declared class and
        // could never return a SoapboxTip.
        Gson gson = ElnoVikApplication.getinstance().getAppComponent().provideGson();
        SoapboxEntry tip = gson.fromJson("{\"postID\":1,\"title\":\"[TIP]Pack light\"}", SoapboxEntry.class);
        assertTrue(tip instanceof SoapboxTip);
        // The [TIP] prefix marks a tip and is dropped from the title.
        assertEquals("Pack light", tip.getTitle());
        List<Integer> types = Arrays.asList(gson.fromJson("{\"postID\":1,\"title\":\"Hi\"}", SoapboxEntry.class).getType(),
                gson.fromJson("{\"pollID\":2,\"options\":[\"A\",\"B\"]}", SoapboxEntry.class).getType(),
                gson.fromJson("{\"questionID\":3}", SoapboxEntry.class).getType(),
                gson.fromJson("{\"answerID\":4}", SoapboxEntry.class).getType());
        // Type codes by id field: postID gives 1, pollID 0, questionID 2, answerID 4.
        assertEquals(Arrays.asList(1, 0, 2, 4), types);
        // getID must return the 2 that came in the pollID field.
        assertEquals(2, gson.fromJson("{\"pollID\":2}", SoapboxEntry.class).getID());
    }

    @Test
    public void serverErrorTextsBecomeTheCodesTheScreensTellApart() throws Exception {
        ErrorCodeMapper<BaseResponse> mapper = new ErrorCodeMapper<>();
        String[] errors = {"Poll is still open for votes", "Title contains bad words", "One of the options contains bad words",
                "Body contains bad words", "Can't vote twice", "Not the entry's author"};
        // Codes pair with the texts by index; the three bad-word texts share 6, and the author
        // text must yield -1.
        int[] codes = {9, 6, 6, 6, 8, -1};
        for (int i = 0; i < errors.length; i++) {
            BaseResponse response = new BaseResponse();
            response.error = errors[i];
            // The error text is the assertion message, so a failure names the pair that broke.
            assertEquals(errors[i], codes[i], mapper.apply(response).errorCode);
        }
        BaseResponse ok = new BaseResponse();
        ok.errorCode = 3;
        // A response with no error text keeps the code it already carries.
        assertEquals(3, mapper.apply(ok).errorCode);
    }

    @Test
    public void pollsRunUpToAWeekAndMinusOneNeverCloses() {
        // The allowed length excludes 0 and runs up to exactly seven days; one millisecond more is
        // refused.
        assertFalse(SoapboxManager.isValidPollLength(0));
        assertTrue(SoapboxManager.isValidPollLength(TimeUnit.DAYS.toMillis(7)));
        assertFalse(SoapboxManager.isValidPollLength(TimeUnit.DAYS.toMillis(7) + 1));
        SoapboxPoll poll = new SoapboxPoll();
        // An expiration of -1 never expires, 0 counts as expired, and 60 does not.
        poll.expirationDate = -1;
        assertFalse(poll.isPollExpired());
        poll.expirationDate = 0;
        assertTrue(poll.isPollExpired());
        poll.expirationDate = 60;
        assertFalse(poll.isPollExpired());
    }
}
