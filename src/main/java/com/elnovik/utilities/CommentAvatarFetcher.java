/*
 * Glide data fetcher that yields an avatar image stream for a comment's author. Facebook authors
 * get a URL from the Facebook social object. Twitter authors, only while Twitter is logged in,
 * need an authorized request whose JSON carries the image URL. All others get the bundled empty
 * avatar. A found URL is opened as a stream, and that stream is kept in input so cleanup and
 * cancel can close it.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.social.TwitterSocial;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommentAvatarFetcher implements DataFetcher<InputStream>
{

    private final Context context;
    private final OkHttpClient client;
    private Comment comment;

    InputStream input;
    private SocialNetwork socialNetwork;

    CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client)
    {
        this.comment = comment;
        this.client = client;
        // Keeps the application context so the fetcher does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception
    {
        String avatarUrl = "";

        InputStream output = null;

        // Facebook is checked first; a Twitter comment while Twitter is logged out falls through
        // to the default avatar.
        if (comment.isFacebook())
        {
            socialNetwork = SocialManager.getInstance().getFacebookSocial();
            avatarUrl = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());
        }
        else if (comment.isTwitter() && SocialManager.getInstance().isTwitterLoggedInIn())
        {
            TwitterSocial twSocial = SocialManager.getInstance().getTwitterSocial();

            Request request = new Request.Builder()
                    .get()
                    .url(twSocial.getAvatarURL(comment.getAuthorNetworkID()))
                    .addHeader("Authorization", twSocial.getAuthHeaderValue(comment.getAuthorNetworkID()))
                    .build();

            // The response is closed once read; an unsuccessful response leaves avatarUrl
            // empty, so a null stream is returned.
            Response response = client.newCall(request).execute();
            try
            {
            if (response.isSuccessful())
            {
                String json = response.body().string();
                if (!TextUtils.isEmpty(json))
                {
                    JsonObject responseObject = new JsonParser().parse(json).getAsJsonObject();
                    String imageURL = responseObject.get("profile_image_url_https").getAsString();
                    // When large images are allowed, "_normal" is removed from the URL, so
                    // ".../a_normal.jpg" becomes ".../a.jpg".
                    avatarUrl = ImageLoader.canDisplayLargeImages() ?
                            imageURL.replace("_normal", "") :
                            imageURL;
                }
            }
            }
            finally
            {
                response.close();
            }
        } else {
            // default avatar
            Resources res = context.getResources();
            output = res.openRawResource(R.drawable.emptyavatar);
        }

        // An empty URL from Facebook also leaves output null, so null is returned.
        if (!TextUtils.isEmpty(avatarUrl))
        {
            URL url = new URL(avatarUrl);
            // Opened through java.net.URL, not through the OkHttp client.
            input = url.openStream();
        } else {
            input = output;
        }
        return input;
    }

    @Override
    public void cleanup()
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Cleared so that a later cleanup does nothing.
        input = null;
    }

    @Override
    public String getId()
    {
        // Glide keys its cache by this ID, so comments by the same author share one avatar.
        return String.valueOf(comment.getAuthorNetworkID());
    }

    @Override
    public void cancel()
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
