/*
 * Picks the concrete entry subclass for each JSON object from which ID key it carries, then hands
 * the same JSON back to the Gson context to deserialize as that class. Keys are checked in a fixed
 * order, so an object holding both postID and pollID becomes a post.
 */
package com.elnovik.features.soapbox.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxTip;

import java.lang.reflect.Type;

public class SoapboxEntryGsonAdapter implements JsonDeserializer<SoapboxEntry>
{
  @Override
  public SoapboxEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonObject obj = json.getAsJsonObject();
    String className = "";
    if(obj.has("postID"))
    {
      try
      {
        // A missing or non-string title throws here and is caught below, so such a post falls back
        // to SoapboxPost instead of failing.
        String title = obj.get("title").getAsString();
        if(title.startsWith("[TIP]"))
        {
          className = SoapboxTip.class.getName();
        }
        else
        {
          className = SoapboxPost.class.getName();
        }
      }
      catch(Exception e)
      {
        className = SoapboxPost.class.getName();
      }
    }
    else if(obj.has("pollID"))
    {
      className = SoapboxPoll.class.getName();
    }
    else if(obj.has("questionID"))
    {
      className = SoapboxQuestion.class.getName();
    }
    else if(obj.has("answerID"))
    {
      className = SoapboxAnswer.class.getName();
    }
    try
    {
      // The target class is resolved from the chosen name; a failed lookup is rethrown as a
      // JsonParseException.
      return context.deserialize(json, Class.forName(className));
    }
    catch (ClassNotFoundException e)
    {
      throw new JsonParseException("Unknown element type: " + className, e);
    }
  }
}
